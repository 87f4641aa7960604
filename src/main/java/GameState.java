import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The static store shared by the shell, the menu script and the game: variables (the menu
 * script's option values and branches, and the game's options), the menu rows' item states
 * (state 1 hides a row), text slots, the list selection and the selection saved per script
 * screen, the current script screen and GameMIDlet's mode (0 menu, 1 game, 2 GameLoop, 4 exit),
 * and the record-store helpers.
 */
public final class GameState
{
    /**
     * Holds 64 variables and 64 item states. An index outside 0-63 throws.
     */
    private static int[] vars = new int[ 64 ];
    private static int[] itemStates = new int[ 64 ];
    private static String[] texts = new String[ 4 ];
    private static int mode;
    private static int screen;
    private static RecordStore store;

    public static int selection;
    /**
     * Null until something assigns it.
     */
    public static int[] savedSelections;
    public static boolean overlayEnabled = true;
    public static boolean dirty;

    public static final int getVar(int index)
    {
        return vars[ index ];
    }

    public static final void setVar(int index, int value)
    {
        vars[ index ] = value;
    }

    public static final int getItemState(int index)
    {
        return itemStates[ index ];
    }

    public static final void setItemState(int index, int state)
    {
        itemStates[ index ] = state;
    }

    public static final String getText(int slot)
    {
        return texts[ slot ];
    }

    public static final void setText(int slot, String text)
    {
        texts[ slot ] = text;
    }

    public static final int getMode()
    {
        return mode;
    }

    public static final void setMode(int mode)
    {
        GameState.mode = mode;
    }

    public static final int getScreen()
    {
        return screen;
    }

    public static final void setScreen(int screen)
    {
        GameState.screen = screen;
    }

    /**
     * Returns the first record of the named store, or null when the store or its record does
     * not exist.
     */
    public static final DataInputStream openInput(String name) throws Exception
    {
        // Closes the store of any open output stream. Close that stream first, or its write fails
        // with an IOException.
        closeStore();
        String[] names = RecordStore.listRecordStores();
        for ( int i = 0; names != null && i < names.length; i++ )
        {
            if ( names[ i ].equals( name ) )
            {
                // The store is closed at once, so a caller may delete it while reading.
                RecordStore input = RecordStore.openRecordStore( name, false );
                // Record IDs start at 1, so the first record is ID 1.
                byte[] data = input.getNumRecords() == 0 ? null : input.getRecord(1);
                input.closeRecordStore();
                // getRecord returns null for a record with no data, which gives null here too.
                return data == null ? null : new DataInputStream( new ByteArrayInputStream( data ) );
            }
        }
        return null;
    }

    /**
     * Closing the returned stream writes its bytes as the first record of the named store.
     */
    public static final DataOutputStream openOutput(String name) throws Exception
    {
        closeStore();
        // Creates the store when it does not exist. It stays open, as store, until closeStore.
        store = RecordStore.openRecordStore( name, true );
        // The bytes stay in memory until close.
        return new DataOutputStream( new ByteArrayOutputStream()
        {
            public void close() throws IOException
            {
                try
                {
                    byte[] data = toByteArray();
                    // The first write into a new store adds record 1, and later writes replace it.
                    if ( store.getNumRecords() == 0 )
                    {
                        store.addRecord( data, 0, data.length );
                    }
                    else
                    {
                        store.setRecord( 1, data, 0, data.length );
                    }
                }
                catch ( Exception e )
                {
                    // close may only throw IOException, so record-store failures are wrapped in
                    // one.
                    throw new IOException( e.toString() );
                }
            }
        });
    }

    public static final void closeStore()
    {
        try
        {
            if ( store != null )
            {
                store.closeRecordStore();
            }
        }
        catch ( Exception e )
        {
        }
        // Cleared even when closing fails, so the next open starts fresh.
        store = null;
    }
}
