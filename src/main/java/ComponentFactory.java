/**
 * Picks the concrete canvas, sound and loop classes in one place.
 */
public final class ComponentFactory
{
    public static final MainCanvas createCanvas() {
	return new MainCanvas();
    }
    
    public static final SoundPlayer createSoundManager() {
	return new SoundPlayer();
    }
    
    public static final GameLoop createGameLoop() {
	return new GameLoop();
    }
}
