import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The frames of one animation. The stream gives a frame count, then for each frame: the image
 * (byte), the x of its slice in that image (short), its width and anchor offsets (bytes), its
 * duration in ms (short, negative holds), the next frame (byte) and the hit point, where a held
 * ball sits: x, y and a depth in court units (bytes). Heights come from the images, which may be
 * set after the stream is read (rebuild).
 */
public final class FrameSet {
	public Image[] frames;
	public short[] frameImages;
	public short[] frameSourceX;
	public short[] frameWidths;
	public short[] frameHeights;
	public short[] frameOffsetX;
	public short[] frameOffsetY;
	public short[] frameDurations;
	public short[] nextFrames;
	public short[] frameHitX;
	public short[] frameHitY;
	public short[] frameHitDepth;

	public FrameSet(Image[] images, int imageCount, DataInputStream in) {
		// When images are given, the frames share that array. Otherwise an empty array of
		// imageCount slots waits for images and rebuild.
		frames = images != null ? images : new Image[imageCount];
		try {
			int n = in.readUnsignedByte();
			frameImages = new short[n];
			frameSourceX = new short[n];
			frameWidths = new short[n];
			frameHeights = new short[n];
			frameOffsetX = new short[n];
			frameOffsetY = new short[n];
			frameDurations = new short[n];
			nextFrames = new short[n];
			frameHitX = new short[n];
			frameHitY = new short[n];
			frameHitDepth = new short[n];
			for (int i = 0; i < n; i++) {
				frameImages[i] = (short) in.readUnsignedByte();
				frameSourceX[i] = in.readShort();
				frameWidths[i] = (short) in.readUnsignedByte();
				frameOffsetX[i] = in.readByte();
				frameOffsetY[i] = in.readByte();
				frameDurations[i] = in.readShort();
				nextFrames[i] = (short) in.readUnsignedByte();
				frameHitX[i] = in.readByte();
				frameHitY[i] = in.readByte();
				frameHitDepth[i] = in.readByte();
			}
		} catch (Exception e) {
		}
		rebuild();
	}

	/**
	 * Takes the frame heights from the current images; a missing image gives 0.
	 */
	public final void rebuild() {
		for (int i = 0; i < frameImages.length; i++) {
			// Each frame's image index must be below the length of frames.
			Image image = frames[frameImages[i]];
			frameHeights[i] = (short) (image != null ? image.getHeight() : 0);
		}
	}
}
