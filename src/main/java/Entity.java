import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on the court. Its place is a point on the floor (posX, posY) and a height above it, in
 * fixed-point court units; the basket hangs over (0, 5). It walks toward a destination at its
 * speed, with the Manhattan length of its step being the speed, or drifts with its velocity while
 * in the air; velZ is its vertical speed, pulled down by gravity, in units per second. The
 * court turns the place into screen pixels for its sprite (view).
 */
public class Entity {

    protected GameScene game;
    protected InputHandler announcer;
    protected Horizon court;
    protected AnimationPlayer view;
    public int posX;
    public int posY;
    public int height;
    public int velZ;
    protected int velX;
    protected int velY;
    /**
     * Starts at GameScene.maxGravity, and setGravity changes it per entity.
     */
    protected int gravity = GameScene.maxGravity;
    protected int speed;
    protected int destX;
    protected int destY;
    protected boolean walking;
    protected boolean active = true;
    protected boolean visible = true;
    protected Image shadow;
    protected Image marker;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;

    public Entity(GameScene game) {
        this.game = game;
        this.announcer = game.inputHandler;
    }

    public final void setCourt(Horizon court) {
        this.court = court;
    }

    public final void setSprite(AnimationPlayer sprite) {
        view = sprite;
    }

    public final AnimationPlayer getSprite() {
        return view;
    }

    /**
     * The image drawn on the floor under the entity (its shadow).
     */
    public final void setShadow(Image shadow) {
        this.shadow = shadow;
    }

    /**
     * The marker drawn over the entity's head when it is highlighted.
     */
    public final void setMarker(Image marker) {
        this.marker = marker;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getHeight() {
        return height;
    }

    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        height = z;
    }

    public final int getVelX() {
        return velX;
    }

    public final int getVelY() {
        return velY;
    }

    /**
     * Sets the velocity and stops any walk.
     */
    public void setVelocity(int x, int y, int z) {
        velX = x;
        velY = y;
        velZ = z;
        walking = false;
    }

    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Walking speed in whole units per second.
     */
    public final void setSpeed(int speed) {
        this.speed = MathUtil.toFixed(speed);
    }

    public final void setDestination(int x, int y) {
        destX = x;
        destY = y;
        walking = true;
    }

    /**
     * Moves to (x, y) at speed, reaching height z there: the flight lasts distance / speed
     * seconds and the vertical speed is set so that gravity brings it to z at that moment.
     */
    public final void launch(int x, int y, int z, int speed) {
        this.speed = speed;
        setDestination(x, y);
        // Flight time in fixed-point seconds: the Manhattan distance over the speed.
        int time = MathUtil.divide(GameScene.manhattanDistance(posX, posY, x, y), speed);
        // Solves z - height = velZ * t + gravity * t * t / 2 for velZ, which matches the half-step
        // pull that advance applies.
        velZ = MathUtil.divide(z - height, time) - MathUtil.multiply(gravity, time) / 2;
    }

    public void advance(int ticks) {
        // Decided before this tick's move, so an entity on the floor with no upward speed gets no
        // gravity.
        boolean airborne = height > 0 || velZ > 0;
        if (walking) {
            int dx = destX - posX;
            int dy = destY - posY;
            int distance = MathUtil.abs(dx) + MathUtil.abs(dy);
            // ticks are in ms. A step that would reach or pass the destination lands on it exactly
            // and ends the walk.
            if (distance <= speed * ticks / 1000) {
                posX = destX;
                posY = destY;
                velX = 0;
                velY = 0;
                walking = false;
            } else {
                // Scales the direction so that |velX| + |velY| equals speed. The long product
                // keeps it from overflowing.
                velX = (int) ((long) speed * dx / distance);
                velY = (int) ((long) speed * dy / distance);
                posX += velX * ticks / 1000;
                posY += velY * ticks / 1000;
            }
        } else if (airborne) {
            posX += velX * ticks / 1000;
            posY += velY * ticks / 1000;
        }
        if (airborne) {
            int pull = gravity * ticks / 1000;
            // Adds half of this tick's pull to the climb, as for constant acceleration over the
            // tick.
            height += (velZ + pull / 2) * ticks / 1000;
            velZ += pull;
            if (height <= 0) {
                height = 0;
                velZ = 0;
                // A walk keeps its velocity through the landing, while a flight stops.
                if (!walking) {
                    velX = 0;
                    velY = 0;
                }
            }
        }
        if (view != null) {
            view.advance(ticks);
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        int x = court.mapX(posX, posY) - offsetX;
        int y = court.mapY(posY) - offsetY;
        if (shadow != null) {
            // Anchor 3 is HCENTER | VCENTER, so the shadow is centred on the floor point.
            g.drawImage(shadow, x, y, 3);
        }
        drawSprite(g, x, y - court.mapHeight(posY, height));
    }

    /**
     * Draws the current frame at (x, y) and keeps its rectangle as the bounds. The frame's clip
     * is undone afterwards, so the next actor draws in the same area.
     */
    protected final void drawSprite(Graphics g, int x, int y) {
        // Bounds are taken before drawing, so drawHighlighted and the getBounds methods see this
        // frame.
        boundsX = view.toLocalX(x);
        boundsY = view.toLocalY(y);
        boundsWidth = view.getWidth();
        boundsHeight = view.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        view.draw(g, x, y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the entity again with its icon over its head.
     */
    public final void drawHighlighted(Graphics g, int offsetX, int offsetY) {
        draw(g, offsetX, offsetY);
        if (marker != null) {
            // Anchor 33 is HCENTER | BOTTOM. The marker's bottom sits one pixel above the sprite,
            // centred on it.
            g.drawImage(marker, boundsX + (boundsWidth >> 1), boundsY - 1, 33);
        }
    }

    /**
     * The layer drawn over all actors; plain actors have nothing there.
     */
    public void drawTop(Graphics g, int offsetX, int offsetY) {
    }

    public final int getBoundsX() {
        return boundsX;
    }

    public final int getBoundsY() {
        return boundsY;
    }

    public final int getBoundsWidth() {
        return boundsWidth;
    }

    public final int getBoundsHeight() {
        return boundsHeight;
    }
}
