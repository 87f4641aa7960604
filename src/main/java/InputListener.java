/**
 * Receives the commands that InputHandler hands out: a command code and its value.
 */
public interface InputListener
{
    /**
     * What value means depends on the command code.
     */
    public void onCommand(int command, int value);
}
