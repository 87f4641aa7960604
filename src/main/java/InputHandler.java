import java.util.Vector;

/**
 * The match's event bus. A command is queued with a value, or cued with a delay in ms, and
 * update hands each command that is due to every listener, in the order they were queued.
 */
public final class InputHandler
{
    private Vector listeners = new Vector();

    /**
     * Parallel arrays: slot i holds one command, its value and its remaining delay, with 32 slots
     * at most.
     */
    private int[] commands = new int[32];

    private int[] values = new int[32];

    private int[] delays = new int[32];

    private int count;

    public final void addListener(InputListener listener)
    {
        listeners.addElement(listener);
    }

    public final void removeListener(InputListener listener)
    {
        listeners.removeElement(listener);
    }

    public final void queueCommand(int command, int value)
    {
        add( command, value, 0 );
    }

    public final void cue(int command)
    {
        add( command, 0, 0 );
    }

    public final void cue(int command, int delay)
    {
        add( command, 0, delay );
    }

    /**
     * Drops every command still waiting.
     */
    public final void stopAll()
    {
        count = 0;
    }

    private final void add(int command, int value, int delay)
    {
        // A full queue drops the new command.
        if ( count < commands.length )
        {
            commands[count] = command;
            values[count] = value;
            delays[count] = delay;
            count++;
        }
    }

    public final void update(int delta)
    {
        int i = 0;
        while ( i < count )
        {
            // Every update counts the delay down, so a command with no delay fires on the next
            // update.
            if ( ( delays[i] -= delta ) > 0 )
            {
                i++;
                continue;
            }
            int command = commands[i];
            int value = values[i];
            // Removed before the listeners run. Commands they queue land after it and are visited
            // in this same pass, so one with no delay fires now and a delayed one loses this
            // update's delta at once. stopAll from a listener ends the pass.
            count--;
            System.arraycopy( commands, i + 1, commands, i, count - i );
            System.arraycopy( values, i + 1, values, i, count - i );
            System.arraycopy( delays, i + 1, delays, i, count - i );
            // Listeners run in the order they were added.
            for ( int k = 0; k < listeners.size(); k++ )
            {
                ( (InputListener) listeners.elementAt(k) ).onCommand( command, value );
            }
        }
    }
}
