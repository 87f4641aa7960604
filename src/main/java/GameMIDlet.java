/*
 * Runs the whole application from one MIDlet. The constructor builds the canvas, sound player,
 * menu ScriptScreen and GameLoop, and reads one saved int from the "settings" record. The first
 * startApp then starts a thread running run. That loop first walks a setup sequence through state:
 * a language list, a two-choice sound prompt, then the subclass's tickSplash. After setup, each
 * frame asks selectScreen which GameScreen GameState's mode picks and calls its update, tick and
 * render. The event thread feeds keys, commands and paints into fields the loop reads, chiefly
 * currentScreen, inSetup, state and pendingCommand.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class that contains the game loop and state machine.
 */
public abstract class GameMIDlet
    extends MIDlet
    implements Runnable, GameScreen
{
    /**
     * Milliseconds summed, unclamped, by nextFrameTime since the last resetTiming; passed to tick
     * and tickSplash as their time argument.
     */
    private int totalTime;

    protected MainCanvas display;

    protected SoundPlayer sound;

    protected ScriptScreen menu;

    protected GameLoop gameLoop;

    /**
     * Set from destroyApp on the event thread or by selectScreen on mode 4; volatile so the loop
     * thread sees a write made on the other thread and leaves its while loop.
     */
    private volatile boolean exiting;

    private boolean started;

    private boolean destroyed;

    private boolean paused;

    private boolean released;

    private boolean fullRedraw;

    /**
     * True only inside repaintNow, so paint ignores repaints the host requests on its own and
     * draws only when the loop asks.
     */
    public boolean repainting;

    /**
     * Set by paint and cleared after tick, so a screen's tick runs only once a frame has been
     * drawn since the previous tick.
     */
    private boolean painted;

    /**
     * Cleared when no "settings" record exists; then setup shows the language list, otherwise
     * state 1 goes straight to the sound prompt.
     */
    private boolean settingsLoaded = true;

    /**
     * True from the first startApp until tickSplash returns false; while set, selectScreen returns
     * null and keys, commands and paints go to the setup handlers.
     */
    private boolean inSetup;

    /**
     * Setup state: -1 not entered or finished, 1 option list, 2 two-choice prompt, 3 handed to
     * tickSplash.
     */
    public int state = -1;

    /**
     * Written on the event thread by commandSelected or the select key, read and cleared by
     * updateSetup on the loop thread.
     */
    private Command pendingCommand;

    private boolean promptBuilt;

    /**
     * In state 1 the soft key labelled with the highlighted option, rebuilt on each move; in state
     * 2 the prompt's OK command.
     */
    private Command selectCommand;

    private Command altCommand;

    private int optionCount;

    /**
     * Each entry is text 3 read while that option's language is selected, so every label shows in
     * its own language.
     */
    String[] optionLabels;

    private boolean optionsBuilt;

    private long lastTime;

    /**
     * Ring of the last 8 clamped frame durations; frameSlot is the next slot to overwrite and
     * frameTimeSum their running total, so the average needs no loop.
     */
    private int[] frameTimes;

    private int frameSlot;

    private int frameTimeSum;

    /**
     * Written by the loop thread and read by paint and the key and command handlers on the event
     * thread.
     */
    private GameScreen currentScreen;

    private Thread loopThread;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Assigned before the try, so getInstance returns this object even when a later construction
     * step throws.
     */
    private static GameMIDlet instance;

    public GameMIDlet() {
        // These -1 values are placeholders; resetTiming below puts totalTime, lastTime, frameSlot
        // and frameTimeSum into their working state.
        this.totalTime = -1;
        this.lastTime = -1;
        this.frameSlot = -1;
        this.frameTimeSum = -1;
        instance = this;
        try {
            // Allocated before resetTiming, which writes 40 into each slot.
            this.frameTimes = new int[8];
            this.resetTiming();
            this.display = ComponentFactory.createCanvas();
            // Screen size is read once and kept in statics for layout code such as updateSetup and
            // Horizon.
            screenWidth = this.display.getWidth();
            screenHeight = this.display.getHeight();
            this.sound = ComponentFactory.createSoundPlayer();
            // Sound stays off until the setup prompt's OK choice turns it on.
            this.sound.setEnabled(false);
            this.menu = new ScriptScreen(this.display);
            DataInputStream in;
            // A saved record holds one int, which becomes value 2; without it settingsLoaded turns
            // false so setup asks for a language.
            if ((in = GameState.openInput(
                        "settings")) != null) {
                GameState.setVar(2, in.readInt());
                in.close();
            }
            else {
                this.settingsLoaded = false;
            }
            GameState.closeStore();
            // The loader must be loaded before getLanguageNames is asked for its count.
            ResourceLoader.load();
            if (ResourceLoader.getLanguageNames().length == 1) {
                GameState.setItemState(2, 1);
            }
            // MessagePopup takes its colours from the menu, so the menu must exist first.
            MessagePopup.init(this.menu.getColors());
            GameState.setItemState(4, 1);
            this.gameLoop = ComponentFactory.createGameLoop();
            // GameLoop receives this object, the menu and the canvas, after resources and popup
            // colours are ready.
            this.gameLoop.init(this, this.menu, this.display);
            GameState.setItemState(6, 1);
        }
        catch (Throwable ex) {
        }
    }

    public static final GameMIDlet getInstance() {
        return GameMIDlet.instance;
    }

    /**
     * Runs shutdown and then unloads resources, at most once.
     */
    private void releaseResources() {
        if (!this.released) {
            this.shutdown();
            ResourceLoader.unload();
            this.released = true;
        }
    }

    /**
     * The first call starts setup and the loop thread; later calls, after pauseApp, go to
     * resumeGame instead.
     */
    protected final void startApp() {
        try {
            if (this.started) {
                this.resumeGame();
            }
            else {
                // Set before the thread starts so the first selectScreen returns null and the loop
                // enters updateSetup.
                this.inSetup = true;
                this.setDefaultSettings();
                this.loadAllRecords();
                this.display.setMidlet(this);
                this.display.setActive(true);
                this.loopThread = new Thread(this);
                this.loopThread.start();
                // Set only after the thread runs; if an earlier step throws, started stays false
                // and the next startApp repeats setup.
                this.started = true;
            }
        }
        catch (Throwable ex) {
        }
    }

    protected final void pauseApp() {
        try {
            this.sound.stop();
            // While paused the loop skips frame work but keeps sleeping and checking exiting.
            this.paused = true;
            this.pause();
        }
        catch (Throwable ex) {
        }
    }

    protected final void resumeGame() {
        try {
            // State -1 means setup has not run or has finished, so resume is called.
            if (this.state == -1) {
                this.resume();
            }
            GameState.overlayEnabled = true;
            // Restarting the clock keeps the paused span out of totalTime and out of the next
            // frame's duration.
            this.lastTime = System.currentTimeMillis();
            this.paused = false;
            if (this.state != -1) {
                MessagePopup.scroll(0);
            }
        }
        catch (Throwable ex) {
        }
    }

    protected final void destroyApp(final boolean unconditional) {
        try {
            // destroyed stops run from calling notifyDestroyed itself; exiting ends the loop.
            this.destroyed = true;
            this.exiting = true;
            if (this.loopThread != null) {
                // Waits for run to finish its exit path, so settings and records are saved before
                // the host destroys the MIDlet.
                this.loopThread.join();
                this.loopThread = null;
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Each frame measures time, picks a screen and updates it, then selects again because update
     * may change GameState's mode; on a change the new screen is activated and timing reset. tick
     * runs only after a completed paint, then repaintNow draws synchronously. Until a screen
     * exists, updateSetup drives setup instead.
     */
    public final void run() {
        try {
            while (!this.exiting) {
                if (this.paused) {}
                if (!this.paused) {
                    // Computed every frame even when tick is skipped, so totalTime keeps counting.
                    int frameTime = this.nextFrameTime();
                    this.currentScreen = this.selectScreen();
                    if (this.currentScreen != null) {
                        this.currentScreen.update();
                        final GameScreen nextScreen;
                        // Selecting again catches a mode change made inside update.
                        if (this.currentScreen != (nextScreen = this.selectScreen())) {
                            if (nextScreen != null) {
                                nextScreen.activate();
                                // The new screen starts with totalTime 0 and the 40 ms average;
                                // this frame's frameTime was already taken.
                                this.resetTiming();
                            }
                            // A null next screen comes from mode 4, which also sets exiting, so
                            // the guard below skips tick and repaint.
                            this.currentScreen = nextScreen;
                        }
                        else if (this.currentScreen == this.menu) {
                            // Runs only on frames where the menu stays current, not on the frame
                            // it is entered or left.
                            this.syncSettings();
                        }
                        if (!this.exiting && !this.paused) {
                            // Skipping tick when the last repaint did not reach paint keeps logic
                            // from running ahead of what is shown.
                            if (this.painted) {
                                this.currentScreen.tick(frameTime, this.totalTime);
                                this.painted = false;
                            }
                            this.repaintNow();
                        }
                    }
                    else if (this.inSetup) {
                        // updateSetup returns false on the frame setup ends, so that frame is not
                        // repainted.
                        final boolean proceed = this.updateSetup(frameTime, this.totalTime);
                        if (!this.exiting && !this.paused && proceed) {
                            this.repaintNow();
                        }
                    }
                }
                try {
                    // Sleeps so the event thread can deliver keys and paints, and so a frame lasts
                    // about the 40 ms that resetTiming seeds: frames back to back on a fast host
                    // average under 1 ms, which nextFrameTime rounds to 0.
                    Thread.sleep(40);
                    continue;
                }
                catch (Exception ex) {
                    continue;
                }
            }
            // Value 2 is saved under "settings" before saveAllRecords and the resource release.
            if (this.exiting) {
                // Marks the canvas paused, so the hideNotify of the host's teardown makes no
                // second pause that saves the released game.
                this.display.setActive(false);
                this.sound.stop();
                final DataOutputStream out;
                (out = GameState.openOutput("settings")).writeInt(GameState.getVar(2));
                out.close();
                GameState.closeStore();
                // Subclass records are saved after the settings store is closed.
                this.saveAllRecords();
                this.releaseResources();
                // When exit came from mode 4 rather than destroyApp, the MIDlet must tell the host
                // itself.
                if (!this.destroyed) {
                    this.notifyDestroyed();
                }
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the loop thread waits for each
     * frame's paint and paint sees repainting true.
     */
    public final void repaintNow() {
        this.repainting = true;
        this.display.repaint();
        this.display.serviceRepaints();
        this.repainting = false;
    }

    public final void paint(final Graphics graphics) {
        if (!this.repainting) {
            return;
        }
        if (this.currentScreen != null) {
            // The subclass title is drawn beneath every screen but this object, while
            // GameState.overlayEnabled is on; resumeGame turns it on.
            if (this.currentScreen != this && GameState.overlayEnabled) {
                this.drawTitle(graphics);
            }
            this.currentScreen.render(graphics, this.fullRedraw);
        }
        else if (this.inSetup) {
            this.paintSetup(graphics);
        }
        this.painted = true;
    }

    public final void keyPressed(final int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction throws for a key code that is not valid, leaving game action 0.
            gameAction = this.display.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (this.currentScreen != null) {
            this.currentScreen.handleKeyPress(keyCode, gameAction);
            return;
        }
        if (this.inSetup) {
            this.handleSetupKey(keyCode, gameAction);
        }
    }

    public final void keyReleased(final int keyCode) {
        if (this.currentScreen != null) {
            this.currentScreen.handleKeyRelease(keyCode, this.display.getGameAction(keyCode));
        }
    }

    public final void keyRepeated(final int keyCode) {
        if (this.currentScreen != null) {
            this.currentScreen.handleKeyRelease(keyCode, this.display.getGameAction(keyCode));
        }
    }

    public final void commandSelected(final Command command) {
        if (this.currentScreen != null) {
            this.currentScreen.handleCommand(command);
        }
        else if (this.inSetup) {
            // The command waits in pendingCommand until updateSetup reads it on the loop thread.
            this.pendingCommand = command;
            if (this.state == 3) {
                // In state 3 a command also reaches handleKeyPress as key 53 with game action 8,
                // the pair state 1 treats as select.
                this.handleSetupKey(53, 8);
            }
        }
    }

    /**
     * Subclass hooks: shutdown runs once through releaseResources on exit; setDefaultSettings then
     * loadAllRecords run on the first startApp; pause follows pauseApp, and resume runs from
     * resumeGame only outside setup; saveAllRecords runs on the exit path after settings are
     * written.
     */
    protected abstract void shutdown();

    protected abstract void setDefaultSettings();

    protected abstract void resume();

    protected abstract void pause();

    protected abstract void loadAllRecords();

    protected abstract void saveAllRecords();

    /**
     * startGame runs as setup begins and stopGame as it ends.
     */
    protected abstract void startGame();

    protected abstract void stopGame();

    /**
     * Drives setup state 3 each frame; returning false ends setup and sets mode 0, the menu.
     */
    protected abstract boolean tickSplash(final int delta, final int time);

    /**
     * paintScreen draws state 3; drawTitle draws beneath screens other than this object.
     */
    protected abstract void paintScreen(final Graphics graphics);

    protected abstract void drawTitle(final Graphics graphics);

    /**
     * Called on each frame the menu stays the current screen.
     */
    protected abstract void syncSettings();

    public abstract int[][] getSpeedTable();

    public abstract String buildMessage(final int unused, final int kind, final int value);

    /**
     * Receives keys in setup state 3, and keys for this object when mode 1 makes it the current
     * screen.
     */
    public abstract void handleKeyPress(final int keyCode, final int gameAction);

    private void enterScreen() {
        this.startGame();
    }

    private void leaveScreen() {
        this.stopGame();
    }

    /**
     * Only states 1 and 3 react to keys; state 2 waits for a soft-key command. In state 1, key 56
     * or action 6 moves the highlight one option down, key 50 or action 1 one up, stopping at
     * either end; key 53 or action 8 selects as the soft key would.
     */
    private void handleSetupKey(int keyCode, int gameAction) {
        switch (this.state) {
        case 1: {
            if (keyCode == 56 || gameAction == 6) {
                // Example: with 3 options and selection 2, 2 < 2 fails and the key does nothing.
                if (GameState.selection < this.optionCount - 1) {
                    GameState.selection++;
                    MessagePopup.scroll(1);
                    // A Command's label is fixed once built, so a new soft key replaces the old
                    // one to show the new option's label.
                    this.display.removeSoftKey(this.selectCommand);
                    this.selectCommand = new Command(
                            this.optionLabels[GameState.selection], 
                            Command.OK, 1);
                    this.display.setSoftKey(this.selectCommand, null);
                    return;
                }
            }
            else if (keyCode == 50 || gameAction == 1) {
                if (GameState.selection > 0) {
                    GameState.selection--;
                    MessagePopup.scroll(-1);
                    this.display.removeSoftKey(this.selectCommand);
                    this.selectCommand = new Command(
                            this.optionLabels[GameState.selection], 
                            Command.OK, 1);
                    this.display.setSoftKey(this.selectCommand, null);
                    return;
                }
            }
            else if (keyCode == 53 || gameAction == 8) {
                // Confirmation happens on the loop thread, which compares pendingCommand against
                // selectCommand.
                this.pendingCommand = this.selectCommand;
            }
            break;
        }
        case 3: {
            this.handleKeyPress(keyCode, gameAction);
            break;
        }
        }
    }

    /**
     * Advances setup one step per frame and returns true when the frame should be repainted.
     * States move from -1 to 1, 2, 3 and back to -1; states 1 and 2 build their popup on their
     * first frame, then wait for pendingCommand.
     */
    private boolean updateSetup(int delta, int time) {
        MessagePopup.scroll(0);
        String[] names;
        Image image;
        switch (this.state) {
        case -1: {
            this.enterScreen();
            this.state = 1;
            // The recursive call runs state 1 in this same frame, so the first frame already
            // builds the list.
            return this.updateSetup(delta, time);
        }
        case 1: {
            // A saved language skips the list; the sound prompt still follows.
            if (this.settingsLoaded) {
                this.state = 2;
                return true;
            }
            if (!this.optionsBuilt) {
                this.optionCount = (names = ResourceLoader.getLanguageNames()).length;
                this.optionLabels = new String[this.optionCount];
                for (int i = 0; i < this.optionCount; ++i) {
                    // The loop leaves the last language selected; the chosen one is selected again
                    // on confirm.
                    ResourceLoader.selectLanguage(i);
                    this.optionLabels[i] = ResourceLoader.getText(3);
                }
                MessagePopup.showList(names.length, null, "", 1, 0, 0, 
                        GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                for (int j = 0; j < names.length; ++j) {
                    MessagePopup.addItem(j, null, names[j], 0);
                }
                // Starts on the loader's default language, or the first one when it reports -1.
                if ((GameState.selection = ResourceLoader.getDefaultLanguage()) == -1) {
                    GameState.selection = 0;
                }
                this.selectCommand = new Command(
                        this.optionLabels[GameState.selection], Command.OK, 
                        1);
                this.display.setSoftKey(this.selectCommand, null);
                MessagePopup.scroll(0);
                this.optionsBuilt = true;
            }
            else if (this.pendingCommand != null) {
                // Any other command is dropped and the list stays up.
                if (this.pendingCommand == this.selectCommand) {
                    MessagePopup.clear();
                    this.display.removeSoftKey(this.selectCommand);
                    this.selectCommand = null;
                    ResourceLoader.selectLanguage(GameState.selection);
                    // Value 2 holds the chosen language index and is written to the settings
                    // record on exit.
                    GameState.setVar(2, GameState.selection);
                    this.state = 2;
                }
                this.pendingCommand = null;
            }
            break;
        }
        case 2: {
            if (!this.promptBuilt) {
                // OK and CANCEL soft keys. The choice sets value 3 to 0 or 1 and
                // turns sound on or off.
                this.selectCommand = new Command(ResourceLoader.getText(7), Command.OK, 1);
                this.altCommand = new Command(ResourceLoader.getText(8), Command.CANCEL, 1);
                this.display.setSoftKey(this.selectCommand, null);
                this.display.setSoftKey(this.altCommand, null);
                image = ResourceLoader.loadImage(Integer.MIN_VALUE);
                MessagePopup.showImage(image, "", 1, 0, 0, 
                        GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                image = null;
                MessagePopup.showMessage(ResourceLoader.getText(9));
                this.promptBuilt = true;
            }
            else if (this.pendingCommand != null) {
                // Any command leaves the prompt; only OK and CANCEL change value 3 and sound, and
                // another command keeps them as they were.
                if (this.pendingCommand == this.selectCommand) {
                    GameState.setVar(3, 
                            0);
                    if (this.sound != null) {
                        this.sound.setEnabled(true);
                    }
                }
                else if (this.pendingCommand == this.altCommand) {
                    GameState.setVar(3, 
                            1);
                    if (this.sound != null) {
                        this.sound.setEnabled(false);
                    }
                }
                MessagePopup.clear();
                this.display.removeSoftKey(this.selectCommand);
                this.display.removeSoftKey(this.altCommand);
                this.selectCommand = null;
                this.altCommand = null;
                this.state = 3;
            }
            break;
        }
        case 3: {
            // When tickSplash returns false, setup ends: state returns to -1, inSetup goes off and
            // the screen becomes 0, so selectScreen takes over on the next frame.
            if (!this.tickSplash(delta, time)) {
                this.leaveScreen();
                this.state = -1;
                this.inSetup = false;
                GameState.setMode(0);
                return false;
            }
            break;
        }
        }
        return true;
    }

    /**
     * States 1 and 2 show the popup built by updateSetup, state 3 is drawn by the subclass, and
     * any other state draws nothing.
     */
    private void paintSetup(final Graphics graphics) {
        switch (this.state) {
        case 1: {
            MessagePopup.paint(graphics);
            return;
        }
        case 2: {
            MessagePopup.paint(graphics);
            return;
        }
        case 3: {
            this.paintScreen(graphics);
            break;
        }
        }
    }

    /**
     * Seeds all 8 slots with 40 ms so the average starts at 320 >> 3 = 40 instead of being pulled
     * down by empty slots.
     */
    protected final void resetTiming() {
        this.totalTime = 0;
        this.lastTime = System.currentTimeMillis();
        this.frameSlot = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.frameTimeSum = 320;
    }

    /**
     * Adds raw elapsed time to totalTime but stores at most 500 ms in the ring, so one long stall
     * shifts the average by a bounded amount. Example: all slots at 40 and 1000 ms elapsed gives
     * totalTime += 1000, sum 320 - 40 + 500 = 780, returned 780 >> 3 = 97.
     */
    private int nextFrameTime() {
        final long now;
        final int elapsed = (int) ((now = System.currentTimeMillis()) - this.lastTime);
        this.totalTime += elapsed;
        this.lastTime = now;
        int clamped = elapsed;
        if (clamped > 500) {
            clamped = 500;
        }
        // average of the last 8 frame times
        this.frameTimeSum -= this.frameTimes[this.frameSlot];
        this.frameTimeSum += clamped;
        this.frameTimes[this.frameSlot] = clamped;
        // The addition binds before the mask, so the slot wraps from 7 back to 0.
        this.frameSlot = (this.frameSlot + 1 & 0x7);
        return this.frameTimeSum >> 3;
    }

    /**
     * Returns null while inSetup is set, so the loop runs updateSetup. Screen 4 sets exiting; 3,
     * 6 and unknown values keep the current screen.
     */
    private GameScreen selectScreen() {
        if (this.inSetup) {
            return null;
        }
        switch (GameState.getMode()) {
        case 0: {
            return this.menu;
        }
        case 1: {
            // Mode 1 makes this object, through its own GameScreen methods, the current screen.
            return this;
        }
        case 2: {
            return this.gameLoop;
        }
        case 3: {
            return this.currentScreen;
        }
        case 4: {
            this.exiting = true;
            return null;
        }
        case 6: {
            return this.currentScreen;
        }
        default: {
            return this.currentScreen;
        }
        }
    }
}
