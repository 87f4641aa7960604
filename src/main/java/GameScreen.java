import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by GameMIDlet's loop: update and tick once a frame, render from paint, keys
 * and commands as they come.
 */
public interface GameScreen
{
    public void update();

    public void activate();

    public void tick(int elapsed, int time);

    public void render(Graphics graphics, boolean fullRedraw);

    public void handleKeyPress(int keyCode, int gameAction);

    public void handleKeyRelease(int keyCode, int gameAction);

    public void handleCommand(Command command);
}
