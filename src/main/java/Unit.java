/*
 * Simulates one court player as an Entity. Each call to update moves it, resolves body contact
 * with opponents or nearby units, and detects when it starts or stops moving and when it leaves or
 * reaches the ground. It then steps an integer state code, picks a facing and sets a sprite frame.
 * Action methods such as passTo, throwAlleyOop, startJumpShot followed by releaseShot, startDrive,
 * jumpForAlleyOop and startBlock switch the state, launch the shared ball object and queue
 * announcer cues. setState routes every change through enterState, which counts launches, pins the
 * unit and the ball on scoring states and restarts the fall timer. setBall must run before update
 * or the ball-handling actions, because most paths read the ball without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity {

    /**
     * Shared by all units; with the formula in passTo, range 1 gives exactly minPassSpeed and
     * range 9 gives exactly maxPassSpeed.
     */
    private static final int minPassSpeed = MathUtil.toFixed(30);
    private static final int maxPassSpeed = MathUtil.toFixed(80);

    public byte order = 0;
    public byte mode = 0;
    /**
     * Ability values that stay at 5 until loadStats copies them from the level data; range sets
     * the pass speed and is handed to checkPasser.
     */
    public int attack = 5;
    public int defense = 5;
    public int range = 5;
    public int speed = 5;

    /**
     * Per-unit tallies: releaseShot and the launch states counted in enterState raise shots,
     * two-point releases raise longShots, and accumulateScore raises points and assists;
     * resetCounters zeroes six of these.
     */
    public int shots;
    public int longShots;
    public int points;
    public int assists;
    public int kills;
    public int losses;
    public int counter;
    public int cellX;
    public int cellY;

    /**
     * Edge flags compared on each tick to spot the first tick of movement or stillness and of
     * leaving or reaching the ground; reset clears both.
     */
    private boolean moved = false;
    private boolean wasAirborne = false;
    /**
     * Current state code; the starting -1 matches none of the explicit cases in the state
     * switches.
     */
    private int state = -1;
    /**
     * Set by setState and cleared at the end of update, so a new state gets its frame on the next
     * update even when the heading does not change.
     */
    private boolean stateChanged = false;
    /**
     * Facing code 0-7 from computeDirection, narrowed per state to the facings that have frames.
     */
    private int heading = 0;
    private int side;
    private int index;
    /**
     * target is the receiver while in state 7 or the unit followed in state 18; passer is the unit
     * this one faces in state 8.
     */
    private Unit target;
    private Unit passer;
    private Navigator ball;
    private int waitTimer;
    private int followTimer;
    /**
     * Set by enterState on the scoring states; besides freezing motion, it also skips the
     * separation push, so the unit stays on its pinned spot until hangTimer passes 1000.
     */
    private boolean hanging;
    private int hangTimer;
    /**
     * Ticks since releaseShot, read by isShooting for non-carriers; because it starts at 0,
     * isShooting also holds for a non-carrier during its first 500 ticks of updates.
     */
    private int sinceShot;
    /**
     * Vertical speed at the moment of release, kept for drawShotMeter once the ball has left the
     * unit.
     */
    private int releaseVelZ;
    /**
     * Time spent in state 24; enterState zeroes it, and past 1000 the unit is moved to state 25
     * even if it has not landed.
     */
    private int fallTimer;

    /**
     * side selects this unit's squad in game.squads, with the opponents at 1 - side, and index
     * selects its slot and its stats block; ball stays null until setBall is called.
     */
    public Unit(GameScene game, int side, int index) {
        super(game);
        this.side = side;
        this.index = index;
        target = null;
        passer = null;
        ball = null;
        waitTimer = 0;
        followTimer = 0;
        hangTimer = 0;
    }

    /**
     * Stats are stored four per unit in attack, defense, range, speed order, so index 2 reads
     * entries 8 to 11.
     */
    public final void loadStats(LevelData teamData) {
        int base = index * 4;
        attack = teamData.stats[base + 0];
        defense = teamData.stats[base + 1];
        range = teamData.stats[base + 2];
        speed = teamData.stats[base + 3];
    }

    /**
     * Runs one tick of the given length. others and otherCount list the units checked for
     * separation, and this unit may be in that list, where it is skipped. Steps run in a fixed
     * order: move, contact or separation, motion and ground edges, timed and distance-based state
     * changes, scoring, facing, then frame. Each later step sees the states set by earlier steps
     * in the same call.
     */
    public final void update(int ticks, Unit[] others, int otherCount) {
        int prevFacing = 0;
        // Position before this tick's move; it is compared afterwards to detect movement, and it
        // is the origin of the walking direction in states 4 and 6.
        int oldX = posX;
        int oldY = posY;

        if (hanging) {
            hangTimer += ticks;
            if (hangTimer > 1000) {
                hanging = false;
            }
            view.advance(ticks);
        } else {
            super.advance(ticks);
        }

        sinceShot += ticks;

        // The launch and airborne states test contact against the defending squad's first three
        // units; every other state only pushes apart from overlapping units.
        switch (state) {
            case 11:
            case 14:
            case 16:
            case 20:
            case 22:
            case 26: {
                // Set only when this unit itself goes down; knocking an enemy down does not set
                // it.
                int hitAny = 0;
                Squad squad = game.getDefendingSquad();
                for (int slot = 0; slot < 3; slot++) {
                    Unit enemy = squad.units[slot];
                    // Contact radius is the absolute sum of the two getRadius values, 0.85
                    // each.
                    if (GameScene.manhattanDistance(posX, posY, enemy.getX(), enemy.getY()) < MathUtil.abs(enemy.getRadius() + getRadius())) {
                        // The push points from the enemy toward this unit. The doubled offset is
                        // divided by the square root of its Manhattan length and then multiplied
                        // by 16 through the shift.
                        int dx = posX - enemy.getX();
                        int dy = posY - enemy.getY();
                        int sx = dx << 1;
                        int sy = dy << 1;
                        int len;
                        // len is assigned inside the test so the division can use it; a zero
                        // length leaves the doubled offsets unscaled.
                        if ((len = MathUtil.sqrt(MathUtil.abs(sx) + MathUtil.abs(sy))) > 0) {
                            sx = MathUtil.divide(sx, len);
                            sy = MathUtil.divide(sy, len);
                        }
                        int impX = sx << 4;
                        int impY = sy << 4;

                        // One of two units goes down. In the launch states 14, 16 and 26, or while
                        // the attacking side trails (except state 11), the enemy is knocked down,
                        // unless it is already in state 24 or 25. In state 11 this unit falls only
                        // if the enemy is in state 13. Otherwise this unit falls.
                        if ((game.aiState.aggressive && state != 11) || state == 14 || state == 16 || state == 26) {
                            switch (enemy.getState()) {
                                case 24:
                                case 25:
                                    break;
                                default:
                                    // The enemy is pushed away from this unit and lifted by 1, so
                                    // its own update registers a take-off and a later landing
                                    // moves it from state 24 to 25.
                                    announcer.queueCommand(34, enemy.getIndex());
                                    enemy.setVelocity(-impX, -impY, 1792);
                                    enemy.setActive(false);
                                    enemy.setPosition(enemy.posX, enemy.posY, enemy.height + 1);
                                    enemy.setState(24);
                                    break;
                            }
                        } else if (state == 11) {
                            // In state 11, only a blocker in state 13 knocks this unit down;
                            // contact with any other enemy has no effect.
                            if (enemy.getState() == 13) {
                                announcer.queueCommand(33, getIndex());
                                setVelocity(impX, impY, 1792);
                                setActive(false);
                                setPosition(posX, posY, height + 1);
                                setState(24);
                            }
                        } else if (state != 24) {
                            // If this unit was the ball's carrier, the ball is released
                            // at this unit's position and given twice the push, so it flies off
                            // with the fall.
                            if (ball.getCarrier() == this) {
                                ball.setCarrier(null);
                                ball.setPosition(posX, posY, height + MathUtil.toFixed(5));
                                ball.setVelocity(impX << 1, impY << 1, velZ);
                            }

                            // Same fall as in the enemy branch, but the push is not negated, so it
                            // carries this unit away from the enemy.
                            announcer.queueCommand(33, getIndex());
                            setVelocity(impX, impY, 1792);
                            setActive(false);
                            setPosition(posX, posY, height + 1);
                            setState(24);
                            hitAny = 1;
                        }
                    }
                }

                // game.playStopped acts as a once-per-play latch, so the first hit in a play
                // triggers these cues only once.
                if (hitAny != 0 && !game.playStopped) {
                    announcer.cue(47);
                    announcer.cue(38, 1000);
                    game.playStopped = true;
                }
                break;
            }
            default:
                // Separation only runs when the unit actually moved this tick and is not hanging
                // on the rim. Units at exactly the same point (dist 0) are skipped to avoid dividing
                // by zero.
                if (!hanging && (oldX != posX || oldY != posY)) {
                    // Each overlapping unit moves this unit to that unit's position plus the unit
                    // normal scaled by the square root of the contact radius. The other unit is
                    // not moved, and later overlaps are tested against the already moved position.
                    for (int j = 0; j < otherCount; j++) {
                        Unit other;
                        if ((other = others[j]) != this) {
                            int dx = getX() - other.getX();
                            int dy = getY() - other.getY();
                            int dist = MathUtil.abs(dx) + MathUtil.abs(dy);
                            int radius = MathUtil.abs(other.getRadius() + getRadius());
                            if (dist < radius && dist != 0) {
                                int len = MathUtil.sqrt(dist);
                                int nx = MathUtil.divide(dx, len);
                                int ny = MathUtil.divide(dy, len);
                                int root = MathUtil.sqrt(radius);
                                int bx = MathUtil.multiply(nx, root);
                                int by = MathUtil.multiply(ny, root);
                                setPosition(other.getX() + bx, other.getY() + by, getHeight());
                            }
                        }
                    }
                }
                break;
        }

        int startedMoving = 0;
        int stoppedNow = 0;
        int becameAirborne = 0;
        int landedNow = 0;
        Unit assignedAttacker = null;

        // Because moved flips together with them, startedMoving and stoppedNow each hold for one
        // tick only; a push from the separation step also counts as movement.
        if ((oldX != posX || oldY != posY) && !moved) {
            moved = true;
            startedMoving = 1;
        } else if (oldX == posX && oldY == posY && moved) {
            moved = false;
            stoppedNow = 1;
        }

        boolean airborne;
        // Any height above 0 counts as airborne; wasAirborne is updated right after, so each edge
        // fires once.
        if ((airborne = height > 0) && !wasAirborne) {
            becameAirborne = 1;
        } else if (!airborne && wasAirborne) {
            landedNow = 1;
        }
        wasAirborne = airborne;

        // Only the defending side looks up the attacker it guards; for the attacking side
        // assignedAttacker stays null, which disables the guarding block below and the facing
        // toward an attacker in state 12.
        if (!isAttacking()) {
            assignedAttacker = findAssignedAttacker();
        }

        // On starting to move from 0, 2, 3, 7 or 8, the carrier goes to 5 and the others to 4. On
        // stopping, 4 and 6 return to 0, and 5 returns to 3 while the ball is still held or to 0
        // otherwise.
        if (startedMoving != 0) {
            switch (state) {
                case 0:
                case 2:
                case 3:
                case 7:
                case 8: {
                    if (hasBall()) {
                        setState(5);
                    } else {
                        setState(4);
                    }
                    break;
                }
            }
        } else if (stoppedNow != 0) {
            switch (state) {
                case 4:
                case 6: {
                    setState(0);
                    break;
                }
                case 5: {
                    if (hasBall()) {
                        setState(3);
                    } else {
                        setState(0);
                    }
                    break;
                }
            }
        }

        // A landing ends the airborne states. A state 10 jump that lands before release counts one
        // turnover for this side per play, a blocker landing from 13 goes to 12, states 11 and the
        // scoring states return to 4 or 0 by the moved flag, and a fall from 24 stops and moves to
        // 25.
        if (becameAirborne == 0 && landedNow != 0) {
            switch (state) {
                case 10: {
                    announcer.cue(14);
                    if (!game.playStopped) {
                        game.squads[side].turnovers++;
                        announcer.cue(0);
                        game.playStopped = true;
                    }
                    if (moved) {
                        setState(4);
                    } else {
                        setState(0);
                    }
                    break;
                }
                case 11: {
                    announcer.cue(14);
                    if (moved) {
                        setState(4);
                    } else {
                        setState(0);
                    }
                    break;
                }
                case 13: {
                    // A landing blocker goes to state 12 rather than 0, where the guarding block
                    // below can keep it or release it by distance.
                    announcer.queueCommand(22, index);
                    setState(12);
                    break;
                }
                case 15:
                case 17:
                case 21:
                case 23:
                case 27: {
                    if (moved) {
                        setState(4);
                    } else {
                        setState(0);
                    }
                    break;
                }
                case 24: {
                    setVelocity(0, 0, 0);
                    setState(25);
                    break;
                }
            }
        }

        if (state == 24) {
            fallTimer += ticks;
            if (fallTimer > 1000) {
                setVelocity(0, 0, 0);
                setState(25);
            }
        }

        // Attacking units switch between paired states by whether any opponent is within 1280 by
        // Manhattan distance: 0 goes to 2 and 4 goes to 6 when none is near, and they go back when
        // one is. A standing unit that holds the ball stays in 0.
        switch (state) {
            case 0: {
                if (isAttacking() && !isNearEnemy(1280) && !hasBall()) {
                    setState(2);
                }
                break;
            }
            case 2: {
                if (isAttacking() && isNearEnemy(1280)) {
                    setState(0);
                }
                break;
            }
            case 4: {
                if (isAttacking() && !isNearEnemy(1280)) {
                    setState(6);
                }
                break;
            }
            case 6: {
                if (isAttacking() && isNearEnemy(1280)) {
                    setState(4);
                }
                break;
            }
        }

        // Defenders that do not hold the ball enter state 12 within 1280 of their assigned
        // attacker and leave it beyond 1280; states 13, 24 and 25 are not changed here. At exactly
        // 1280 neither change happens.
        if (!isAttacking() && assignedAttacker != null && ball.getCarrier() != this) {
            switch (state) {
                case 12: {
                    if (GameScene.manhattanDistance(posX, posY, assignedAttacker.getX(), assignedAttacker.getY()) > 1280) {
                        if (moved) {
                            setState(4);
                        } else {
                            setState(0);
                        }
                    }
                    break;
                }
                case 13:
                case 24:
                case 25: {
                    break;
                }
                default: {
                    if (GameScene.manhattanDistance(posX, posY, assignedAttacker.getX(), assignedAttacker.getY()) < 1280) {
                        setState(12);
                    }
                    break;
                }
            }
        }

        // Launch states score on reaching the point (0, 1280): 14, 16 and 26 award a point while
        // the play is live, and 20 and 22 only when this unit carries the ball. Each then moves to
        // its landing partner: 14 to 15, 16 to 17, 26 to 27, 20 to 21 and 22 to 23.
        switch (state) {
            case 14:
            case 16:
            case 26: {
                // The unit counts as arrived within 0.10 of the basket.
                if (GameScene.manhattanDistance(posX, posY, 0, 1280) < MathUtil.scaleDecimal(0, 10)) {
                    if (!game.playStopped) {
                        announcer.queueCommand(29, 1);
                        accumulateScore(game, 1);
                        announcer.cue(39);
                        announcer.cue(36, 1000);
                        game.playStopped = true;
                    }
                    switch (state) {
                        case 14: {
                            setState(15);
                            break;
                        }
                        case 16: {
                            setState(17);
                            break;
                        }
                        case 26: {
                            setState(27);
                            break;
                        }
                    }
                }
                break;
            }
            case 20:
            case 22: {
                if (GameScene.manhattanDistance(posX, posY, 0, 1280) < MathUtil.scaleDecimal(0, 10)) {
                    // The carrier check has to come before setState, because entering state 21 or
                    // 23 sets the ball's carrier to null.
                    if (ball.getCarrier() == this && !game.playStopped) {
                        announcer.queueCommand(29, 1);
                        accumulateScore(game, 1);
                        announcer.cue(39);
                        announcer.cue(37, 1000);
                        game.playStopped = true;
                    }
                    switch (state) {
                        case 20: {
                            setState(21);
                            break;
                        }
                        case 22: {
                            setState(23);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // States 18 and 19 drop back to 0 with cue 16 after more than 600 ticks; only startFollow
        // and startWait zero these timers.
        switch (state) {
            case 18: {
                followTimer += ticks;
                if (followTimer > 600) {
                    announcer.cue(16);
                    setState(0);
                }
                break;
            }
            case 19: {
                waitTimer += ticks;
                if (waitTimer > 600) {
                    announcer.cue(16);
                    setState(0);
                }
                break;
            }
        }

        // direction stays -1 for a state with no case here, and -1 matches no case in the mapping
        // below, so the heading is left unchanged.
        int direction = -1;
        switch (state) {
            case 0:
            case 15:
            case 17:
            case 21:
            case 23:
            case 24:
            case 25:
            case 27: {
                // These states keep the current heading.
                direction = heading;
                break;
            }
            case 2: {
                // The last holder keeps its heading; any other unit turns toward the last holder.
                if (isLastHolder()) {
                    direction = heading;
                } else {
                    // ball.getLastHolder() must be non-null here and in states 6 and 13.
                    Unit lead = ball.getLastHolder();
                    direction = computeDirection(posX, posY, lead.getX(), lead.getY());
                }
                break;
            }
            case 3:
            case 5:
            case 10:
            case 11:
            case 14:
            case 16:
            case 19:
            case 20:
            case 22:
            case 26: {
                // These states face the point (0, 1280).
                direction = computeDirection(posX, posY, 0, 1280);
                break;
            }
            case 4: {
                // State 4 faces along this tick's step from the old position to the new one; with
                // no step, dx and dy are both 0 and the result is direction 0.
                direction = computeDirection(oldX, oldY, posX, posY);
                break;
            }
            case 6: {
                if (isLastHolder()) {
                    direction = computeDirection(oldX, oldY, posX, posY);
                } else {
                    Unit lead = ball.getLastHolder();
                    direction = computeDirection(posX, posY, lead.getX(), lead.getY());
                }
                break;
            }
            case 7:
            case 18: {
                // States 7 and 18 require target to be set, and state 8 requires passer to be set.
                // passTo, throwAlleyOop, startFollow and setPasser set them before entering these
                // states.
                direction = computeDirection(posX, posY, target.getX(), target.getY());
                break;
            }
            case 8: {
                direction = computeDirection(posX, posY, passer.getX(), passer.getY());
                break;
            }
            case 12: {
                if (assignedAttacker != null) {
                    direction = computeDirection(posX, posY, assignedAttacker.getX(), assignedAttacker.getY());
                } else {
                    // With no assigned attacker, the unit faces away from the point (0, 1280),
                    // because from and to are swapped.
                    direction = computeDirection(0, 1280, posX, posY);
                }
                break;
            }
            case 13: {
                // When the last holder is this unit, the vector is zero and the direction is 0.
                direction = computeDirection(posX, posY, ball.getLastHolder().getX(), ball.getLastHolder().getY());
                break;
            }
        }

        prevFacing = heading;

        // Map the computed direction onto the facings each state has frames for
        switch (state) {
            case 0:
            case 7:
            case 8:
            case 18: {
                // Uses directions 0, 1, 4, 5, 6, 7 — maps 2/3 to 5/7
                switch (direction) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        heading = direction;
                        break;
                    // For example, direction 2 becomes heading 5, which state 0 draws with frame
                    // 38.
                    case 2:
                        heading = 5;
                        break;
                    case 3:
                        heading = 7;
                        break;
                }
                break;
            }
            case 2:
            case 4:
            case 6:
            case 12:
            case 13: {
                // Reduces to directions 0-3 only
                switch (direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        heading = direction;
                        break;
                    // Direction 5, for instance, becomes heading 2 here.
                    case 4:
                    case 5:
                        heading = 2;
                        break;
                    case 6:
                    case 7:
                        heading = 3;
                        break;
                }
                break;
            }
            case 3:
            case 5:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                // Keeps 0, 2 and 3; the others fall to 2 or 3
                switch (direction) {
                    case 0:
                    case 2:
                    case 3:
                        heading = direction;
                        break;
                    case 1:
                    case 4:
                    case 5:
                        heading = 2;
                        break;
                    case 6:
                    case 7:
                        heading = 3;
                        break;
                }
                break;
            }
            case 24:
            case 25:
            case 26:
            case 27: {
                // Only 2 or 3
                switch (direction) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                        heading = 2;
                        break;
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                        heading = 3;
                        break;
                }
                break;
            }
        }

        // Frames are set only when the state changed or the heading moved. States 24 to 27 have
        // frames only for headings 2 and 3, which the mapping above always produces for them.
        if (stateChanged || prevFacing != heading) {
            switch (state) {
                case 0: {
                    switch (heading) {
                        case 0: view.setFrame(34); break;
                        case 1: view.setFrame(35); break;
                        case 4: view.setFrame(36); break;
                        case 5: view.setFrame(38); break;
                        case 6: view.setFrame(37); break;
                        case 7: view.setFrame(39); break;
                    }
                    break;
                }
                case 2: {
                    switch (heading) {
                        case 0: view.setFrame(46); break;
                        case 1: view.setFrame(48); break;
                        case 2: view.setFrame(50); break;
                        case 3: view.setFrame(52); break;
                    }
                    break;
                }
                case 3: {
                    switch (heading) {
                        case 0: view.setFrame(4); break;
                        case 2: view.setFrame(8); break;
                        case 3: view.setFrame(12); break;
                    }
                    break;
                }
                case 4: {
                    switch (heading) {
                        case 0: view.setFrame(54); break;
                        case 1: view.setFrame(58); break;
                        case 2: view.setFrame(62); break;
                        case 3: view.setFrame(66); break;
                    }
                    break;
                }
                case 5: {
                    switch (heading) {
                        case 0: view.setFrame(4); break;
                        case 2: view.setFrame(8); break;
                        case 3: view.setFrame(12); break;
                    }
                    break;
                }
                case 6: {
                    switch (heading) {
                        case 0: view.setFrame(46); break;
                        case 1: view.setFrame(48); break;
                        case 2: view.setFrame(70); break;
                        case 3: view.setFrame(74); break;
                    }
                    break;
                }
                case 7:
                case 8:
                case 18: {
                    switch (heading) {
                        case 0: view.setFrame(40); break;
                        case 1: view.setFrame(41); break;
                        case 4: view.setFrame(42); break;
                        case 5: view.setFrame(44); break;
                        case 6: view.setFrame(43); break;
                        case 7: view.setFrame(45); break;
                    }
                    break;
                }
                case 10: {
                    switch (heading) {
                        case 0: view.setFrame(78); break;
                        case 2: view.setFrame(79); break;
                        case 3: view.setFrame(81); break;
                    }
                    break;
                }
                case 11: {
                    switch (heading) {
                        case 0: view.setFrame(78); break;
                        case 2: view.setFrame(80); break;
                        case 3: view.setFrame(82); break;
                    }
                    break;
                }
                case 12: {
                    switch (heading) {
                        case 0: view.setFrame(46); break;
                        case 1: view.setFrame(48); break;
                        case 2: view.setFrame(50); break;
                        case 3: view.setFrame(52); break;
                    }
                    break;
                }
                case 13: {
                    switch (heading) {
                        case 0: view.setFrame(0); break;
                        case 1: view.setFrame(1); break;
                        case 2: view.setFrame(2); break;
                        case 3: view.setFrame(3); break;
                    }
                    break;
                }
                case 14:
                case 20: {
                    switch (heading) {
                        case 0: view.setFrame(16); break;
                        case 2: view.setFrame(17); break;
                        case 3: view.setFrame(19); break;
                    }
                    break;
                }
                case 15:
                case 21: {
                    switch (heading) {
                        case 0: view.setFrame(25); break;
                        case 2: view.setFrame(26); break;
                        case 3: view.setFrame(28); break;
                    }
                    break;
                }
                case 16:
                case 22: {
                    switch (heading) {
                        case 0: view.setFrame(16); break;
                        case 2: view.setFrame(21); break;
                        case 3: view.setFrame(23); break;
                    }
                    break;
                }
                case 17:
                case 23: {
                    switch (heading) {
                        case 0: view.setFrame(25); break;
                        case 2: view.setFrame(26); break;
                        case 3: view.setFrame(28); break;
                    }
                    break;
                }
                case 19: {
                    switch (heading) {
                        case 0: view.setFrame(78); break;
                        case 2: view.setFrame(79); break;
                        case 3: view.setFrame(81); break;
                    }
                    break;
                }
                case 24: {
                    switch (heading) {
                        case 2: view.setFrame(30); break;
                        case 3: view.setFrame(32); break;
                    }
                    break;
                }
                case 25: {
                    switch (heading) {
                        case 2: view.setFrame(31); break;
                        case 3: view.setFrame(33); break;
                    }
                    break;
                }
                case 26: {
                    switch (heading) {
                        case 2: view.setFrame(86); break;
                        case 3: view.setFrame(83); break;
                    }
                    break;
                }
                case 27: {
                    switch (heading) {
                        case 2: view.setFrame(90); break;
                        case 3: view.setFrame(89); break;
                    }
                    break;
                }
            }
        }

        // Cleared last, so the frame step above sees state changes made anywhere in this update or
        // by calls since the previous one.
        stateChanged = false;
    }

    /**
     * The screen position adds the sprite's hit point from view to the projected position, and the
     * world position adds the view's hit depth to y.
     */
    public final void placeOn(Navigator heldBall) {
        // The ball is placed at the sprite's shadow on screen and 1280 above the unit in world
        // space.
        int projX = court.mapX(posX, posY);
        int projY = court.mapY(posY) - court.mapHeight(posY, height);
        int spriteX = view.toLocalX(projX);
        int spriteY = view.toLocalY(projY);
        heldBall.setScreenPos(spriteX + view.getHitX(), spriteY + view.getHitY());
        heldBall.setPosition(posX, posY + view.getHitDepth(), height + 1280);
    }

    /**
     * The same radius in every state; the contact tests add two of these.
     */
    public final int getRadius() {
        return MathUtil.scaleDecimal(0, 85);
    }

    public final int getReach() {
        switch (state) {
            case 13:
                return MathUtil.scaleDecimal(8, 50);
            case 20:
            case 22:
                return 2304;
            default:
                return 1536;
        }
    }

    /**
     * enterState sees the old and new codes before the field changes. Setting the same state again
     * still reruns its entry effects, such as counting another shot for a launch state.
     */
    public final void setState(int newState) {
        enterState(state, newState);
        state = newState;
        stateChanged = true;
    }

    public final void setHeading(int newHeading) {
        heading = newHeading;
    }

    public final int getSide() {
        return side;
    }

    /**
     * Does nothing in the jump, shot and scoring states, when this unit does not carry the ball,
     * or when the target is this unit. Otherwise it launches the ball toward a point toFixed(3)
     * above the receiver, puts this unit in state 7 and the receiver in state 8 through setPasser.
     */
    public final void passTo(Unit target) {
        switch (state) {
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                break;
            }
            default: {
                if (ball.getCarrier() != this) {
                    break;
                }
                if (target != this) {
                    this.target = target;
                    int playerIndex;
                    // playerIndex is the attacking squad: 0 when squad 0 attacks, 1 otherwise.
                    if (game.squads[0].attacking) {
                        playerIndex = 0;
                    } else {
                        playerIndex = 1;
                    }

                    game.aiState.checkPasser(range, game.squads[playerIndex].team, game.gameSettings.hidePassHint);
                    // The pass speed is a linear interpolation between minPassSpeed and
                    // maxPassSpeed over range 1..9. For example, range 5, minPassSpeed 10 and
                    // maxPassSpeed 50 give 4*40/8+10 = 30. The integer division truncates.
                    int passSpeed = (range - 1) * (maxPassSpeed - minPassSpeed) / 8 + minPassSpeed;

                    ball.setPosition(posX, posY, height + MathUtil.toFixed(3));
                    ball.setArc(target.getX(), target.getY(), target.getHeight() + MathUtil.toFixed(3), passSpeed);
                    ball.setCarrier(null);
                    ball.setThrowType(0);
                    setState(7);

                    // Runs after this unit enters state 7 with target already set, so both ends of
                    // the pass are linked before the next update.
                    this.target.setPasser(this);
                    announcer.queueCommand(8, this.target.getIndex());
                }
                break;
            }
        }
    }

    /**
     * Unlike passTo, it checks neither ball possession nor the target, and it does not call
     * setPasser on the target. The ball is aimed at a point halfway between the target and (0,
     * 1280), not at the target itself.
     */
    public final void throwAlleyOop(Unit target, int receiverSpeed) {
        switch (state) {
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                break;
            }
            default: {
                this.target = target;

                int receiverVelZ;
                // A receiver already in jump state 20 or 22 lends its current vertical speed;
                // otherwise toFixed(25) is used.
                switch (this.target.getState()) {
                    case 20:
                    case 22: {
                        receiverVelZ = this.target.velZ;
                        break;
                    }
                    default: {
                        receiverVelZ = MathUtil.toFixed(25);
                        break;
                    }
                }

                // Here half is half of the target's flight time: its distance to (0, 1280) over
                // its speed (receiverSpeed). The midpoint lies halfway between the target and
                // (0, 1280), nudged 0.25 away from the centre line.
                int half = MathUtil.divide(GameScene.manhattanDistance(target.getX(), target.getY(), 0, 1280), MathUtil.toFixed(receiverSpeed)) / 2;
                int midX = target.getX() / 2;
                int midY = (target.getY() - 1280) / 2 + 1280;
                int catchHeight = MathUtil.multiply(GameScene.maxGravity / 2, MathUtil.abs(half)) + MathUtil.multiply(receiverVelZ, half) + MathUtil.scaleDecimal(4, 50);

                // A target exactly on x = 0 gets no nudge.
                if (target.getX() < 0) {
                    midX -= MathUtil.scaleDecimal(0, 25);
                } else if (target.getX() > 0) {
                    midX += MathUtil.scaleDecimal(0, 25);
                }

                // A target that has jumped to (0, 1280) gives half 0; the pace then divides by 1.
                int pace = MathUtil.divide(GameScene.manhattanDistance(getX(), getY(), midX, midY), Math.max(1, half));

                // The ball is marked as not interceptable, worth 1 point, not going in and
                // assistable before it leaves the hand.
                ball.setInterceptable(false);
                ball.setPosition(posX, posY, height + MathUtil.toFixed(3));
                ball.setArc(midX, midY, catchHeight, pace);
                ball.setCarrier(null);
                ball.setPoints(1);
                ball.setGoingIn(false);
                ball.setThrowType(0);
                ball.setAssistable(true);
                setState(7);
                break;
            }
        }
    }

    public final void setPasser(Unit passer) {
        this.passer = passer;
        setState(8);
    }

    /**
     * Ignored in the jump, shot and scoring states. It keeps the horizontal velocity and adds
     * jumpSpeed upward under maxGravity. The ball leaves only when releaseShot is called while
     * still in state 10; a landing before that counts as a turnover in update.
     */
    public final void startJumpShot() {
        switch (state) {
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                break;
            }
            default: {
                setVelocity(getVelX(), getVelY(), GameScene.jumpSpeed);
                setGravity(GameScene.maxGravity);
                setState(10);
                announcer.cue(12);
                ball.clear();
                break;
            }
        }
    }

    /**
     * Acts only in state 10; gravity drops to minGravity for the rest of the jump.
     */
    public final void releaseShot() {
        switch (state) {
            case 10: {
                // Counted here because enterState counts only the launch states, not 10 or 11.
                shots++;
                setGravity(GameScene.minGravity);

                // Measured from the ball to the basket. At or beyond the two-point range the ball
                // is worth 2 points and the shot counts as a long shot.
                if (GameScene.manhattanDistance(ball.getX(), ball.getY(), MathUtil.toFixed(0), MathUtil.toFixed(5)) >= GameScene.twoPointRange) {
                    ball.setPoints(2);
                    longShots++;
                    ball.setAssistable(true);
                } else {
                    ball.setPoints(1);
                }

                // The release point depends on the state 10 frame: 78 keeps x, 79 lowers x by
                // scaleDecimal(1, 50) and 81 raises it; any other frame leaves the ball where it
                // was.
                switch (view.getFrameIndex()) {
                    case 78:
                        ball.setPosition(posX, posY, height + MathUtil.toFixed(5));
                        break;
                    case 79:
                        ball.setPosition(posX - MathUtil.scaleDecimal(1, 50), posY, height + MathUtil.toFixed(5));
                        break;
                    case 81:
                        ball.setPosition(posX + MathUtil.scaleDecimal(1, 50), posY, height + MathUtil.toFixed(5));
                        break;
                }

                // At a distance of exactly 256 the first term of power is 0, so power equals
                // nearShotSpeed.
                int shotDistance = GameScene.manhattanDistance(ball.getX(), ball.getY(), MathUtil.toFixed(0), MathUtil.toFixed(5));
                int farSpeed = GameScene.farShotSpeed;
                int nearSpeed = GameScene.nearShotSpeed;
                // Power scales the distance beyond 256 by (farShotSpeed - nearShotSpeed) over 20,
                // then adds nearShotSpeed.
                int power = MathUtil.divide(MathUtil.multiply(shotDistance - 256, farSpeed - nearSpeed), MathUtil.toFixed(20)) + nearSpeed;

                int aimX = 0;
                int aimY = 0;
                int aimZ = 0;

                // A make aims at (0, toFixed(5)) at height scaleDecimal(9, 25), the same height
                // enterState gives the ball on a score.
                if (game.computerPlayer.rollShotHit(index, side, velZ) == 1) {
                    aimX = MathUtil.toFixed(0);
                    aimY = MathUtil.toFixed(5);
                    aimZ = MathUtil.scaleDecimal(9, 25);
                    ball.setGoingIn(true);
                    ball.setBlockable(true);
                } else {
                    ball.setGoingIn(false);
                    ball.setBlockable(true);
                    // A miss picks one of four aim points around the make point. Math.abs of
                    // Integer.MIN_VALUE stays negative, but its remainder by 4 is 0, so case 0 is
                    // still chosen.
                    switch (Math.abs(game.random.nextInt()) % 4) {
                        case 0:
                            aimX = MathUtil.toFixed(1);
                            aimY = MathUtil.toFixed(6);
                            aimZ = MathUtil.toFixed(10);
                            break;
                        case 1:
                            aimX = -MathUtil.toFixed(1);
                            aimY = MathUtil.toFixed(5);
                            aimZ = MathUtil.scaleDecimal(9, 50);
                            break;
                        case 2:
                            aimX = MathUtil.toFixed(1);
                            aimY = MathUtil.toFixed(5);
                            aimZ = MathUtil.scaleDecimal(9, 50);
                            break;
                        case 3:
                            aimX = -MathUtil.toFixed(1);
                            aimY = MathUtil.toFixed(4);
                            aimZ = MathUtil.toFixed(10);
                            break;
                    }

                    int flip = 0;

                    // Units 1 and 2 flip their throw when aiState reports no free slot on the
                    // other side.
                    if (index == 1) {
                        if (game.aiState.getFreeCount(2) == 0) {
                            flip = 1;
                        }
                    } else if (index == 2 && game.aiState.getFreeCount(1) == 0) {
                        flip = 1;
                    }

                    // Apart from the aiState check, the miss is also flipped when nextRandom(6)
                    // returns 0 and the shooter stands beyond x ±toFixed(5) or beyond y
                    // toFixed(10).
                    if (game.nextRandom(6) == 0 && (posX > MathUtil.toFixed(5) || posX < -MathUtil.toFixed(5) || posY > MathUtil.toFixed(10))) {
                        flip = 1;
                    }

                    if (flip != 0) {
                        // Flipping gives aimX the same sign as the shooter's x. A shooter within x
                        // ±toFixed(7) whose y is above |x| aims at (0, toFixed(4)) instead.
                        if (aimX > 0 && posX < 0 || aimX < 0 && posX > 0) {
                            aimX = -aimX;
                        }

                        if (posX <= MathUtil.toFixed(7) && posX >= -MathUtil.toFixed(7) && posY > posX && posY > -posX) {
                            aimX = MathUtil.toFixed(0);
                            aimY = MathUtil.toFixed(4);
                        }

                        ball.setBounceAcross(true);
                    } else {
                        ball.setBounceAcross(false);
                    }
                }

                ball.setArc(aimX, aimY, aimZ, power);
                ball.setCarrier(null);
                ball.setThrowType(1);
                setState(11);
                announcer.cue(13);
                // Set after the throw, so isShooting and drawShotMeter can use these values while
                // the ball is away.
                sinceShot = 0;
                releaseVelZ = velZ;
                break;
            }
        }
    }

    /**
     * Ignored in the jump, shot and scoring states. It launches the unit toward (0, 1280) at the
     * speed from computeSpeed, cut to a whole number by toInt and converted back, then picks a
     * launch state at random.
     */
    public final void startDrive() {
        switch (state) {
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                break;
            }
            default: {
                int jumpSpeed = MathUtil.toInt(computeSpeed());
                announcer.cue(12);
                setSpeed(jumpSpeed);
                setDestination(0, 1280);
                setGravity(GameScene.maxGravity);
                launch(0, 1280, 1280, MathUtil.toFixed(jumpSpeed));

                int roll;
                // Results 0-7 of nextRandom(100) give state 26, 8-53 give 14, and the rest give
                // 16; enterState counts each one as a shot.
                if ((roll = game.nextRandom(100)) < 8) {
                    setState(26);
                } else if (roll < 54) {
                    setState(14);
                } else {
                    setState(16);
                }

                // States 14, 16 and 26 score in update without checking the carrier, and the
                // assistable flag lets accumulateScore credit a passer.
                ball.clear();
                ball.setAssistable(true);
                break;
            }
        }
    }

    /**
     * Returns the computeSpeed result on every path, but launches only within alleyOopRange of (0,
     * 1280) and outside the jump, shot and scoring states.
     */
    public final int jumpForAlleyOop() {
        int jumpSpeed = MathUtil.toInt(computeSpeed());

        // Beyond the alley-oop range nothing happens, but the computed speed is still returned.
        if (GameScene.manhattanDistance(posX, posY, 0, 1280) >= GameScene.alleyOopRange) {
            return jumpSpeed;
        }

        switch (state) {
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                return jumpSpeed;
            }
            default: {
                announcer.queueCommand(30, getIndex());
                // Unlike startDrive, this announces with queued command 30 for this unit instead
                // of cue 12.
                setSpeed(jumpSpeed);
                setDestination(0, 1280);
                setGravity(GameScene.maxGravity);
                launch(0, 1280, 1280, MathUtil.toFixed(jumpSpeed));

                // Cue times are fractions of the flight time: 1/8, 2/8, 3/8 and 17/32, with the
                // last cue at the full flight time.
                int flightTime = MathUtil.toFixed(MathUtil.divide(GameScene.manhattanDistance(posX, posY, 0, 1280), MathUtil.toFixed(jumpSpeed)) * 1000);
                // For example, a flightTime of 3200 puts the cues at 400, 800, 1200, 1700 and
                // 3200.
                announcer.cue(46, flightTime >> 3);
                announcer.cue(41, (flightTime * 2) >> 3);
                announcer.cue(43, (flightTime * 3) >> 3);
                announcer.cue(44, (flightTime * 17) >> 5);
                announcer.cue(47, flightTime);

                // Either jump state scores in update only while this unit carries the ball;
                // entering either one counts a shot.
                switch (game.nextRandom(2)) {
                    case 0:
                        setState(20);
                        break;
                    case 1:
                        setState(22);
                        break;
                }

                ball.clear();
                return jumpSpeed;
            }
        }
    }

    /**
     * For example, at distance 2560 the extra term is exactly farJumpSpeed - nearJumpSpeed, so the
     * speed equals farJumpSpeed.
     */
    private final int computeSpeed() {
        // Speed grows linearly with distance from (0, 1280). At distance 256 it equals
        // nearJumpSpeed, and every 2304 beyond that adds farJumpSpeed - nearJumpSpeed. Nearer than
        // about 177 it stays 1, so the whole speed that the callers launch with is never 0.
        return Math.max(MathUtil.toFixed(1), (GameScene.manhattanDistance(posX, posY, 0, 1280) - 256) * (GameScene.farJumpSpeed - GameScene.nearJumpSpeed) / 2304 + GameScene.nearJumpSpeed);
    }

    /**
     * Refused while already blocking or down in 24 or 25. Any other state, airborne ones included,
     * can start a block with the per-index jump speed from aiState.
     */
    public final void startBlock() {
        switch (state) {
            case 13:
            case 24:
            case 25: {
                break;
            }
            default: {
                setVelocity(getVelX(), getVelY(), game.aiState.blockJumpSpeed(index));
                setGravity(GameScene.maxGravity);
                setState(13);
                announcer.queueCommand(21, index);
                break;
            }
        }
    }

    /**
     * The zeroed timer gives the unit just over 600 ticks in state 19 before update returns it to
     * 0.
     */
    public final void startWait() {
        waitTimer = 0;
        setState(19);
        announcer.cue(15);
    }

    /**
     * Through setPasser, this also puts the target in state 8 facing this unit, so both ends of
     * the link are set in one call.
     */
    public final void startFollow(Unit target) {
        this.target = target;
        followTimer = 0;
        setState(18);
        announcer.queueCommand(11, this.target.getIndex());
        this.target.setPasser(this);
    }

    /**
     * Clearing the edge flags makes the next update treat any movement or height as a fresh start
     * or take-off.
     */
    public final void reset() {
        if (isAttacking()) {
            setState(0);
            setHeading(0);
        } else {
            setState(0);
            setHeading(0);
        }
        moved = false;
        wasAirborne = false;
    }

    /**
     * counter and the cell fields are not touched.
     */
    public final void resetCounters() {
        shots = 0;
        longShots = 0;
        points = 0;
        assists = 0;
        kills = 0;
        losses = 0;
    }

    /**
     * Reads the squad flag on every call, so the result changes as soon as that flag does.
     */
    public final boolean isAttacking() {
        return game.squads[side].attacking;
    }

    /**
     * Checks only the opposing squad's first three units, using Manhattan distance and a strict
     * comparison.
     */
    public final boolean isNearEnemy(int distance) {
        Squad squad = game.squads[1 - side];
        for (int slot = 0; slot < 3; slot++) {
            Unit enemy = squad.units[slot];
            if (GameScene.manhattanDistance(posX, posY, enemy.getX(), enemy.getY()) < distance) {
                return true;
            }
        }
        return false;
    }

    /**
     * This check and hasBall compare by identity with the ball's records, so both need setBall to
     * have run.
     */
    public final boolean isLastHolder() {
        if (ball.getLastHolder() == this) {
            return true;
        }
        return false;
    }

    public final boolean hasBall() {
        if (ball.getCarrier() == this) {
            return true;
        }
        return false;
    }

    public final Unit findAssignedAttacker() {
        int slot;
        // Returns the opponent unit in the aiState slot assigned to this index, or null when no slot
        // in 0..2 is assigned.
        if ((slot = game.aiState.getAssignedSlot(index)) >= 0 && slot <= 2) {
            return game.squads[1 - side].units[slot];
        }
        return null;
    }

    public final int getIndex() {
        return index;
    }

    public final int getState() {
        return state;
    }

    public final void setBall(Navigator ball) {
        this.ball = ball;
    }

    /**
     * Runs before state is overwritten. Each of the launch states 14, 16, 20, 22 and 26 counts a
     * shot, and state 24 restarts the fall timer.
     */
    private final void enterState(int from, int to) {
        switch (to) {
            case 14:
            case 16:
            case 20:
            case 22:
            case 26: {
                shots++;
                break;
            }
            case 15:
            case 17:
            case 21:
            case 23:
            // Reaching a goal state resets this unit and the ball to fixed positions near (0,
            // 1280) and starts a 1000 ms hang on the rim. During that time update only advances the
            // view.
            case 27: {
                ball.setCarrier(null);
                ball.setPosition(0, 1280, MathUtil.scaleDecimal(9, 25));
                ball.setVelocity(0, 0, 0);
                // The unit is placed 2 further along y than the ball, at height 1536, with both
                // stopped.
                setPosition(0, 1282, 1536);
                setVelocity(0, 0, 0);
                hanging = true;
                hangTimer = 0;
                break;
            }
            case 24: {
                fallTimer = 0;
                break;
            }
        }
    }

    /**
     * Returns a facing code 0-7 from the vector between two points, with y flipped so dy is
     * positive when the target has the smaller y. A slope outside (-512, 512] gives 0 when dy is 0
     * or more and 1 otherwise; a slope in (-128, 128] gives 3 when dx is 0 or more and 2
     * otherwise; slopes in (128, 512] give 6 or 5, and slopes in (-512, -128] give 4 or 7, chosen
     * by the sign of dy.
     */
    private final int computeDirection(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = fromY - toY;

        if (dx == 0) {
            if (dy >= 0) {
                return 0;
            }
            return 1;
        } else {
            int slope;
            // For example, a positive dx with dy 0 gives slope 0 and direction 3, and a negative
            // dx with dy 0 gives direction 2.
            if ((slope = MathUtil.divide(dy, dx)) <= 512 && slope > -512) {
                if (slope > 128 && slope <= 512) {
                    if (dy >= 0) {
                        return 6;
                    }
                    return 5;
                } else if (slope > -128 && slope <= 128) {
                    if (dx >= 0) {
                        return 3;
                    }
                    return 2;
                } else {
                    if (dy >= 0) {
                        return 4;
                    }
                    return 7;
                }
            }

            if (dy >= 0) {
                return 0;
            }
            return 1;
        }
    }

    public static final void accumulateScore(GameScene game, int points) {
        // No points are credited when the ball has no last holder, but an assist may still be
        // counted below.
        if (game.ball.getLastHolder() != null) {
            game.ball.getLastHolder().points += points;
        }

        // An assist is credited only when the ball is assistable and has a passer, and it also
        // counts for that unit's side.
        if (game.ball.getPasser() != null && game.ball.isAssistable()) {
            game.ball.getPasser().assists++;
            game.squads[game.ball.getPasser().getSide()].assists++;
        }
    }

    /**
     * Draws a 4 by 20 gauge beside the unit: a background rectangle, then a 2-pixel-wide bar
     * rising from the bottom whose height shrinks as the vertical speed nears jumpSpeed.
     */
    public final void drawShotMeter(Graphics graphics, int offsetX, int offsetY) {
        int shotVelZ;
        if (ball.getCarrier() == this) {
            shotVelZ = velZ;
        } else {
            shotVelZ = releaseVelZ;
        }

        // The shotVelZ value is chosen before this visibility check, so it has no effect when the
        // shot meter is hidden.
        if (!game.gameSettings.showShotMeter) {
            return;
        }

        int screenX = court.mapX(posX, posY) - offsetX;
        int screenY = court.mapY(posY) - court.mapHeight(posY, height) - offsetY;

        // The gauge sits to the left of the unit when x is below 0 and to the right otherwise, 25
        // pixels above the projected point.
        if (posX < 0) {
            screenX -= 9;
            screenY -= 25;
        } else {
            screenX += 5;
            screenY -= 25;
        }

        // A gauge off the left edge moves 14 to the right and one near the right edge moves 14 to
        // the left; for example, screenX -3 becomes 11.
        if (screenX < 0) {
            screenX += 9;
            screenX += 5;
        } else if (screenX + 4 >= GameMIDlet.screenWidth) {
            screenX -= 9;
            screenX -= 5;
        }

        graphics.setColor(102);
        // The bar is drawn over the background with a one-pixel margin at the sides and the
        // bottom.
        graphics.fillRect(screenX, screenY, 4, 20);

        int pad = 0;
        // The fill shrinks as |shotVelZ| approaches jumpSpeed. Values past jumpSpeed make it
        // negative, and then fillRect draws nothing.
        int barFill = 18 - 18 * MathUtil.abs(shotVelZ) / GameScene.jumpSpeed;

        if (shotVelZ < 0) {
            int magnitude;
            // Negative speeds are turned into 3/4 of their magnitude before the colour check. For
            // example, -2000 becomes 1500, which is red.
            shotVelZ = (magnitude = -shotVelZ) - (magnitude >> 2);
        }

        int red;
        int green;
        int blue;

        // Values below 1500 give a green bar; values of 1500 or more give a red one.
        if (shotVelZ < 1500) {
            red = 0;
            green = 255;
            blue = 0;
        } else {
            red = 255;
            green = 0;
            blue = 0;
        }

        graphics.setColor(red, green, blue);
        graphics.fillRect(screenX + 1, screenY + 20 - 1 - barFill, 2, barFill);
    }

    public final boolean isShooting() {
        // A unit that is not the carrier counts as shooting for 500 ms after its last throw. The
        // carrier counts as shooting only in states 10 and 11.
        if (ball.getCarrier() != this) {
            if (sinceShot <= 500) {
                return true;
            }
            return false;
        } else {
            switch (state) {
                case 10:
                case 11: {
                    return true;
                }
                default:
                    return false;
            }
        }
    }
}
