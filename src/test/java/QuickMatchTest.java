import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickMatchTest {
    @Test
    public void quickMatchIsSetUpPlayedPausedAndWonByTheLeadRule() throws Exception {
        CityHoops game = Phone.toMainMenu();
        GameScene scene = Phone.scene(game);
        Phone.choose(0);
        Phone.waitFor("pick menu", 10, () -> GameState.getScreen() == 9 && GameState.getMode() == 1);
        int home = scene.gameSettings.homeTeam;
        // Row 1 is the home team. RIGHT cycles it and wraps after the last team.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("home team cycled", 5, () -> scene.gameSettings.homeTeam == (home + 1) % scene.teamCount);
        // FIRE on the top row starts the match.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.toPlay(game);
        assertEquals(scene.gameSettings.homeTeam, scene.homeSquad.team);

        // The pause soft key opens the pause menu; Continue goes back into the same match.
        scene.squads[1].score = 3;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("pause menu", 10, () -> GameState.getScreen() == 32 && GameState.getMode() == 0);
        // An alley-oop (key 2) to a player a quarter step from the basket at (0, 1280) still
        // throws the ball.
        Unit carrier = scene.squads[0].units[0], receiver = scene.squads[0].units[1];
        // 1280 is 5.0 and 64 is a quarter unit in fixed point.
        receiver.setPosition(0, 1280 + 64, 0);
        carrier.throwAlleyOop(receiver, receiver.jumpForAlleyOop());
        assertEquals(7, carrier.getState());
        Phone.choose(0);
        Phone.toPlay(game);
        assertEquals(3, scene.squads[1].score);

        // A basket that leaves the human side ahead by more than two ends the match.
        scene.squads[0].score = 12;
        scene.inputHandler.queueCommand(2, 0);
        Phone.waitFor("match end dialog", 60, () -> {
            if (GameState.getScreen() != 21) {
                Phone.press(Phone.FIRE);
            }
            // Screen 21 alone isn't enough. The dialog's text must start with string 227.
            return GameState.getScreen() == 21 && MessagePopup.savedText != null && MessagePopup.savedText.startsWith(ResourceLoader.getString(227));
        });
        // The won count is read after the dialog, so it includes this match.
        assertEquals(1, scene.highScores.won);
    }
}
