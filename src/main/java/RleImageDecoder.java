import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The first stream holds the colour count and RGB triples; the second holds width, height and
 * run-length indices.
 */
public final class RleImageDecoder
{
    private static final int[] palette;
    
    private static final int[] pixels;
    
    private static int repeatCount;
    
    private static int repeatValue;
    
    public static final Image decodeImage(final DataInputStream dataInputStream, final DataInputStream dataInputStream2) {
	try {
	    // Run state is static and carries across rows, so it is cleared for each image.
	    RleImageDecoder.repeatCount = 0;
	    RleImageDecoder.repeatValue = 0;
	    final short short1 = dataInputStream2.readShort();
	    final short short2 = dataInputStream2.readShort();
	    final int unsignedByte = dataInputStream.readUnsignedByte();
	    // Index 0 stays fully transparent, while stream colours start at index 1 and are opaque.
	    RleImageDecoder.palette[0] = 0;
	    for (int i = 0; i < unsignedByte; ++i) {
		final int unsignedByte2 = dataInputStream.readUnsignedByte();
		final int unsignedByte3 = dataInputStream.readUnsignedByte();
		final int unsignedByte4 = dataInputStream.readUnsignedByte();
		RleImageDecoder.palette[i + 1] = (0xFF000000 | (unsignedByte2 << 16) | (unsignedByte3 << 8) | unsignedByte4);
	    }
	    // pixels holds 3000 entries, so width*height above 3000 throws and null is returned.
	    int n = 0;
	    for (int j = 0; j < short2; ++j) {
		for (int k = 0; k < short1; ++k) {
		    RleImageDecoder.pixels[n++] = RleImageDecoder.palette[readIndex(dataInputStream2)];
		}
	    }
	    return Image.createRGBImage(RleImageDecoder.pixels, short1, short2, true);
	}
	catch (Throwable t) {
	    return null;
	}
    }
    
    // 255 introduces a run: count byte, then the repeated value
    private static final int readIndex(final DataInputStream dataInputStream) throws IOException {
	if (RleImageDecoder.repeatCount > 0) {
	    --RleImageDecoder.repeatCount;
	    return RleImageDecoder.repeatValue;
	}
	final int unsignedByte;
	switch (unsignedByte = dataInputStream.readUnsignedByte()) {
	case 255: {
	    RleImageDecoder.repeatCount = dataInputStream.readUnsignedByte();
	    RleImageDecoder.repeatValue = dataInputStream.readUnsignedByte();
	    // A run count of 0 still yields one pixel. A literal 255 can appear only as a run value.
	    --RleImageDecoder.repeatCount;
	    return RleImageDecoder.repeatValue;
	}
	default: {
	    return unsignedByte;
	}
	}
    }
    
    static {
	palette = new int[256];
	pixels = new int[3000];
    }
}
