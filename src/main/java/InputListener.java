/**
 * Receives the commands that InputHandler hands out: a command code and its value.
 */
public interface InputListener
{
    public void onKeyPressed(int command, int value);
}
