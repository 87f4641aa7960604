import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartSetsUpOptionsKeptAfterExitAndRestart() throws Exception {
        Phone.toMainMenu();
        // OK on the sound prompt: value 3 is 0, sound on.
        assertEquals(0, GameState.getVar(3));
        Phone.choose(2);
        Phone.waitFor("options", 5, () -> GameState.getScreen() == 15);
        Phone.choose(1);
        Phone.waitFor("difficulty set", 5, () -> GameState.getVar(18) == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("main menu", 5, () -> GameState.getScreen() == 3);
        Phone.choose(5);
        // Exit is given 10 seconds, where the other steps get 5.
        Phone.waitFor("exit", 10, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CityHoops));

        CityHoops again = Phone.restart();
        // The stored "settings" record skips the option list: setup goes straight to the prompt.
        Phone.waitFor("sound prompt", 5, () -> ((GameMIDlet) again).state == 2);
        // Difficulty 1 is still there after the restart, so the choice was stored.
        assertEquals(1, GameState.getVar(18));
    }
}
