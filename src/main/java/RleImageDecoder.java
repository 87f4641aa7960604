/*
 * Builds an ARGB Image from two streams: a palette stream of colour count and RGB triples, and a
 * pixel stream of width and height shorts followed by run-length-coded palette indices in row
 * order. Palette, pixel buffer and run state are static and shared across calls; any exception
 * yields null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class RleImageDecoder
{
    private static final int[] palette;
    
    private static final int[] pixels;
    
    private static int repeatCount;
    
    private static int repeatValue;
    
    public static final Image decodeImage(final DataInputStream paletteStream, final DataInputStream pixelStream) {
	try {
	    RleImageDecoder.repeatCount = 0;
	    RleImageDecoder.repeatValue = 0;
	    final short width = pixelStream.readShort();
	    final short height = pixelStream.readShort();
	    final int colorCount = paletteStream.readUnsignedByte();
	    // Index 0 stays fully transparent; colours go to 1..count with alpha 0xFF, since
	    // createRGBImage uses alpha.
	    RleImageDecoder.palette[0] = 0;
	    for (int i = 0; i < colorCount; ++i) {
		final int red = paletteStream.readUnsignedByte();
		final int green = paletteStream.readUnsignedByte();
		final int blue = paletteStream.readUnsignedByte();
		RleImageDecoder.palette[i + 1] = (0xFF000000 | (red << 16) | (green << 8) | blue);
	    }
	    int n = 0;
	    for (int j = 0; j < height; ++j) {
		for (int k = 0; k < width; ++k) {
		    RleImageDecoder.pixels[n++] = RleImageDecoder.palette[readIndex(pixelStream)];
		}
	    }
	    return Image.createRGBImage(RleImageDecoder.pixels, width, height, true);
	}
	catch (Throwable t) {
	    return null;
	}
    }
    
    // 255 introduces a run: count byte, then the repeated value
    private static final int readIndex(final DataInputStream pixelStream) throws IOException {
	if (RleImageDecoder.repeatCount > 0) {
	    --RleImageDecoder.repeatCount;
	    return RleImageDecoder.repeatValue;
	}
	final int value;
	switch (value = pixelStream.readUnsignedByte()) {
	case 255: {
	    RleImageDecoder.repeatCount = pixelStream.readUnsignedByte();
	    RleImageDecoder.repeatValue = pixelStream.readUnsignedByte();
	    // The decrement counts this call, so count 3 returns the value now and twice more; count 0
	    // leaves -1, which still returns it once.
	    --RleImageDecoder.repeatCount;
	    return RleImageDecoder.repeatValue;
	}
	default: {
	    return value;
	}
	}
    }
    
    static {
	palette = new int[256];
	// width·height must fit in 3000 entries; a larger image throws in the loop and decodeImage
	// returns null.
	pixels = new int[3000];
    }
}
