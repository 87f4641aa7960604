import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartRunsSetupAndLandsOnTheMainMenu() throws Exception {
        Phone.start();
        // First start: the option list, then the sound prompt (OK turns sound on).
        Phone.waitFor("option list", 5, () -> GameMIDlet.getInstance().optionLabels != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor("sound prompt", 5, () -> GameMIDlet.getInstance().state == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("main menu", 30, () -> GameState.getMode() == 0 && GameState.getScreen() == 3);
        assertEquals(0, GameState.getVar(3));
    }
}
