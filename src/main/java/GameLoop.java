import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The screen of GameMIDlet's mode 2. Nothing in the game hands over to that mode, so it does
 * nothing.
 */
public class GameLoop
    implements GameScreen
{
    /**
     * Keeps none of the objects it is given, so every later call has nothing to act on.
     */
    public void init(GameMIDlet midlet, ScriptScreen menu, MainCanvas canvas) {
    }

    public void update() {
    }

    public void activate() {
    }

    public void tick(int elapsed, int time) {
    }

    public void render(Graphics graphics, boolean fullRedraw) {
    }

    public void handleKeyPress(int keyCode, int gameAction) {
    }

    public void handleKeyRelease(int keyCode, int gameAction) {
    }

    public void handleCommand(Command command) {
    }
}
