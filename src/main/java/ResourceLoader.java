import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's resources: the string table of the selected language, images and data
 * streams by id. An id is 0x80000000 | n; image n is "/n.png", data stream n is "/n.bin". The
 * language names are the lines of "/l", and language i's strings the lines of "/s" + i.
 */
public final class ResourceLoader
{
    private static String[] languageNames;

    private static String[] strings;

    public static final void load()
    {
        languageNames = readLines("/l");
        // Value 2 holds the stored language.
        selectLanguage(GameState.getVar(2));
    }

    public static final void unload()
    {
        strings = null;
    }

    public static final String[] getLanguageNames()
    {
        return languageNames;
    }

    /**
     * -1: no language is preselected in the first-start list.
     */
    public static final int getDefaultLanguage()
    {
        return -1;
    }

    public static final void selectLanguage(int language)
    {
        strings = readLines("/s" + language);
    }

    public static final String getText(int id)
    {
        // Valid only after load or selectLanguage, and only for ids below the line count.
        return strings[id];
    }

    public static final String getString(int id)
    {
        return strings[id];
    }

    /**
     * Replaces each "{i}" in string id with args[i].
     */
    public static final String format(int id, String[] args)
    {
        String s = strings[id];
        for ( int i = 0; i < args.length; i++ )
        {
            String key = "{" + i + "}";
            int at;
            // Each search starts from the beginning, so every occurrence is replaced: "{0} vs {0}"
            // with "A" gives "A vs A".
            while ( ( at = s.indexOf(key) ) != -1 )
            {
                s = s.substring(0, at) + args[i] + s.substring(at + key.length());
            }
        }
        return s;
    }

    /**
     * Ids without the 0x80000000 bit name no image, and give null.
     */
    public static final Image loadImage(int id)
    {
        // Image ids have the top bit set, so as ints they are negative.
        if ( id >= 0 )
        {
            return null;
        }
        try
        {
            // A missing or unreadable image gives null instead of an exception.
            return Image.createImage("/" + ( id & 0x7fffffff ) + ".png");
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    public static final DataInputStream openStream(int id)
    {
        // The top bit is masked off, so 0x80000005 reads "/5.bin".
        return new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + ( id & 0x7fffffff ) + ".bin"));
    }

    public static final byte[] loadBytes(int id)
    {
        try
        {
            InputStream in = openStream(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ( ( n = in.read(buffer) ) > 0 )
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch ( Exception e )
        {
            // Any failure, a missing stream included, gives null.
            return null;
        }
    }

    private static String[] readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            InputStreamReader reader = new InputStreamReader(ResourceLoader.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ( ( c = reader.read() ) != -1 )
            {
                // Only '\n' ends a line. A '\r' before it stays in the line, and text after the
                // last '\n' is never added.
                if ( c == '\n' )
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else
                {
                    line.append((char) c);
                }
            }
            reader.close();
        }
        catch ( Exception e )
        {
        }
        // copyInto fills the array in line order.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
