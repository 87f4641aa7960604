/**
 * Static factory methods, each returning a new MainCanvas, SoundPlayer or GameLoop.
 */
public final class ComponentFactory
{
    public static final MainCanvas createCanvas() {
	return new MainCanvas();
    }
    
    public static final SoundPlayer createSoundPlayer() {
	return new SoundPlayer();
    }
    
    public static final GameLoop createGameLoop() {
	return new GameLoop();
    }
}
