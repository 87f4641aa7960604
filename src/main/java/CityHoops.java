/*
 * Runs the top-level flow of a two-team match game on MIDP: a timed splash that loads assets step
 * by step, menu lists and dialogs, a round loader that recolours player frames per team, and the
 * match itself, which is handed to MatchController. The byte state (0 match, 1 round loader, 3
 * menus) picks what tick, render and the key handlers do. State switches are queued in
 * nextStateCode and applied by render after drawing, while menu moves are queued in
 * pendingTransition and applied by update. Settings and scores are read and written as
 * record-store streams through GameState, and a record that fails to load is deleted and
 * rewritten. Career play also lives here: startSeason fills a 21-slot opponent table, assignSides
 * and advanceRound use it round by round, and all of them share game.gameSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Registered as an input listener on game.inputHandler in setupGame and removed again in
 * releaseViews; the input callbacks and the MIDlet hooks below all dispatch on the same state
 * byte.
 */
public class CityHoops
        extends GameMIDlet
        implements InputListener {
    /**
     * A horizontal strip of 20 equal-width animation frames; drawLoading clips the view to one
     * frame and shifts the strip left by animFrame frame widths.
     */
    private Image splashImage;
    /**
     * Index of the splash frame shown in phase 1, from 0 to 19, wrapping back to 0.
     */
    private int animFrame;
    /**
     * Splash sequence position: -1 before start, 0 title image, 1 animated strip, 2 sliding images
     * with asset loading. tickSplash puts it back to -1 when the sequence ends.
     */
    private int phase = -1;
    /**
     * Absolute time, in the same units as the time argument of tickSplash, after which the current
     * phase may end.
     */
    private int phaseDeadline;
    /**
     * When true, the current phase ends on the next tick without waiting for phaseDeadline; every
     * phase change clears it again.
     */
    private boolean timedOut;
    /**
     * Milliseconds of delta added up since animFrame last moved.
     */
    private int phaseCounter;
    /**
     * Becomes true when drawLoading paints phase 2, so the images only start sliding after the
     * first phase-2 frame has been drawn.
     */
    private boolean scrolling;
    private Image rightSlideImage;
    /**
     * Screen painted on the previous paintCurrent call; screen 4 draws its overlays only when this
     * already equals 4.
     */
    private int lastScreen;
    /**
     * Lets tickSplash call initGame at most once during the title phase.
     */
    private boolean initialized = false;
    /**
     * Per-team win and loss tally written by showMatchEnd, saved with the other records and shown
     * as the report on screen 8.
     */
    private TeamRecord teamRecords;
    private ScoreService scoreService = new ScoreService();
    /**
     * Returned as is by getSpeedTable.
     */
    static int[][] speedTable = {{274, 220, 220, 220, 220}};
    /**
     * String ids picked by the kind argument of buildMessage; kind 0 returns before reading it.
     */
    private static final int[][] messageKeys = {{74, 74, 75, 76}};
    /**
     * Screen that update loads for transitions 3 and 4.
     */
    private int pendingScreen;
    /**
     * Transition queued for the next update call: 0 none, 1 and 2 leave for menu targets, 3 and 4
     * load pendingScreen, 5 loads the match screen, 6 switches GameState to mode 4.
     */
    private int pendingTransition = 0;
    /**
     * Soft key removed by update transitions 1 and 2 and by requestScreen before a menu switch;
     * null until initGame runs.
     */
    public Command menuCommand = null;
    /**
     * Removed alongside menuCommand at the same points; also null until initGame runs.
     */
    public Command doneCommand = null;
    /**
     * Soft key set holding only a back command, used by the blank stats dialog and the team
     * report.
     */
    private Command[] singleCommands = new Command[1];
    /**
     * Back and OK pair for the career dialogs; each of those screens removes the back command
     * right after opening, leaving only the second soft key.
     */
    private Command[] pairCommands = new Command[2];
    /**
     * Back and select pair for the list menus: career, team choice, quick match and setup.
     */
    private Command[] listCommands = new Command[2];
    /**
     * Two commands for the information dialogs: about, career help, match end and score board.
     */
    private Command[] helpCommands = new Command[2];
    /**
     * X of the left team label column on the versus view; rightX mirrors it from the right edge.
     * Both are set by loadImages.
     */
    private int leftX;
    private int rightX;
    public boolean soundOn = true;
    /**
     * While true, paintCurrent returns before drawing any screen overlay; releaseImages clears it.
     */
    private boolean inSplash;
    private MatchController matchController;
    /**
     * Current mode: -1 stopped, 0 match running, 1 round loader, 2 splash after startGame, 3 menus
     * and dialogs.
     */
    private byte state;
    /**
     * State to switch to once render has drawn the current frame; -1 means no switch is queued.
     */
    private byte nextStateCode;
    private GameScene game;
    /**
     * Forces a full redraw on the next render call, which then clears it.
     */
    private boolean repaint;
    /**
     * Action id for each visible list row, indexed by GameState.selection; each list builder
     * rewrites the rows it adds.
     */
    private int commandIds[] = new int[5];
    /**
     * Time scaling choice applied to match deltas in tick; 0, and any value without a case there,
     * leaves delta unchanged.
     */
    private int speedMode;
    /**
     * Gate for the speed commands 40 to 44 in onCommand; setupGame turns it on.
     */
    private boolean speedActive;
    /**
     * Green and blue parts of the pulsing rating dot colour, with red fixed at 255; pulseGlow
     * moves both together between 64 and 255.
     */
    public int glowBlue;
    public int glowGreen;
    /**
     * Direction of the pulse, -1 or 1, multiplied by 25 per step.
     */
    private int glowStep;
    private boolean paused;
    /**
     * Time of the last match tick, used to measure the real delta while in state 0.
     */
    private int lastTickTime;
    public static Font smallFont = null;
    private static Font boldFont = null;
    /**
     * Column width of the stats table: the width of string 128 in the small font plus 4 pixels.
     */
    private int columnWidth;
    /**
     * Row pitch of the stats table; rows are placed this many pixels plus one apart.
     */
    private int lineHeight;
    /**
     * True while the career menus or a career match are in use; it selects the career team and its
     * opponent wherever a team is shown.
     */
    public boolean careerMode;
    /**
     * Screen goBack returns to from the setup list (screen 10): 9 when opened from quick match, 4
     * from the career menu.
     */
    private int setupBackScreen;
    /**
     * Action id put on the last setup row: 14 from quick match, 15 from the career menu.
     */
    private int setupStartAction;
    /**
     * These five flags carry menu key presses from queueKey to processInput on the next tick, so
     * menu work runs outside the key event.
     */
    private boolean selectPressed = false;
    private boolean backPressed = false;
    private boolean keyPending = false;
    private boolean prevPressed = false;
    private boolean nextPressed = false;
    private Image titleImage;
    private Image leftSlideImage;
    /**
     * Splash loading counter, 0 to 100 in steps of 5; drawLoading also uses it directly as the
     * progress bar width in pixels.
     */
    private int loadStep;
    private boolean loadDone;
    /**
     * Current and target positions of the two images that slide in from opposite sides during
     * phase 2.
     */
    private int leftSlideX;
    private int rightSlideX;
    private int leftSlideY;
    private int rightSlideY;
    private int rightSlideTargetX;
    private int leftSlideTargetX;
    /**
     * Milliseconds counted after the round loader has finished; the match starts once it passes
     * 1000.
     */
    private int accumulator;
    /**
     * Scratch list for startSeason, holding up to 15 teams from the career team's division.
     */
    int divisionRivals[] = new int[15];

    /**
     * Creates the soft key commands and fonts, sets the glow start values and marks the game
     * initialized; tickSplash runs it during the 3000 ms title phase so the work happens behind
     * the title image.
     */
    private void initGame() {
        this.menuCommand = new Command(ResourceLoader.getString(136), Command.BACK, 1);
        Command commandBack = new Command(ResourceLoader.getString(5), Command.BACK, 1);
        this.doneCommand = new Command(ResourceLoader.getString(25), Command.BACK, 1);

        this.singleCommands[0] = new Command(ResourceLoader.getString(5), Command.BACK, 1);
        this.pairCommands[0] = new Command(ResourceLoader.getString(5), Command.BACK, 1);
        this.pairCommands[1] = new Command(ResourceLoader.getString(4), Command.OK, 1);
        this.listCommands[0] = new Command(ResourceLoader.getString(5), Command.BACK, 1);
        this.listCommands[1] = new Command(ResourceLoader.getString(3), Command.OK, 1);
        this.helpCommands[0] = new Command(ResourceLoader.getString(8), Command.BACK, 1);
        this.helpCommands[1] = new Command(ResourceLoader.getString(7), Command.OK, 1);

        // The glow starts at full 255 with step -1, so the first pulseGlow call dims it to 230.
        this.glowBlue = 255;
        this.glowGreen = 255;
        this.glowStep = -1;
        this.paused = false;
        this.lastTickTime = 0;
        // MIDP Font constants: face 32 is FACE_MONOSPACE, style 0 is plain and 1 bold, size 0 is
        // SIZE_MEDIUM. smallFont is public and static.
        smallFont = Font.getFont(32, 0, 0);
        boldFont = Font.getFont(32, 1, 0);
        // Width of string 128 plus a 4 pixel margin becomes the stats column width.
        this.columnWidth = smallFont.stringWidth(ResourceLoader.getString(128)) + 4;
        this.lineHeight = smallFont.getHeight();
        // inSplash stays true until releaseImages, so menu overlays are held back through the
        // splash.
        this.inSplash = true;
        this.initialized = true;
        // TeamRecord is created only here, so saveAllRecords and showMatchEnd depend on initGame
        // having run.
        this.teamRecords = new TeamRecord();
    }

    public CityHoops() {
        screenHeight += 0;
        // Builds the scene, teams and match controller at construction, before any lifecycle hook
        // reads this.game.
        setupGame();
    }

    /**
     * Detaches from input and drops the scene and controller; afterwards game and matchController
     * are null.
     */
    protected final void shutdown() {
        releaseViews();
    }

    /**
     * The same item states for 7, 8 and 9 that resetRecords writes later.
     */
    protected final void setDefaultSettings() {
        GameState.setItemState(7, 1);
        GameState.setItemState(8, 0);
        GameState.setItemState(9, 1);
    }

    /**
     * Only clears the flag that pause sets; nothing is reloaded here.
     */
    protected final void resume() {
        if (!paused) {
            return;
        }

        paused = false;
    }

    /**
     * The guard makes repeated pause calls save and stop sound only once until resume clears the
     * flag.
     */
    protected final void pause() {
        if (paused) {
            return;
        }

        paused = true;
        saveAllRecords();
        repaint = true;
        // During a match, transition 2 is queued so update tears the match down and opens menu
        // target 2.
        switch (state) {
            case 0:
                pendingTransition = 2;
                break;
            default:
                break;
        }
        // Both sound players are stopped so nothing plays while paused.
        game.audioPlayer.stop();
        game.voicePlayer.stop();
    }

    /**
     * Linear search over the loaded teams by display name, returning the first matching index or
     * -1 when none matches.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < this.game.teamCount; i++) {
            if (this.game.teams[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The settings record is read into game.gameSettings and then copied into menu options. The two
     * flags are stored inverted: true becomes option 0.
     */
    private void loadSettings() {
        DataInputStream stream = null;
        try {
            // When openInput gives null nothing is read, and gameSettings keeps its current
            // values.
            if ((stream = GameState.openInput("game_settings")) != null) {
                GameSettings loaded;
                (loaded = this.game.gameSettings).read(stream);
                // Difficulty goes to option 18 as is; options 12 to 17 are copied the same way
                // below.
                GameState.setVar(18, loaded.difficulty);
                if (loaded.hintsEnabled) {
                    GameState.setVar(20, 0);
                } else {
                    GameState.setVar(20, 1);
                }
                if (loaded.highlightCarrier) {
                    GameState.setVar(19, 0);
                } else {
                    GameState.setVar(19, 1);
                }
                GameState.setVar(15, loaded.option15);
                GameState.setVar(16, loaded.option16);
                GameState.setVar(17, loaded.option17);
                GameState.setVar(12, loaded.option12);
                GameState.setVar(13, loaded.option13);
                GameState.setVar(14, loaded.option14);

                stream.close();
                stream = null;

                // The store is closed on this success path only; the catch below deletes it
                // instead.
                GameState.closeStore();
            }
        } catch (Throwable error) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable closeError) {
            }
            // Corrupt record: drop it and write fresh defaults
            try {
                RecordStore.deleteRecordStore("game_settings");
                saveSettings();
            } catch (Throwable deleteError) {
            }
        }
    }

    /**
     * Writes the whole gameSettings to the "game_settings" store; closeStore runs even when
     * openOutput gives null, and errors are only printed. startSeason and advanceRound also call
     * it after each change.
     */
    private void saveSettings() {
        try {
            DataOutputStream stream;
            if ((stream = GameState.openOutput("game_settings")) != null) {
                this.game.gameSettings.write(stream);
                stream.close();
            }
            GameState.closeStore();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Reads the settings part and then the high score part from one record, in the order
     * saveScores writes them; a failure deletes the store and rewrites it from memory, as
     * loadSettings does.
     */
    private void loadScores() {
        DataInputStream stream = null;
        try {
            if ((stream = GameState.openInput("game_scores")) != null) {
                this.game.settings.read(stream);
                this.game.highScores.read(stream);

                stream.close();
                stream = null;

                GameState.closeStore();
            }
        } catch (Throwable error) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable closeError) {
            }
            try {
                RecordStore.deleteRecordStore("game_scores");
                saveScores();
            } catch (Throwable deleteError) {
            }
        }
    }

    private void saveScores() {
        try {
            DataOutputStream stream;
            if ((stream = GameState.openOutput("game_scores")) != null) {
                System.out.println("Saving scores!");
                // The high score part follows only when settings.write returns true.
                if (this.game.settings.write(stream)) {
                    this.game.highScores.write(stream);
                }
                stream.close();
            }
            GameState.closeStore();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Runs both loads, then fills any team index still -1 by looking up a default team name; the
     * career team defaults to the same name as the home team (string 116). indexOfName can still
     * give -1 here.
     */
    protected final void loadAllRecords() {
        loadSettings();
        loadScores();
        if (this.game.gameSettings.homeTeam == -1) {
            this.game.gameSettings.homeTeam = indexOfName(ResourceLoader.getString(116));
        }
        if (this.game.gameSettings.awayTeam == -1) {
            this.game.gameSettings.awayTeam = indexOfName(ResourceLoader.getString(117));
        }
        if (this.game.gameSettings.careerTeam == -1) {
            this.game.gameSettings.careerTeam = indexOfName(ResourceLoader.getString(116));
        }
        // Option 8 mirrors seasonOver as 1 or 0; goBack and the career screens read it.
        if (this.game.gameSettings.seasonOver) {
            GameState.setVar(8, 1);
        } else {
            GameState.setVar(8, 0);
        }
    }

    /**
     * Called from pause, writing settings, scores and team records in turn.
     */
    protected final void saveAllRecords() {
        saveSettings();
        saveScores();
        this.teamRecords.save();
    }

    /**
     * State 2 has no work in tick, render or the key handlers; the splash images loaded here are
     * used by tickSplash and drawLoading.
     */
    protected final void startGame() {
        this.state = 2;
        loadImages();
        this.repaint = true;
    }

    /**
     * After this, state and nextStateCode are both -1, so render neither draws nor switches.
     */
    protected final void stopGame() {
        releaseImages();
        this.state = -1;
        this.nextStateCode = -1;
    }

    /**
     * Returns true while the splash sequence runs and false on the tick it hands over to the menus
     * by queueing state 3. The phase checks are separate ifs, so one call can go from one phase
     * into the next: the first call moves from -1 to 0 and then runs the phase 0 check in the same
     * call.
     */
    protected final boolean tickSplash(int delta, int time) {
        boolean result = true;
        if (this.phase == -1) {
            // Phases 0 and 1 last 3000 ms each; phase 2 lasts at least 5000 ms and until loading
            // is done.
            this.phaseDeadline = (time + 3000);
            this.phase = 0;
            result = true;
        }
        if (this.phase == 0) {
            if ((this.phaseDeadline < time) || (this.timedOut)) {
                this.phaseDeadline = (time + 3000);
                this.phase = 1;
                this.timedOut = false;
                this.phaseCounter = 0;
            } else if (!this.initialized) {
                initGame();
            }
            result = true;
        }
        if (this.phase == 1) {
            if ((this.phaseDeadline < time) || (this.timedOut)) {
                this.phaseDeadline = (time + 5000);
                this.phase = 2;
                this.timedOut = false;

                this.scrolling = false;
                // Targets centre each image horizontally, and both are placed vertically within
                // the area above GameScene.screenBottom, the right image lowered by one
                // thirty-second of the left image's height. Each image starts just off its own
                // side of the screen.
                this.rightSlideTargetX = ((screenWidth - this.rightSlideImage.getWidth()) / 2);
                this.leftSlideTargetX = ((screenWidth - this.leftSlideImage.getWidth()) / 2);
                this.leftSlideY = ((GameScene.screenBottom - this.leftSlideImage.getHeight()) / 2);
                this.rightSlideY = (this.leftSlideY + (this.leftSlideImage.getHeight() >> 5));
                this.rightSlideX = screenWidth;
                this.leftSlideX = (0 - this.leftSlideImage.getWidth());
                // Option 3 at 0 means sound is on (see syncSettings); sound 99 plays once as the
                // images start moving.
                if (GameState.getVar(3) == 0) {
                    sound.play(99, 1);
                }
            } else {
                // The strip advances one frame once more than 100 ms have built up. With a 50 ms
                // delta the counter reads 50, 100, 150, so the frame moves every third tick; after
                // frame 19 it wraps to 0.
                this.phaseCounter += delta;
                if (this.phaseCounter > 100) {
                    this.animFrame += 1;
                    this.phaseCounter = 0;
                    if (this.animFrame >= 20) {
                        this.animFrame = 0;
                    }
                }
            }
            result = true;
        }
        if (this.phase == 2) {
            // Ending needs both loadDone and the deadline or timedOut, so loading that takes
            // longer than 5000 ms keeps the screen up until it finishes.
            if ((this.loadDone) && ((this.phaseDeadline < time) || (this.timedOut))) {
                this.phase = -1;
                this.timedOut = false;

                this.nextStateCode = 3;
                result = false;
            } else {
                // Slide both images in, then load one asset step per tick
                if ((this.scrolling) && (!this.loadDone)) {
                    // Images move 4 pixels per tick until both reach their targets, and only then
                    // does each tick run one loading step. A move can pass the target by up to 3
                    // pixels. Example: from x 176 to target 38, the right image needs 35 ticks and
                    // stops at 36.
                    if ((this.rightSlideX <= this.rightSlideTargetX) && (this.leftSlideX >= this.leftSlideTargetX)) {
                        loadNextAsset(delta);
                    } else {
                        if (this.rightSlideX > this.rightSlideTargetX) {
                            this.rightSlideX -= 4;
                        }
                        if (this.leftSlideX < this.leftSlideTargetX) {
                            this.leftSlideX += 4;
                        }
                    }
                }
                result = true;
            }
        }
        return result;
    }


    protected final void paintScreen(Graphics graphics) {
        drawLoading(graphics, this.repaint);
    }

    /**
     * Copies menu options back into gameSettings and the sound players, the reverse of
     * loadSettings; options 19 and 20 are again read inverted, with 0 meaning on.
     */
    protected final void syncSettings() {
        if (GameState.getVar(3) == 0) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }
        sound.setEnabled(this.soundOn);

        this.game.voicePlayer.setEnabled(this.soundOn);
        this.game.gameSettings.option15 = (byte) GameState.getVar(15);
        this.game.gameSettings.option16 = (byte) GameState.getVar(16);
        this.game.gameSettings.option17 = (byte) GameState.getVar(17);
        this.game.gameSettings.option12 = (byte) GameState.getVar(12);
        this.game.gameSettings.option13 = (byte) GameState.getVar(13);
        this.game.gameSettings.option14 = (byte) GameState.getVar(14);
        // A difficulty change resets both hint options: difficulty 0 turns them on (0), any other
        // value turns them off (1). List rows 3 and 2 are rewritten with string 11 or 12 in
        // brackets so the visible menu matches the new values.
        if (this.game.gameSettings.difficulty != GameState.getVar(18)) {
            if (GameState.getVar(18) == 0) {
                GameState.setVar(20, 0);
                MessagePopup.addItem(3, null, new StringBuffer().append(ResourceLoader.getString(118)).append(" [").append(ResourceLoader.getString(11)).append("]").toString(), 0);
                GameState.setVar(19, 0);
                MessagePopup.addItem(2, null, new StringBuffer().append(ResourceLoader.getString(121)).append(" [").append(ResourceLoader.getString(11)).append("]").toString(), 0);
            } else {
                GameState.setVar(20, 1);
                MessagePopup.addItem(3, null, new StringBuffer().append(ResourceLoader.getString(118)).append(" [").append(ResourceLoader.getString(12)).append("]").toString(), 0);
                GameState.setVar(19, 1);
                MessagePopup.addItem(2, null, new StringBuffer().append(ResourceLoader.getString(121)).append(" [").append(ResourceLoader.getString(12)).append("]").toString(), 0);
            }
            MessagePopup.scroll(0);
            // The new difficulty is stored after the resets, so they happen once per change rather
            // than on every sync.
            this.game.gameSettings.difficulty = GameState.getVar(18);
        }
        if (GameState.getVar(20) == 0) {
            this.game.gameSettings.hintsEnabled = true;
        } else {
            this.game.gameSettings.hintsEnabled = false;
        }
        if (GameState.getVar(19) == 0) {
            this.game.gameSettings.highlightCarrier = true;
        } else {
            this.game.gameSettings.highlightCarrier = false;
        }
    }

    /**
     * Names wider than 66 pixels in the bitmap font are drawn with the short name instead; string
     * 221 is exempt and is never shortened.
     */
    private final boolean isLongName(String name) {
        if (name.equals(ResourceLoader.getString(221))) {
            return false;
        }
        if (this.game.textRenderer.getStringWidth(name) > 66) {
            return true;
        }
        return false;
    }

    /**
     * Draws team names under the title art, then the rating dots; screen 5 (team choice) shows
     * only the career team, while other screens show both sides with the versus image between
     * them.
     */
    private final void drawVersus(Graphics graphics) {
        boolean singleTeam;
        if (GameState.getScreen() == 5) {
            singleTeam = true;
        } else {
            singleTeam = false;
        }
        int k = 0;
        LevelData leftTeam;
        LevelData rightTeam;
        // In career mode the right side is this round's opponent from opponentForRound; otherwise
        // both sides come from the quick match squads.
        if (this.careerMode) {
            leftTeam = this.game.teams[this.game.gameSettings.careerTeam];
            if (!singleTeam) {
                rightTeam = this.game.teams[opponentForRound(this.game.gameSettings.round)];
            } else {
                rightTeam = null;
            }
        } else {
            leftTeam = this.game.teams[this.game.homeSquad.team];
            rightTeam = this.game.teams[this.game.awaySquad.team];
        }
        String teamName;
        if (isLongName(teamName = leftTeam.name)) {
            teamName = leftTeam.shortName;
        }
        k = 0;
        // Names are centred on leftX + 20 (or rightX + 20) at y 155; the versus image is centred
        // at mid-screen, y 165, with anchor 3 (HCENTER | VCENTER).
        this.game.textRenderer.drawOutlined(graphics, teamName, this.leftX + 19 - (this.game.textRenderer.getStringWidth(teamName) >> 1) + 1, k + 155);
        if (!singleTeam) {
            teamName = rightTeam.name;
            if (isLongName(teamName)) {
                teamName = rightTeam.shortName;
            }
            this.game.textRenderer.drawOutlined(graphics, teamName, this.rightX + 19 - (this.game.textRenderer.getStringWidth(teamName) >> 1) + 1, 155);
            graphics.drawImage(this.game.versusImage, screenWidth >> 1, 165, 3);
        }
        drawDots(graphics);
    }

    /**
     * Moves the glow 25 per call and bounces at the limits. From 255 it goes 230, 205 ... 80, then
     * 55 is clamped to 64 and the direction flips; on the way up 264 is clamped to 255 and it
     * flips again.
     */
    public final void pulseGlow() {
        this.glowGreen += this.glowStep * 25;
        this.glowBlue += this.glowStep * 25;
        if (this.glowGreen <= 64) {
            this.glowStep *= -1;
            this.glowGreen = (this.glowBlue = 64);
        } else if (this.glowGreen >= 255) {
            this.glowStep *= -1;
            this.glowGreen = (this.glowBlue = 255);
        }
    }

    /**
     * Each call steps the glow once, so the dots pulse at the paint rate.
     */
    private final void drawDots(Graphics graphics) {
        boolean singleTeam = GameState.getScreen() == 5;
        int count = 0;
        pulseGlow();
        graphics.setColor(255, this.glowGreen, this.glowBlue);
        if (singleTeam) {
            count = 1;
        } else {
            count = 2;
        }
        // The second team's dots start at rightX + 3, since the offset rightX - leftX is added
        // once for i = 1.
        for (int i = 0; i < count; i++) {
            int x = this.leftX + 3 + (this.rightX - this.leftX) * i;
            int stars;
            if (singleTeam) {
                stars = ratingStars(this.game.gameSettings.careerTeam);
            } else if (this.careerMode) {
                if (i == 0) {
                    stars = ratingStars(this.game.gameSettings.careerTeam);
                } else {
                    stars = ratingStars(opponentForRound(this.game.gameSettings.round));
                }
            } else {
                stars = ratingStars(this.game.squads[i].team);
            }
            // A rating of 1 is raised to 2 so at least one full dot shows.
            if (stars < 2) {
                stars = 2;
            }
            // Each full dot stands for two rating points, a half dot for the odd one
            for (int dot = 0; dot < stars >> 1; dot++) {
                graphics.fillArc(x, 174, 6, 6, 0, 360);
                x += 7;
            }
            if (stars % 2 != 0) {
                graphics.fillArc(x, 174, 6, 6, 90, 180);
            }
        }
    }

    /**
     * Submits four values for squads[0] to board 0: the sum of score, assists and steals first,
     * then each part. Example: 20 points, 5 assists and 3 steals give 28, 20, 5, 3.
     */
    private void submitScore() {
        int[] scores = new int[4];
        scores[0] = (this.game.squads[0].score + this.game.squads[0].assists + this.game.squads[0].steals);
        scores[1] = this.game.squads[0].score;
        scores[2] = this.game.squads[0].assists;
        scores[3] = this.game.squads[0].steals;
        scoreService.submit(0, scores, null);
    }

    /**
     * Three rows mapped to actions 7, 9 and 8: in applyAction, 7 opens screen 30, 9 opens the
     * setup list from the career side, and 8 opens screen 6.
     */
    private final void buildCareerMenu() {
        MessagePopup.showList(3, null, ResourceLoader.getString(90), 0, 0, 0, -1, -1, null);

        MessagePopup.addItem(0, null, ResourceLoader.getString(92), 0);
        commandIds[0] = 7;

        MessagePopup.addItem(1, null, ResourceLoader.getString(52), 0);
        commandIds[1] = 9;

        MessagePopup.addItem(2, null, ResourceLoader.getString(91), 0);
        commandIds[2] = 8;

        menu.openScreen(0, 3, listCommands);
        this.careerMode = true;
    }

    /**
     * Option 10 set to 1 forces action 16, which picks string 13 for the last setup item.
     */
    private final int getSetupStartAction() {
        if (GameState.getVar(10) == 1) {
            return 16;
        }
        return this.setupStartAction;
    }

    /**
     * The last setup row's label follows its action: 14 uses string 28, 15 string 92, 16 string
     * 13, anything else string 15. Rows 0 to 3 map to actions 10 to 13, which open screens 14, 13,
     * 11 and 12.
     */
    private final void buildSetupMenu() {
        int startLabel = 0;
        int startAction = 0;
        switch (startAction = getSetupStartAction()) {
            case 14:
                startLabel = 28;
                break;
            case 15:
                startLabel = 92;
                break;
            case 16:
                startLabel = 13;
                break;
            default:
                startLabel = 15;
                break;
        }
        MessagePopup.showList(5, null, ResourceLoader.getString(31), 0, 0, 0, -1, -1, null);

        MessagePopup.addItem(0, null, ResourceLoader.getString(34), 0);
        commandIds[0] = 10;

        MessagePopup.addItem(1, null, ResourceLoader.getString(35), 0);
        commandIds[1] = 11;

        MessagePopup.addItem(2, null, ResourceLoader.getString(66), 0);
        commandIds[2] = 12;

        MessagePopup.addItem(3, null, ResourceLoader.getString(67), 0);
        commandIds[3] = 13;

        MessagePopup.addItem(4, null, ResourceLoader.getString(startLabel), 0);
        commandIds[4] = startAction;

        menu.openScreen(0, 5, listCommands);
    }

    /**
     * Screen 5 list: row 0 shows the career team and cycles it with left or right (action 5), and
     * row 1 (action 6) starts a new season with that team.
     */
    private final void buildTeamMenu() {
        MessagePopup.setHint(ResourceLoader.getString(138), screenWidth, smallFont);
        // Falls back to the quick match home team when no career team is set.
        if (this.game.gameSettings.careerTeam == -1) {
            this.game.gameSettings.careerTeam = this.game.gameSettings.homeTeam;
        }
        MessagePopup.showList(2, null, ResourceLoader.getString(94), 0, 0, 0, -1, -1, null);

        MessagePopup.addItem(0, null, ResourceLoader.format(30, new String[]{this.game.teams[this.game.gameSettings.careerTeam].name}), 0);
        commandIds[0] = 5;

        MessagePopup.addItem(1, null, ResourceLoader.getString(93), 0);
        commandIds[1] = 6;

        menu.openScreen(0, 2, listCommands);
        this.careerMode = true;
    }

    /**
     * Playoff intro: string 111 plus the distance from round 15 names the round, so round 15 uses
     * 111 and round 17 uses 113.
     */
    private final void showPlayoffRound() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        String[] args = new String[1];
        args[0] = ResourceLoader.getString(111 + (this.game.gameSettings.round - 15));
        MessagePopup.showImage(null, ResourceLoader.getString(108), 1, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.format(109, args));
    }

    /**
     * Turns a playoff seed into rank text: -1 gives 122, 13 and above 123, 6 to 12 give 124, and 1
     * to 5 give 125. The seeds advanceRound sets map as 16 to 123, 8 to 124 and 1 to 125.
     */
    private final String describeRank(int seed) {
        if (seed == -1) {
            return ResourceLoader.getString(122);
        }
        if (seed >= 13) {
            return ResourceLoader.getString(123);
        }
        if (seed >= 6) {
            return ResourceLoader.getString(124);
        }
        return ResourceLoader.getString(125);
    }

    /**
     * Shows the seed number from advanceRound inside string 99.
     */
    private final void showPlayoffSeed() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        MessagePopup.showImage(null, ResourceLoader.getString(98), 1, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.format(99, new String[]{String.valueOf(this.game.gameSettings.playoffSeed)}));
    }

    private final void showMissedPlayoffs() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        MessagePopup.showImage(null, ResourceLoader.getString(100), 1, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.getString(101));
    }

    /**
     * Lists the teams in slots 18, 17, 19 and 20 in random order; while the season is still
     * running, the career team takes the place of slot 20. Four random swaps mix the names, and a
     * swap may pick the same position twice.
     */
    private final void showShuffledTeams() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        MessagePopup.showImage(null, ResourceLoader.getString(102), 1, 0, 0, -1, -1, null);
        String[] names = {this.game.teams[this.game.gameSettings.opponents[18]].name, this.game.teams[this.game.gameSettings.opponents[17]].name, this.game.teams[this.game.gameSettings.opponents[19]].name, this.game.teams[this.game.gameSettings.opponents[20]].name};
        if (!this.game.gameSettings.seasonOver) {
            names[3] = this.game.teams[this.game.gameSettings.careerTeam].name;
        }
        for (int i = 0; i < 4; i++) {
            int j = this.game.nextRandom(4);
            int k = this.game.nextRandom(4);
            String str = names[j];
            names[j] = names[k];
            names[k] = str;
        }
        MessagePopup.showMessage(ResourceLoader.format(103, names));
    }

    /**
     * After round 18 the career team is named if a human squad outscored the other in the last
     * match; otherwise the slot 18 team, the strongest final opponent, is named.
     */
    private final void showChampions() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        MessagePopup.showImage(null, ResourceLoader.getString(104), 1, 0, 0, -1, -1, null);
        String[] args;
        if ((this.game.gameSettings.round > 18) && (((this.game.squads[0].human) && (this.game.squads[0].score > this.game.squads[1].score)) || ((this.game.squads[1].human) && (this.game.squads[1].score > this.game.squads[0].score)))) {
            args = new String[]{this.game.teams[this.game.gameSettings.careerTeam].name};
        } else {
            args = new String[]{this.game.teams[this.game.gameSettings.opponents[18]].name};
        }
        MessagePopup.showMessage(ResourceLoader.format(105, args));
    }

    private final void showSeasonOver() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        MessagePopup.showImage(null, ResourceLoader.getString(106), 1, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.getString(107));
    }

    /**
     * Losses are rounds played minus wins; for example round 12 with 8 wins shows 8 and 4. From
     * round 10 on, a rank line is appended.
     */
    private final void showSeasonRecord() {
        menu.openScreen(1, 0, pairCommands);
        display.removeSoftKey(pairCommands[0]);
        MessagePopup.showImage(null, ResourceLoader.getString(95), 1, 0, 0, -1, -1, null);
        String[] args = {this.game.teams[this.game.gameSettings.careerTeam].name, String.valueOf(this.game.gameSettings.wins), String.valueOf(this.game.gameSettings.round - this.game.gameSettings.wins)};
        String message = ResourceLoader.format(96, args);
        if (this.game.gameSettings.round >= 10) {
            String rank = describeRank(this.game.gameSettings.playoffSeed);
            // At round 15, 8 to 10 wins show the seed 13 text (string 123) whatever the stored
            // seed is.
            if ((this.game.gameSettings.round == 15) && ((this.game.gameSettings.wins > 7) && (this.game.gameSettings.wins < 11))) {
                rank = describeRank(13);
            }
            String[] rankArgs = {rank};
            message = new StringBuffer().append(message).append(ResourceLoader.format(97, rankArgs)).toString();
        }
        MessagePopup.showMessage(message);
    }

    /**
     * game.recordMatch and the score submit run before reading scores for the text. Position 0 in
     * the "won/lost" string is always the winner's score. A tie counts as a loss.
     */
    private void showMatchEnd() {
        String message;
        String outcome;
        this.game.recordMatch();
        submitScore();
        menu.openScreen(1, 0, this.helpCommands);
        MessagePopup.showImage(null, ResourceLoader.getString(62), 1, 0, 0, -1, -1, null);
        String bestScoreNote;
        // highScoreChanged is read after recordMatch here and cleared again by resetPlayers before
        // the next match.
        if (this.game.highScoreChanged) {
            bestScoreNote = ResourceLoader.getString(226);
        } else {
            bestScoreNote = "";
        }
        // squads[0] is homeSquad since loading step 0. Example: home 52, away 48 gives outcome 227
        // and winner 0, so the text gets 52 then 48; at 48 to 48 it gives outcome 228 and winner
        // 1. The result is always charged to the home team in teamRecords.
        int winner = 0;
        if (this.game.homeSquad.score > this.game.awaySquad.score) {
            outcome = ResourceLoader.getString(227);
            winner = 0;
            this.teamRecords.recordWin(this.game.homeSquad.team);
        } else {
            outcome = ResourceLoader.getString(228);
            winner = 1;
            this.teamRecords.recordLoss(this.game.homeSquad.team);
        }
        message = ResourceLoader.format(63, new String[]{outcome, String.valueOf(this.game.squads[winner].score), String.valueOf(this.game.squads[(1 - winner)].score), bestScoreNote});
        MessagePopup.showMessage(message);
    }

    /**
     * Shows the lifetime counts from highScores: played, won, lost and best score.
     */
    private void showScoreBoard() {
        menu.openScreen(1, 0, this.helpCommands);
        MessagePopup.showImage(null, ResourceLoader.getString(64), 0, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.format(65, new String[]{String.valueOf(this.game.highScores.played), String.valueOf(this.game.highScores.won), String.valueOf(this.game.highScores.lost), String.valueOf(this.game.highScores.bestScore)}));
    }

    private final void showAbout() {
        menu.openScreen(1, 0, this.helpCommands);
        MessagePopup.showImage(null, ResourceLoader.getString(60), 0, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.getString(61));
    }

    private final void showCareerHelp() {
        menu.openScreen(1, 0, this.helpCommands);
        MessagePopup.showImage(null, ResourceLoader.getString(60), 0, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.getString(115));
    }

    /**
     * Quick match list: rows map to actions 0 to 4 (start, home team, away team, setup list,
     * starting side). The side label is string 72 or 73 for side 0 or 1.
     */
    private void buildQuickMatchMenu() {
        MessagePopup.showList(5, null, ResourceLoader.getString(29), 0, 0, 0, -1, -1, null);

        MessagePopup.addItem(0, null, ResourceLoader.getString(28), 0);
        commandIds[0] = 0;

        MessagePopup.addItem(1, null, ResourceLoader.format(30, new String[]{this.game.teams[this.game.gameSettings.homeTeam].name}), 0);
        commandIds[1] = 1;

        MessagePopup.addItem(2, null, ResourceLoader.format(32, new String[]{this.game.teams[this.game.gameSettings.awayTeam].name}), 0);
        commandIds[2] = 2;

        MessagePopup.addItem(3, null, ResourceLoader.getString(31), 0);
        commandIds[3] = 3;

        MessagePopup.addItem(4, null, ResourceLoader.format(71, new String[]{ResourceLoader.getString(72 + this.game.gameSettings.startingSide)}), 0);
        commandIds[4] = 4;

        menu.openScreen(0, 5, this.listCommands);
        // This restores the row that was selected when the player left this list, using
        // savedSelections indexed by screen - 1.
        if (GameState.selection != GameState.savedSelections[(GameState.getScreen() - 1)]) {
            GameState.selection = GameState.savedSelections[(GameState.getScreen() - 1)];
            MessagePopup.scroll(0);
        }
        // The squads follow the list values at once, so the versus view painted behind the list
        // shows the chosen teams.
        this.game.homeSquad.team = this.game.gameSettings.homeTeam;
        this.game.awaySquad.team = this.game.gameSettings.awayTeam;
        this.careerMode = false;
    }

    /**
     * Team statistics page for screens 11 and 12. When setup was reached from the career menu
     * (option 10 at 0 and back screen 4), screen 11 shows the career team and 12 this round's
     * opponent; otherwise screen 11 shows squad 0's team and 12 squad 1's.
     */
    private final void drawStats(Graphics graphics) {
        LevelData team;
        if ((GameState.getVar(10) == 0) && (this.setupBackScreen == 4)) {
            if (GameState.getScreen() == 11) {
                team = this.game.teams[this.game.gameSettings.careerTeam];
            } else {
                team = this.game.teams[opponentForRound(this.game.gameSettings.round)];
            }
        } else {
            int squad = 0;
            if (GameState.getScreen() == 11) {
                squad = 0;
            } else {
                squad = 1;
            }
            team = this.game.getTeam(squad);
        }
        String[] args = {team.name};
        String heading = ResourceLoader.format(68, args);
        graphics.setColor(16777215);
        graphics.setFont(boldFont);
        // Java shifts bind looser than minus, so the heading y is (30 - font height) / 2, placed
        // in the 30 pixel band above the table with anchor 17 (TOP | HCENTER).
        graphics.drawString(heading, screenWidth >> 1, 30 - smallFont.getHeight() >> 1, 17);

        graphics.setFont(smallFont);

        smallFont.stringWidth("PASS");

        for (int j = 126; j <= 129; j++) {
            String header = ResourceLoader.getString(j);
            // Headers 126 to 129 go in columns 1 to 4, each centred in its column; column 0 is
            // kept for the row labels.
            graphics.drawString(header, (j + 1 - 126) * this.columnWidth + (this.columnWidth - smallFont.stringWidth(header) >> 1), 30, 20);
        }
        int lineY = 30 + smallFont.getHeight();
        graphics.drawLine(0, lineY, screenWidth, lineY);
        int rowY;
        int top = rowY = lineY + (smallFont.getHeight() >> 1);
        // Row labels 130 to 132 sit in column 0, and the 3 by 4 grid below reads stats in row
        // order at index row * 4 + col.
        for (int j = 130; j <= 132; j++) {
            graphics.drawString(ResourceLoader.getString(j), 4, rowY, 20);
            rowY += this.lineHeight + 1;
        }
        rowY = top;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                String value = String.valueOf(team.stats[(row * 4 + col)]);
                graphics.drawString(value, this.columnWidth * (col + 1) + (this.columnWidth - smallFont.stringWidth(value) >> 1), rowY, 20);
            }
            rowY += this.lineHeight + 1;
        }
        // Two empty rows separate the grid from the shooting and style lines.
        rowY += (this.lineHeight + 1 << 1);
        graphics.drawString(new StringBuffer().append(ResourceLoader.getString(83)).append(" ").append(levelName(team.shooting)).toString(), 4, rowY, 20);
        rowY += this.lineHeight + 1;
        graphics.drawString(new StringBuffer().append(ResourceLoader.getString(69)).append(" ").append(styleName(team.style)).toString(), 4, rowY, 20);
    }

    /**
     * Dialog body for screens 11 and 12; paintCurrent draws the stats table over it.
     */
    private final void showBlankMessage(boolean first) {
        menu.openScreen(1, 0, this.singleCommands);
        MessagePopup.showImage(null, "", 0, 0, 0, -1, -1, null);
        MessagePopup.showMessage(ResourceLoader.getString(220));
    }

    /**
     * Values outside 0 to 2 return null; value 1 shares string 85 with styleName.
     */
    private final String levelName(int level) {
        switch (level) {
            case 0:
                return ResourceLoader.getString(84);
            case 1:
                return ResourceLoader.getString(85);
            case 2:
                return ResourceLoader.getString(86);
        }
        return null;
    }

    private final String styleName(int style) {
        switch (style) {
            case 0:
                return ResourceLoader.getString(87);
            case 1:
                return ResourceLoader.getString(85);
            case 2:
                return ResourceLoader.getString(88);
        }
        return null;
    }

    /**
     * Records the last match, then restores the item states and options the menus start with;
     * transition 3 runs it for requestScreen.
     */
    private void resetRecords() {
        this.game.recordMatch();
        GameState.setItemState(7, 1);
        GameState.setItemState(8, 0);
        GameState.setItemState(5, 0);
        GameState.setItemState(9, 1);
        GameState.setVar(7, 0);
        GameState.setItemState(10, 0);
    }

    /**
     * Resets both squads and reloads each of the three units' stats from its team, so any team
     * change since the last match takes effect.
     */
    private void resetPlayers() {
        for (int i = 0; i < 2; i++) {
            this.game.squads[i].reset();
            for (int k = 0; k < 3; k++) {
                this.game.squads[i].units[k].loadStats(this.game.getTeam(i));
            }
        }
        this.game.highScoreChanged = false;
    }

    /**
     * Sets up the view for GameState's current screen. Menu and dialog screens switch to state 3
     * and then build their list or message; screen 31 queues mode 4; any other screen starts or
     * resumes a match.
     */
    public final void activate() {
        // When option 9 is 1 and a popup was open, the saved panel and its text are shown again
        // before the screen is built.
        if ((GameState.getVar(9) == 1) && (MessagePopup.active)) {
            MessagePopup.showPanel(MessagePopup.savedX, MessagePopup.savedY, MessagePopup.savedWidth, MessagePopup.savedHeight, MessagePopup.savedStyle, MessagePopup.savedAlign, MessagePopup.savedColors);
            MessagePopup.showMessage(MessagePopup.savedText);
        }
        switch (GameState.getScreen()) {
            case 4:
                enterCommandState();
                buildCareerMenu();
                break;
            case 5:
                // Opening the team choice resets that list's remembered row to the top.
                GameState.savedSelections[3] = 0;
                enterCommandState();
                buildTeamMenu();
                break;
            case 6:
                enterCommandState();
                showCareerHelp();
                break;
            case 7:
                enterCommandState();
                showAbout();
                break;
            case 8:
                enterCommandState();
                showTeamReport();
                break;
            case 9:
                enterCommandState();
                buildQuickMatchMenu();
                break;
            case 10:
                enterCommandState();
                buildSetupMenu();
                break;
            case 11:
                enterCommandState();
                showBlankMessage(true);
                break;
            case 12:
                enterCommandState();
                showBlankMessage(false);
                break;
            case 21:
                enterCommandState();
                showMatchEnd();
                break;
            case 22:
                enterCommandState();
                showSeasonRecord();
                break;
            case 23:
                enterCommandState();
                showPlayoffRound();
                break;
            case 24:
                enterCommandState();
                showPlayoffSeed();
                break;
            case 25:
                enterCommandState();
                showMissedPlayoffs();
                break;
            case 26:
                enterCommandState();
                showShuffledTeams();
                break;
            case 27:
                enterCommandState();
                showChampions();
                break;
            case 28:
                enterCommandState();
                showSeasonOver();
                break;
            case 29:
                enterCommandState();
                showScoreBoard();
                break;
            case 31:
                this.pendingTransition = 6;
                break;
            default:
                GameState.savedSelections[2] = 0;
                // The active difficulty can only go down to the menu value here, except in the
                // new-match branch, which sets it outright.
                if (this.game.gameSettings.difficulty < this.game.activeDifficulty) {
                    this.game.activeDifficulty = this.game.gameSettings.difficulty;
                }
                // A new match sets sides (career schedule or the starting side option), resets
                // players and restarts the round loader from step 0.
                if (GameScene.isNewMatch()) {
                    this.game.activeDifficulty = this.game.gameSettings.difficulty;
                    if (this.careerMode) {
                        assignSides();
                    } else if (this.game.gameSettings.startingSide == 0) {
                        this.game.homeSquad.leftSide = true;
                        this.game.awaySquad.leftSide = false;
                    } else {
                        this.game.homeSquad.leftSide = false;
                        this.game.awaySquad.leftSide = true;
                    }
                    resetPlayers();
                    this.game.roundLoadStep = 0;
                    this.state = 1;
                    this.nextStateCode = -1;
                    this.repaint = true;
                    prepareRound();
                } else if (this.game.roundLoadStep > 100) {
                    this.state = 0;
                    this.nextStateCode = -1;
                    this.repaint = true;
                    this.matchController.startMatch();
                } else {
                    this.state = 1;
                    this.nextStateCode = -1;
                    this.repaint = true;
                    prepareRound();
                }
                break;
        }
    }

    /**
     * Transitions queued by input or commands run here, outside the key handlers.
     * pendingTransition always goes back to 0 so each transition runs only once.
     */
    public final void update() {
        switch (this.pendingTransition) {
            case 1:
                display.removeSoftKey(this.menuCommand);
                display.removeSoftKey(this.doneCommand);
                menu.openTarget(1);
                break;
            // The current state is torn down the same way render does before a state switch, then
            // state becomes -1 so nothing draws until the menu takes over.
            case 2:
                switch (this.state) {
                    case 0:
                        this.matchController.reloadAssets();
                        break;
                    case 1:
                        clearRoundImages();
                        break;
                    case 3:
                        clearInputFlags();
                        break;
                }
                this.state = -1;
                display.removeSoftKey(this.menuCommand);
                display.removeSoftKey(this.doneCommand);
                menu.openTarget(2);
                break;
            // requestScreen path: match assets are reloaded and records reset before the screen
            // loads in mode 0.
            case 3:
                this.matchController.reloadAssets();
                resetRecords();
                this.repaint = true;
                GameState.setMode(0);
                menu.loadScreen(this.pendingScreen);
                break;
            case 4:
                clearInputFlags();
                this.repaint = true;
                GameState.setMode(0);
                menu.loadScreen(this.pendingScreen);
                break;
            // Queued by startRound: career matches load screen 34, quick matches screen 33.
            case 5:
                clearInputFlags();
                this.repaint = true;
                GameState.setMode(0);
                if (this.careerMode) {
                    menu.loadScreen(34);
                } else {
                    menu.loadScreen(33);
                }
                break;
            case 6:
                GameState.setMode(4);
                break;
        }
        this.pendingTransition = 0;
    }

    /**
     * In state 3, BACK goes back and OK runs the selected row's action, or action -1 on dialog
     * screens. In every other state each command queues transition 2, the same teardown pause
     * uses.
     */
    public final void handleCommand(Command command) {
        if (this.state == 3) {
            if (command.getCommandType() == Command.BACK) {
                goBack();
                return;
            }
            if (command.getCommandType() == Command.OK) {
                if (isDialogScreen()) {
                    applyAction(-1);
                    return;
                }
                // Row actions come from commandIds, so the list builder must have filled the row
                // that GameState.selection points at.
                applyAction(this.commandIds[GameState.selection]);
                return;
            }
        } else {
            if (command == this.menuCommand) {
                this.pendingTransition = 2;
                return;
            }
            this.pendingTransition = 2;
        }
    }

    public final int[][] getSpeedTable() {
        return speedTable;
    }

    /**
     * Kind 0 gives an empty string; kinds 1 to 3 give the string for messageKeys[0][kind] followed
     * by ": " and the value. The text starts with a backslash and an n, two characters rather than
     * a newline, and kind 3 adds one more pair at the end.
     */
    public final String buildMessage(int unused, int kind, int value) {
        if (kind == 0) {
            return "";
        }
        String str = new StringBuffer().append("\\n").append(ResourceLoader.getString(messageKeys[0][kind])).append(": ").append(value).toString();
        if (kind == 3) {
            str = new StringBuffer().append(str).append("\\n").toString();
        }
        return str;
    }

    /**
     * The four background images are drawn around the screen centre with anchors 40 (BOTTOM |
     * RIGHT), 36 (BOTTOM | LEFT), 24 (TOP | RIGHT) and 20 (TOP | LEFT), so they fill the top-left,
     * top-right, bottom-left and bottom-right quarters in that order.
     */
    protected final void drawTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.game.backgroundImages[0], screenWidth >> 1, screenHeight >> 1, 40);
        graphics.drawImage(this.game.backgroundImages[1], screenWidth >> 1, screenHeight >> 1, 36);
        graphics.drawImage(this.game.backgroundImages[2], screenWidth >> 1, screenHeight >> 1, 24);
        graphics.drawImage(this.game.backgroundImages[3], screenWidth >> 1, screenHeight >> 1, 20);

        GameScene.drawBottomStrip(graphics);
        paintCurrent(graphics);
    }

    /**
     * Team data: a count byte, then per team a UTF name that is read and dropped (the display name
     * comes from string 230 + index), a UTF short name, six bytes (two colours, division, skin
     * tone, shooting, style) and 12 stat bytes. Any error is swallowed and keeps the teams read so
     * far.
     */
    private final void loadTeams() {
        try {
            DataInputStream stream = ResourceLoader.openStream(-2147483542);
            this.game.teamCount = stream.readUnsignedByte();
            this.game.teams = new LevelData[this.game.teamCount];
            for (int j = 0; j < this.game.teamCount; j++) {
                this.game.teams[j] = new LevelData();
            }
            for (int j = 0; j < this.game.teamCount; j++) {
                stream.readUTF();
                this.game.teams[j].name = ResourceLoader.getString(230 + j);
                this.game.teams[j].shortName = stream.readUTF();
                this.game.teams[j].primaryColor = stream.readByte();
                this.game.teams[j].secondaryColor = stream.readByte();
                this.game.teams[j].division = stream.readByte();
                this.game.teams[j].skinTone = stream.readByte();
                this.game.teams[j].shooting = stream.readByte();
                this.game.teams[j].style = stream.readByte();
                for (int k = 0; k < 3; k++) {
                    for (int m = 0; m < 4; m++) {
                        this.game.teams[j].stats[(k * 4 + m)] = stream.readByte();
                    }
                }
            }
            stream.close();
        } catch (Throwable error) {
        }
    }

    /**
     * In a match, delta is recomputed from the time argument and clamped to 5..200 ms.
     * lastTickTime only moves in state 0, so the first match tick after the menus gets the 200 ms
     * cap.
     */
    public final void tick(int delta, int time) {
        if (state == 0) {
            delta = time - this.lastTickTime;
            if (delta < 5) {
                delta = 5;
            } else if (delta > 200) {
                delta = 200;
            }
            this.lastTickTime = time;
        }
        switch (state) {
            case 0:
                // Speed modes scale delta: 1 doubles it, 2 takes two thirds, 3 half, 4 three
                // eighths, 5 a quarter and 7 three quarters. Example with delta 40: mode 2 gives
                // 26, mode 4 gives 15, mode 7 gives 20 + 10 = 30.
                if (this.speedActive) {
                    switch (this.speedMode) {
                        case 1:
                            delta <<= 1;
                            break;
                        case 2:
                            delta = (delta << 1) / 3;
                            break;
                        case 3:
                            delta >>= 1;
                            break;
                        case 4:
                            delta = delta * 3 / 8;
                            break;
                        case 5:
                            delta >>= 2;
                            break;
                        case 7:
                            delta = (delta >> 1) + (delta >> 2);
                            break;
                    }
                }
                this.game.inputHandler.update(delta);
                this.matchController.tick(delta, time);
                break;
            case 1:
                loadStepAssets(delta);
                break;
            case 3:
                processInput(delta, time);
                break;
        }
    }

    /**
     * Draws the frame for the current state, then applies any queued switch: the old state is torn
     * down, the new one set up and a full redraw forced. Switching after drawing keeps each frame
     * within one state.
     */
    public final void render(Graphics graphics, boolean redraw) {
        switch (this.state) {
            case 0:
                this.matchController.paint(graphics, redraw | this.repaint);
                break;
            case 1:
                drawProgress(graphics, redraw | this.repaint);
                break;
            case 3:
                drawFrame(graphics);
                break;
            default:
                break;
        }
        this.repaint = false;
        if (this.nextStateCode != -1) {
            switch (this.state) {
                case 0:
                    this.matchController.reloadAssets();
                    break;
                case 1:
                    clearRoundImages();
                    break;
                case 3:
                    clearInputFlags();
                    break;
            }
            this.state = this.nextStateCode;
            this.nextStateCode = -1;
            switch (this.state) {
                case 0:
                    this.matchController.startMatch();
                    break;
                case 1:
                    prepareRound();
                    break;
                case 3:
                    enterCommandState();
                    break;
            }
            this.repaint = true;
        }
        // The bottom strip is drawn last, over the match or the loader.
        if ((this.state == 0) || (this.state == 1)) {
            GameScene.drawBottomStrip(graphics);
        }
    }

    /**
     * Keys are mapped once here for the match and the loader; menus get the raw code and game
     * action, which queueKey maps itself.
     */
    public final void handleKeyPress(int keyCode, int gameAction) {
        int key = 0;
        key = mapKey(keyCode, gameAction);
        switch (this.state) {
            case 0:
                this.matchController.onKeyPressed(key);
                break;
            case 1:
                // Any key during the loader's final wait starts its 1000 ms delay over.
                resetCounter(key);
                break;
            case 3:
                queueKey(keyCode, gameAction);
                break;
            case 2:
                break;
        }
    }

    public final void handleKeyRelease(int keyCode, int gameAction) {
        int key = 0;
        key = mapKey(keyCode, gameAction);
        switch (this.state) {
            case 0:
                this.matchController.onKeyReleased(key);
                break;
            case 1:
                break;
            case 2:
                break;
        }
    }

    /**
     * Commands 40-44 pick a speed mode only while speed control is active, 48 turns it on and 47
     * turns it off and resets the mode. These commands return early and never reach the board.
     */
    public final void onCommand(int command, int value) {
        switch (command) {
            case 44:
                if (this.speedActive) {
                    this.speedMode = 1;
                }
                return;
            case 40:
                if (this.speedActive) {
                    this.speedMode = 2;
                }
                return;
            case 41:
                if (this.speedActive) {
                    this.speedMode = 3;
                }
                return;
            case 42:
                if (this.speedActive) {
                    this.speedMode = 4;
                }
                return;
            case 43:
                if (this.speedActive) {
                    this.speedMode = 5;
                }
                return;
            case 48:
                this.speedActive = true;
                return;
            case 47:
                this.speedMode = 0;
                this.speedActive = false;
                return;
        }
        // Commands other than the speed ones reach the match controller only while a match runs.
        switch (this.state) {
            case 0:
                this.matchController.onCommand(command, value);
                break;
            case 1:
                break;
            case 2:
                break;
        }
    }

    /**
     * Maps number keys 2, 4, 6, 8 and 5 (key codes 50, 52, 54, 56, 53) to the MIDP game actions UP
     * (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8). Other keys return their game action when it
     * is one of those five, and the raw key code otherwise.
     */
    private final int mapKey(int keyCode, int gameAction) {
        switch (keyCode) {
            case 50:
                return 1;
            case 54:
                return 5;
            case 52:
                return 2;
            case 56:
                return 6;
            case 53:
                return 8;
            default:
                switch (gameAction) {
                    case 6:
                        return 6;
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 5:
                        return 5;
                    case 8:
                        return 8;
                }
                break;
        }
        return keyCode;
    }

    private final void setupGame() {
        this.game = new GameScene();
        this.game.scoreService = scoreService;
        this.game.audioPlayer = sound;
        // The sounds that play asks for.
        for (int i = 99; i <= 105; i++) {
            sound.loadSound(i);
        }
        // Teams are read here, before startApp loads the records that name them by index.
        loadTeams();
        // Settings are sized from teamCount, so this must follow loadTeams; the match controller
        // is built after both.
        this.game.settings.init(this.game.teamCount);
        resetAccumulator();
        this.matchController = new MatchController(this.game, this);
        this.game.inputHandler.addListener(this);
        // Speed control starts enabled, at normal speed.
        this.speedMode = 0;
        this.speedActive = true;
    }

    /**
     * After this, game and matchController are null.
     */
    private final void releaseViews() {
        this.game.inputHandler.removeListener(this);
        this.matchController.clearQueues();
        this.matchController = null;
        this.game = null;
    }

    /**
     * Loads the splash and menu images and derives layout sizes from them.
     */
    private final void loadImages() {
        this.titleImage = GameScene.loadImage(-2147483645);
        this.leftSlideImage = GameScene.loadImage(-2147483554);
        this.splashImage = ResourceLoader.loadImage(-2147483551);
        this.rightSlideImage = ResourceLoader.loadImage(-2147483644);

        this.game.backgroundImages[0] = GameScene.loadImage(-2147483578);
        this.game.backgroundImages[1] = GameScene.loadImage(-2147483577);
        this.game.backgroundImages[2] = GameScene.loadImage(-2147483576);
        this.game.backgroundImages[3] = GameScene.loadImage(-2147483575);
        this.game.versusImage = GameScene.loadImage(-2147483560);
        this.game.statIcons = GameScene.loadImage(-2147483558);
        this.game.statIconsAlt = GameScene.loadImage(-2147483557);
        this.matchController.iconOffset = (this.game.statIcons.getWidth() + 3);
        // The stat icon strip holds three rows, so each bar row is a third of its height minus 1.
        this.matchController.barRowHeight = (this.game.statIcons.getHeight() / 3 - 1);
        // barWidth is five sixteenths of the width left after 63 pixels and the icon area.
        // Example: screen 176 with icons 12 wide gives iconOffset 15, remainder 98, and 24 + 6 =
        // 30.
        this.matchController.barWidth = ((screenWidth - 63 - this.matchController.iconOffset >> 2) + (screenWidth - 63 - this.matchController.iconOffset >> 4));
        // Example: screen 176 and a versus image 40 wide give leftX = ((88 - 39) >> 1) - 10 = 14
        // and rightX = 176 - 14 - 39 = 123, so both 39 pixel label columns sit the same distance
        // from their edges.
        this.leftX = ((screenWidth >> 1) - 39 >> 1) - (this.game.versusImage.getWidth() >> 2);
        this.rightX = (screenWidth - this.leftX - 39);
        // Resets the loading counter so the splash loads from step 0.
        this.loadStep = 0;
        this.loadDone = false;
    }

    /**
     * Drops the title and left slide images and lets paintCurrent draw its overlays from now on.
     */
    private final void releaseImages() {
        this.inSplash = false;
        this.leftSlideImage = null;
        this.titleImage = null;
        System.gc();
    }

    /**
     * One loading step per call; loadStep grows by 5 each time and only the listed multiples do
     * work, so the bar keeps moving on empty steps. Step 100 sets loadDone, after 21 calls in all.
     */
    private final synchronized void loadNextAsset(int delta) {
        if (this.loadDone) {
            return;
        }
        switch (this.loadStep) {
            // Squads must exist before any later step uses squads[i].units, including step 75,
            // which hands them the ball.
            case 0:
                for (int i = 0; i < 2; i++) {
                    this.game.squads[i] = new Squad();
                    for (int j = 0; j < 3; j++) {
                        this.game.squads[i].units[j] = new Unit(this.game, i, j);
                        this.game.squads[i].units[j].setSprite(new AnimationPlayer());
                    }
                }
                // Squad 0 is the human side and becomes homeSquad; squad 1 is the computer side
                // and away.
                this.game.squads[0].human = true;
                this.game.squads[1].human = false;
                this.game.homeSquad = this.game.squads[0];
                this.game.awaySquad = this.game.squads[1];
                this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                break;
            case 5:
                this.game.aiState = new AiState(this.game);
                // The AI state listens to the same input handler as this class.
                this.game.inputHandler.addListener(this.game.aiState);
                this.game.computerPlayer = new ComputerPlayer(this.game);
                break;
            case 10:
                try {
                    // All these loads share one try, so a failure skips the rest of them and
                    // loading goes on.
                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);

                    this.game.voicePlayer.loadSound(-1);
                } catch (Throwable error) {
                }
                break;
            case 20:
                this.game.court = new Horizon(this.game);
                break;
            case 25:
                this.game.fontImage = GameScene.loadImage(-2147483561);
                break;
            // The bitmap font needs fontImage from step 25, and the status panel at step 35 needs
            // this font. The order of these steps must stay as it is.
            case 30: {
                // The font stream is read against fontImage, which step 25 loaded.
                DataInputStream stream = ResourceLoader.openStream(-2147483559);
                this.game.textRenderer = new TextRenderer(this.game.fontImage, stream);
                break;
            }
            case 35:
                this.game.statusPanel = new StatusPanel(this.game, this.game.textRenderer);
                break;
            case 40:
                this.game.hudBarImage = GameScene.loadImage(-2147483579);
                this.game.statusPanel.setBackground(this.game.hudBarImage);
                break;
            case 50:
                this.game.digitsImage = GameScene.loadImage(-2147483550);
                break;
            case 55:
                this.game.championsImage = GameScene.loadImage(-2147483552);
                break;
            case 60:
                this.game.ballImages[0] = GameScene.loadImage(-2147483563);
                break;
            case 65:
                this.game.refereeImages[0] = GameScene.loadImage(-2147483562);
                break;
            // This step reads refereeImages[0], which step 65 loads. The referee built here is
            // passed to the ball at step 75.
            case 70: {
                DataInputStream stream = ResourceLoader.openStream(-2147483555);
                this.game.refereeFrames = new FrameSet(this.game.refereeImages, 1, stream);
                this.game.refereeSprite = new AnimationPlayer();
                this.game.refereeSprite.setFrameSet(this.game.refereeFrames);
                this.game.refereeSprite.setFrame(0);
                this.game.referee = new Referee(this.game);
                break;
            }
            case 75: {
                DataInputStream stream = ResourceLoader.openStream(-2147483556);
                this.game.ballFrames = new FrameSet(this.game.ballImages, 1, stream);
                this.game.ballSprite = new AnimationPlayer();
                this.game.ballSprite.setFrameSet(this.game.ballFrames);
                this.game.ballSprite.setFrame(0);
                this.game.ball = new Navigator(this.game, this.game.referee);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 3; j++) {
                        this.game.squads[i].units[j].setBall(this.game.ball);
                    }
                }
                break;
            }
            case 80:
                this.game.ballShadowImage = GameScene.loadImage(-2147483568);
                this.game.playerShadowImage = GameScene.loadImage(-2147483567);
                this.game.markerImage = GameScene.loadImage(-2147483566);
                this.game.guardedMarkerImage = GameScene.loadImage(-2147483565);
                this.game.openMarkerImage = GameScene.loadImage(-2147483564);
                break;
            case 90:
                try {
                    // One byte buffer feeds both FrameSets: reset rewinds the ByteArrayInputStream
                    // to its start, so home and away parse the same 28-frame layout. Their images
                    // are filled in later by the round loader.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes(-2147483553)));
                    this.game.homeFrames = new FrameSet(null, 28, stream);
                    stream.reset();
                    this.game.awayFrames = new FrameSet(null, 28, stream);
                    stream.close();
                } catch (Throwable error) {
                }
                break;
            case 95:
                // The 28 frame streams stay in memory and are rewound for each decode, so every
                // round can recolour the same frames; paletteData keeps the matching palette
                // bytes.
                for (int i = 0; i < 28; i++) {
                    this.game.frameStreams[i] = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes(-2147483643 + i)));
                }
                for (int i = 0; i < 28; i++) {
                    this.game.paletteData[i] = ResourceLoader.loadBytes(-2147483615 + i);
                }
                break;
            case 100:
                this.loadDone = true;
        }
        this.loadStep += 5;
    }

    /**
     * Phase 0 shows the title image centred on a plain fill, phase 1 one frame of the strip, and
     * phase 2 the title art, the sliding images and the loading bar. The redraw argument is not
     * read.
     */
    private final void drawLoading(Graphics graphics, boolean redraw) {
        if (this.phase == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, GameScene.screenBottom);

            graphics.drawImage(this.titleImage, screenWidth - this.titleImage.getWidth() >> 1, GameScene.screenBottom - this.titleImage.getHeight() >> 1, 20);
        } else if (this.phase == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, GameScene.screenBottom);
            // Example: a 600 pixel strip gives 30 pixel frames, and frame 3 is drawn with the
            // strip shifted 90 pixels left of the clip.
            int frameWidth = this.splashImage.getWidth() / 20;
            int frameX = screenWidth - frameWidth >> 1;
            int frameY = GameScene.screenBottom - this.splashImage.getHeight() >> 1;
            graphics.setClip(frameX, frameY, frameWidth, this.splashImage.getHeight());
            graphics.drawImage(this.splashImage, frameX - this.animFrame * frameWidth, frameY, 20);
            // The clip returns to the whole screen so later drawing is not cut to the frame.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else if (this.phase == 2) {
            drawTitle(graphics);
            graphics.drawImage(this.leftSlideImage, this.leftSlideX, this.leftSlideY, 20);
            graphics.drawImage(this.rightSlideImage, this.rightSlideX, this.rightSlideY, 20);

            // A 100 pixel bar with a 1 pixel border, 9 pixels above screenBottom; loadStep is its
            // fill width, capped at 100.
            int barX = (screenWidth - 100) / 2;
            int barY = GameScene.screenBottom - 9;
            graphics.setColor(0);
            graphics.fillRect(barX - 1, barY - 1, 102, 7);
            graphics.setColor(4740192);
            if (this.loadStep > 100) {
                graphics.fillRect(barX, barY, 100, 5);
            } else {
                graphics.fillRect(barX, barY, this.loadStep, 5);
            }
            // Set after the first phase-2 paint, which lets tickSplash start sliding.
            this.scrolling = true;
        }
        GameScene.drawBottomStrip(graphics);
    }

    private final void resetAccumulator() {
        this.accumulator = 0;
    }

    /**
     * This frees the menu backgrounds, versus image and frames from the last round before the
     * colour-swapped frames are decoded, which keeps peak memory lower. homeFrames and awayFrames
     * must already exist, because this loop writes into their frames.
     */
    private final void prepareRound() {
        // The post-load delay counter starts from 0 for this round.
        this.accumulator = 0;

        this.game.backgroundImages[0] = null;
        this.game.backgroundImages[1] = null;
        this.game.backgroundImages[2] = null;
        this.game.backgroundImages[3] = null;
        this.game.versusImage = null;
        this.game.championsImage = null;
        System.gc();

        for (int i = 0; i < 28; i++) {
            this.game.homeImages[i] = null;
            this.game.awayImages[i] = null;
            this.game.homeFrames.frames[i] = null;
            this.game.awayFrames.frames[i] = null;
        }
        this.game.squads[0].units[0].getSprite().setFrameSet(null);
        this.game.squads[0].units[1].getSprite().setFrameSet(null);
        this.game.squads[0].units[2].getSprite().setFrameSet(null);
        this.game.squads[1].units[0].getSprite().setFrameSet(null);
        this.game.squads[1].units[1].getSprite().setFrameSet(null);
        this.game.squads[1].units[2].getSprite().setFrameSet(null);
        this.game.courtTiles[0] = null;
        this.game.courtTiles[1] = null;
        this.game.courtTiles[2] = null;
        this.game.courtTiles[3] = null;
        System.gc();

        // Colours come from getTeam(0) and getTeam(1), the home and away sides as currently
        // assigned.
        this.game.homePrimaryColor = this.game.getTeam(0).primaryColor;
        this.game.homeSecondaryColor = this.game.getTeam(0).secondaryColor;
        this.game.awayPrimaryColor = this.game.getTeam(1).primaryColor;
        this.game.awaySecondaryColor = this.game.getTeam(1).secondaryColor;
        // Avoid both teams wearing the same main colour
        if (this.game.homePrimaryColor == this.game.awayPrimaryColor) {
            int swap = this.game.awayPrimaryColor;
            this.game.awayPrimaryColor = this.game.awaySecondaryColor;
            this.game.awaySecondaryColor = swap;
        }
        // The loader starts again at step 0 on the next tick.
        this.game.roundLoadStep = 0;
    }

    /**
     * This undoes prepareRound when leaving the round loader early. It only runs if loading did
     * not finish (roundLoadStep at most 100), and it reloads the images the menus need.
     */
    private final void clearRoundImages() {
        if (this.game.roundLoadStep <= 100) {
            for (int i = 0; i < 28; i++) {
                this.game.homeImages[i] = null;
                this.game.awayImages[i] = null;
                this.game.homeFrames.frames[i] = null;
                this.game.awayFrames.frames[i] = null;
            }
            this.game.squads[0].units[0].getSprite().setFrameSet(null);
            this.game.squads[0].units[1].getSprite().setFrameSet(null);
            this.game.squads[0].units[2].getSprite().setFrameSet(null);
            this.game.squads[1].units[0].getSprite().setFrameSet(null);
            this.game.squads[1].units[1].getSprite().setFrameSet(null);
            this.game.squads[1].units[2].getSprite().setFrameSet(null);
            this.game.courtTiles[0] = null;
            this.game.courtTiles[1] = null;
            this.game.courtTiles[2] = null;
            this.game.courtTiles[3] = null;
            System.gc();

            this.game.backgroundImages[0] = GameScene.loadImage(-2147483578);
            this.game.backgroundImages[1] = GameScene.loadImage(-2147483577);
            this.game.backgroundImages[2] = GameScene.loadImage(-2147483576);
            this.game.backgroundImages[3] = GameScene.loadImage(-2147483575);
            this.game.versusImage = GameScene.loadImage(-2147483560);
            this.game.championsImage = GameScene.loadImage(-2147483552);
        }
    }

    /**
     * Decodes one frame with the home team's colours and skin tone; loadAwayImage does the same
     * for the away side from the same shared stream.
     */
    private final void loadHomeImage(int index) {
        this.game.homeImages[index] = loadImage(this.game.paletteData[index], this.game.frameStreams[index], this.game.homeSecondaryColor, this.game.homePrimaryColor, this.game.getTeam(0).skinTone);
    }

    private final void loadAwayImage(int index) {
        this.game.awayImages[index] = loadImage(this.game.paletteData[index], this.game.frameStreams[index], this.game.awaySecondaryColor, this.game.awayPrimaryColor, this.game.getTeam(1).skinTone);
    }

    /**
     * The round loader runs one batch per tick, with roundLoadStep as a 0-100 step counter that
     * goes up by 10. Steps 10-40 build the 28 home frames and 50-80 the away frames, 7 per tick, and
     * step 90 hands them to the two animations. After that, the screen waits until more than 1000
     * ms of delta have built up before switching to state 0. A key press during that wait resets
     * the delay.
     */
    private final synchronized void loadStepAssets(int delta) {
        if (this.game.roundLoadStep <= 100) {
            switch (this.game.roundLoadStep) {
                case 10:
                    // The old court tiles are dropped and the collector run, so the old set is
                    // released before the new one loads.
                    this.game.courtTiles[0] = null;
                    this.game.courtTiles[1] = null;
                    this.game.courtTiles[2] = null;
                    this.game.courtTiles[3] = null;
                    System.gc();
                    // startingSide chooses between two sets of four court tiles. They must be in
                    // place before court.setTiles.
                    if (this.game.gameSettings.startingSide == 0) {
                        this.game.courtTiles[0] = GameScene.loadImage(-2147483587);
                        this.game.courtTiles[2] = GameScene.loadImage(-2147483585);
                        this.game.courtTiles[1] = GameScene.loadImage(-2147483586);
                        this.game.courtTiles[3] = GameScene.loadImage(-2147483584);
                    } else {
                        this.game.courtTiles[0] = GameScene.loadImage(-2147483583);
                        this.game.courtTiles[2] = GameScene.loadImage(-2147483581);
                        this.game.courtTiles[1] = GameScene.loadImage(-2147483582);
                        this.game.courtTiles[3] = GameScene.loadImage(-2147483580);
                    }
                    this.game.court.setTiles(this.game.courtTiles);
                    System.gc();

                    // Steps 10 to 80 each decode seven frames, so four steps cover the 28 frames
                    // of one side.
                    loadHomeImage(0);
                    loadHomeImage(1);
                    loadHomeImage(2);
                    loadHomeImage(3);
                    loadHomeImage(4);
                    loadHomeImage(5);
                    loadHomeImage(6);
                    break;
                case 20:
                    loadHomeImage(7);
                    loadHomeImage(8);
                    loadHomeImage(9);
                    loadHomeImage(10);
                    loadHomeImage(11);
                    loadHomeImage(12);
                    loadHomeImage(13);
                    break;
                case 30:
                    loadHomeImage(14);
                    loadHomeImage(15);
                    loadHomeImage(16);
                    loadHomeImage(17);
                    loadHomeImage(18);
                    loadHomeImage(19);
                    loadHomeImage(20);
                    break;
                case 40:
                    loadHomeImage(21);
                    loadHomeImage(22);
                    loadHomeImage(23);
                    loadHomeImage(24);
                    loadHomeImage(25);
                    loadHomeImage(26);
                    loadHomeImage(27);
                    break;
                case 50:
                    loadAwayImage(0);
                    loadAwayImage(1);
                    loadAwayImage(2);
                    loadAwayImage(3);
                    loadAwayImage(4);
                    loadAwayImage(5);
                    loadAwayImage(6);
                    break;
                case 60:
                    loadAwayImage(7);
                    loadAwayImage(8);
                    loadAwayImage(9);
                    loadAwayImage(10);
                    loadAwayImage(11);
                    loadAwayImage(12);
                    loadAwayImage(13);
                    break;
                case 70:
                    loadAwayImage(14);
                    loadAwayImage(15);
                    loadAwayImage(16);
                    loadAwayImage(17);
                    loadAwayImage(18);
                    loadAwayImage(19);
                    loadAwayImage(20);
                    break;
                case 80:
                    loadAwayImage(21);
                    loadAwayImage(22);
                    loadAwayImage(23);
                    loadAwayImage(24);
                    loadAwayImage(25);
                    loadAwayImage(26);
                    loadAwayImage(27);
                    break;
                case 90:
                    // Step 90 hands the decoded images to both frame sets and rebuilds them; the
                    // step then goes to 100, which does nothing, and then to 110, where the wait
                    // begins.
                    for (int i = 0; i < 28; i++) {
                        this.game.homeFrames.frames[i] = this.game.homeImages[i];
                        this.game.awayFrames.frames[i] = this.game.awayImages[i];
                    }
                    this.game.homeFrames.rebuild();
                    this.game.awayFrames.rebuild();
                    break;
            }
            this.game.roundLoadStep += 10;
        } else {
            this.accumulator += delta;
            // Once past 1000 ms, render switches to state 0 and starts the match.
            if (this.accumulator > 1000) {
                this.nextStateCode = 0;
            }
        }
    }

    /**
     * Same bar layout as the splash, centred vertically, with roundLoadStep as fill width capped
     * at 100.
     */
    private final void drawProgress(Graphics graphics, boolean redraw) {
        graphics.setColor(2240075);
        graphics.fillRect(0, 0, screenWidth, GameScene.screenBottom);
        int barX = (screenWidth - 100) / 2;
        int barY = GameScene.screenBottom / 2 - 2;
        graphics.setColor(0);
        graphics.fillRect(barX - 1, barY - 1, 102, 7);
        graphics.setColor(16776960);
        if (this.game.roundLoadStep > 100) {
            graphics.fillRect(barX, barY, 100, 5);
        } else {
            graphics.fillRect(barX, barY, this.game.roundLoadStep, 5);
        }
    }

    private final void resetCounter(int action) {
        this.accumulator = 0;
    }

    /**
     * Rewinds the shared frame stream so each decode reads the frame from its start; a failed
     * reset is ignored and decoding goes on from the stream's current position.
     */
    private final synchronized Image loadImage(byte[] palette, DataInputStream stream, int secondaryColor, int primaryColor, int skinTone) {
        try {
            stream.reset();
        } catch (Throwable error) {
        }
        return RleImageDecoder.decodeImage(GameScene.buildPaletteStream(palette, secondaryColor, primaryColor, skinTone), stream);
    }

    /**
     * Removes the pair, list and help commands from the display; the null checks cover calls made
     * before initGame.
     */
    public final void disposeCommands() {
        if (this.pairCommands[0] != null) {
            display.removeSoftKey(this.pairCommands[0]);
        }
        if (this.pairCommands[1] != null) {
            display.removeSoftKey(this.pairCommands[1]);
        }
        if (this.listCommands[0] != null) {
            display.removeSoftKey(this.listCommands[0]);
        }
        if (this.listCommands[1] != null) {
            display.removeSoftKey(this.listCommands[1]);
        }
        if (this.helpCommands[0] != null) {
            display.removeSoftKey(this.helpCommands[0]);
        }
        if (this.helpCommands[1] != null) {
            display.removeSoftKey(this.helpCommands[1]);
        }
    }

    /**
     * Report text built by teamRecords for screen 8, under title string 199.
     */
    private void showTeamReport() {
        MessagePopup.showImage(null, ResourceLoader.getString(199), 1, 0, 0, -1, -1, null);
        MessagePopup.showMessage(this.teamRecords.buildReport(this.game));
        menu.openScreen(1, 1, this.singleCommands);
    }

    private final void enterCommandState() {
        this.state = 3;
        this.nextStateCode = -1;
        this.repaint = true;
    }

    /**
     * Leaving a menu screen: the report text on screen 8 is cleared, all queued key flags are
     * dropped and the soft keys removed.
     */
    private final void clearInputFlags() {
        if (GameState.getScreen() == 8) {
            MessagePopup.clear();
        }
        this.selectPressed = false;
        this.backPressed = false;
        this.keyPending = false;
        this.prevPressed = false;
        this.nextPressed = false;
        disposeCommands();
    }

    /**
     * Queued key flags are handled in a fixed order: menu navigation first, then select, back, and
     * left/right, so select uses the row under GameState.selection after the navigation tick.
     * backPressed is not cleared here; clearInputFlags clears it.
     */
    private final void processInput(int delta, int time) {
        if (this.keyPending) {
            this.keyPending = false;
            menu.tick(delta, time);
        }
        if (this.selectPressed) {
            this.selectPressed = false;
            if (isDialogScreen()) {
                applyAction(-1);
            } else {
                applyAction(this.commandIds[GameState.selection]);
            }
        }
        if (this.backPressed) {
            goBack();
        }
        // Left and right only change values on list screens; dialog screens ignore them.
        if (this.prevPressed) {
            this.prevPressed = false;
            if (!isDialogScreen()) {
                adjustSetting(this.commandIds[GameState.selection], -1);
            }
        }
        if (this.nextPressed) {
            this.nextPressed = false;
            if (!isDialogScreen()) {
                adjustSetting(this.commandIds[GameState.selection], 1);
            }
        }
    }

    /**
     * Menu frame: the title art with its overlays, then the popup on top.
     */
    private final void drawFrame(Graphics graphics) {
        drawTitle(graphics);

        MessagePopup.paint(graphics);
    }

    /**
     * Nothing is drawn on top while inSplash is true. inSplash only turns false when the images
     * are released.
     */
    public final void paintCurrent(Graphics graphics) {
        GameState.dirty = true;
        if (this.inSplash) {
            return;
        }
        try {
            switch (GameState.getScreen()) {
                case 3:
                    drawVersus(graphics);
                    break;
                case 5:
                    drawVersus(graphics);
                    break;
                case 9:
                    drawVersus(graphics);
                    break;
                case 4:
                    // The overlays wait until screen 4 has been painted once, because lastScreen
                    // is only updated at the end of this method.
                    if (this.lastScreen == GameState.getScreen()) {
                        drawVersus(graphics);
                        drawMatchInfo(graphics);
                    }
                    break;
                case 11:
                case 12:
                    drawStats(graphics);
                    break;
                case 14:
                    if (this.careerMode) {
                        this.matchController.drawTeamStats(graphics, GameState.selection, false, this.game.gameSettings.careerTeam, 1);
                    } else {
                        this.matchController.drawTeamStats(graphics, GameState.selection, false, this.game.gameSettings.homeTeam, 1);
                    }
                    break;
                case 13:
                    if (this.careerMode) {
                        this.matchController.drawTeamStats(graphics, GameState.selection, false, this.game.gameSettings.careerTeam, 2);
                    } else {
                        this.matchController.drawTeamStats(graphics, GameState.selection, false, this.game.gameSettings.homeTeam, 2);
                    }
                    break;
                case 27:
                    // The trophy image shows only after round 18 when the home side outscored the
                    // away side.
                    if ((this.game.gameSettings.round > 18) && (this.game.homeSquad.score > this.game.awaySquad.score)) {
                        drawChampionsImage(graphics);
                    }
                    break;
            }
            this.lastScreen = GameState.getScreen();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Anchor 33 is BOTTOM | HCENTER, placing the image centred 20 pixels above screenBottom.
     */
    private final void drawChampionsImage(Graphics graphics) {
        graphics.drawImage(this.game.championsImage, screenWidth >> 1, GameScene.screenBottom - 20, 33);
    }

    /**
     * Career menu overlay: win-loss record and next opponent, both centred, starting five
     * small-font lines below y 17, with the second line one bitmap font height plus 1 pixel lower.
     */
    private final void drawMatchInfo(Graphics graphics) {
        byte round = this.game.gameSettings.round;
        int textY = 17 + 5 * smallFont.getHeight();
        int opponentIndex = opponentForRound(round);
        String[] record = {String.valueOf(this.game.gameSettings.wins), String.valueOf(this.game.gameSettings.round - this.game.gameSettings.wins)};
        String[] opponent = {this.game.teams[opponentIndex].name};
        String recordText = ResourceLoader.format(119, record);
        String nextText = ResourceLoader.format(120, opponent);
        this.game.textRenderer.drawOutlined(graphics, recordText, (screenWidth >> 1) - (this.game.textRenderer.getStringWidth(recordText) >> 1), textY);
        this.game.textRenderer.drawOutlined(graphics, nextText, (screenWidth >> 1) - (this.game.textRenderer.getStringWidth(nextText) >> 1), textY + this.game.textRenderer.getFontHeight() + 1);
    }

    /**
     * Sorts menu keys: key 5 or FIRE sets select, LEFT sets prev and RIGHT sets next. Any other
     * key marks a pending navigation tick and goes to the menu, except DOWN at the end of the
     * popup on screen 19, which acts as back.
     */
    private final void queueKey(int keyCode, int gameAction) {
        int action = mapKey(keyCode, gameAction);
        if (keyCode != 53 && gameAction != 8) {
            if (action != 52 && action != 2) {
                if (action != 54 && action != 5) {
                    this.keyPending = true;
                    if (GameState.getScreen() == 19 && (action == 56 || action == 6) && MessagePopup.isAtEnd()) {
                        this.backPressed = true;
                        return;
                    }
                    menu.handleKeyPress(keyCode, gameAction);
                    return;
                }
                this.nextPressed = true;
                return;
            }
            this.prevPressed = true;
            return;
        }
        this.selectPressed = true;
    }

    /**
     * Dialog screens show a message rather than a list: OK runs action -1 and left/right do
     * nothing.
     */
    private final boolean isDialogScreen() {
        switch (GameState.getScreen()) {
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return true;
        }
        return false;
    }

    /**
     * Starts a match from the dialogs: option 11 is set to 1, the score service opened for board 4
     * (career) or 3 (quick match), and transition 5 queued to load the match screen.
     */
    private final void startRound() {
        GameState.setVar(11, 1);
        if (this.careerMode) {
            scoreService.open(4);
        } else {
            scoreService.open(3);
        }
        this.pendingTransition = 5;
    }

    /**
     * Runs a list row's action or, with -1, advances the current dialog.
     */
    private final void applyAction(int action) {
        switch (action) {
            case -1:
                switch (GameState.getScreen()) {
                    // Confirming career help marks the season over and goes to the team choice,
                    // where row 1 starts a new season.
                    case 6:
                        this.game.gameSettings.seasonOver = true;
                        GameState.setVar(8, 1);
                        gotoScreen(5);
                        break;
                    // Confirming the about screen returns to screen 3 as a quick match, with
                    // records reset.
                    case 7:
                        this.careerMode = false;
                        this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                        this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                        resetRecords();
                        gotoScreen(3);
                        break;
                    case 8:
                        goBack();
                        break;
                    case 11:
                        gotoScreen(10);
                        break;
                    case 12:
                        gotoScreen(10);
                        break;
                    case 19:
                        goBack();
                        break;
                    case 21:
                        this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                        this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                        startRound();
                        break;
                    // Season record flow: before round 15 the next match follows; after it a seed
                    // leads to the seed screen and no seed ends the season on the missed playoffs
                    // screen. These go through requestScreen, which also resets the records.
                    case 22:
                        if (this.game.gameSettings.round < 15) {
                            requestScreen(21);
                        } else if (this.game.gameSettings.playoffSeed != -1) {
                            requestScreen(24);
                        } else {
                            this.game.gameSettings.seasonOver = true;
                            GameState.setVar(8, 1);
                            requestScreen(25);
                        }
                        break;
                    // After the playoff round intro, round 17 goes to the final four list (screen
                    // 26); other rounds go to the next match.
                    case 23:
                        if (this.game.gameSettings.round == 17) {
                            gotoScreen(26);
                        } else {
                            gotoScreen(21);
                        }
                        break;
                    case 24:
                        gotoScreen(21);
                        break;
                    case 25:
                        gotoScreen(26);
                        break;
                    // While the season runs the list leads to the next match; once it is over it
                    // leads to the champions screen.
                    case 26:
                        if (this.game.gameSettings.seasonOver) {
                            gotoScreen(27);
                        } else {
                            gotoScreen(21);
                        }
                        break;
                    case 27:
                        gotoScreen(21);
                        break;
                    // Season over: up to round 17 the final four list comes first, later the
                    // champions.
                    case 28:
                        if (this.game.gameSettings.round <= 17) {
                            gotoScreen(26);
                        } else {
                            gotoScreen(27);
                        }
                        break;
                    case 29:
                        this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                        this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                        startRound();
                        break;
                }
                return;
            case 0:
                GameState.setVar(9, 0);
                gotoScreen(30);
                break;
            // These rows act like a right press on the same row.
            case 1:
            case 2:
            case 4:
            case 5:
                adjustSetting(action, 1);
                break;
            // Opening setup from quick match remembers the list row, sets the back screen to 9 and
            // the last row to action 14.
            case 3:
                GameState.savedSelections[(GameState.getScreen() - 1)] = GameState.selection;
                GameState.savedSelections[9] = 0;
                this.setupBackScreen = 9;
                GameState.setVar(10, 0);
                this.setupStartAction = 14;
                gotoScreen(10);
                break;
            // Starts a new season for the selected team; startSeason also saves the settings.
            case 6:
                startSeason(this.game.gameSettings.careerTeam);
                GameState.setVar(9, 0);
                gotoScreen(30);
                break;
            case 7:
                GameState.setVar(9, 0);
                gotoScreen(30);
                break;
            case 8:
                gotoScreen(6);
                GameState.setVar(9, 0);
                break;
            case 9:
                GameState.savedSelections[9] = 0;
                this.setupBackScreen = 4;
                GameState.setVar(10, 0);
                this.setupStartAction = 15;
                gotoScreen(10);
                break;
            case 10:
                gotoScreen(14);
                break;
            case 11:
                gotoScreen(13);
                break;
            case 12:
                gotoScreen(11);
                break;
            case 13:
                gotoScreen(12);
                break;
            case 15:
                GameState.setVar(9, 0);
                gotoScreen(30);
                break;
            case 14:
                GameState.setVar(9, 0);
                gotoScreen(30);
                break;
            // Action 16 sets option 9 to 1, where 14 and 15 set it to 0; all three then open
            // screen 30.
            case 16:
                GameState.setVar(9, 1);
                gotoScreen(30);
                break;
        }
    }

    /**
     * Option 10 at 1, which getSetupStartAction ties to action 16, sends back to screen 3;
     * otherwise back goes to the screen saved when setup opened.
     */
    private final int getSetupBackScreen() {
        if (GameState.getVar(10) == 1) {
            return 3;
        }
        return this.setupBackScreen;
    }

    /**
     * Maps each screen to its parent: 4 and 5 return to 3, 6 to 4, 7, 8 and 9 to 3, 10 to its
     * saved back screen, 11 and 12 to 10, 19 to 15. Screens not listed do nothing.
     */
    private final void goBack() {
        switch (GameState.getScreen()) {
            case 4:
                this.careerMode = false;
                this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                gotoScreen(3);
                break;
            case 5:
                this.careerMode = false;
                gotoScreen(3);
                break;
            case 6:
                gotoScreen(4);
                break;
            case 10:
                gotoScreen(getSetupBackScreen());
                break;
            case 7:
                gotoScreen(3);
                break;
            case 11:
                gotoScreen(10);
                break;
            case 12:
                gotoScreen(10);
                break;
            case 19:
                gotoScreen(15);
                break;
            case 21:
                // After a match in a running career season, back goes to the career menu;
                // otherwise quick match teams are restored and it returns to screen 3. careerMode
                // is cleared either way.
                if ((this.careerMode) && (GameState.getVar(8) == 0)) {
                    this.careerMode = false;
                    gotoScreen(4);
                } else {
                    this.careerMode = false;
                    this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                    this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                    gotoScreen(3);
                }
                break;
            case 29:
                if ((this.careerMode) && (GameState.getVar(8) == 0)) {
                    this.careerMode = false;
                    gotoScreen(4);
                } else {
                    this.careerMode = false;
                    this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                    this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                    gotoScreen(3);
                }
                break;
            case 8:
            case 9:
                gotoScreen(3);
                break;
        }
    }

    /**
     * delta is -1 for left and 1 for right or select; team rows wrap within teamCount, and the
     * side row toggles whatever the sign. Each change rewrites the row text and refreshes the
     * list.
     */
    private final void adjustSetting(int action, int delta) {
        switch (action) {
            case 1:
                // Adding teamCount before the modulo keeps the index in 0..teamCount-1 when delta
                // is -1. For example, 0 - 1 + 30 = 29 with 30 teams.
                this.game.gameSettings.homeTeam = ((this.game.gameSettings.homeTeam + delta + this.game.teamCount) % this.game.teamCount);
                this.game.homeSquad.team = this.game.gameSettings.homeTeam;
                MessagePopup.addItem(1, null, ResourceLoader.format(30, new String[]{this.game.teams[this.game.gameSettings.homeTeam].name}), 0);
                MessagePopup.scroll(0);
                break;
            case 2:
                this.game.gameSettings.awayTeam = ((this.game.gameSettings.awayTeam + delta + this.game.teamCount) % this.game.teamCount);
                this.game.awaySquad.team = this.game.gameSettings.awayTeam;
                MessagePopup.addItem(2, null, ResourceLoader.format(32, new String[]{this.game.teams[this.game.gameSettings.awayTeam].name}), 0);
                MessagePopup.scroll(0);
                break;
            case 4:
                if (this.game.gameSettings.startingSide == 0) {
                    this.game.gameSettings.startingSide = 1;
                } else {
                    this.game.gameSettings.startingSide = 0;
                }
                MessagePopup.addItem(4, null, ResourceLoader.format(71, new String[]{ResourceLoader.getString(72 + this.game.gameSettings.startingSide)}), 0);
                MessagePopup.scroll(0);
                break;
            case 5:
                this.game.gameSettings.careerTeam = ((this.game.gameSettings.careerTeam + delta + this.game.teamCount) % this.game.teamCount);
                MessagePopup.addItem(0, null, ResourceLoader.format(30, new String[]{this.game.teams[this.game.gameSettings.careerTeam].name}), 0);
                MessagePopup.scroll(0);
                break;
        }
    }

    /**
     * requestScreen goes through transition 3, which also stops the board and resets records.
     * gotoScreen uses transition 4, which only clears input.
     */
    public final void requestScreen(int screen) {
        if (this.menuCommand != null) {
            display.removeSoftKey(this.menuCommand);
        }
        if (this.doneCommand != null) {
            display.removeSoftKey(this.doneCommand);
        }
        this.pendingScreen = screen;
        this.pendingTransition = 3;
    }

    private final void gotoScreen(int screen) {
        this.pendingScreen = screen;
        this.pendingTransition = 4;
    }

    /**
     * Builds a 21-slot opponent table for a new season: slots 0 to 14 for regular rounds, 15 and
     * 16 playoff opponents, 17 to 20 final rounds with the strongest final team in slot 18. Seed
     * and counters are reset and the result is saved.
     */
    public final void startSeason(int teamIndex) {
        LevelData team = this.game.teams[teamIndex];
        GameState.setVar(8, 0);
        this.game.gameSettings.careerTeam = teamIndex;
        this.game.gameSettings.seasonOver = false;
        this.game.gameSettings.wins = 0;
        this.game.gameSettings.round = 0;
        this.game.gameSettings.playoffSeed = -1;
        // Pattern 0 to 7 picks the side layout that assignSides uses for rounds 0 to 14.
        this.game.gameSettings.schedulePattern = (byte) this.game.nextRandom(8);
        for (int i = 0; i < 21; i++) {
            this.game.gameSettings.opponents[i] = -1;
        }
        int division = team.division;
        // Regular season: 15 distinct opponents from other divisions
        for (int i = 0; i < 15; i++) {
            int found = 0;
            // The walk starts one past a random team and wraps to 0, taking the first team from
            // another division not already chosen. It only ends when such a team exists, so at
            // least 15 teams outside the career team's division are needed.
            int candidate = this.game.nextRandom(this.game.teamCount);
            while (found == 0) {
                candidate++;
                if (candidate >= this.game.teamCount) {
                    candidate = 0;
                }
                if (this.game.teams[candidate].division != division) {
                    int unused = 1;
                    for (int k = 0; k < i; k++) {
                        if (this.game.gameSettings.opponents[k] == candidate) {
                            unused = 0;
                        }
                    }
                    if (unused != 0) {
                        this.game.gameSettings.opponents[i] = candidate;
                        found = 1;
                    }
                }
            }
        }
        // Same-division teams are shuffled into the last regular season slots
        int count = 0;
        for (int i = 0; i < this.game.teamCount; i++) {
            // Same-division teams overwrite the tail of the list; for example 4 rivals fill slots
            // 11 to 14 in shuffled order.
            if (i != teamIndex && this.game.teams[i].division == division && count < 15) {
                this.divisionRivals[count] = i;
                count++;
            }
        }
        // count random swaps shuffle the rivals; a swap may pick the same index twice.
        for (int i = 0; i < count; i++) {
            int first = this.game.nextRandom(count);
            int second = this.game.nextRandom(count);
            int swap = this.divisionRivals[first];
            this.divisionRivals[first] = this.divisionRivals[second];
            this.divisionRivals[second] = swap;
        }
        for (int i = 0; i < count; i++) {
            this.game.gameSettings.opponents[i + (15 - count)] = this.divisionRivals[i];
        }
        // Final rounds: slots 17-20, strongest team ends up in slot 18
        int slot = 18;
        int bestStrength = 0;
        int secondStrength = 0;
        int midPicked = 0;
        int done = 0;
        int candidate = this.game.nextRandom(this.game.teamCount);
        while (done == 0) {
            candidate++;
            if (candidate >= this.game.teamCount) {
                candidate = 0;
            }
            // Final candidates exclude the career team and teams already in slots 17, 18 or 19;
            // regular season opponents are not excluded.
            if (candidate != teamIndex && candidate != this.game.gameSettings.opponents[18] && candidate != this.game.gameSettings.opponents[17] && candidate != this.game.gameSettings.opponents[19]) {
                LevelData other = this.game.teams[candidate];
                int total = 0;
                for (int k = 0; k < 12; k++) {
                    total += other.stats[k];
                }
                int chance;
                // Acceptance chance by stat total: over 65 is 75 percent, 59 to 65 is 15 percent
                // until one such team is taken and 3 percent after, and 58 or less is never
                // picked.
                if (total > 65) {
                    chance = 75;
                } else if (total > 58) {
                    if (midPicked == 0) {
                        chance = 15;
                    } else {
                        chance = 3;
                    }
                } else {
                    chance = 0;
                }
                if (this.game.nextRandom(100) < chance) {
                    this.game.gameSettings.opponents[slot] = candidate;
                    // The ordering strength adds nextRandom(8) to the stat total, so teams with
                    // close totals can change places.
                    int strength = total + this.game.nextRandom(8);
                    if (chance < 20) {
                        midPicked = 1;
                    }
                    // Insertion into slot 18, then 17, then 19 and 20: a stronger newcomer pushes
                    // the current holders down. Example: strengths 70 then 74: 70 goes to 18, then
                    // 74 moves it to 17 and takes 18.
                    if (slot == 18) {
                        bestStrength = strength;
                        slot = 17;
                    } else if (slot == 17) {
                        if (strength > bestStrength) {
                            this.game.gameSettings.opponents[slot] = this.game.gameSettings.opponents[18];
                            this.game.gameSettings.opponents[18] = candidate;
                            secondStrength = bestStrength;
                            bestStrength = strength;
                        } else {
                            this.game.gameSettings.opponents[slot] = candidate;
                            secondStrength = strength;
                        }
                        slot = 19;
                    } else {
                        if (strength > bestStrength) {
                            this.game.gameSettings.opponents[slot] = this.game.gameSettings.opponents[17];
                            this.game.gameSettings.opponents[17] = this.game.gameSettings.opponents[18];
                            this.game.gameSettings.opponents[18] = candidate;
                            secondStrength = bestStrength;
                            bestStrength = strength;
                        } else if (strength > secondStrength) {
                            this.game.gameSettings.opponents[slot] = this.game.gameSettings.opponents[17];
                            this.game.gameSettings.opponents[17] = candidate;
                            secondStrength = strength;
                        } else {
                            this.game.gameSettings.opponents[slot] = candidate;
                        }
                        if (slot == 19) {
                            slot = 20;
                        } else {
                            done = 1;
                        }
                    }
                    // After each accepted team the walk restarts from a new random team.
                    candidate = this.game.nextRandom(this.game.teamCount);
                }
            }
        }
        // Play-off opponents for slots 15 and 16, from two different divisions
        int playoffSlot = 16;
        int firstTotal = 0;
        int firstDivision = -1;
        int playoffDone = 0;
        int pick = this.game.nextRandom(this.game.teamCount);
        while (playoffDone == 0) {
            pick++;
            if (pick >= this.game.teamCount) {
                pick = 0;
            }
            LevelData other;
            // Playoff candidates also exclude slot 16 and any team from the career team's division
            // or from the first playoff pick's division.
            if (pick != teamIndex && pick != this.game.gameSettings.opponents[18] && pick != this.game.gameSettings.opponents[17] && pick != this.game.gameSettings.opponents[19]
                    && pick != this.game.gameSettings.opponents[16] && (other = this.game.teams[pick]).division != team.division && other.division != firstDivision) {
                int total = 0;
                for (int k = 0; k < 12; k++) {
                    total += other.stats[k];
                }
                int chance;
                // Over 59 is 75 percent; 47 to 59 is 10 percent for the first pick (slot 16) and
                // 25 percent for the second; 46 or less is never picked.
                if (total > 59) {
                    chance = 75;
                } else if (total > 46) {
                    if (playoffSlot == 16) {
                        chance = 10;
                    } else {
                        chance = 25;
                    }
                } else {
                    chance = 0;
                }
                if (this.game.nextRandom(100) < chance) {
                    this.game.gameSettings.opponents[playoffSlot] = pick;
                    if (playoffSlot == 16) {
                        firstTotal = total;
                        firstDivision = other.division;
                        playoffSlot = 15;
                    } else {
                        // The higher stat total ends in slot 16, played in round 16; the other
                        // goes to slot 15 for round 15.
                        if (total > firstTotal) {
                            this.game.gameSettings.opponents[playoffSlot] = this.game.gameSettings.opponents[16];
                            this.game.gameSettings.opponents[16] = pick;
                        } else {
                            this.game.gameSettings.opponents[playoffSlot] = pick;
                        }
                        playoffDone = 1;
                    }
                    pick = this.game.nextRandom(this.game.teamCount);
                }
            }
        }
        saveSettings();
    }

    /**
     * Maps a round to its slot: below 15 the slot index is gameSettings.round itself, round 15
     * uses slot 15, 17 slot 17, 18 slot 18, and 16 or any other round slot 16.
     */
    private final int opponentForRound(int round) {
        int opponent = 0;
        if (round < 15) {
            opponent = this.game.gameSettings.opponents[this.game.gameSettings.round];
        } else if (round == 15) {
            opponent = this.game.gameSettings.opponents[15];
        } else {
            switch (round + 1 - 15) {
                case 3:
                    opponent = this.game.gameSettings.opponents[17];
                    break;
                case 4:
                    opponent = this.game.gameSettings.opponents[18];
                    break;
                default:
                    opponent = this.game.gameSettings.opponents[16];
                    break;
            }
        }
        return opponent;
    }

    /**
     * The human side gets the career team and the other side gets this round's opponent. The
     * career team's leftSide is decided here and its opposite goes to the other side, so exactly
     * one side plays on the left.
     */
    public final void assignSides() {
        byte round = this.game.gameSettings.round;
        int careerTeam = this.game.gameSettings.careerTeam;
        int opponent = opponentForRound(round);
        int careerSquad = 0;
        // The career team goes to whichever squad is human, so it follows the player whatever
        // squad index that is.
        if (this.game.squads[0].human) {
            this.game.squads[0].team = careerTeam;
            this.game.squads[1].team = opponent;
            careerSquad = 0;
        } else {
            this.game.squads[0].team = opponent;
            this.game.squads[1].team = careerTeam;
            careerSquad = 1;
        }
        boolean leftSide = false;
        if (round < 15) {
            // In the regular season each pattern puts the career team on the left in 5 of rounds
            // 0-9, and never in rounds 10-14. Patterns 4-7 reuse the round lists of 0-3 inverted,
            // so the team is on the left in the other 10 rounds, including 10-14.
            switch (this.game.gameSettings.schedulePattern) {
                case 1:
                case 5:
                    // Example: pattern 5 at round 3 is on pattern 1's list, then inverted, so the
                    // career team starts on the right.
                    if ((round == 0) || (round == 3) || (round == 4) || (round == 8) || (round == 9)) {
                        leftSide = true;
                    }
                    break;
                case 2:
                case 6:
                    if ((round == 0) || (round == 2) || (round == 4) || (round == 5) || (round == 9)) {
                        leftSide = true;
                    }
                    break;
                case 3:
                case 7:
                    if ((round == 0) || (round == 4) || (round == 5) || (round == 7) || (round == 8)) {
                        leftSide = true;
                    }
                    break;
                default:
                    if ((round == 0) || (round == 1) || (round == 4) || (round == 5) || (round == 8)) {
                        leftSide = true;
                    }
                    break;
            }
            if (this.game.gameSettings.schedulePattern > 3) {
                leftSide = !leftSide;
            }
        } else {
            int stage;
            // Play-off stage is round - 14, so round 15 is stage 1. A better (lower) seed keeps
            // the left side into later stages. For example, seed 8 gets it only in stage 1, while
            // seed 1 gets it in every stage.
            if (((stage = round + 1 - 15) == 1) && (this.game.gameSettings.playoffSeed < 9)) {
                leftSide = true;
            } else if (((stage == 2) && (this.game.gameSettings.playoffSeed < 5)) || ((stage == 3) && (this.game.gameSettings.playoffSeed < 3)) || ((stage >= 4) && (this.game.gameSettings.playoffSeed == 1))) {
                leftSide = true;
            }
        }
        this.game.squads[careerSquad].leftSide = leftSide;
        this.game.squads[(1 - careerSquad)].leftSide = (!leftSide);
    }

    /**
     * Advances the career after a match, a tie counting as a loss. Passing round 18 ends the
     * season, and so does a loss that takes the round past 15.
     */
    public final void advanceRound() {
        boolean won;
        if (this.game.humanSquad().score > this.game.cpuSquad().score) {
            won = true;
        } else {
            won = false;
        }
        this.game.gameSettings.round = (byte) (this.game.gameSettings.round + 1);
        if (this.game.gameSettings.round > 18) {
            this.game.gameSettings.seasonOver = true;
        }
        if (won) {
            this.game.gameSettings.wins = (byte) (this.game.gameSettings.wins + 1);
        } else {
            // Example: losing in round 15 makes the round 16, which ends the season.
            if (this.game.gameSettings.round > 15) {
                this.game.gameSettings.seasonOver = true;
            }
            if (this.game.gameSettings.round == 17) {
                // A loss that makes the round 17 copies slot 16 into slot 20.
                this.game.gameSettings.opponents[20] = this.game.gameSettings.opponents[16];
            }
        }
        // From round 10 to 15 the seed is recomputed from wins, with thresholds rising by round;
        // round 10 uses the default thresholds, the same as round 11. Example: reaching round 12
        // with 8 wins gives seed 8.
        if ((this.game.gameSettings.round >= 10) && (this.game.gameSettings.round <= 15)) {
            byte wins = this.game.gameSettings.wins;
            int seed = -1;
            switch (this.game.gameSettings.round) {
                case 11:
                    if (wins > 8) {
                        seed = 1;
                    } else if (wins > 6) {
                        seed = 8;
                    } else if (wins > 3) {
                        seed = 16;
                    }
                    break;
                case 12:
                    if (wins > 9) {
                        seed = 1;
                    } else if (wins > 7) {
                        seed = 8;
                    } else if (wins > 4) {
                        seed = 16;
                    }
                    break;
                case 13:
                    if (wins > 9) {
                        seed = 1;
                    } else if (wins > 7) {
                        seed = 8;
                    } else if (wins > 5) {
                        seed = 16;
                    }
                    break;
                case 14:
                    if (wins > 10) {
                        seed = 1;
                    } else if (wins > 8) {
                        seed = 8;
                    } else if (wins > 6) {
                        seed = 16;
                    }
                    break;
                case 15:
                    if (wins > 10) {
                        seed = 1;
                    } else {
                        // Below 11 wins at round 15, seed 1 depends on chance: with 9 wins the
                        // test is nextRandom(6) + 15 < 18, true for draws under 3.
                        if (this.game.nextRandom(6) + 15 < wins + wins) {
                            seed = 1;
                        }
                    }
                    break;
                default:
                    if (wins > 8) {
                        seed = 1;
                    } else if (wins > 6) {
                        seed = 8;
                    } else if (wins > 3) {
                        seed = 16;
                    }
                    break;
            }
            if (seed > 16) {
                seed = -1;
            }
            this.game.gameSettings.playoffSeed = (byte) seed;
            // Round 15 without a seed ends the season.
            if ((this.game.gameSettings.round == 15) && (seed == -1)) {
                this.game.gameSettings.seasonOver = true;
            }
        }
        // Option 8 mirrors seasonOver for the menus, and the settings are saved after every round.
        if (this.game.gameSettings.seasonOver) {
            GameState.setVar(8, 1);
        } else {
            GameState.setVar(8, 0);
        }
        saveSettings();
    }

    /**
     * Rates a team 1 to 10 from the sum of its 12 stats, with most steps 5 apart. Example: a total
     * of 62 is over 60, so 8, shown as four full dots.
     */
    public final int ratingStars(int teamIndex) {
        LevelData team = this.game.teams[teamIndex];
        int total = 0;
        for (int j = 0; j < 12; j++) {
            total += team.stats[j];
        }
        int rating = 0;
        if (total > 69) {
            rating = 10;
        } else if (total > 65) {
            rating = 9;
        } else if (total > 60) {
            rating = 8;
        } else if (total > 55) {
            rating = 7;
        } else if (total > 50) {
            rating = 6;
        } else if (total > 45) {
            rating = 5;
        } else if (total > 40) {
            rating = 4;
        } else if (total > 35) {
            rating = 3;
        } else if (total > 28) {
            rating = 2;
        } else {
            rating = 1;
        }
        return rating;
    }

    /**
     * Back to normal speed; speedActive is left as it is.
     */
    public final void resetSpeed() {
        this.speedMode = 0;
    }
}
