import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /**
     * The right soft key goes back. The main menu is screen 3 in mode 0.
     */
    private static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("main menu", 10, () -> GameState.getScreen() == 3 && GameState.getMode() == 0);
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
        CityHoops game = Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitFor("about", 10, () -> GameState.getScreen() == 7 && MessagePopup.savedText != null);
        assertEquals(ResourceLoader.getString(61), MessagePopup.savedText);
        back();

        Phone.choose(3);
        Phone.waitFor("records", 10, () -> GameState.getScreen() == 29 && GameState.getMode() == 1);
        // A fresh store gives all-zero records.
        Phone.waitFor("records text", 5, () -> MessagePopup.savedText.equals(ResourceLoader.format(65, new String[] {"0", "0", "0", "0"})));
        back();

        // No season yet (variable 8 is 1): Career branches to the team menu.
        Phone.choose(1);
        Phone.waitFor("team menu", 10, () -> GameState.getScreen() == 5 && GameState.getMode() == 1);
        back();

        // Options: the sound row cycles to off, and the game turns its sound off with it.
        Phone.choose(2);
        Phone.waitFor("options", 10, () -> GameState.getScreen() == 15);
        assertTrue(game.soundOn);
        Phone.press(Phone.RIGHT);
        // Variable 3 holds the sound setting, and 1 is off.
        Phone.waitFor("sound off", 5, () -> GameState.getVar(3) == 1 && !game.soundOn);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Stepping back from the first option wraps to the last: off, on, off.
        assertEquals(1, GameState.getVar(3));
        back();
        // Leaving the options screen keeps the sound off.
        assertFalse(game.soundOn);
    }
}
