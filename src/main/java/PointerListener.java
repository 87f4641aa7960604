/**
 * Receives a pointer press at the given x and y coordinates.
 */
public abstract interface PointerListener {
  public abstract void onPointerPressed(int x, int y);
}
