import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /** Plays the board until the human side has won or lost by the lead rule. */
    private static void finish(CityHoops game, boolean win) throws Exception {
        GameScene scene = Phone.scene(game);
        Phone.toPlay(game);
        (win ? scene.humanSquad() : scene.cpuSquad()).score = 12;
        scene.inputHandler.queueCommand(2, 0);
        Phone.waitFor("the stats dialog", 60, () -> {
            if (GameState.getScreen() != 22) {
                Phone.press(Phone.FIRE);
            }
            return GameState.getScreen() == 22 && MessagePopup.savedText != null;
        });
    }

    @Test
    public void aSeasonIsPlayedRoundByRoundAndItsRecordsSurviveARestart() throws Exception {
        CityHoops game = Phone.toMainMenu();
        GameScene scene = Phone.scene(game);
        // No season yet: Career opens the team menu, where the second row starts the season.
        Phone.choose(1);
        Phone.waitFor("team menu", 10, () -> GameState.getScreen() == 5 && GameState.getMode() == 1);
        Phone.choose(1);
        Phone.waitFor("season built", 10, () -> scene.menu.opponents[0] != -1);

        finish(game, true);
        assertTrue(MessagePopup.savedText, MessagePopup.savedText.endsWith(ResourceLoader.format(96, new String[] {"", "1", "0"})));
        // Stats, then the match-end dialog, then the career menu and its next game.
        Phone.press(Phone.FIRE);
        Phone.waitFor("match end", 10, () -> GameState.getScreen() == 21);
        Phone.press(Phone.FIRE);
        Phone.waitFor("career menu", 10, () -> GameState.getScreen() == 4 && GameState.getMode() == 1);
        // Help (screen 6) shows its text, and Back returns to the career menu.
        Phone.choose(2);
        Phone.waitFor("help", 10, () -> GameState.getScreen() == 6 && ResourceLoader.getString(115).equals(MessagePopup.savedText));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("career menu", 10, () -> GameState.getScreen() == 4 && GameState.getMode() == 1);
        Phone.choose(0);
        finish(game, false);
        assertTrue(MessagePopup.savedText, MessagePopup.savedText.endsWith(ResourceLoader.format(96, new String[] {"", "1", "1"})));
        assertEquals(2, scene.menu.round);
        Phone.press(Phone.FIRE);
        Phone.waitFor("match end", 10, () -> GameState.getScreen() == 21);
        Phone.press(Phone.FIRE);
        Phone.waitFor("career menu", 10, () -> GameState.getScreen() == 4 && GameState.getMode() == 1);

        CityHoops again = Phone.restart();
        Phone.waitFor("sound prompt", 5, () -> ((GameMIDlet) again).state == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("main menu", 30, () -> ((GameMIDlet) again).state == -1);
        Thread.sleep(500);
        GameScene restored = Phone.scene(again);
        assertEquals(2, restored.menu.round);
        assertEquals(1, restored.menu.wins);
        // The records screen shows played, won, lost and best as they were stored.
        Phone.choose(3);
        Phone.waitFor("records", 10, () -> GameState.getScreen() == 29 && MessagePopup.savedText != null);
        assertTrue(MessagePopup.savedText, MessagePopup.savedText.startsWith(ResourceLoader.format(65,
                new String[] {"2", "1", "1", String.valueOf(restored.highScores.bestScore)})));
        assertEquals(1, restored.highScores.won);
        // The team report of screen 8 keeps the career team's win and loss.
        String report = ((TeamRecord) Phone.field(again, "infoPanel")).buildReport(restored);
        assertTrue(report, report.indexOf(ResourceLoader.format(200,
                new String[] {restored.tracks[restored.menu.careerTeam].title, "1", "1"})) != -1);
    }
}
