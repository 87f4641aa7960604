/**
 * The match's tactics for both sides. Each tick it walks the units to their spots: the attackers
 * around three spots before the basket, the carrier drifting in toward it, each defender between
 * his man and the basket, and the nearest unit of each side after a loose ball. It keeps the
 * defence's calls (commands 23, 24 and 25 send a second defender to attacker 1, 2 or 0, and 26
 * drops one into the zone before the basket), counts the defenders around a unit, ends a play
 * when the shot clock runs out, and holds the state that ComputerPlayer plans with.
 */
public final class AiState implements InputListener {

    /**
     * The basket's point on the floor, in fixed-point units. Its x is 0, and toward and
     * laneDistance rely on that.
     */
    private static final int basketY = MathUtil.toFixed(5);
    /**
     * Attacker slot i plays around (spotX[i], spotY[i]). Slot 0 stands straight out at (0, 19),
     * and slots 1 and 2 at (-12, 11) and (12, 11).
     */
    private static final int[] spotX = { 0, -12, 12 };
    private static final int[] spotY = { 19, 11, 11 };

    private GameScene game;
    /**
     * The unit whose jump shot ComputerPlayer is timing; 3 for none.
     */
    public int shooter = 3;
    public int cooldown;
    public int holdTicks;
    public int phase;
    public int releaseSpeed;
    public int callCooldown;
    public int doubleTeamCooldown;
    /**
     * The defenders around the carrier, as last counted.
     */
    public int carrierGuards;
    /**
     * The attacking side trails: its flying units knock defenders over.
     */
    public boolean aggressive;
    /**
     * Per defender: the attacker he doubles, or -1 for his own man.
     */
    public int[] targets = { -1, -1, -1 };
    /**
     * Per defender: 3 while he keeps the zone.
     */
    public int[] modes = new int[3];
    /**
     * Milliseconds until the attackers pick new spots. It is 0 after startPlay, so the first tick
     * picks them.
     */
    private int spotTimer;
    /**
     * Scratch point that toward and chase write and that place and walk read. Each place or walk
     * must follow the call that set it.
     */
    private int pointX;
    private int pointY;

    public AiState(GameScene game) {
        this.game = game;
    }

    /**
     * Starts a play: clears the calls and sets both squads up at their spots.
     */
    public final void startPlay() {
        shooter = 3;
        cooldown = 0;
        holdTicks = 0;
        phase = 0;
        callCooldown = 0;
        doubleTeamCooldown = 0;
        spotTimer = 0;
        Squad attack = game.getAttackingSquad();
        Squad defence = game.getDefendingSquad();
        aggressive = attack.score < defence.score;
        for (int i = 0; i < 3; i++) {
            targets[i] = -1;
            modes[i] = 0;
            // With a gap of 0 the point is the spot itself.
            toward(MathUtil.toFixed(spotX[i]), MathUtil.toFixed(spotY[i]), 0);
            place(attack.units[i]);
            // Builds on the attacker's point just set, so his defender starts 3 units from him
            // toward the basket. Spot 0 gives (0, 16).
            toward(pointX, pointY, MathUtil.toFixed(3));
            place(defence.units[i]);
        }
    }

    private final void place(Unit unit) {
        // Clears any order, the hold (7) included.
        unit.order = 0;
        unit.setActive(true);
        unit.setVelocity(0, 0, 0);
        unit.setPosition(pointX, pointY, 0);
    }

    public final void tick(int delta) {
        if (game.playStopped) {
            return;
        }
        Navigator ball = game.ball;
        Unit carrier = ball.getCarrier();
        Squad attack = game.getAttackingSquad();
        Squad defence = game.getDefendingSquad();
        if (carrier != null) {
            // Counted before the shot-clock check, so carrierGuards is fresh even on the tick that
            // ends the play.
            carrierGuards = countPlayers(carrier.getSide(), carrier.getIndex(), false);
            // The clock ends a play only while someone holds the ball. The return leaves every
            // unit where it is.
            if (game.shotClock == 0) {
                attack.turnovers++;
                game.inputHandler.cue(31);
                game.playStopped = true;
                return;
            }
        }
        // Every 1500 ms the free attackers take new spots, while the defenders follow their men on
        // every tick.
        boolean newSpots = (spotTimer -= delta) <= 0;
        if (newSpots) {
            spotTimer = 1500;
        }
        for (int i = 0; i < 3; i++) {
            Unit unit = attack.units[i];
            // A hold order lasts only while the unit carries the ball.
            if (unit.order == 7 && unit != carrier) {
                unit.order = 0;
            }
            if (newSpots && isFree(unit)) {
                // Each spot is jittered from 3 units below its coordinates by
                // MathUtil.randomUpTo(6).
                int x = MathUtil.toFixed(spotX[i] - 3) + MathUtil.randomUpTo(6);
                int y = MathUtil.toFixed(spotY[i] - 3) + MathUtil.randomUpTo(6);
                // The carrier takes his spot two fifths of the way in toward the basket. The
                // user's other attackers play 3 units inside or outside it (variables 12-14).
                toward(x, y, unit == carrier ? laneDistance(x, y) * 2 / 5
                        : attack.human ? MathUtil.toFixed(GameState.getVar(12 + i) == 0 ? 3 : -3) : 0);
                // Without jitter, spot 0 at (0, 19) gives the carrier a gap of 14 * 2 / 5 = 5.6
                // units, so he heads for (0, 13.4). A negative gap sets the point beyond the spot,
                // away from the basket.
                walk(unit);
            }
            // Defender i guards attacker i unless targets or modes say otherwise.
            Unit guard = defence.units[i];
            if (isFree(guard)) {
                if (modes[i] == 3) {
                    // The zone spot lies 3 units out from the basket, at (0, 8).
                    toward(0, MathUtil.toFixed(8), 0);
                } else {
                    Unit man = attack.units[targets[i] >= 0 ? targets[i] : i];
                    // The user's defenders stay 2 units off their man when tight, 4 when loose
                    // (variables 15-17).
                    toward(man.posX, man.posY, MathUtil.toFixed(defence.human ? 2 + 2 * GameState.getVar(15 + i) : 3));
                }
                walk(guard);
            }
        }
        // A loose ball on the floor draws the nearest free unit of each side. A ball in flight
        // draws nobody.
        if (carrier == null && !ball.flying) {
            chase(attack, ball);
            chase(defence, ball);
        }
    }

    /**
     * Sets the point gap units from (x, y) toward the basket, or the basket when it is nearer.
     */
    private final void toward(int x, int y, int gap) {
        // dx is 0 - x because the basket's x is 0.
        int dx = -x;
        int dy = basketY - y;
        int length = MathUtil.abs(dx) + MathUtil.abs(dy);
        // This also catches a length of 0 with a gap of 0, which would otherwise divide by zero.
        if (length <= gap) {
            pointX = 0;
            pointY = basketY;
        } else {
            // Splits the gap over the axes in proportion, so the step's Manhattan length is the
            // gap. The long product keeps fixed-point values from overflowing. From (0, 19) with
            // gap 3 the point is (0, 16).
            pointX = x + (int) ((long) dx * gap / length);
            pointY = y + (int) ((long) dy * gap / length);
        }
    }

    private final void walk(Unit unit) {
        // setSpeed takes whole units per second: 3 plus half of unit.speed.
        unit.setSpeed(3 + unit.speed / 2);
        unit.setDestination(pointX, pointY);
    }

    /**
     * A unit can be sent somewhere when it stands or walks on the floor, is not knocked over and
     * is not told to hold (order 7).
     */
    private final boolean isFree(Unit unit) {
        int state = unit.getState();
        return unit.active && unit.height == 0 && unit.order != 7
                && (state <= 6 || state == 12 || (state == 7 || state == 8) && !game.ball.flying);
    }

    private final void chase(Squad squad, Navigator ball) {
        Unit nearest = null;
        int best = 0;
        for (int i = 0; i < 3; i++) {
            Unit unit = squad.units[i];
            int distance = GameScene.manhattanDistance(unit.posX, unit.posY, ball.posX, ball.posY);
            // Every unit is measured, but only free ones compete. On a tie the lower slot wins.
            if (isFree(unit) && (nearest == null || distance < best)) {
                nearest = unit;
                best = distance;
            }
        }
        // With no free unit, the squad does not go for the ball.
        if (nearest != null) {
            pointX = ball.posX;
            pointY = ball.posY;
            walk(nearest);
        }
    }

    public final void onCommand(int command, int value) {
        switch (command) {
            case 12:
                // A jump shot or drive starts: a computer defence answers with a block jump, on
                // difficulty 0 one time in four, on 3 always.
                if (!game.getDefendingSquad().human && game.nextRandom(4) <= game.gameSettings.difficulty) {
                    phase = 1;
                    holdTicks = 1 + game.nextRandom(3);
                }
                break;
            case 23:
            case 24:
            case 25: {
                // Command 23 doubles attacker 1, 24 doubles attacker 2 and 25 doubles attacker 0.
                int slot = command == 25 ? 0 : command - 22;
                // The helper is one of the next two defenders after the slot, wrapping around. For
                // example, slot 2 gives defender 0 or 1.
                int helper = (slot + 1 + game.nextRandom(2)) % 3;
                targets[helper] = slot;
                // The helper leaves the zone if he was keeping it.
                modes[helper] = 0;
                doubleTeamCooldown = 5;
                break;
            }
            case 26: {
                Unit carrier = game.ball.getCarrier();
                // The defender after the carrier's slot keeps the zone, so carrier 2 gives
                // defender 0. With no carrier, defender 0 keeps it.
                int zone = carrier == null ? 0 : (carrier.getIndex() + 1) % 3;
                // Drops any double team, so getAssignedSlot reports -1 for him.
                targets[zone] = -1;
                modes[zone] = 3;
                break;
            }
        }
    }

    /**
     * The defenders within 3 units of the unit, or within 2 when close is set.
     */
    public final int countPlayers(int side, int index, boolean close) {
        Unit unit = game.squads[side].units[index];
        int reach = MathUtil.toFixed(close ? 2 : 3);
        int count = 0;
        for (int i = 0; i < 3; i++) {
            Unit other = game.squads[1 - side].units[i];
            // Uses Manhattan distance with a strict comparison, so a defender exactly at reach is
            // not counted. Every unit of the other squad counts, active or not.
            if (GameScene.manhattanDistance(unit.posX, unit.posY, other.posX, other.posY) < reach) {
                count++;
            }
        }
        return count;
    }

    public final int laneDistance(int x, int y) {
        return GameScene.manhattanDistance(x, y, 0, basketY);
    }

    /**
     * Time left for a drive from far out: more than 5 s on the shot clock.
     */
    public final boolean hasTimeToDrive() {
        return game.shotClock > 5000;
    }

    /**
     * Both of the carrier's teammates are guarded.
     */
    public final boolean teammatesGuarded() {
        // Needs a carrier. When even the least guarded teammate has a defender near, both
        // teammates do.
        return countPlayers(game.ball.getCarrier().getSide(), leastGuardedTeammate(), false) > 0;
    }

    /**
     * The carrier's least guarded teammate; on a tie the lower slot.
     */
    public final int leastGuardedTeammate() {
        Unit carrier = game.ball.getCarrier();
        int best = -1;
        int fewest = 0;
        for (int i = 0; i < 3; i++) {
            int count = countPlayers(carrier.getSide(), i, false);
            // The carrier's own count is taken and then ignored. The strict comparison keeps the
            // lower slot on a tie.
            if (i != carrier.getIndex() && (best == -1 || count < fewest)) {
                best = i;
                fewest = count;
            }
        }
        return best;
    }

    /**
     * 1 when the attacker in the slot is unguarded, else 0.
     */
    public final int getFreeCount(int slot) {
        // The attacking side is 0 when squad 0 attacks, else 1.
        return countPlayers(game.squads[0].attacking ? 0 : 1, slot, false) == 0 ? 1 : 0;
    }

    /**
     * The speed of a defender's block jump, from his jump stat.
     */
    public final int blockJumpSpeed(int index) {
        // For example, range 4 gives 22 units per second.
        return MathUtil.toFixed(18 + game.getDefendingSquad().units[index].range);
    }

    /**
     * The attacker a defender is on, or -1 while he keeps the zone.
     */
    public final int getAssignedSlot(int index) {
        if (modes[index] == 3) {
            return -1;
        }
        return targets[index] >= 0 ? targets[index] : index;
    }

    /**
     * A pass by the user's team from a poor passer (range under 4) gives hint 5, unless
     * hidePassHint is set.
     */
    public final void checkPasser(int range, int team, boolean hidePassHint) {
        if (!hidePassHint && range < 4 && team == game.humanSquad().team) {
            game.hintCode = 5;
        }
    }

    /**
     * 3, go for long shots, when trailing by 2 or more once the other side has 9 points;
     * otherwise the team's style.
     */
    public final int pickStyle(int side, int style) {
        int other = game.squads[1 - side].score;
        // For example, with the other side on 10 and this side on 8 the style is 3.
        if (other >= 9 && other - game.squads[side].score >= 2) {
            return 3;
        }
        return style;
    }

    public final int rollHoldTicks() {
        return 1 + game.nextRandom(8);
    }

    /**
     * The lower the difficulty (0-3), the more the user's priorities count and the less the
     * computer's do.
     */
    public final int scaleWeight(int weight, boolean human, int difficulty) {
        // Difficulty 0 adds 2 to the user's weights and takes 2 from the computer's. Difficulty 3
        // takes 1 from the user's and adds 1 to the computer's. A computer weight of 1 on
        // difficulty 0 ends at 0, never below.
        weight += human ? 2 - difficulty : difficulty - 2;
        return weight < 0 ? 0 : weight;
    }
}
