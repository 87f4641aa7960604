/*
 * Tests CityHoops season rules against one game and scene, which JUnit creates once in startGame
 * before any test runs, so every test shares and changes the same state. Each test therefore sets
 * the fields it relies on itself. The play helper forces a round and win count, fixes the score,
 * then calls advanceRound. The tests cover the schedule built by startSeason, play-off seeding and
 * season end, side assignment, record storage and string formatting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SeasonRulesTest {
    private static CityHoops game;
    private static GameScene scene;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Phone.toMainMenu();
        scene = Phone.scene(game);
    }

    /** Sets the round and wins, then counts one more match, won or lost. */
    private static void play(int round, int wins, boolean won) {
        scene.gameSettings.round = (byte) round;
        scene.gameSettings.wins = (byte) wins;
        scene.gameSettings.seasonOver = false;
        // An 11 to 0 score makes the human squad win, and 0 to 11 makes it lose.
        scene.humanSquad().score = won ? 11 : 0;
        scene.cpuSquad().score = won ? 0 : 11;
        game.advanceRound();
    }

    @Test
    public void theScheduleHasFifteenDistinctRegularOpponentsWithTheDivisionLast() {
        for (int team = 0; team < scene.teamCount; team++) {
            // Each team in turn gets a fresh season, which also resets game value 8 to 0.
            game.startSeason(team);
            int division = scene.teams[team].division;
            for (int i = 0; i < 15; i++) {
                int opponent = scene.gameSettings.opponents[i];
                assertNotEquals(team, opponent);
                for (int j = 0; j < i; j++) {
                    assertNotEquals(scene.gameSettings.opponents[j], opponent);
                }
                // Division rivals take the last regular slots, the other divisions the first.
                assertEquals(i >= 11, scene.teams[opponent].division == division);
            }
            // Slots 15 to 20 are only checked not to pair a team with itself.
            for (int i = 15; i < 21; i++) {
                assertNotEquals(team, scene.gameSettings.opponents[i]);
            }
            assertFalse(scene.gameSettings.seasonOver);
            assertEquals(0, GameState.getVar(8));
        }
    }

    @Test
    public void advanceRoundSeedsThePlayOffsAndEndsTheSeason() {
        play(10, 7, true);
        assertEquals(11, scene.gameSettings.round);
        // A win in round 10 with 7 wins moves play to round 11 and gives seed 8.
        assertEquals(8, scene.gameSettings.playoffSeed);
        play(12, 4, false);
        // A seed of -1 means no seed, yet the season goes on.
        assertEquals(-1, scene.gameSettings.playoffSeed);
        assertFalse(scene.gameSettings.seasonOver);
        // Round 15 without a seed ends the season; so does any loss after round 15.
        play(14, 5, false);
        assertTrue(scene.gameSettings.seasonOver);
        // Game value 8 becomes 1 once the season ends.
        assertEquals(1, GameState.getVar(8));
        play(16, 12, false);
        assertTrue(scene.gameSettings.seasonOver);
        play(16, 12, true);
        assertFalse(scene.gameSettings.seasonOver);
        play(18, 15, true);
        assertTrue(scene.gameSettings.seasonOver);
    }

    @Test
    public void exactlyOneSideStartsWithTheBall() {
        game.startSeason(0);
        for (int round = 0; round < 19; round++) {
            scene.gameSettings.round = (byte) round;
            game.assignSides();
            assertNotEquals(scene.squads[0].leftSide, scene.squads[1].leftSide);
            assertEquals(0, scene.humanSquad().team);
        }
    }

    @Test
    public void recordsAreWrittenAndReadBackByName() throws Exception {
        // A store that was never written opens as null.
        assertNull(GameState.openInput("no_such_store"));
        DataOutputStream out = GameState.openOutput("rules");
        out.writeInt(1234);
        out.close();
        GameState.closeStore();
        DataInputStream in = GameState.openInput("rules");
        assertEquals(1234, in.readInt());
        GameState.closeStore();
        // Each {n} takes argument n.
        assertEquals(ResourceLoader.getString(200).replace("{0}", "a").replace("{1}", "b").replace("{2}", "a"),
                ResourceLoader.format(200, new String[] {"a", "b", "a"}));
    }
}
