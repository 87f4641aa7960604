/**
 * Adds no members to GameScreen, whose methods it inherits unchanged.
 */
public interface Game
  extends GameScreen
{
}
