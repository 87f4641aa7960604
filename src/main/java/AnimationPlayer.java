/*
 * Plays a frame animation described by a FrameSet, whose parallel per-frame arrays give size, draw
 * offset, hit data, duration, successor and source strip position for the current frameIndex.
 * setFrameSet must come before any other call, since every method reads the set; it restarts at
 * frame 0 with a zero tick count.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
	private FrameSet frameSet;
	private short frameIndex;
	private int frameTick;

	public AnimationPlayer() {
		frameTick = 0;
	}

	public final int getWidth() {
		return frameSet.frameWidths[frameIndex];
	}

	public final int getHeight() {
		return frameSet.frameHeights[frameIndex];
	}

	public final int toLocalX(int x) {
		return x - frameSet.frameOffsetX[frameIndex];
	}

	public final int toLocalY(int y) {
		return y - frameSet.frameOffsetY[frameIndex];
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final void setFrame(int frame) {
		frameIndex = (short) frame;
		frameTick = 0;
	}

	/**
	 * A negative duration holds the frame. Only one step is taken per call and the overshoot is
	 * carried: with duration 100 and tick 90, advance(30) gives tick 20 on the next frame.
	 */
	public final void advance(int ticks) {
		if (frameSet.frameDurations[frameIndex] < 0)
			return;
		frameTick += ticks;
		if (frameTick >= frameSet.frameDurations[frameIndex]) {
			frameTick -= frameSet.frameDurations[frameIndex];
			frameIndex = frameSet.nextFrames[frameIndex];
		}
	}

	public final void draw(Graphics g, int x0, int y0) {
		int x = toLocalX(x0);
		int y = toLocalY(y0);
		g.setClip(x, y, frameSet.frameWidths[frameIndex],
				frameSet.frameHeights[frameIndex]);
		g.drawImage(frameSet.frames[frameSet.frameImages[frameIndex]],
				x - frameSet.frameSourceX[frameIndex], y, 20);
	}

	public final void setFrameSet(FrameSet frameSet) {
		this.frameSet = frameSet;
		frameTick = 0;
		frameIndex = 0;
	}

	public final int getHitX() {
		return frameSet.frameHitX[frameIndex];
	}

	public final int getHitY() {
		return frameSet.frameHitY[frameIndex];
	}

	public final int getHitDepth() {
		return frameSet.frameHitDepth[frameIndex];
	}
}
