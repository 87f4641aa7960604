import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /** Plays the board until the human side has won or lost by the lead rule, up to the dialog. */
    private static void finish(CityHoops game, boolean win, int dialog) throws Exception {
        GameScene scene = Phone.scene(game);
        Phone.toPlay(game);
        (win ? scene.humanSquad() : scene.cpuSquad()).score = 12;
        scene.inputHandler.queueCommand(2, 0);
        Phone.waitFor("the dialog", 60, () -> {
            if (GameState.getScreen() != dialog) {
                // FIRE clears each popup on the way and is no longer pressed once the dialog is
                // up.
                Phone.press(Phone.FIRE);
            }
            // The text is waited for as well, because it is set after the screen number.
            return GameState.getScreen() == dialog && MessagePopup.savedText != null;
        });
    }

    @Test
    public void aSeasonIsPlayedRoundByRoundAndItsRecordsSurviveARestart() throws Exception {
        CityHoops game = Phone.toMainMenu();
        GameScene scene = Phone.scene(game);
        // A finished quick match builds no season.
        Phone.choose(0);
        Phone.waitFor("pick menu", 10, () -> GameState.getScreen() == 9 && GameState.getMode() == 1);
        Phone.press(Phone.FIRE);
        // The quick match ends on dialog 21, and a season game ends on 22.
        finish(game, true, 21);
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", 10, () -> GameState.getScreen() == 3);
        // No season yet: Career opens the team menu, where the second row starts the season.
        Phone.choose(1);
        Phone.waitFor("team menu", 10, () -> GameState.getScreen() == 5 && GameState.getMode() == 1);
        Phone.choose(1);
        // opponents[0] stops being -1 once the season is built.
        Phone.waitFor("season built", 10, () -> scene.gameSettings.opponents[0] != -1);

        finish(game, true, 22);
        // The screen number is set before its text, so the text is waited for.
        Phone.waitFor("season record 1-0", 5, () -> MessagePopup.savedText.endsWith(ResourceLoader.format(96, new String[] {"", "1", "0"})));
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
        finish(game, false, 22);
        Phone.waitFor("season record 1-1", 5, () -> MessagePopup.savedText.endsWith(ResourceLoader.format(96, new String[] {"", "1", "1"})));
        // The round after the second game must also survive the restart below.
        assertEquals(2, scene.gameSettings.round);
        Phone.press(Phone.FIRE);
        Phone.waitFor("match end", 10, () -> GameState.getScreen() == 21);
        Phone.press(Phone.FIRE);
        Phone.waitFor("career menu", 10, () -> GameState.getScreen() == 4 && GameState.getMode() == 1);

        // The restart keeps the in-memory record stores, so what was saved is read back.
        CityHoops again = Phone.restart();
        Phone.waitFor("sound prompt", 5, () -> ((GameMIDlet) again).state == 2);
        Phone.soundOnToMainMenu(again);
        GameScene restored = Phone.scene(again);
        assertEquals(2, restored.gameSettings.round);
        assertEquals(1, restored.gameSettings.wins);
        // The records screen shows played, won, lost and best as they were stored, the quick
        // match included.
        Phone.choose(3);
        Phone.waitFor("records", 10, () -> GameState.getScreen() == 29 && MessagePopup.savedText != null);
        // Three played, two won, one lost: the quick match and two season games.
        assertTrue(MessagePopup.savedText, MessagePopup.savedText.startsWith(ResourceLoader.format(65,
                new String[] {"3", "2", "1", String.valueOf(restored.highScores.bestScore)})));
        // The won count includes the quick match.
        assertEquals(2, restored.highScores.won);
        // The team report of screen 8 keeps the team's wins and loss: the quick match's home team
        // is the career team.
        String report = ((TeamRecord) Phone.field(again, "teamRecords")).buildReport(restored);
        assertTrue(report, report.indexOf(ResourceLoader.format(200,
                new String[] {restored.teams[restored.gameSettings.careerTeam].name, "2", "1"})) != -1);
    }
}
