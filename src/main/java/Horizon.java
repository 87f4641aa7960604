/*
 * Maps playfield positions to screen pixels through a table of 54 row offsets, and draws a 2x2
 * tiled backdrop. The constructor fills segmentIndex once via buildSegments. mapY turns a row into
 * a screen y of 125 plus its offset, mapX turns the same offset into a row width that spreads x,
 * and mapHeight scales heights. setTiles must run before drawTiles, and reads the status panel of
 * the GameScene given to the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Horizon
{
    /**
     * Five constants in MathUtil.toFixed units; buildSegments moves lineLeft toward lineBottom and
     * lineSpan toward lineRight over 66 steps, projecting each pair as a·lineTop/(lineTop - b).
     */
    private static final int lineTop = MathUtil.toFixed(40);
    
    private static final int lineLeft = MathUtil.toFixed(17);
    
    private static final int lineSpan = MathUtil.toFixed(23);
    
    private static final int lineBottom = MathUtil.toFixed(8);
    
    private static final int lineRight = MathUtil.toFixed(20);

    private GameScene game;
    
    /**
     * For each of 54 rows, an index 0..61 into the 66 projected lines; mapY adds it to 125 and
     * mapX turns it into a row width.
     */
    private short[] segmentIndex;
    
    private int offsetY;
    
    private Image[] tiles;
    
    private int tileWidth;
    
    private int tileHeight;
    
    public Horizon(final GameScene game) {
        this.segmentIndex = new short[54];
        this.game = game;
        this.offsetY = 0;
        this.buildSegments();
    }
    
    /**
     * Draws a 2x2 grid anchored TOP|LEFT (20), with every cell sized from tiles[0], shifted 10 px
     * left and offset by scrollX and scrollY.
     */
    public final void drawTiles(final Graphics g, final int scrollX, final int scrollY) {
        g.drawImage(this.tiles[0], -10 - scrollX, 
                this.offsetY - scrollY - 0, 20);
        g.drawImage(this.tiles[1], 
                -10 - scrollX + this.tileWidth, this.offsetY - scrollY - 
                0, 20);
        g.drawImage(this.tiles[2], -10 - scrollX, this.offsetY - 
                scrollY + this.tileHeight - 0, 20);
        g.drawImage(
                this.tiles[3], -10 - scrollX + this.tileWidth, this.offsetY - scrollY + 
                this.tileHeight - 0, 20);
    }
    
    /**
     * Needs at least four images. The grid top sits 6 px above the status panel's bottom.
     */
    public final void setTiles(final Image[] tiles) {
        if ((this.tiles = tiles) != null) {
            this.tiles[0].getHeight();
            this.tiles[2].getHeight();
            this.tileWidth = this.tiles[0].getWidth();
            this.tileHeight = this.tiles[0].getHeight();
            this.offsetY = this.game.statusPanel.getImageHeight() - 6;
        }
    }
    
    /**
     * Clamps the row to 0..53 and x to ±25. The row width runs from 177 (index 0) to 318 (index
     * 61: 177 + 7503/53), and x is spread across rowWidth pixels centred on the screen.
     */
    public final int mapX(final int posX, final int posY) {
        int row;
        if ((row = MathUtil.toInt(posY)) < 0) {
            row = 0;
        }
        else if (row >= 54) {
            row = 53;
        }
        // Example: index 0 gives 177 and index 53 gives 177 + 123·53/53 = 300 pixels.
        int rowWidth = 177 + 123 * this.segmentIndex[row] / 53;
        int x = posX;
        if (x < -MathUtil.toFixed(25)) {
            x = -MathUtil.toFixed(25);
        }
        else if (x > MathUtil.toFixed(25)) {
            x = MathUtil.toFixed(25);
        }
        // x + 25 spans 0..50 in toFixed units, so multiplying by rowWidth/50 spreads it across the
        // row; adding half the spare screen width centres the row.
        x = (x + MathUtil.toFixed(25)) * rowWidth / 50;
        return MathUtil.toInt(x) + (GameMIDlet.screenWidth - rowWidth) / 2;
    }
    
    /**
     * The row comes from twice posY, clamped to 0..53, so the result is 125..186.
     */
    public final int mapY(final int posY) {
        int row;
        if ((row = MathUtil.toInt(posY * 2)) < 0) {
            row = 0;
        }
        else if (row >= 54) {
            row = 53;
        }
        return this.segmentIndex[row] + 125;
    }
    
    public final int mapHeight(final int posY, int height) {
        if (height < 0) {
           height = 0;
        }
        // Scales height by 5.8; negative values count as 0.
        return MathUtil.toInt(height * 58) / 10;
    }
    
    /**
     * The first pair projects to 17·40/(40 - 23) = 40 and the last to 8·40/(40 - 20) = 16 in whole
     * units, so the 66 projections fall from about 40 to 16. Each of the 54 rows gets a target
     * stepping evenly from 40 toward 16 and takes the first k where projected[k] ≥ target >
     * projected[k + 1]; row 0 thus gets 0.
     */
    private final void buildSegments() {
        final int[] projected = new int[66];
        int lineLeft = Horizon.lineLeft;
        int lineSpan = Horizon.lineSpan;
        // projected heights of 66 interpolated lines
        for (int i = 0; i < 66; ++i) {
            projected[i] = MathUtil.divide(MathUtil.multiply(lineLeft, lineTop), lineTop - lineSpan);
            lineLeft += (Horizon.lineBottom - Horizon.lineLeft) / 66;
            lineSpan += (Horizon.lineRight - Horizon.lineSpan) / 66;
        }
        lineLeft = MathUtil.divide(MathUtil.multiply(Horizon.lineLeft, lineTop), lineTop - Horizon.lineSpan);
        lineSpan = MathUtil.divide(MathUtil.multiply(Horizon.lineBottom, lineTop), lineTop - lineRight);
        // Negative, since the end projection lies below the start.
        final int rowStep = (lineSpan - lineLeft) / 54;
        for (int j = 0; j < 54; ++j) {
            for (int k = 0; k < 65; ++k) {
                if (projected[k] >= lineLeft && projected[k + 1] < lineLeft) {
                    this.segmentIndex[j] = (short)k;
                    break;
                }
                // A row with no crossing found through k = 64 takes 65, which the last loop lowers
                // to 61.
                if (k == 64) {
                    this.segmentIndex[j] = 65;
                }
            }
            lineLeft += rowStep;
        }
        for (int m = 0; m < 54; ++m) {
            if (this.segmentIndex[m] > 61) {
                this.segmentIndex[m] = 61;
            }
        }
    }
}
