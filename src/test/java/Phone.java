import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts CityHoops headless on MicroEmulator's MIDP implementation, as org.microemu.app.Headless
 * does, with the record stores in memory, and presses its keys.
 */
final class Phone {
    /**
     * Digits 2, 4, 5, 6 and 8 as their character codes, and the soft keys as -6 and -7.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Kept so that restart can take over its record store manager.
     */
    private static Common common;

    static CityHoops start() throws Exception {
        return start(null);
    }

    /** Exits the running game, as the host does, and starts it again on the same record stores. */
    static CityHoops restart() throws Exception {
        RecordStoreManager stores = common.getRecordStoreManager();
        // Only a running CityHoops is destroyed, unconditionally.
        if (MIDletBridge.getCurrentMIDlet() instanceof CityHoops) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        return start(stores);
    }

    private static CityHoops start(RecordStoreManager stores) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            // NoUiDisplayComponent lets the game run with no window.
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are read through the current MIDlet's class, where the game's files are.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // "--rms memory" keeps record stores in memory, so every start is empty unless restart
        // passes stores in.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "CityHoops")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (stores != null) {
            // The stores are set before initMIDlet, so the game reads the old records at start.
            common.setRecordStoreManager(stores);
        }
        common.initMIDlet(true);
        // Keys can be sent only once the display access exists.
        waitFor("the canvas", 10, () -> MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
        return (CityHoops) GameMIDlet.getInstance();
    }

    /** Starts the game and answers the first-start setup (sound on) up to the main menu. */
    static CityHoops toMainMenu() throws Exception {
        CityHoops game = start();
        pressUntil(FIRE, "sound prompt", () -> ((GameMIDlet) game).state == 2);
        soundOnToMainMenu(game);
        return game;
    }

    /** OK on the sound prompt, then waits for the main menu. */
    static void soundOnToMainMenu(CityHoops game) throws Exception {
        pressUntil(LEFT_SOFT, "the end of the sound prompt", () -> ((GameMIDlet) game).state != 2);
        // Setup ends (state back to -1) after the splash and loading; the menu builds a frame later.
        waitFor("main menu", 30, () -> ((GameMIDlet) game).state == -1 && GameState.getScreen() == 3);
        // A pause so that the first key sent to the menu is not dropped.
        Thread.sleep(500);
    }

    /**
     * Presses the key until the condition holds: a setup step builds its list or prompt a frame
     * after it starts, and drops a key that comes before.
     */
    static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
        waitFor(what, 20, () -> {
            if (!condition.holds()) {
                press(keyCode);
            }
            // Checked again after the press, so a key that works ends the wait at once.
            return condition.holds();
        });
    }

    /** A private field of the game, read as the screens and dialogs read it. */
    static Object field(CityHoops game, String name) throws Exception {
        java.lang.reflect.Field field = CityHoops.class.getDeclaredField(name);
        // setAccessible lets the test read private fields.
        field.setAccessible(true);
        return field.get(game);
    }

    static GameScene scene(CityHoops game) throws Exception {
        return (GameScene) field(game, "game");
    }

    /** Waits for the match board (CityHoops state 0) with no popup left, pressing 5 on popups. */
    static void toPlay(CityHoops game) throws Exception {
        // state is a Byte field, and 0 is the match board.
        waitFor("the match board", 30, () -> ((Byte) field(game, "state")) == 0);
        // At most 20 presses, 300 ms apart. This never fails, even if play stays stopped.
        for (int i = 0; i < 20 && scene(game).playStopped; i++) {
            press(FIRE);
            Thread.sleep(300);
        }
    }

    /** Moves the list's selection to row and confirms it. */
    static void choose(int row) throws Exception {
        // Gives the list time to build before the selection is read.
        Thread.sleep(300);
        // These loops have no timeout and end only when selection reaches row.
        while (GameState.selection < row) {
            press(DOWN);
        }
        while (GameState.selection > row) {
            press(UP);
        }
        press(FIRE);
    }

    static void press(int keyCode) throws InterruptedException {
        // Waits of 150 ms on either side keep each press and release apart from the next key.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    interface Condition { boolean holds() throws Exception; }

    /** Waits up to the given seconds for the condition; fails the test when it never holds. */
    static void waitFor(String what, int seconds, Condition condition) throws Exception {
        // seconds * 1000L is a long, so the product can't overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 50 ms.
            Thread.sleep(50);
        }
    }
}
