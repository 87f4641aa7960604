import javax.microedition.lcdui.Graphics;

/**
 * The ball. A carrier holds it in the hand his frame shows (placeOn); otherwise it flies an arc
 * to a point (a pass or a shot) or lies loose, bouncing, until a unit within reach takes it.
 * Shots that reach the rim go in when goingIn is set, and score their points, 1 or 2;
 * other shots bounce off for a rebound. The referee is told where the ball is.
 */
public final class Navigator extends Entity {

    private Referee referee;
    private Unit carrier;
    private Unit lastHolder;
    private Unit passer;
    boolean flying;
    private int throwType;
    private int points;
    private boolean interceptable;
    private boolean goingIn;
    private boolean assistable;
    private boolean blockable;
    private boolean bounceAcross;
    private int screenX;
    private int screenY;

    public Navigator(GameScene game, Referee referee) {
        super(game);
        this.referee = referee;
    }

    public final void reset() {
        carrier = null;
        lastHolder = null;
        passer = null;
        flying = false;
        clear();
        setVelocity(0, 0, 0);
    }

    /**
     * Forgets how the last ball was played: throwType, points and the flags.
     */
    public final void clear() {
        throwType = 0;
        points = 0;
        interceptable = true;
        goingIn = false;
        assistable = false;
        blockable = false;
        bounceAcross = false;
    }

    public final Unit getCarrier() {
        return carrier;
    }

    public final void setCarrier(Unit unit) {
        carrier = unit;
        if (unit != null) {
            lastHolder = unit;
        }
    }

    /**
     * The unit that had the ball last: the carrier, or the passer or shooter while it flies.
     */
    public final Unit getLastHolder() {
        return lastHolder;
    }

    /**
     * The passer of the last pass that reached the last holder's side, for an assist.
     */
    public final Unit getPasser() {
        return passer;
    }

    public final boolean isAssistable() {
        return assistable;
    }

    public final void setArc(int x, int y, int z, int speed) {
        launch(x, y, z, speed);
        flying = true;
    }

    public final void setVelocity(int x, int y, int z) {
        super.setVelocity(x, y, z);
        flying = false;
    }

    /**
     * 0 for a pass, 1 for a shot.
     */
    public final void setThrowType(int throwType) {
        this.throwType = throwType;
    }

    public final void setPoints(int points) {
        this.points = points;
    }

    /**
     * false for a lob, which no opponent can cut out.
     */
    public final void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    /**
     * A shot that goes in.
     */
    public final void setGoingIn(boolean goingIn) {
        this.goingIn = goingIn;
    }

    public final void setAssistable(boolean assistable) {
        this.assistable = assistable;
    }

    /**
     * A shot on its way up, which a jumping defender can block.
     */
    public final void setBlockable(boolean blockable) {
        this.blockable = blockable;
    }

    /**
     * A missed shot bounces off to the other side.
     */
    public final void setBounceAcross(boolean bounceAcross) {
        this.bounceAcross = bounceAcross;
    }

    public final void setScreenPos(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public final void update(int delta, Unit[] units, int count) {
        // Half the ball's x, shifted 12 units over, on the line y = 1.
        referee.setDestination(posX / 2 + MathUtil.toFixed(12), MathUtil.toFixed(1));
        if (carrier != null) {
            // A held ball keeps no flight of its own. It follows the carrier's hand every frame.
            carrier.placeOn(this);
            visible = true;
            return;
        }
        // The velocity is saved before advance, because the fall speed decides the bounce after
        // landing.
        int fallX = velX;
        int fallY = velY;
        int fall = velZ;
        advance(delta);
        // A fast fall onto the floor bounces back up at half speed.
        if (height == 0 && fall < -MathUtil.toFixed(3)) {
            // super.setVelocity leaves flying as it is, whereas this class's setVelocity would
            // clear it mid-arc.
            super.setVelocity(fallX / 2, fallY / 2, -fall / 2);
        }
        // An arc has arrived once walking is false.
        if (flying && !walking) {
            arrive();
        }
        // While play is dead nobody takes the ball, and the out-of-bounds check is skipped.
        if (game.playStopped) {
            return;
        }
        // The nearest unit in reach takes the ball.
        Unit taker = null;
        int best = 0;
        for (int i = 0; i < count; i++) {
            Unit unit = units[i];
            int reach = unit.getReach();
            // lastHolder must be set before a free ball is updated, because the side test reads
            // it.
            boolean opponent = unit.getSide() != lastHolder.getSide();
            if (flying) {
                // The passer or shooter can't take his own ball back in flight. An opponent
                // cuts out a pass only close by, and blocks a shot only in a block jump.
                if (unit == lastHolder || opponent && (throwType == 1 ? !blockable || unit.getState() != 13 : !interceptable)) {
                    continue;
                }
                if (opponent && throwType == 0) {
                    // Reach is compared with a squared distance, so this shift leaves an eighth of
                    // it.
                    reach >>= 3;
                }
            }
            // Inactive units and units in states 24 and 25 never take the ball.
            if (!unit.active || unit.getState() == 24 || unit.getState() == 25) {
                continue;
            }
            // A unit reaches up to its hands, 3 units over its feet, and anything below them.
            int dz = height - unit.height - MathUtil.toFixed(3);
            // The distance stays squared and no root is taken.
            int distance = MathUtil.square(posX - unit.posX) + MathUtil.square(posY - unit.posY) + MathUtil.square(dz > 0 ? dz : 0);
            // On a tie, the unit earlier in the array keeps the ball.
            if (distance < reach && (taker == null || distance < best)) {
                taker = unit;
                best = distance;
            }
        }
        if (taker != null) {
            take(taker, taker.getSide() != lastHolder.getSide());
            return;
        }
        // Only a loose ball is checked. Past 25 units to either side, or y outside 0 to 27, stops
        // play with cue 5.
        if (!flying && (MathUtil.abs(posX) > MathUtil.toFixed(25) || posY < 0 || posY > MathUtil.toFixed(27))) {
            announcer.cue(5);
            game.playStopped = true;
        }
    }

    private final void arrive() {
        flying = false;
        // A pass just stops here. Only a shot scores or rebounds.
        if (throwType != 1) {
            return;
        }
        // A shot that has arrived can no longer be blocked.
        blockable = false;
        if (goingIn) {
            // A basket counts only while play is live.
            if (!game.playStopped) {
                announcer.queueCommand(29, points);
                Unit.accumulateScore(game, points);
                announcer.cue(points, 1000);
                game.playStopped = true;
            }
            super.setVelocity(0, 0, 0);
        } else {
            int outX = bounceAcross ? -posX : posX;
            // The rebound moves away from x 0, y 5 at three times its offset, plus 3 in y and 4
            // upward. A ball at x 2 leaves at 6 per second in x.
            super.setVelocity(outX * 3, (posY - MathUtil.toFixed(5)) * 3 + MathUtil.toFixed(3), MathUtil.toFixed(4));
        }
    }

    /**
     * A teammate's catch keeps the play going and remembers the passer for an assist. An
     * opponent's ends it: a cut-out pass is a steal (command 4), anything else a lost ball
     * (command 3).
     */
    private final void take(Unit unit, boolean opponent) {
        Squad takerSquad = game.squads[unit.getSide()];
        // Only a teammate's catch of a flying pass keeps a passer for an assist. Every other take
        // clears it.
        passer = !opponent && flying && throwType == 0 ? lastHolder : null;
        if (opponent) {
            if (flying && throwType == 0) {
                takerSquad.steals++;
                // Sides are 0 and 1, so the passing side also gets a turnover.
                game.squads[1 - unit.getSide()].turnovers++;
                announcer.cue(4);
            } else {
                announcer.cue(3);
            }
            game.playStopped = true;
        }
        flying = false;
        // Every take resets the flight flags for the new carrier.
        clear();
        super.setVelocity(0, 0, 0);
        setCarrier(unit);
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        if (carrier != null) {
            // A held ball is drawn at the spot from setScreenPos. A free ball draws only its
            // shadow here, and the ball itself in drawTop.
            drawSprite(g, screenX - offsetX, screenY - offsetY);
        } else if (shadow != null) {
            // Anchor 3 is HCENTER | VCENTER, so the shadow is centred on the floor point.
            g.drawImage(shadow, court.mapX(posX, posY) - offsetX, court.mapY(posY) - offsetY, 3);
        }
    }

    /**
     * A free ball is drawn over the players, so a high ball stays in sight.
     */
    public final void drawTop(Graphics g, int offsetX, int offsetY) {
        if (visible && carrier == null) {
            // Height lifts the sprite above its floor point.
            drawSprite(g, court.mapX(posX, posY) - offsetX, court.mapY(posY) - offsetY - court.mapHeight(posY, height));
        }
    }
}
