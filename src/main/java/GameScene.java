/*
 * Holds the state of one match session (squads, team data, images, sound players, clocks, high
 * scores) alongside fixed tuning tables built with MathUtil. It also supplies static helpers that
 * other code calls: random picks, clamped stepping, distance and collision tests, and sprite
 * recoloring. Recoloring runs buildPaletteStream, then findPaletteEntry for each of the 15
 * reference colours, then setPaletteEntry for the skin and team ramp slots, all in one static
 * buffer. The returned stream must therefore be read before the next call rewrites that buffer.
 * Squad queries pick from squads by the attacking and human flags, and recordMatch calls
 * updateHighScore before counting the result.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared game state, tuning constants, geometry and palette helpers.
 */
public final class GameScene {

    // ========== CONSTANTS ==========

    public static final int spriteSize = MathUtil.toFixed(5);
    /**
     * Adding the two values and shifting right by one halves the sum, rounding down, so midSize
     * lies midway between the toFixed(6) and toFixed(13) values; midHeight does the same for 13
     * and 20.
     */
    public static final int midSize = (MathUtil.toFixed(13) + MathUtil.toFixed(6)) >> 1;
    public static final int midHeight = (MathUtil.toFixed(20) + MathUtil.toFixed(13)) >> 1;
    public static final int farRange = MathUtil.toFixed(18);
    /**
     * midRange is the same value as midSize, so changing midSize changes midRange too.
     */
    public static final int midRange = midSize;
    public static final int closeRange = MathUtil.toFixed(3);

    /**
     * This table and the three below it each have three rows of three values; here row 0 is built
     * with toFixed and rows 1 and 2 with scaleDecimal.
     */
    public static final int[][] levelThresholds = {
        { MathUtil.toFixed(6), MathUtil.toFixed(13), MathUtil.toFixed(20) },
        { MathUtil.scaleDecimal(5, 54), MathUtil.scaleDecimal(12, 1), MathUtil.scaleDecimal(18, 48) },
        { MathUtil.scaleDecimal(4, 24), MathUtil.scaleDecimal(9, 19), MathUtil.scaleDecimal(14, 14) }
    };

    public static final int[][] levelOffsets = {
        { MathUtil.toFixed(5), MathUtil.toFixed(5), MathUtil.toFixed(5) },
        { MathUtil.scaleDecimal(7, 30), MathUtil.scaleDecimal(9, 97), MathUtil.scaleDecimal(12, 65) },
        { MathUtil.scaleDecimal(9, 24), MathUtil.scaleDecimal(14, 19), MathUtil.scaleDecimal(19, 14) }
    };

    /**
     * Row 2 is the exact negation of row 0 and row 1 is all zero, so for each column the outer
     * rows give equal values of opposite sign.
     */
    public static final int[][] velocityTable = {
        { MathUtil.scaleDecimal(2, 29), MathUtil.scaleDecimal(4, 97), MathUtil.scaleDecimal(7, 65) },
        { 0, 0, 0 },
        { -MathUtil.scaleDecimal(2, 29), -MathUtil.scaleDecimal(4, 97), -MathUtil.scaleDecimal(7, 65) }
    };

    /**
     * Rows 0 and 2 hold identical values while row 1 is built with toFixed; editing one outer row
     * without the other makes them differ.
     */
    public static final int[][] anchorTable = {
        { MathUtil.scaleDecimal(10, 54), MathUtil.scaleDecimal(17, 1), MathUtil.scaleDecimal(23, 48) },
        { MathUtil.toFixed(11), MathUtil.toFixed(18), MathUtil.toFixed(25) },
        { MathUtil.scaleDecimal(10, 54), MathUtil.scaleDecimal(17, 1), MathUtil.scaleDecimal(23, 48) }
    };

    public static final int startLevel = MathUtil.toFixed(1);
    public static final int bonusCount = MathUtil.toFixed(5);
    public static final int lifeCount = MathUtil.toFixed(6);

    /**
     * Every value in shiftA to shiftD is a MathUtil value multiplied by 3 and negated where
     * written; shiftC is the only array with a positive entry and mirrors around its zero middle.
     */
    public static final int[] shiftA = {
        -(MathUtil.toFixed(1) * 3), -(MathUtil.scaleDecimal(0, 92) * 3), -(MathUtil.scaleDecimal(0, 71) * 3)
    };
    public static final int[] shiftB = {
        0, -(MathUtil.scaleDecimal(0, 38) * 3), -(MathUtil.scaleDecimal(0, 71) * 3)
    };
    public static final int[] shiftC = {
        -(MathUtil.scaleDecimal(0, 38) * 3), 0, MathUtil.scaleDecimal(0, 38) * 3
    };
    public static final int[] shiftD = {
        -(MathUtil.scaleDecimal(0, 92) * 3), -(MathUtil.toFixed(1) * 3), -(MathUtil.scaleDecimal(0, 92) * 3)
    };

    public static final int pauseFrames = MathUtil.toFixed(20);
    public static final int timeLimit = MathUtil.toFixed(1000);
    /**
     * Both gravity limits are negated toFixed values, with minGravity built from the larger
     * magnitude, so minGravity is the more negative of the two.
     */
    public static final int minGravity = -MathUtil.toFixed(60);
    public static final int maxGravity = -MathUtil.toFixed(40);
    public static final int jumpSpeed = MathUtil.toFixed(20);
    public static final int twoPointRange = MathUtil.toFixed(19);
    public static final int nearShotSpeed = MathUtil.toFixed(4);
    public static final int farShotSpeed = MathUtil.toFixed(21);
    public static final int nearJumpSpeed = MathUtil.scaleDecimal(1, 25);
    public static final int farJumpSpeed = MathUtil.scaleDecimal(8, 50);
    public static final int shortDriveRange = MathUtil.toFixed(8);
    public static final int driveRange = MathUtil.toFixed(12);
    public static final int alleyOopRange = MathUtil.toFixed(12);
    /**
     * Leaves 18 pixels at the bottom for the strip drawn by drawBottomStrip.
     */
    public static final int screenBottom = GameMIDlet.screenHeight - 18;
    /**
     * How fast the match camera follows the ball, in units per second.
     */
    public static final int scrollSpeedX = MathUtil.toFixed(10);
    /**
     * Same value as scrollSpeedX, so the camera follows on both axes at the same rate.
     */
    public static final int scrollSpeedY = MathUtil.toFixed(10);

    // ========== FIELDS ==========

    /**
     * The hint shown after the next stop (1-8, strings 204-211); 0 for none.
     */
    public int hintCode;
    public int activeDifficulty;

    // Palette colors that get replaced when recoloring
    private static final byte[][] defaultPalette = {
        { 0, 0, 0 }, { -123, -125, -125 }, { -1, -1, -1 }, { -66, -64, 0 },
        { -4, -1, 1 }, { -31, -31, -128 }, { -2, -1, -77 }, { 87, 63, 43 },
        { -125, 90, 57 }, { -92, 105, 58 }, { -69, 113, 53 }, { -78, 0, 0 },
        { -16, 0, 0 }, { -1, 0, 0 }, { -1, 111, 111 }
    };

    // Color ramps of four shades each
    public static final int[][][] colorRamps = {
        {
            { 165, 165, 165 }, { 240, 240, 240 }, { 255, 255, 255 }, { 255, 255, 255 }
        }, {
            { 120, 120, 120 }, { 160, 160, 160 }, { 190, 190, 190 }, { 230, 230, 230 }
        }, {
            { 190, 192, 0 }, { 236, 239, 1 }, { 252, 255, 1 }, { 225, 225, 128 }
        }, {
            { 201, 144, 21 }, { 241, 183, 57 }, { 244, 188, 68 }, { 248, 204, 98 }
        }, {
            { 178, 0, 0 }, { 240, 0, 0 }, { 255, 0, 0 }, { 255, 73, 73 }
        }, {
            { 106, 0, 0 }, { 138, 0, 0 }, { 158, 0, 0 }, { 190, 2, 2 }
        }, {
            { 0, 131, 150 }, { 0, 172, 198 }, { 0, 188, 222 }, { 0, 214, 246 }
        }, {
            { 1, 15, 149 }, { 2, 21, 200 }, { 3, 25, 233 }, { 67, 85, 255 }
        }, {
            { 26, 33, 100 }, { 30, 40, 138 }, { 30, 43, 168 }, { 30, 47, 206 }
        }, {
            { 108, 3, 117 }, { 155, 4, 164 }, { 172, 4, 178 }, { 217, 6, 230 }
        }, {
            { 198, 98, 0 }, { 255, 139, 25 }, { 255, 153, 53 }, { 255, 179, 105 }
        }, {
            { 1, 101, 1 }, { 1, 129, 1 }, { 0, 144, 0 }, { 3, 175, 3 }
        }, {
            { 14, 20, 60 }, { 20, 27, 80 }, { 26, 33, 100 }, { 30, 40, 138 }
        }, {
            { 0, 0, 0 }, { 20, 20, 20 }, { 40, 40, 40 }, { 65, 65, 65 }
        }, {
            { 44, 0, 58 }, { 90, 0, 110 }, { 96, 0, 130 }, { 127, 0, 182 }
        }, {
            { 66, 0, 0 }, { 106, 0, 0 }, { 138, 0, 0 }, { 158, 0, 0 }
        }, {
            { 82, 57, 52 }, { 111, 78, 71 }, { 129, 87, 77 }, { 169, 101, 87 }
        }
    };

    /**
     * Set to 3 by the constructor; nothing in this class changes it afterwards.
     */
    public int state;
    public int shotClock;
    public int gameClock;

    public boolean playStopped;
    public Random random;
    public InputHandler inputHandler;
    public SoundPlayer audioPlayer;
    public SoundPlayer voicePlayer;

    public Image[] backgroundImages = new Image[4];
    public Image[] courtTiles = new Image[4];
    public Image logoImage;
    public Image digitsImage;
    public Image playerShadowImage;
    public Image ballShadowImage;
    public Image markerImage;
    public Image guardedMarkerImage;
    public Image openMarkerImage;
    /**
     * These arrays all have 28 slots and are indexed in parallel with homeImages and
     * awayImages.
     */
    public DataInputStream[] frameStreams = new DataInputStream[28];
    public byte[][] paletteData  = new byte[28][];

    public Image[] homeImages = new Image[28];
    public Image[] awayImages = new Image[28];
    public Image[] ballImages = new Image[1];
    public Image[] refereeImages = new Image[1];
    public Image fontImage;
    public Image hudBarImage;
    public Image statIcons;
    public Image statIconsAlt;
    public Image versusImage;
    public Image championsImage;

    public FrameSet homeFrames;
    public FrameSet awayFrames;
    public FrameSet ballFrames;
    public FrameSet refereeFrames;

    public AnimationPlayer ballSprite;
    public AnimationPlayer refereeSprite;
    public TextRenderer textRenderer;

    // Players
    public Squad[] squads = new Squad[2];
    /**
     * recordMatch compares homeSquad with awaySquad, while updateHighScore and the squad queries
     * read squads; this class assigns none of them, so they must be set before those methods run.
     */
    public Squad homeSquad;
    public Squad awaySquad;
    public int teamCount;

    public LevelData[] teams;

    public GameSettings gameSettings = new GameSettings();
    public HighScores highScores;
    public boolean highScoreChanged;

    public Navigator ball;

    public AiState aiState;

    public ComputerPlayer computerPlayer;

    public Settings settings;

    public StatusPanel statusPanel;

    public Horizon court;

    public Referee referee;

    public ScoreService scoreService;

    public int roundLoadStep;
    public int homePrimaryColor;
    public int homeSecondaryColor;
    public int awayPrimaryColor;
    public int awaySecondaryColor;

    public Image softKeyIcon;

    // ========== STATIC PALETTE SETUP ==========
    private static int[] paletteIndices = new int[15];
    /**
     * Static and shared by every buildPaletteStream call. Each call copies its palette over the
     * start of this buffer, and the returned stream reads all 128 bytes. A source palette longer
     * than 128 bytes throws ArrayIndexOutOfBoundsException, and bytes past a shorter palette keep
     * whatever an earlier call left there.
     */
    private static byte[] paletteBuffer = new byte[128];

    // ========== METHODS ==========

    public GameScene() {
        // The scene starts in state 3 with no status panel, court or referee object. Those stay
        // null until assigned elsewhere.
        this.state = 3;
        this.highScores = new HighScores();
        this.random = new Random();
        this.inputHandler = new InputHandler();
        // Only voicePlayer is created here; audioPlayer, the squads entries, teams, images and the
        // other helper objects stay null until set elsewhere.
        this.voicePlayer = new SoundPlayer();
        this.playStopped = true;
        this.highScoreChanged = false;
        this.settings = new Settings();
        this.statusPanel = null;
        this.court = null;
        this.referee = null;
        // Loaded through ResourceLoader directly rather than through the loadImage helper below,
        // so the -1 check there does not apply.
        this.softKeyIcon = ResourceLoader.loadImage(-2147483646);
    }

    public final LevelData getTeam(int side) {
        // The player index must be 0 or 1, and that squad's team must be a valid index into
        // teams.
        return teams[squads[side].team];
    }

    /**
     * For max <= 0 the generator is not consulted and 0 is returned. Otherwise the absolute value
     * of the next int is reduced modulo max; for max = 3 and a draw of -7 the result is 7 % 3 = 1.
     */
    public final int nextRandom(int max) {
        if (max <= 0) return 0;
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Moves current toward target by multiply(step, scale), with the sign chosen from the side
     * target is on, and clamps to target instead of passing it; step 0 leaves current as is.
     * Example: current 10, target 8, scaled step of magnitude 5: step turns negative, 10 - 5 = 5
     * falls below 8, so 8 is returned.
     */
    public static final int stepToward(int current, int target, int step, int scale) {
        if (current == target) return target;
        if (step == 0) return current;

        if (current > target)
            step *= -1;
        int newVal = current + MathUtil.multiply(step, scale);
        if ((current > target && newVal < target) ||
            (current < target && newVal > target))
            return target;
        return newVal;
    }

    /**
     * Sum of the absolute axis differences, so no square root is taken, unlike distance.
     */
    public static final int manhattanDistance(int x1, int y1, int x2, int y2) {
        return MathUtil.abs(x1 - x2) + MathUtil.abs(y1 - y2);
    }

    public static final int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.sqrt(MathUtil.square(x1 - x2) + MathUtil.square(y1 - y2));
    }

    /**
     * Same sum as distance without the square root; comparing two of these ranks points the same
     * way distance would.
     */
    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        return MathUtil.square(x1 - x2) + MathUtil.square(y1 - y2);
    }

    /**
     * Decides whether the segment from (x1, y1) to (x2, y2) passes within r of (cx, cy). It runs a
     * bounding-box reject, then an endpoint-inside test, then solves for where the line meets the
     * circle and checks those points against the segment.
     */
    public static final boolean segmentHitsCircle(int x1, int y1, int x2, int y2,
                                                  int cx, int cy, int r) {
        // If the segment's bounding box does not overlap the circle's bounding square of side 2r,
        // no point of the segment can be within r of the centre.
        if (!rectsOverlap(x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                MathUtil.abs(x2 - x1), MathUtil.abs(y2 - y1),
                cx - r, cy - r, r << 1, r << 1)) {
            return false;
        }

        // Moving the centre to the origin lets the line-circle formulas below use the endpoints
        // directly.
        x1 -= cx;
        y1 -= cy;
        x2 -= cx;
        y2 -= cy;

        int rSquared = MathUtil.square(r);

        // Squared distances avoid square roots for the inside test; an endpoint exactly on the
        // circle (equal to r squared) counts as a hit.
        int distA = MathUtil.square(x1) + MathUtil.square(y1);
        int distB = MathUtil.square(x2) + MathUtil.square(y2);

        // An endpoint inside the circle is a hit
        if (distA <= rSquared || distB <= rSquared) return true;

        // With both endpoints outside the circle, the segment can only hit by crossing it, so the
        // infinite line through the endpoints is intersected with the circle.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int len = MathUtil.square(dx) + MathUtil.square(dy);
        int cross = MathUtil.multiply(x1, y2) - MathUtil.multiply(x2, y1);
        // cross is the 2D cross product of the two endpoints; r squared times the squared length,
        // minus cross squared, is negative exactly when the line passes farther than r from the
        // centre.
        int discriminant = MathUtil.multiply(rSquared, len) - MathUtil.square(cross);
        // Equal endpoints give len 0; that single point was already found outside the circle, and
        // returning here keeps the divisions below from dividing by zero.
        if (len == 0) return false;
        if (discriminant < 0) return false;

        int crossDy = MathUtil.multiply(cross, dy);
        int crossDx = MathUtil.multiply(cross, dx);
        // sign treats dy == 0 as positive, so a horizontal segment still gets two distinct x
        // solutions from plus and minus dx times sqrtD.
        int sign = dy < 0 ? -1 : 1;
        int sqrtD = MathUtil.sqrt(discriminant);

        // Intersection points of the line with the circle
        int px1 = MathUtil.divide(crossDy + sign * MathUtil.multiply(dx, sqrtD), len);
        int py1 = MathUtil.divide(-crossDx + MathUtil.multiply(MathUtil.abs(dy), sqrtD), len);
        int px2 = MathUtil.divide(crossDy - sign * MathUtil.multiply(dx, sqrtD), len);
        int py2 = MathUtil.divide(-crossDx - MathUtil.multiply(MathUtil.abs(dy), sqrtD), len);

        int minX = x1 < x2 ? x1 : x2;
        int maxX = x1 < x2 ? x2 : x1;
        int minY = y1 < y2 ? y1 : y2;
        int maxY = y1 < y2 ? y2 : y1;

        // The intersection points lie on the line, so one lies between the endpoints exactly when
        // it falls inside the segment's bounding box; if neither does, only the extended line
        // crosses the circle.
        if ((px1 < minX || px1 > maxX || py1 < minY || py1 > maxY) &&
            (px2 < minX || px2 > maxX || py2 < minY || py2 > maxY)) {
            return false;
        }

        return true;
    }

    /**
     * Strict comparisons mean rectangles that only share an edge do not overlap: x1 = 0, w1 = 10
     * and x2 = 10 gives 10 > 10, which is false.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                             int x2, int y2, int w2, int h2) {
        return x1 + w1 > x2 && y1 + h1 > y2 && x2 + w2 > x1 && y2 + h2 > y1;
    }

    /**
     * -1 stands for no image and yields null without calling ResourceLoader.
     */
    public static final Image loadImage(int resourceId) {
        if (resourceId != -1)
            return ResourceLoader.loadImage(resourceId);
        return null;
    }

    /**
     * Builds a DataInputStream of palette data from srcPalette with the
     * given color ramps applied.
     */
    public static final DataInputStream buildPaletteStream(byte[] srcPalette,
                                                            int secondaryColor,
                                                            int primaryColor,
                                                            int skinTone) {
        // As findPaletteEntry reads it, byte 0 holds the entry count and entry i takes bytes i*3+1
        // to i*3+3 as red, green and blue. All 15 reference indices are found before any entry is
        // rewritten, so a colour written below cannot be matched again by a later search.
        for (int i = 0; i < srcPalette.length; i++)
            paletteBuffer[i] = srcPalette[i];

        // Find indices of key palette entries
        for (int i = 0; i < 15; i++)
            paletteIndices[i] = findPaletteEntry(paletteBuffer,
                    defaultPalette[i][0], defaultPalette[i][1], defaultPalette[i][2]);

        // Pick the replacement colors for entries 7-10
        if (skinTone == 0) {
            // skinTone 0, 3 and 1 each have their own four colours; every other value, 2 and
            // negatives included, takes the last branch.
            setPaletteEntry(paletteBuffer, paletteIndices[7], (byte) -72, (byte) 125, (byte) 78);
            setPaletteEntry(paletteBuffer, paletteIndices[8], (byte) -49, (byte) -123, (byte) 73);
            setPaletteEntry(paletteBuffer, paletteIndices[9], (byte) -28, (byte) -107, (byte) 86);
            setPaletteEntry(paletteBuffer, paletteIndices[10], (byte) -11, (byte) -96, (byte) 103);
        } else if (skinTone == 3) {
            setPaletteEntry(paletteBuffer, paletteIndices[7], (byte) -120, (byte) 95, (byte) 62);
            setPaletteEntry(paletteBuffer, paletteIndices[8], (byte) -87, (byte) 110, (byte) 63);
            setPaletteEntry(paletteBuffer, paletteIndices[9], (byte) -65, (byte) 117, (byte) 57);
            setPaletteEntry(paletteBuffer, paletteIndices[10], (byte) -43, (byte) -112, (byte) 71);
        } else if (skinTone == 1) {
            setPaletteEntry(paletteBuffer, paletteIndices[7], (byte) 82, (byte) 58, (byte) 38);
            setPaletteEntry(paletteBuffer, paletteIndices[8], (byte) 126, (byte) 85, (byte) 52);
            setPaletteEntry(paletteBuffer, paletteIndices[9], (byte) -97, (byte) 100, (byte) 53);
            setPaletteEntry(paletteBuffer, paletteIndices[10], (byte) -74, (byte) 108, (byte) 48);
        } else {
            setPaletteEntry(paletteBuffer, paletteIndices[7], (byte) 44, (byte) 34, (byte) 26);
            setPaletteEntry(paletteBuffer, paletteIndices[8], (byte) 67, (byte) 43, (byte) 23);
            setPaletteEntry(paletteBuffer, paletteIndices[9], (byte) 111, (byte) 70, (byte) 37);
            setPaletteEntry(paletteBuffer, paletteIndices[10], (byte) -112, (byte) 85, (byte) 38);
        }

        // Apply ramp colors (80% intensity)
        setPaletteEntry(paletteBuffer, paletteIndices[11],
                (byte) (colorRamps[secondaryColor][0][0] * 80 / 100),
                (byte) (colorRamps[secondaryColor][0][1] * 80 / 100),
                (byte) (colorRamps[secondaryColor][0][2] * 80 / 100));
        // Secondary ramp shade k goes to reference entry 11+k and primary shade k to entry 3+k.
        // Each channel is multiplied by 80, divided by 100 with truncation, then cast to byte: 255
        // becomes 204, stored as -52, and 165 becomes 132. Both colour arguments must index one of
        // the 17 ramps, 0 to 16.
        setPaletteEntry(paletteBuffer, paletteIndices[12],
                (byte) (colorRamps[secondaryColor][1][0] * 80 / 100),
                (byte) (colorRamps[secondaryColor][1][1] * 80 / 100),
                (byte) (colorRamps[secondaryColor][1][2] * 80 / 100));
        setPaletteEntry(paletteBuffer, paletteIndices[13],
                (byte) (colorRamps[secondaryColor][2][0] * 80 / 100),
                (byte) (colorRamps[secondaryColor][2][1] * 80 / 100),
                (byte) (colorRamps[secondaryColor][2][2] * 80 / 100));
        setPaletteEntry(paletteBuffer, paletteIndices[14],
                (byte) (colorRamps[secondaryColor][3][0] * 80 / 100),
                (byte) (colorRamps[secondaryColor][3][1] * 80 / 100),
                (byte) (colorRamps[secondaryColor][3][2] * 80 / 100));

        // Apply primary ramp colors
        setPaletteEntry(paletteBuffer, paletteIndices[3],
                (byte) (colorRamps[primaryColor][0][0] * 80 / 100),
                (byte) (colorRamps[primaryColor][0][1] * 80 / 100),
                (byte) (colorRamps[primaryColor][0][2] * 80 / 100));
        setPaletteEntry(paletteBuffer, paletteIndices[4],
                (byte) (colorRamps[primaryColor][1][0] * 80 / 100),
                (byte) (colorRamps[primaryColor][1][1] * 80 / 100),
                (byte) (colorRamps[primaryColor][1][2] * 80 / 100));
        setPaletteEntry(paletteBuffer, paletteIndices[5],
                (byte) (colorRamps[primaryColor][2][0] * 80 / 100),
                (byte) (colorRamps[primaryColor][2][1] * 80 / 100),
                (byte) (colorRamps[primaryColor][2][2] * 80 / 100));
        setPaletteEntry(paletteBuffer, paletteIndices[6],
                (byte) (colorRamps[primaryColor][3][0] * 80 / 100),
                (byte) (colorRamps[primaryColor][3][1] * 80 / 100),
                (byte) (colorRamps[primaryColor][3][2] * 80 / 100));

        // The stream wraps paletteBuffer itself, so its bytes change if buildPaletteStream runs
        // again before the stream is read.
        return new DataInputStream(new ByteArrayInputStream(paletteBuffer));
    }

    private static final void setPaletteEntry(byte[] palette, int index,
                                              byte r, byte g, byte b) {
        // -1 marks a reference colour absent from this palette; skipping it leaves that part of
        // the palette unchanged.
        if (index == -1) return;
        palette[index * 3 + 1] = r;
        palette[index * 3 + 2] = g;
        palette[index * 3 + 3] = b;
    }

    private static final int findPaletteEntry(byte[] palette, byte r, byte g, byte b) {
        // Masking with 0xFF reads the count as 0 to 255, so counts above 127 do not turn negative.
        // Only the first matching entry is returned.
        int count = palette[0] & 0xFF;
        for (int i = 0; i < count; i++) {
            if (palette[i * 3 + 1] == r && palette[i * 3 + 2] == g && palette[i * 3 + 3] == b)
                return i;
        }
        return -1;
    }

    /**
     * Updates high scores if the current game exceeds records.
     */
    public final void updateHighScore() {
        // Only squads[0] is compared. Only the best values set highScoreChanged; the recent
        // values are updated without marking a change.
        if (squads[0].score > highScores.bestScore) {
            highScores.bestScore = squads[0].score;
            highScoreChanged = true;
        }
        if (squads[0].assists > highScores.bestAssists) {
            highScores.bestAssists = squads[0].assists;
            highScoreChanged = true;
        }
        if (squads[0].steals > highScores.bestSteals) {
            highScores.bestSteals = squads[0].steals;
            highScoreChanged = true;
        }
        if (squads[0].turnovers > highScores.bestTurnovers) {
            highScores.bestTurnovers = squads[0].turnovers;
            highScoreChanged = true;
        }
        // The recent values can only rise here; nothing in this method lowers or resets them.
        if (squads[0].score > highScores.recentScore)
            highScores.recentScore = squads[0].score;
        if (squads[0].assists > highScores.recentAssists)
            highScores.recentAssists = squads[0].assists;
        if (squads[0].steals > highScores.recentSteals)
            highScores.recentSteals = squads[0].steals;
        if (squads[0].turnovers > highScores.recentTurnovers)
            highScores.recentTurnovers = squads[0].turnovers;
    }

    /**
     * Returns the name of a colour ramp.
     */
    public static final String getColorName(int color) {
        // Ramps 14 and 9 share string 148 and ramps 15 and 5 share 144, while ramp 16 or any other
        // value gets string 153.
        switch (color) {
            case 0: return ResourceLoader.getString(139);
            case 1: return ResourceLoader.getString(140);
            case 2: return ResourceLoader.getString(141);
            case 3: return ResourceLoader.getString(142);
            case 4: return ResourceLoader.getString(143);
            case 5: return ResourceLoader.getString(144);
            case 6: return ResourceLoader.getString(145);
            case 7: return ResourceLoader.getString(146);
            case 8: return ResourceLoader.getString(147);
            case 9: return ResourceLoader.getString(148);
            case 10: return ResourceLoader.getString(149);
            case 11: return ResourceLoader.getString(150);
            case 12: return ResourceLoader.getString(151);
            case 13: return ResourceLoader.getString(152);
            case 14: return ResourceLoader.getString(148);
            case 15: return ResourceLoader.getString(144);
            default: return ResourceLoader.getString(153);
        }
    }

    public static final boolean isNewMatch() {
        // Variable 9 is 0 when a new match is chosen and 1 when a paused one is continued.
        return GameState.getVar(9) == 0;
    }

    /**
     * The item states are written in this order; variable 7 is set apart from item state 7.
     */
    public static final void resetOptions() {
        GameState.setItemState(7, 0);
        GameState.setItemState(8, 1);
        GameState.setItemState(5, 1);
        GameState.setItemState(9, 0);
        GameState.setVar(7, 1);
        GameState.setItemState(10, 1);
    }

    public final Squad getAttackingSquad() {
        // If neither squad is attacking, squads[1] is returned. getDefendingSquad then returns
        // squads[0], so the two never return the same squad.
        return squads[0].attacking ? squads[0] : squads[1];
    }

    public final Squad getDefendingSquad() {
        return squads[0].attacking ? squads[1] : squads[0];
    }

    public final boolean isHumanAttacking() {
        // True only when one squad is both human and attacking.
        return (squads[0].human && squads[0].attacking) ||
               (squads[1].human && squads[1].attacking);
    }

    public final Squad humanSquad() {
        // When neither or both are human, squads[0] is returned for the human case only if it
        // is human. Otherwise it is squads[1], and cpuSquad returns the other squad.
        return squads[0].human ? squads[0] : squads[1];
    }

    /**
     * Always the squad that humanSquad does not return, whatever the human flags are.
     */
    public final Squad cpuSquad() {
        return squads[0].human ? squads[1] : squads[0];
    }

    // Draws a gradient strip along the bottom of the screen
    public static final void drawBottomStrip(Graphics g) {
        // The clip limits the fills to the 18-pixel strip at the bottom edge and is reset to the
        // full screen afterwards, so later drawing is not cut off.
        g.setClip(0, screenBottom, GameMIDlet.screenWidth, 18);
        // 1118481 is 0x111111, so each band adds 0x11 to red, green and blue. Nine 2-pixel bands
        // are drawn from the bottom up: the bottom band is 0x111111 and the band at screenBottom
        // is 0x999999.
        int colorStep = 1118481;
        int color = 1118481;
        for (int row = 0; row < 18; row += 2) {
            g.setColor(color);
            g.fillRect(0, GameMIDlet.screenHeight - row - 2, GameMIDlet.screenWidth, 2);
            color += colorStep;
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Closes the finished match for the records. Leaving the board calls this too, before the
     * match-end screen (21) that each match reaches once, so the best values (updateHighScore)
     * are kept on every call and the match is counted as played, won or lost only on screen 21.
     * As there, a tie counts as lost.
     */
    public final void recordMatch() {
        updateHighScore();
        if (GameState.getScreen() == 21) {
            highScores.played++;
            if (homeSquad.score > awaySquad.score) {
                highScores.won++;
            } else {
                highScores.lost++;
            }
        }
    }
}
