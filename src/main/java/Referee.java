/**
 * The referee. He walks the far baseline level with the ball (the ball sets his destination) and
 * raises his arm, frame 1, while the play is dead.
 */
public final class Referee extends Entity {

    public Referee(GameScene game) {
        super(game);
        setSpeed(6);
        setPosition(MathUtil.toFixed(12), MathUtil.toFixed(1), 0);
    }

    public final void tick(int delta) {
        advance(delta);
        // Frame 1 while play is stopped, frame 0 otherwise. It is set only on a change.
        int frame = game.playStopped ? 1 : 0;
        if (view.getFrameIndex() != frame) {
            view.setFrame(frame);
        }
    }
}
