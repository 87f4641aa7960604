/**
 * A small first-in first-out queue of ints.
 */
public final class InputBuffer
{
    private int[] items = new int[16];

    private int size;

    public final void add(int item)
    {
        // A full buffer drops the new item.
        if ( size < items.length )
        {
            items[size++] = item;
        }
    }

    public final int get()
    {
        // The oldest item, meaningful only when count is above 0.
        return items[0];
    }

    public final int count()
    {
        return size;
    }

    public final void remove(int index)
    {
        size--;
        // Shifts the later items down one, and index must be below count. Calling get and then
        // remove(0) takes the oldest item.
        System.arraycopy( items, index + 1, items, index, size - index );
    }

    public final void reset()
    {
        size = 0;
    }
}
