/**
 * One side of the match: its three units, its team (an index into GameScene.teams), whether the
 * user plays it, whether it attacks now and whether it plays on the left, and its match
 * statistics.
 */
public final class Squad {
    public Unit[] units = new Unit[3];
    public int team;
    public boolean human;
    public boolean attacking;
    public boolean leftSide;
    public int score;
    public int assists;
    public int steals;
    /**
     * Balls lost: travels, cut-out passes and shot-clock violations.
     */
    public int turnovers;
    /**
     * The team's strength: the sum of its units' twelve stats.
     */
    public int strength;

    /**
     * The units must be set before this, because strength is recomputed from them.
     */
    public final void reset() {
        score = 0;
        assists = 0;
        steals = 0;
        turnovers = 0;
        strength = 0;
        for (int i = 0; i < 3; i++) {
            // Four stats for each of the three units, twelve in all.
            strength += units[i].attack + units[i].defense + units[i].range + units[i].speed;
        }
    }

    /**
     * True while a unit has shot, or is in a dunk, an alley-oop or a fall.
     */
    public final boolean isBusy() {
        for (int i = 0; i < 3; i++) {
            int state = units[i].getState();
            // State 11 counts, and so does every state from 14 up except 18 and 19.
            if (state == 11 || state >= 14 && state != 18 && state != 19) {
                return true;
            }
        }
        return false;
    }
}
