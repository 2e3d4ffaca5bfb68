/*
 * Acts as the game's full-screen MIDP canvas and as a static toolkit for the rest of the game. Key
 * presses, releases, repeats and soft keys reach app.handleInput as event types 0, 1, 2 and 3, and
 * paint draws the app's frame only inside repaintNow, then overlays the soft key labels. Packed
 * resource files named r<n> and language files named l<language>_<block> are loaded one at a time
 * into resourceData, and every id splits into a file number in its high 16 bits and an entry
 * number in its low 16 bits. The screen callbacks (enterScreen, tickScreen, handleScreenInput,
 * paintState, loadStep) dispatch on screen ids into a shared Object[] gameState and into static
 * fields; these also hold the ride simulation, which runs in fixed 20 ms steps and records or
 * replays two-bit inputs, and the chapter and level select. Progress and settings are kept in the
 * RMS stores "c" and "settings", and init must run before anything that touches canvas,
 * loadGameData before any string, option or soft key is read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements PlayerListener {
    /**
     * The midlet that receives forwarded key events, the lifecycle calls from hideNotify and
     * showNotify, and the paint call; set by init.
     */
    private static GameMidlet app;
    /**
     * Id of the soft key registered through registerSoftKey that is shown on the left, or -1 for
     * none; keyPressed forwards this id, not the raw key code, when key -6 is pressed.
     */
    private static int leftSoftKey;
    private static String leftSoftKeyText;
    private static Image leftSoftImage;
    /**
     * Priority of the key now on the left, compared by setSoftKey when a new key placed with slot
     * 0 competes for this side.
     */
    private static int leftSoftPriority;
    /**
     * Right-side counterpart of leftSoftKey, forwarded as event type 3 when key -7 is pressed.
     */
    private static int rightSoftKey;
    private static String rightSoftKeyText;
    private static Image rightSoftImage;
    private static int rightSoftPriority;
    /**
     * Per-id soft key data keyed by the id OR'd with a tag in the top byte: 0 for the text id,
     * 0x1000000 for the text, 0x2000000 for the image and 0x3000000 for the priority, so ids must
     * stay below 0x1000000 to avoid collisions. Created empty in loadGameData.
     */
    private static Hashtable softKeyTable;
    private static Font font;
    /**
     * True only for the duration of repaintNow, so paints the system requests at any other time
     * leave the canvas untouched.
     */
    private static boolean canPaint;
    private static GameScreen canvas;
    /**
     * Key codes currently held, in press order, filled up to lastHeldIndex; keyPressed grows the
     * array by one slot whenever it is full.
     */
    private static int[] heldKeys;
    /**
     * Index of the last held key in heldKeys, -1 when no key is held.
     */
    private static int lastHeldIndex;
    /**
     * Height kept free at the bottom for the soft key labels: the soft key font height plus 6, set
     * in loadGameData and returned by getLineHeight.
     */
    private static int bottomInset;
    /**
     * createPlayer only ever uses entry 0 of this list.
     */
    private static final String[] mimeTypes;
    private static Player music;
    /**
     * Asset id of the current music, kept so setMusicOn can recreate a closed player with it; -1
     * after releaseMusic.
     */
    private static int musicId;
    /**
     * 0 means music off, and playMusic then returns at once; setMusicOn stores 3 for on.
     */
    private static int playState;
    /**
     * Loop count given to the last playMusic, reused when setMusicOn recreates the player.
     */
    private static int musicLoops;
    /**
     * Name of the resource file held in resourceData; loadResourceFile skips the load when asked
     * for the same name again.
     */
    private static String currentResourceName;
    /**
     * Whole bytes of the one resource file loaded at a time; loading another file replaces it, so
     * an entry has to be extracted or read before the next file is requested.
     */
    private static byte[] resourceData;
    /**
     * Selects which l<index>_<block> files readString loads, and which language code prefixes the
     * remap keys.
     */
    private static int languageIndex;
    /**
     * Language codes, string 1 of each language file, used as the key prefix in languageRemap and
     * matched against option 7 to pick the starting language.
     */
    private static String[] languageCodes;
    /**
     * Per language: [0] is string 0, the text listed for that language in fillList, and [1] is
     * string 82, put on soft key 0 when screen 4 moves its selection.
     */
    private static String[][] languageTable;
    /**
     * The 25 configuration strings, filled from the packed resource p and then overridden by
     * numbered application properties; read through getConfigString with a 1-based index.
     */
    private static String[] options;
    /**
     * Maps a language code followed by an asset id, as one string, to a replacement id; a
     * replacement of -1 makes the asset absent for that language. Null when the remap table starts
     * with a void entry.
     */
    private static Hashtable languageRemap;
    private static String resourcePrefix;
    /**
     * Once disableSaving sets it, saveRecord writes only slot 1, the settings record.
     */
    private static boolean savingDisabled;
    /**
     * Created on first use by getGameState and shared through gameState[1].
     */
    private static GameState stateDialogs;
    /**
     * Created on first use by getOverlayRenderer.
     */
    private static MenuState menuState;
    public static boolean teamMode;
    // Current screen state.
    private static int currentScreen;
    /**
     * Menu window that receives keys and ticks while isPause is set.
     */
    private static Object[] pauseMenu;
    /**
     * While set, update only advances pauseMenu and pauseTimer, and handleScreenKey sends keys to
     * pauseMenu.
     */
    private static boolean isPause;
    /**
     * Milliseconds spent paused; a resume key counts only once this passes 100.
     */
    private static int pauseTimer;
    /**
     * Popup built in load group 11 step 0; showMessage fills its item 0, so it must exist before
     * any message or help text is shown.
     */
    private static Object[] messagePopup;
    /**
     * Milliseconds since the last hint event on screen 18, used by update to time the help popups.
     */
    public static int hintClock;
    public static boolean throttleUsed;
    public static boolean brakeUsed;
    /**
     * Cleared by showMessage and at each new turn; update advances it only while timerFlag is
     * non-zero.
     */
    private static int turnTimer;
    private static int demoTime;
    /**
     * Set once the key sequence in handleScreenInput matches; it stops saveProgress, enables the
     * unlock keys on the select screen and lets up and down force results on screen 18.
     */
    private static boolean isCheat;
    /**
     * Forced win or loss requested by up or down while cheating; consumed when update records the
     * result.
     */
    private static boolean isForceWin;
    private static boolean isForceLost;
    // Held keys: 1 = left, 2 = right, 4 = up, 8 = down, 0x10 = fire, 0x20 = second soft key, 0x40 = menu
    private static int keyState;
    /**
     * Score of each player in the current round at index currentPlayer - 1, four players at most.
     */
    public static int[] playerScores;
    /**
     * Best score per chapter and level, both 0-based, 9 by 11; saved in the progress record
     * together with the four tables below.
     */
    public static int[][] levelScores;
    public static int[][] levelAttempts;
    public static int[][] levelTopSpeeds;
    public static int[][] levelAirTimes;
    public static int[][] levelRetries;
    /**
     * Progress slots revealed so far; loadStep group 4 takes the last revealed slot in row order
     * as the current chapter and level.
     */
    private static boolean[][] revealed;
    /**
     * Two slots written at path[pathLength] by the reveal scan in update, right after pathLength
     * is reset to 0.
     */
    private static int[] path;
    private static int pathLength;
    /**
     * Score frozen on the first pass of a finished ride and recorded on the second.
     */
    public static int runScore;
    private static int runTopSpeed;
    /**
     * Stored best for the level, read just before runScore may replace it.
     */
    public static int bestScoreHere;
    private static boolean slotFound;
    /**
     * Set when a recorded result raises getTwoStepRank; entering screen 23 then shows text 39 once
     * and clears it.
     */
    private static boolean levelMessagePending;
    /**
     * Set when a recorded result raises getThreeStepRank; it lets help 10 fire on screen 18.
     */
    private static boolean threeStepRankImproved;
    /**
     * True once the last level of the last chapter is completed while not everything is unlocked;
     * conditions 50 and 56 read it.
     */
    private static boolean gameFinished;
    private static boolean allUnlocked;
    private static boolean perfectAwarded;
    private static boolean allPerfect;
    /**
     * True while a finished ride's result is on screen 18; fire or soft key 14 then ends it.
     */
    private static boolean resultShown;
    /**
     * Set by fire or soft key 14 on a shown result; update turns it into result 1 on the next
     * tick.
     */
    private static boolean isQuit;
    private static boolean showTutorial;
    private static boolean restarted;
    /**
     * While set, the up and down keys leave keyState unchanged, so they cannot force results
     * either.
     */
    private static boolean verticalLocked;
    /**
     * Condition 53 changes to state 13 until this is set by handleAction 25.
     */
    private static boolean sessionStarted;
    /**
     * Set for a replay started by handleAction 25, so finishing it records nothing and paintScreen
     * draws no result.
     */
    private static boolean skipResults;
    /**
     * Track loaded for a level, 11 * chapterIndex + levelIndex; chapter index 2 with level index 4
     * gives 26.
     */
    private static int trackIndex;
    /**
     * Current level, 0-based like chapterIndex below, while chapter and level are their 1-based
     * counterparts on the select screen.
     */
    public static int levelIndex;
    public static int chapterIndex;
    /**
     * Background theme index, set from the chapter by several actions and by the progress loader.
     */
    public static int themeIndex;
    /**
     * Players in the round, 1 to 4; statistics, attempts and forced results are only kept with 1.
     */
    public static int playerCount;
    public static int currentPlayer;
    /**
     * Slot picked last by the reveal scan or the progress loader, copied into chapterIndex and
     * levelIndex.
     */
    private static int nextChapter;
    private static int nextLevel;
    /**
     * Loaded from and saved in the progress record; screen 23 takes a confirm only while this is 0
     * or less.
     */
    private static int pendingCount;
    /**
     * One flag per help text, saved with progress, so each help appears once per save.
     */
    public static boolean[] helpShown;
    /**
     * Text id per help index; -2 entries read as empty strings.
     */
    public static int[] helpTextIds;
    /**
     * Milliseconds update has run outside pause.
     */
    private static int totalTime;
    /**
     * Milliseconds the result has been shown, capped at 5000 by paintScreen; it drives the score
     * count-up.
     */
    private static int resultTime;
    /**
     * Right and left bits of keyState on the current tick; phase 1 records them as inputs.
     */
    private static boolean throttleHeld;
    private static boolean brakeHeld;
    /**
     * Text id of each chapter's difficulty, indexed by chapter - 1; the same three ids repeat
     * every three chapters.
     */
    private static int[] difficultyTextIds;
    /**
     * Offset set by getLoadSteps for the group about to load and read by loadStep.
     */
    private static int stepOffset;
    /**
     * Title dialog of the select and result screens; buildDialog replaces it and disposeDialog
     * clears it.
     */
    private static Object[] dialogBox;
    private static Object[] headerBox;
    /**
     * Created in level load step 1 and reused afterwards; each new car reaches it through
     * attachCar.
     */
    private static TrackRenderer trackRenderer;
    /**
     * State of the current train, a new Object[9] per run: [3] and [4] hold x and y per car, [5]
     * angles, [6] segment indices, [7] an int table of physics and score values, [8] flags and [0]
     * the five-point trail ring.
     */
    public static Object[] carState;
    /**
     * 0 waits for the first throttle or brake, 1 drives and records, 3 finishes while recording a
     * held brake, 2 replays the recording and 4 replays it for the demo.
     */
    private static int phase;
    private static int phaseTimer;
    /**
     * Recorded inputs, two bits per 20 ms step and four steps per byte, so its 2250 bytes hold
     * 9000 steps or 180 seconds.
     */
    private static byte[] bitBuffer;
    /**
     * Index, in two-bit steps, of the next input to record or replay.
     */
    private static int bitPosition;
    /**
     * Inputs applied on the current physics step, whether held, recorded or replayed.
     */
    private static boolean brakeInput;
    private static boolean throttleInput;
    /**
     * Sprite whose frames 0 to 2 are drawn beside the result score according to the par reached.
     */
    private static Object[] medalSprite;
    /**
     * Car and passenger counts of the loaded level, set in level load step 0 and used by every
     * initCar call.
     */
    private static int carCount;
    private static int passengerCount;
    /**
     * Segments of the last three crashes, newest first, -1 when empty; filled only in
     * single-player.
     */
    private static int[] segmentHistory;
    /**
     * Set by updateRide when the ride ends in a crash; update turns result 1 into 2 while it is
     * set and clears it every tick.
     */
    private static boolean retryPending;
    /**
     * Condition 65560 changes to state 16 if any of these bytes equals 1.
     */
    private static byte[] unlockFlags;
    /**
     * Lifetime statistics saved with progress: rideTime in ms, distanceDriven, and the bonus and
     * best values below.
     */
    public static int rideTime;
    public static int distanceDriven;
    /**
     * Milliseconds in the air, counted only in single-player.
     */
    private static int airTime;
    public static int bonusPoints;
    public static int bestLastScore;
    public static int bestPeakSpeed;
    public static int bestPeakAdvance;
    /**
     * lastScore and peakAdvance are raised by updateRide during a run; all three are reset when a
     * run starts and folded into the best values when a result is recorded.
     */
    public static int lastScore;
    public static int peakSpeed;
    public static int peakAdvance;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Badge frame 0 to 2, picked from the score gained while cars are being lost.
     */
    public static int badgeFrame;
    /**
     * Badge cycle in updateRide: 0 idle, 1 cars being lost, 2 settling for 500 ms.
     */
    private static int badgeState;
    private static int badgeTimer;
    /**
     * Shown score when the badge cycle started, the base for badgeFrame and accumulatedBonus.
     */
    private static int badgeBaseScore;
    private static int accumulatedBonus;
    private static int timerFlag;
    /**
     * True while the cheat popup is open.
     */
    public static boolean popupActive;
    // 1 = chapter list, 2 = level list of the chosen chapter
    private static int selectPage = 0;
    /**
     * Set by action 26; load group 5 then returns the select screen to chapter 1.
     */
    private static boolean restartRequested;
    /**
     * Whether the intro box shows on the chapter page; resetProgress sets it and it is the first
     * value of the progress record.
     */
    private static boolean dialogOpen;
    /**
     * Intro window built in load group 5 when dialogOpen is set.
     */
    private static Object[] introBox;
    /**
     * Strings read in load group 5 and freed by releaseLevelSelect.
     */
    private static String welcomeText;
    private static String easyLabel;
    private static String normalLabel;
    private static String hardLabel;
    private static String chapterTitle;
    /**
     * Level list geometry computed in load group 5; listRows is 3.
     */
    private static int listTop;
    private static int listHeight;
    private static int listRows;
    private static String levelWord;
    private static String rowText;
    private static Object[] upArrow;
    private static Object[] downArrow;
    /**
     * One window per chapter, built in load group 5 and drawn for the chapter under selection.
     */
    private static Object[][] chapterBoxes;
    /**
     * Chapter under selection, 1 to 9.
     */
    private static int chapter;
    /**
     * Per chapter, 1 once unlocked and 0 while locked.
     */
    private static int[] chapterUnlocked;
    /**
     * Per chapter, the highest level that can be played, 1-based.
     */
    private static int[] levelReached;
    /**
     * Per chapter and level, 1 once completed; indexed by the 1-based chapter and level minus 1.
     */
    private static int[][] completed;
    /**
     * Level under selection, 1 to 11.
     */
    private static int level;
    /**
     * Set by unlockNextChapter; load group 5 consumes it to move to the new chapter, and several
     * actions use it to move themeIndex.
     */
    private static boolean advanceChapter;
    /**
     * Requests set by handleScreenKey and consumed one at a time by update on screen 22.
     */
    private static boolean confirmPressed;
    private static boolean backPressed;
    private static boolean closePressed;
    private static boolean unlockAllPressed;
    /**
     * Set by condition 54 and consumed by condition 55; paintLevelSelect draws nothing while it is
     * set.
     */
    private static boolean resumePending;
    private static boolean unlockChapterPressed;
    /**
     * Set when a level is confirmed; it keeps the select resources alive across the level load and
     * hides the select screen meanwhile.
     */
    private static boolean levelChosen;
    /**
     * Asks update to rebuild the select soft keys on its next tick.
     */
    private static boolean reloadPending = false;
    /**
     * Asks update to retitle the dialog with the selection, which in turn sets reloadPending.
     */
    private static boolean redrawPending;
    /**
     * While set, paintScreen draws messagePopup over the screen.
     */
    private static boolean messageShown;
    private static String currentText;
    private static int auxIndex;
    private static String[] textLines;
    private static String[] labelLines;
    private static int stateIndex;
    private static int stateTimer;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean lightOn;
    private static boolean buttonPressed;

    static {
        phase = 0;
        phaseTimer = 0;
        bitBuffer = new byte[2250];
        segmentHistory = new int[3];
        retryPending = false;
        unlockFlags = new byte[11];
        badgeState = 0;
        badgeTimer = 0;
        badgeBaseScore = 0;
        accumulatedBonus = 0;
        isPause = false;
        throttleUsed = false;
        brakeUsed = false;
        isCheat = false;
        isForceWin = false;
        isForceLost = false;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        playerScores = new int[4];
        // These sizes fix the progress grid at 9 chapters by 11 levels; every loop over these
        // tables and the progress record relies on those bounds.
        levelScores = new int[9][11];
        levelAttempts = new int[9][11];
        levelTopSpeeds = new int[9][11];
        levelAirTimes = new int[9][11];
        levelRetries = new int[9][11];
        revealed = new boolean[9][11];
        path = new int[2];
        runTopSpeed = 0;
        gameFinished = false;
        allUnlocked = false;
        perfectAwarded = false;
        allPerfect = false;
        resultShown = false;
        isQuit = false;
        showTutorial = true;
        restarted = false;
        verticalLocked = false;
        sessionStarted = false;
        skipResults = false;
        trackIndex = 0;
        helpShown = new boolean[16];
        // Index i holds the text for help i; showHelpText uses entry 13 when help 12 is shown.
        helpTextIds = new int[]{-2, 52, 53, -2, -2, -2, -2, 54, -2, -2, 56, -2, -2, 55, -2, -2};
        totalTime = 0;
        resultTime = 0;
        throttleHeld = false;
        brakeHeld = false;
        int[] i_fireA = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        int[] i_fireB = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        difficultyTextIds = new int[]{24, 25, 26, 24, 25, 26, 24, 25, 26};
        mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        String[] extensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
        char[] signs = new char[]{'#', '\u2212', '-'};
        resourcePrefix = "";
        int[] entryIds = new int[]{65546, 65547, 65548};
    }

    /**
     * super(false) keeps key events flowing to keyPressed and the other handlers rather than
     * leaving them to getKeyStates. The held-key list starts with 5 slots, and lastHeldIndex -1
     * marks it empty.
     */
    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        heldKeys = new int[5];
        lastHeldIndex = -1;
    }

    /**
     * Stops the music player without releasing it, so a later start resumes it; any failure is
     * ignored.
     */
    public static void stopMusic() {
        if (music == null) return;
        try {
            music.stop();
            return;
        }
        catch (Exception e) {
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Removes the released code by shifting later entries left over it, then forwards the
        // release. Example: held [a, b, c] with b released copies c into slot 1 and lowers
        // lastHeldIndex from 2 to 1, leaving [a, c].
        int removed = 0;
        int i = 0;
        do {
            if (i > lastHeldIndex) {
                lastHeldIndex -= removed;
                // Releases of the soft key codes -6 and -7 are not forwarded; their presses went
                // out as soft key events instead.
                if (keyCode == -6 || keyCode == -7) return;
                app.handleInput(keyCode, 1);
                return;
            }
            if (heldKeys[i] == keyCode) {
                ++removed;
            }
            if (i + removed <= lastHeldIndex) {
                heldKeys[i] = heldKeys[i + removed];
            }
            ++i;
        } while (true);
    }

    /**
     * Reports the canvas being hidden to the midlet as a pause; any Throwable is swallowed so the
     * system callback never fails.
     */
    @Override
    protected final void hideNotify() {
        try {
            app.pauseApp();
            return;
        }
        catch (Throwable e) {
            return;
        }
    }

    public static byte[] readAsset(int assetId) {
        if (assetId == -1) return null;
        Integer mappedId;
        // A language-specific replacement id, if any, is substituted first; a replacement of -1
        // means this language has no such asset, and null is returned.
        if (languageRemap != null && (mappedId = (Integer)languageRemap.get(new StringBuffer().append(languageCodes[languageIndex]).append(assetId).toString())) != null && (assetId = mappedId.intValue()) == -1) {
            return null;
        }
        // The high 16 bits choose the file r<n> and the low 16 bits its entry; 131091, for
        // example, is entry 19 of r2.
        int fileIndex = assetId >>> 16;
        int entryIndex = assetId & 65535;
        String resourceName = new StringBuffer().append("r").append(fileIndex).toString();
        // The file is loaded or reused, then extractBlock copies the entry out, so the returned
        // array stays valid after another file replaces resourceData.
        GameScreen.loadResourceFile(resourceName);
        return GameScreen.extractBlock(entryIndex);
    }

    /**
     * Repeats of ordinary keys reach the midlet as event type 2; soft keys produce no repeats.
     */
    @Override
    protected final void keyRepeated(int keyCode) {
        if (keyCode == -6 || keyCode == -7) return;
        app.handleInput(keyCode, 2);
    }

    private static boolean loadResourceFile(String name) {
        boolean loaded = false;
        // A name equal to the cached one counts as loaded without touching any stream.
        if (name.equals(currentResourceName)) {
            loaded = true;
            return loaded;
        }
        // The blocking read below is flagged to GameMidlet through ignoreFrameTime.
        GameMidlet.ignoreFrameTime = true;
        // Forgetting the old file first means a failed load leaves no name cached, so the next
        // request tries the file again.
        currentResourceName = null;
        resourceData = null;
        try {
            resourceData = new byte[4];
            InputStream stream = canvas.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(name).toString());
            if (stream == null) return loaded;
            // the first four bytes hold the total size of the file
            stream.read(resourceData, 0, 4);
            // The stored size includes the 4 header bytes, so the buffer covers the whole file and
            // the loop fills it from offset 4; offsets from the file's index can then be used
            // directly as positions in resourceData.
            int totalSize = GameScreen.readInt32(0);
            int position = 4;
            resourceData = new byte[totalSize];
            // Keeps reading until the whole file is in, since one read may return fewer bytes than
            // asked.
            while (position < totalSize) {
                int bytesRead = stream.read(resourceData, position, totalSize - position);
                position += bytesRead;
            }
            stream.close();
            currentResourceName = name;
            loaded = true;
            // A true result is what tells loadGameData that another language file exists.
            return loaded;
        }
        catch (Exception e) {
            return loaded;
        }
    }

    /**
     * Priority given to id in registerSoftKey; unboxing throws NullPointerException for an id that
     * was never registered.
     */
    public static int getSoftKeyPriority(int id) {
        return (Integer)softKeyTable.get(new Integer(0x3000000 | id));
    }

    public static void clearMusic() {
        GameScreen.closePlayer(null);
    }

    /**
     * Switches the canvas to full-screen mode and makes it the current displayable of the midlet.
     */
    public static void showScreen(boolean clear) {
        GameScreen.canvas.setFullScreenMode(true);
        Display.getDisplay(GameMidlet.instance).setCurrent(canvas);
    }

    /**
     * Creates the canvas only once, so later init calls keep it and just replace the midlet
     * reference.
     */
    public static void init(GameMidlet midlet) {
        if (canvas == null) {
            canvas = new GameScreen();
        }
        app = midlet;
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static void loadGameData() {
        GameMidlet.ignoreFrameTime = true;
        options = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }
        try {
            // The resource p holds pairs of a 1-based key byte and a writeUTF value, read until
            // end of file; without the resource the options start empty.
            InputStream propertiesStream = canvas.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
            if (propertiesStream != null) {
                DataInputStream dataStream = new DataInputStream(propertiesStream);
                try {
                    while (true) {
                        byte key = dataStream.readByte();
                        options[key - 1] = dataStream.readUTF();
                    }
                }
                catch (EOFException eof) {
                    dataStream.close();
                }
            }
        }
        catch (Exception e) {}
        // Application properties numbered 1 to 25 override the values from p.
        for (int i = 1; i <= 25; ++i) {
            String property = GameMidlet.instance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (property == null) continue;
            options[i - 1] = property;
        }
        // Counts languages by probing files l<n>_0: for each index the strings 0, 1 and 82 are
        // read, and the loop goes on while the next file loads. With l0_0 and l1_0 present, the
        // probe of l2_0 fails and the count ends at 2.
        int languageCount = 0;
        Vector languageData = new Vector();
        do {
            // readString picks its file from languageIndex, so it is pointed at the language being
            // probed; the final choice is set below.
            languageIndex = languageCount;
            languageData.addElement(GameScreen.readString(0));
            languageData.addElement(GameScreen.readString(1));
            languageData.addElement(GameScreen.readString(82));
            ++languageCount;
        } while (GameScreen.loadResourceFile(new StringBuffer().append("l").append(languageCount).append("_0").toString()));
        languageTable = new String[languageCount][2];
        languageCodes = new String[languageCount];
        int element = 0;
        int selectedLanguage = 0;
        // The three strings were stored per language in the order string 0, code, string 82.
        for (int i = 0; i < languageCount; ++i) {
            languageTable[i][0] = (String)languageData.elementAt(element++);
            languageCodes[i] = (String)languageData.elementAt(element++);
            // Option 7 names the starting language by its code; with no match the first language
            // is used.
            if (languageCodes[i].equals(options[6])) {
                selectedLanguage = i;
            }
            languageTable[i][1] = (String)languageData.elementAt(element++);
        }
        GameScreen.languageIndex = selectedLanguage;
        languageRemap = new Hashtable();
        try {
            // Asset 131091 lists remap entries, each a language code, an original id and a
            // replacement id, until end of stream. It is read through readAsset while
            // languageRemap is still an empty table, so the list itself is never remapped.
            DataInputStream indexStream = GameScreen.openStream(131091);
            try {
                do {
                    String language;
                    // A void entry turns remapping off altogether by dropping the table.
                    if ((language = indexStream.readUTF()).equals("void")) {
                        languageRemap = null;
                        break;
                    }
                    int originalId = indexStream.readInt();
                    int mappedId = indexStream.readInt();
                    languageRemap.put(new StringBuffer().append(language).append(originalId).toString(), new Integer(mappedId));
                } while (true);
            }
            catch (EOFException eof) {
            }
            indexStream.close();
        }
        catch (Exception e) {
        }
        // Soft key registrations start empty and neither side shows a key.
        softKeyTable = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameScreen.bottomInset = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Creates, prefetches and starts a player for the asset at full volume with the given loop
     * count. Any exception stops the setup: the player is returned as far as it got, or null when
     * creation failed.
     */
    private static Player startPlayer(int assetId, int loop) {
        Player player = null;
        try {
            player = GameScreen.createPlayer(assetId);
            // prefetch is skipped when it has already been done
            if (player.getState() != Player.PREFETCHED) {
                player.prefetch();
            }
            // A loop count of -1, as enterScreen uses for music, plays until stopped; 1 plays
            // once.
            player.setLoopCount(loop);
            // Volume is set only when the player offers a VolumeControl.
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }
            player.start();
        }
        catch (Exception e) {
        }
        return player;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        GameScreen.flushKeys(3);
        // The pressed code is appended to heldKeys, growing it by one slot when full, so flushKeys
        // can later release every key still held.
        if (++lastHeldIndex >= GameScreen.heldKeys.length) {
            int[] oldKeys = heldKeys;
            heldKeys = new int[oldKeys.length + 1];
            System.arraycopy(oldKeys, 0, heldKeys, 0, oldKeys.length);
        }
        heldKeys[lastHeldIndex] = keyCode;
        // The left and right soft keys send the id of the key shown on that side as event type 3,
        // and nothing when that side is empty.
        if (keyCode == -6) {
            if (leftSoftKey == -1) return;
            app.handleInput(leftSoftKey, 3);
            return;
        }
        if (keyCode == -7) {
            if (rightSoftKey == -1) return;
            app.handleInput(rightSoftKey, 3);
            return;
        }
        // Every other key goes out as a press, event type 0.
        app.handleInput(keyCode, 0);
    }

    public static String getMoreGamesText(int action) {
        String result = null;
        int[][] linkTextIds = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 122, -2, 123, 124}};
        // Option 22 picks a text from the last row: 1, 3 and 4 give texts 122, 123 and 124, while
        // 0 and 2 end in an empty result. A value that is not a number or lies outside 0 to 4
        // throws out of this method.
        String configString = GameScreen.getConfigString(22);
        if (configString != null) {
            int configValue = Integer.parseInt(configString);
            result = GameScreen.readString(linkTextIds[2][configValue]);
            // A one-character text counts as no text.
            if (result != null && result.length() == 1) {
                result = null;
            }
        }
        if (result != null) return result;
        return "";
    }

    public static String formatMessage(String message, String[] params) {
        try {
            // With one parameter the placeholder is %U; with more they are %0U, %1U and so on, and
            // only the first occurrence of each is replaced. Example: "%0U: %1U" with {"2", "150"}
            // gives "2: 150".
            if (params.length == 1) {
                return GameScreen.replaceSubstring(message, "%U", params[0]);
            }
            int i = 0;
            do {
                if (i >= params.length) {
                    return message;
                }
                message = GameScreen.replaceSubstring(message, new StringBuffer().append("%").append(i).append("U").toString(), params[i]);
                ++i;
            } while (true);
        }
        catch (Exception e) {
            // Any exception, such as a null parameter array, returns the text as far as it was
            // replaced.
            return message;
        }
    }

    public static int getLineHeight() {
        return bottomInset;
    }

    public static String readString(int index) {
        String result = null;
        // -1 means no text and -2 an empty text, which tables such as helpTextIds use as fillers.
        if (index == -1) {
            return null;
        }
        if (index == -2) {
            return "";
        }
        try {
            // The high 16 bits choose the block file l<language>_<block> and the low 16 bits the
            // entry in it, so every id below 65536 lives in block 0.
            int blockIdx = index >>> 16;
            int itemIdx = index & 65535;
            GameScreen.loadResourceFile(new StringBuffer().append("l").append(languageIndex).append("_").append(blockIdx).toString());
            byte[] block = GameScreen.extractBlock(itemIdx);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));
            // Each entry is one writeUTF record: a two-byte length followed by the text.
            result = stream.readUTF();
            stream.close();
            return result;
        }
        catch (Exception e) {
            // Any failure, such as a missing file, gives null.
            return result;
        }
    }

    public static void saveRecord(String name, byte[] data, int slot) {
        GameMidlet.ignoreFrameTime = true;
        // Progress is written with slot 0 and settings with slot 1, so disableSaving stops
        // progress saves only.
        if (savingDisabled && slot != 1) {
            return;
        }
        try {
            // Deleting first leaves exactly one record, id 1, which readRecord reads back; null
            // data just erases the store.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {
        }
        if (data == null) return;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        }
        catch (Exception e) {
            // The close is attempted anyway; when opening failed, store is null and the resulting
            // exception is ignored.
            try {
                store.closeRecordStore();
            }
            catch (Exception closeFailed) {
            }
            return;
        }
    }

    /**
     * Slot 0 places the key by priority. Priorities 0 and 1 prefer the left soft key and all
     * others prefer the right. A lower priority wins the left key and a higher priority wins the
     * right key. Slot 1 forces left and any other nonzero slot forces right. The id must already
     * have been registered through registerSoftKey, or unboxing its priority fails.
     */
    public static void setSoftKey(int id, int slot) {
        String keyText = (String)softKeyTable.get(new Integer(0x1000000 | id));
        Image keyImage = (Image)softKeyTable.get(new Integer(0x2000000 | id));
        int priority = (Integer)softKeyTable.get(new Integer(0x3000000 | id));
        boolean isLeft = true;
        int displaced = -1;
        // Example: the left key has priority 1 and a new key has priority 0, so the old left key
        // is moved to the right and the new one takes the left. A key of priority 2 meeting a
        // right key of priority 3 does not win the right side and replaces the left key instead.
        if (slot == 0) {
            if (priority != 0 && priority != 1) {
                if (rightSoftKey == -1) {
                    isLeft = false;
                } else if (priority > rightSoftPriority) {
                    displaced = rightSoftKey;
                    isLeft = false;
                }
            } else if (leftSoftKey != -1) {
                if (priority < leftSoftPriority) {
                    displaced = leftSoftKey;
                } else {
                    isLeft = false;
                }
            }
            // the key that loses its place moves to the other soft key
            if (displaced != -1) {
                // clearSoftKeys empties both sides before the displaced key is placed with an
                // explicit slot, 3 for right or 1 for left, so the recursive call does not compete
                // again.
                GameScreen.clearSoftKeys();
                if (isLeft) {
                    GameScreen.setSoftKey(displaced, 3);
                } else {
                    GameScreen.setSoftKey(displaced, 1);
                }
            }
        } else {
            isLeft = slot == 1;
        }
        if (isLeft) {
            leftSoftKey = id;
            leftSoftImage = keyImage;
            leftSoftKeyText = keyText;
            leftSoftPriority = priority;
            return;
        }
        rightSoftKey = id;
        rightSoftImage = keyImage;
        GameScreen.rightSoftKeyText = keyText;
        rightSoftPriority = priority;
    }

    /**
     * Player events are ignored; the canvas is only registered as listener in createPlayer.
     */
    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static String getConfigString(int index) {
        String cfg = options[index - 1];
        // Only option 5, a list of parts joined by !.!, is processed; every other option is
        // returned as stored, null when unset.
        if (index != 5) return cfg;
        String orgCfg = cfg;
        cfg = null;
        if (orgCfg == null) {
            return cfg;
        }
        // Option 25 is the marker an application property uses to switch a part off.
        String noneValue = options[24];
        boolean allNone = true;
        int partCount = 0;
        int separator;
        // Counts the parts: "a!.!b" gives 2, and a trailing separator adds no empty part, so
        // "a!.!" gives 1.
        for (int pos = 0; pos < orgCfg.length(); pos = separator + "!.!".length()) {
            ++partCount;
            separator = orgCfg.indexOf("!.!", pos);
            if (separator == -1) {
                separator = orgCfg.length();
            }
        }
        String[] parts = new String[partCount];
        int pos = 0;
        for (int i = 0; i < parts.length; ++i) {
            int end = orgCfg.indexOf("!.!", pos);
            if (end == -1) {
                end = orgCfg.length();
            }
            String cfgValue = orgCfg.substring(pos, end);
            String cfgKey = new StringBuffer().append("DCHOC-GMG-").append(i).toString();
            // Part i may be replaced by the numbered application property for part i; an empty
            // property is ignored.
            String property = GameMidlet.instance.getAppProperty(cfgKey);
            if (property != null && !property.equals("")) {
                cfgValue = property.equals(noneValue) ? "none" : property;
            }
            if (!cfgValue.equals("none")) {
                allNone = false;
            }
            parts[i] = cfgValue;
            pos = end + "!.!".length();
        }
        // When every part ends up as none the option counts as unset and null is returned;
        // otherwise the parts are joined again. Example: "a!.!b" with part 1 overridden by the
        // option 25 marker gives "a!.!none".
        if (allNone) return cfg;
        cfg = parts[0];
        for (int i = 1; i < parts.length; ++i) {
            cfg = new StringBuffer().append(cfg).append("!.!").append(parts[i]).toString();
        }
        return cfg;
    }

    /**
     * Closes the music player and forgets it, so setMusicOn has nothing to restart and the next
     * playMusic begins afresh.
     */
    public static void releaseMusic() {
        GameScreen.closePlayer(music);
        musicId = -1;
        music = null;
    }

    /**
     * Only state 0 acts: every held key is sent to the midlet as a release and the list is
     * emptied, so no key stays down; any other state leaves the list as it is.
     */
    public static void flushKeys(int state) {
        if (state != 0) return;
        int i = 0;
        do {
            if (i > lastHeldIndex) {
                lastHeldIndex = -1;
                return;
            }
            app.handleInput(heldKeys[i], 1);
            ++i;
        } while (true);
    }

    public static Object[] openAssetReader(int assetId) {
        if (assetId == -1) return null;
        Integer mappedId;
        // Same remap and file choice as readAsset.
        if (languageRemap != null && (mappedId = (Integer)languageRemap.get(new StringBuffer().append(languageCodes[languageIndex]).append(assetId).toString())) != null && (assetId = mappedId.intValue()) == -1) {
            return null;
        }
        int fileIndex = assetId >>> 16;
        int entryIndex = assetId & 65535;
        String resourceName = new StringBuffer().append("r").append(fileIndex).toString();
        GameScreen.loadResourceFile(resourceName);
        // Entry i starts at the offset stored at 8 + 4 * i and ends where entry i + 1 starts, or
        // at the end of the file for the last entry. Example: starts 20, 50 and 90 in a 120-byte
        // file give entry 1 a length of 40 and entry 2 a length of 30.
        int totalSize = resourceData.length;
        int entryCount = GameScreen.readInt32(4);
        int start = GameScreen.readInt32(8 + (entryIndex << 2));
        int length;
        if (entryIndex == entryCount - 1) {
            length = totalSize - start;
        } else {
            length = GameScreen.readInt32(8 + (entryIndex << 2) + 4) - start;
        }
        // Hands resourceData with the entry's start and length to GameMidlet.openStream instead of
        // copying the entry here.
        return GameMidlet.openStream(resourceData, start, length);
    }

    /**
     * Priorities are left as they were; only ids, texts and images are cleared.
     */
    public static void clearSoftKeys() {
        leftSoftKey = -1;
        leftSoftImage = null;
        leftSoftKeyText = null;
        rightSoftKey = -1;
        rightSoftImage = null;
        GameScreen.rightSoftKeyText = null;
    }

    /**
     * Wraps an asset's bytes for typed reads; -1 gives null.
     */
    public static DataInputStream openStream(int assetId) {
        if (assetId != -1) return new DataInputStream(new ByteArrayInputStream(GameScreen.readAsset(assetId)));
        return null;
    }

    /**
     * Does nothing while music is off or for id -1; otherwise replaces the current player and
     * remembers id and loop count for setMusicOn.
     */
    private static void playMusic(int assetId, int loop) {
        if (playState == 0) return;
        if (assetId == -1) return;
        GameScreen.closePlayer(null);
        GameScreen.releaseMusic();
        musicLoops = loop;
        music = GameScreen.startPlayer(assetId, loop);
        musicId = assetId;
    }

    // Big-endian int from the loaded resource file: offset 0 holds the file size,
    // offset 4 the entry count and offset 8 onwards the entry start offsets.
    private static int readInt32(int pos) {
        return (resourceData[pos] & 255) << 24 | (resourceData[pos + 1] & 255) << 16 | (resourceData[pos + 2] & 255) << 8 | resourceData[pos + 3] & 255;
    }

    /**
     * Digit, star and pound codes pass through unchanged; other keys are mapped by game action
     * onto the digit codes for fire, up, down, left and right, so the rest of the code only
     * compares digit codes. Any key without one of those actions gives 0.
     */
    public static int mapKeyToGameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            // getGameAction rejects invalid codes with an exception, which is caught and also
            // gives 0; -11111 is never looked up.
            if (keyCode != -11111) {
                gameAction = canvas.getGameAction(keyCode);
            }
        }
        catch (Exception e) {
        }
        if (gameAction == 0) {
            return 0;
        }
        if (gameAction == FIRE) {
            return KEY_NUM5;
        }
        if (gameAction == UP) {
            return KEY_NUM2;
        }
        if (gameAction == DOWN) {
            return KEY_NUM8;
        }
        if (gameAction == LEFT) {
            return KEY_NUM4;
        }
        if (gameAction != RIGHT) return 0;
        return KEY_NUM6;
    }

    /**
     * Builds a player over the asset bytes as mimeTypes[0] and registers the canvas as its
     * listener; null on any failure.
     */
    private static Player createPlayer(int assetId) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameScreen.readAsset(assetId)), mimeTypes[0]);
            player.addPlayerListener(canvas);
            return player;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Forces a synchronous repaint: canPaint is true only while serviceRepaints runs, so the frame
     * is drawn exactly here.
     */
    public static void repaintNow() {
        GameScreen.canPaint = true;
        GameScreen.canvas.repaint();
        GameScreen.canvas.serviceRepaints();
        GameScreen.canPaint = false;
    }

    public static void disableSaving() {
        savingDisabled = true;
    }

    /**
     * Returns record 1 of the store, the one saveRecord writes, or null when the store is missing
     * or any step fails.
     */
    public static byte[] readRecord(String name) {
        GameMidlet.ignoreFrameTime = true;
        byte[] result = null;
        try {
            RecordStore store;
            store = RecordStore.openRecordStore(name, false);
            result = store.getRecord(1);
            store.closeRecordStore();
            return result;
        }
        catch (Exception e) {
            return result;
        }
    }

    /**
     * Stores the text id, the text read now in the current language, the optional image and the
     * priority, each under id tagged in the top byte. The text is fixed at registration, so a
     * language change reaches a label only where code rewrites its 0x1000000 entry, as screen 4
     * does for id 0.
     */
    public static void registerSoftKey(int id, int textIdx, Image icon, int priority) {
        softKeyTable.put(new Integer(0 | id), new Integer(textIdx));
        softKeyTable.put(new Integer(0x1000000 | id), GameScreen.readString(textIdx));
        if (icon != null) {
            softKeyTable.put(new Integer(0x2000000 | id), icon);
        }
        softKeyTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    /**
     * Copies one entry out of resourceData, bounded as in openAssetReader; the caller owns the new
     * array.
     */
    private static byte[] extractBlock(int entryIndex) {
        int totalSize = GameScreen.resourceData.length;
        int blockCount = GameScreen.readInt32(4);
        int blockStart = GameScreen.readInt32(8 + (entryIndex << 2));
        int blockLength;
        if (entryIndex == blockCount - 1) {
            blockLength = totalSize - blockStart;
        } else {
            blockLength = GameScreen.readInt32(8 + (entryIndex << 2) + 4) - blockStart;
        }
        byte[] data = new byte[blockLength];
        System.arraycopy(GameScreen.resourceData, blockStart, data, 0, blockLength);
        return data;
    }

	public final void paint(Graphics g) {
		// Nothing is drawn outside repaintNow.
		if (canPaint) {
			app.paint(g);
			
			// app.paint may leave a smaller clip, so the clip is reset to let the soft keys
			// draw anywhere.
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			// Soft keys sit 2 px in from the sides and from the bottom.
			int w = canvas.getWidth();
			int h = canvas.getHeight() - 2;
			
			g.setFont(font);
			if (leftSoftKey != -1) {
				if (leftSoftImage != null) {
					// The image is placed by its top edge at h minus its height, so its bottom
					// rests 2 px above the screen edge.
					g.drawImage(leftSoftImage, 2, h - leftSoftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					// Outlined label: black outline, white text
					int h2 = h - 1;
					// The label is drawn in black at one-pixel offsets left, up, right and down of
					// (3, h2), then once in white at (3, h2) on top.
					g.setColor(0x000000);
					g.drawString(leftSoftKeyText, 2, h2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftSoftKeyText, 3, h2 - 1, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftSoftKeyText, 4, h2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftSoftKeyText, 3, h2 + 1, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(0xFFFFFF);
					g.drawString(leftSoftKeyText, 3, h2, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			if (rightSoftKey != -1) {
				if (rightSoftImage != null) {
					// The right image is placed so its right edge sits 2 px from the screen edge.
					g.drawImage(rightSoftImage, w - 2 - rightSoftImage.getWidth(), h - rightSoftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					// Same outline as on the left, anchored at the label's right edge.
					int w2 = w - 2;
					int h2 = h - 1;
					g.setColor(0x000000);
					g.drawString(rightSoftKeyText, w2 - 1, h2, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(rightSoftKeyText, w2, h2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(rightSoftKeyText, w2 + 1, h2, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(rightSoftKeyText, w2, h2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
					g.setColor(0xFFFFFF);
					g.drawString(rightSoftKeyText, w2, h2, Graphics.BOTTOM | Graphics.RIGHT);
				}
			} 
		}
	}

	
    /**
     * Decodes a whole asset as an image; -1 or a language replacement of -1 gives null.
     */
    public static Image loadImage(int resId) {
    	if (resId != -1) {
			if (languageRemap != null) {
				// Language specific replacement of the resource id; -1 means no image
				Integer mappedId = (Integer) languageRemap.get(new StringBuffer().append(languageCodes[languageIndex]).append(resId).toString());
				if (mappedId != null) {
					resId = mappedId.intValue();
					if (resId == -1) {
						return null;
					}
				}
			}			
			byte[] imgBuff = readAsset(resId);
			return Image.createImage(imgBuff, 0, imgBuff.length);
		}
		return null;
	}

	
	public static void setLanguageIndex(int i) {
		languageIndex = i;
	}

    
    /**
     * Replaces only the first occurrence: "%U and %U" with "7" gives "7 and %U". Text without the
     * pattern comes back unchanged.
     */
    private static String replaceSubstring(String str, String oldStr, String newStr) {
		int index = str.indexOf(oldStr);
		if (index >= 0) {
			return new StringBuffer().append(str.substring(0, index)).append(newStr).append(str.substring(index + oldStr.length())).toString();
		}
		return str;
	}

	
	/**
	 * Stops, deallocates and closes a player in that order; null is ignored, and an exception
	 * silently skips the remaining steps.
	 */
	private static void closePlayer(Player p) {
		if (p != null) {
			try {
				p.stop();
				p.deallocate();
				p.close();
			} catch (Exception e) {
			}
		}
	}

    
	public static int getLeftSoftKey() {
		return leftSoftKey;
	}

   	
	/**
	 * Reports the canvas being shown again to the midlet through startApp; any Throwable is
	 * swallowed.
	 */
	protected final void showNotify() {
		try {
			app.startApp();
		} catch (Throwable e) {}	
	}

    
	/**
	 * One shared GameState, created on first request.
	 */
	public static GameState getGameState() {
		if (stateDialogs == null) {
			stateDialogs = new GameState();
		}
		return stateDialogs;
	}

	
	public static MenuState getOverlayRenderer() {
		if (menuState == null) {
			menuState = new MenuState();
		}
		return menuState;
	}

    
    public static void initState(Object[] stateArray, DCThrillNY game) {
        // Int slots in gameState[7]: [0] a countdown in ms, [1] the music id now playing or -1,
        // [2] the previous screen, [3] the chosen language or -1, [4] the height the loading
        // screen reserves.
        stateArray[7] = new int[5];
        // Flags in gameState[8]: [0] paused, [1] link launched, [2] saved as settings byte 3, [3]
        // link list configured, [4] sound on, [5] frame time counted, [6] availability from load
        // group 3, [7] skip next tick, [8] first load done, [9] logo height reserved.
        stateArray[8] = new boolean[10];
        ((int[]) stateArray[7])[0] = 3000;
        ((int[]) stateArray[7])[1] = -1;
        ((int[]) stateArray[7])[3] = -1;
        ((boolean[]) stateArray[8])[4] = false;
        stateArray[10] = game;
        
        // Cheat state: [0] the key sequence, [1] the ring of entered keys, made on first use, [2]
        // the key count and the popup countdown in ms, [3] the enabled flag, [4] the popup window.
        Object[] cheatState = new Object[5];
        cheatState[2] = new int[2];
        cheatState[3] = new boolean[1];
        ((boolean[]) cheatState[3])[0] = false;
        cheatState[0] = new int[8];
        
        // Key sequence that enables the cheats
        ((int[]) cheatState[0])[0] = 50;
        ((int[]) cheatState[0])[1] = 52;
        ((int[]) cheatState[0])[2] = 52;
        ((int[]) cheatState[0])[3] = 51;
        ((int[]) cheatState[0])[4] = 55;
        ((int[]) cheatState[0])[5] = 56;
        ((int[]) cheatState[0])[6] = 52;
        ((int[]) cheatState[0])[7] = 56;
        
        stateArray[0] = cheatState;
        
        ((boolean[]) stateArray[8])[3] = getConfigString(5) != null;
        
        // Slot 1 holds the shared GameState and slot 2 the menu font built below.
        stateArray[1] = getGameState();
        // 4 and 2 match the codes GameState.tick returns in tickScreen, where 4 means sound on.
        int soundState = ((GameState) stateArray[1]).active ? 4 : 2;
        ((boolean[]) stateArray[8])[4] = soundState == 4;
        
        // The sound flag is applied at once, so sounds match it before any screen runs.
        GameMidlet.setSoundsEnabled(((boolean[]) stateArray[8])[4]);
        
        try {
            Object[] systemFont = new Object[3];
            // A font setup failure leaves slot 2 unset.
            GameMidlet.initFont(systemFont, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            stateArray[2] = systemFont;
        } catch (IOException e) {
        }
        
        ((int[]) stateArray[7])[1] = -1;
        
        // When option 7 fixes the language, or only one language exists, [7][3] is set so
        // isScreenShown skips screen 4; otherwise it stays -1.
        if (getConfigString(7) != null) {
            ((int[]) stateArray[7])[3] = languageIndex;
        } else if (languageTable.length == 1) {
            ((int[]) stateArray[7])[3] = 0;
        }
        
        // A saved settings record wins over both: byte 0 is the language index and byte 3 flag
        // [2].
        byte[] settingsData = readRecord("settings");
        if (settingsData != null) {
            ((int[]) stateArray[7])[3] = settingsData[0];
            ((DCThrillNY) stateArray[10]).setLanguage(((int[]) stateArray[7])[3]);
            ((boolean[]) stateArray[8])[2] = settingsData[3] == 1;
        }
    }

	
	/**
	 * Sets the paused flag, which tickScreen turns into 12 when it meets it on screen 18, and
	 * forgets the music id so the next enterScreen restarts music even for the same track.
	 */
	public static final void markPaused(Object[] gameState) {
		((boolean[]) gameState[8])[0] = true;
		((int[]) gameState[7])[1] = -1;
	}

	
	/**
	 * Returns -1 when nothing changes, 0 for a swallowed tick, -2 or -3 to leave, or another value
	 * such as 12, 14 or 15 from the ride screen.
	 */
	public static final int tickScreen(Object[] gameState, int screen, int elapsed) {
		// Only entering screen 18 sets flag 5, so every other screen's tick is excluded from frame
		// timing.
		if (!((boolean[]) gameState[8])[5]) {
			GameMidlet.ignoreFrameTime = true;
		}
		
		// Flag 7, set by skipNextTick, swallows exactly one tick.
		if (((boolean[]) gameState[8])[7]) {
			((boolean[]) gameState[8])[7] = false;
			return 0;
		}
		// The flag set by markPaused is cleared on any screen, but it redirects only from screen
		// 18.
		if (((boolean[]) gameState[8])[0]) {
			((boolean[]) gameState[8])[0] = false;
			
			if (screen == 18) {
				return 12;
			}
		}
		// The cheat popup counts down on every screen, not just the one that opened it.
		Object[] cheatState = (Object[]) gameState[0];
		
		// Count down the cheat popup and close it when the time is up
		if (((int[]) cheatState[2])[1] > 0) {
			((int[]) cheatState[2])[1] -= elapsed;
			
			if (((int[]) cheatState[2])[1] <= 0 && cheatState[4] != null) {
				GameMidlet.disposeWindow((Object[]) cheatState[4]);
				cheatState[4] = null;  
				
				popupActive = false;
			}
			
		}
		
		switch (screen) {
        // Splash: counts slot [7][0] down and leaves with -2 once it drops below zero; a confirm
        // key sets it to 0 so the next tick leaves.
        case 11:
            ((int[]) gameState[7])[0] -= elapsed;
            
            if (((int[]) gameState[7])[0] < 0) {
                return -2;
            }
            
            GameMidlet.advanceSprite((Object[]) gameState[3], elapsed);
            break;
            
        // Logo screen with the same countdown, started at 5000 ms by enterScreen.
        case 12:
            ((int[]) gameState[7])[0] -= elapsed;
            
            if (((int[]) gameState[7])[0] < 0) {
                return -2;
            }
            break;
            
        case 13:
        case 14: {
            GameMidlet.ignoreFrameTime = true;
            
            int pageResult = 0;
            int linkResult;
            LinkNavigator.elapsed += elapsed;
            
            // With no links there is nothing to show, and the screen ends as if closed.
            if (LinkNavigator.links.length == 0) {
                linkResult = 2;
            } else {
                // currentPage selects the window: 0 or more a link page, -1 the launch-failed
                // page, -2 the no-link page.
                Object[] page = null;
                
                if (LinkNavigator.currentPage >= 0) {
                    page = LinkNavigator.pages[LinkNavigator.currentPage];
                } else if (LinkNavigator.currentPage == -1) {
                    page = LinkNavigator.failPage;
                } else if (LinkNavigator.currentPage == -2) {
                    page = LinkNavigator.noLinkPage;
                }
                
                // A page becomes active on one tick and takes input from the next: once activePage
                // matches, updateMenu reports a chosen item.
                if (LinkNavigator.activePage != null && LinkNavigator.activePage == page) {
                    int[] chosen = GameMidlet.updateMenu(LinkNavigator.activePage, elapsed);
                    
                    if (chosen != null) {
                        // A choice on the no-link page returns to the saved page; on the failed
                        // page it ends with result 2.
                        if (LinkNavigator.shownPage < 0) {
                            if (LinkNavigator.shownPage == -2) {
                                LinkNavigator.currentPage = LinkNavigator.savedPage;
                            } else {
                                pageResult = 2;
                            }
                        } else if (chosen[1] == LinkNavigator.selectAction) {
                            LinkNavigator.currentLink = LinkNavigator.links[LinkNavigator.shownPage];
                            
                            // A nolink entry shows the no-link page and remembers where to return.
                            if (LinkNavigator.currentLink.equals("nolink")) {
                                LinkNavigator.savedPage = LinkNavigator.shownPage;
                                LinkNavigator.currentPage = -2;
                            } else if (GameMidlet.launchUrl(LinkNavigator.currentLink)) {
                                pageResult = 1;
                            } else {
                                LinkNavigator.currentPage = -1;
                            }
                        } else {
                            pageResult = 2;
                        }
                    }
                } else {
                    LinkNavigator.shownPage = LinkNavigator.currentPage;
                    LinkNavigator.activePage = page;
                    GameMidlet.showMenu(page);
                }
                
                // Any ending frees the pages and the level-select resources and resets the
                // navigator to page 0.
                if (pageResult != 0) {
                    LinkNavigator.shownPage = 0;
                    LinkNavigator.currentPage = 0;
                    releaseLevelSelect();
                    
                    LinkNavigator.activePage = null;
                    LinkNavigator.pages = null;
                    LinkNavigator.failPage = null;
                    LinkNavigator.noLinkPage = null;
                    LinkNavigator.leftArrow = null;
                    LinkNavigator.rightArrow = null;
                }
                linkResult = pageResult;
            }
            
            // Flag 1 records whether a link was launched, which enterScreen reads to leave the
            // music alone; the screen then returns -3.
            if (linkResult != 0) {
                ((boolean[]) gameState[8])[1] = linkResult == 1;
                return -3;
            }
            break;
        }
            
        case 15:
        case 16:
        case 17:
        case 19:
        case 20: {
            // The shared dialog reports a non-zero state once it closes, 4 meaning sound on.
            // Screen 17 then leaves with -3 and the others with -2.
            int state = ((GameState) gameState[1]).tick(elapsed);
            
            if (state != 0) {
                ((boolean[]) gameState[8])[4] = state == 4;
                GameMidlet.setSoundsEnabled(((boolean[]) gameState[8])[4]);
                
                if (screen == 17) {
                    return -3;
                }
                
                return -2;
            }
            break;
        }
            
        case 18: {
            // Ride results: 1 comes from the menu key and goes to 12, 4 from a crash and goes to
            // 15, 2 from a finished ride and goes to 14.
            int result = update(elapsed);
            
            if (result == 1) {
                return 12;
            }
            
            if (result == 4) {
                return 15;
            }
            
            if (result == 2) {
                return 14;
            }
            break;
        }
            
        case 21:
			// The demo ends with -2 on any key or when its replay ends.
			if (update(elapsed) == 2) {
				return -2;
			}
			break;
			
		case 22:
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 33: 
		case 34: 
		case 35:			    
		case 65550: 
		case 65551:
			// These screens pass update's value through unchanged, so their codes must already be
			// the ones the caller expects.
			return update(elapsed);
			
		// On the result list, 2 leaves with -2 and frees the level choice; 3, the back soft key,
		// leaves with -3.
		case 23: {
			int result = update(elapsed);
			
			if (result == 2) {
				levelChosen = false;
				return -2;
			}
			
			if (result == 3) {
				return -3;
			}
			break;
		}
		
		default:
			break;
		}
		
		// Screens that break out of the switch above end up here and get -1, and only these nine
		// ids go on to update. The same nine ids are listed in paintState, handleScreenInput and
		// enterScreen, so any change has to be made in all four places.
		if (screen != 28 &&
			screen != 38 &&
			screen != 27 &&
			screen != 26 &&
			screen != 65553 &&
			screen != 65552 &&
			screen != 37 &&
			screen != 29 &&
			screen != 36) {
			
			return -1;
		}
		
		return update(elapsed);
	}

	
	/**
	 * Draws by screen id; game screens go through paintScreen, which draws by currentScreen.
	 */
	public static final void paintState(Object[] gameState, int screen, Graphics g) {
		MenuState overlay = getOverlayRenderer();
		overlay.setGraphics(g);
		
		switch (screen) {
		case 11:
			overlay.clear();
			overlay.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			// The animation is drawn at the screen centre.
			GameMidlet.drawAnimation((Object[]) gameState[3], canvas.getWidth() >> 1, canvas.getHeight() >> 1);
			break;
			
		case 12:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			GameMidlet.drawSprite((Object[]) gameState[4], g, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
			break;
			
		case 13:
		case 14:
			// Error pages replace the link page while shownPage is negative.
			paintBackground(g);
			if (LinkNavigator.shownPage < 0) {
				if (LinkNavigator.shownPage == -1) {
					GameMidlet.drawWindow(LinkNavigator.failPage, g, 0, 0);
				}
				if (LinkNavigator.shownPage == -2) {
					GameMidlet.drawWindow(LinkNavigator.noLinkPage, g, 0, 0);
				}
				break;
			}
			if (LinkNavigator.activePage != null) {
				int x = 0;
				// With more than one page the window is shifted right by the arrow width plus 5 px
				// to make room for the left arrow.
				if (LinkNavigator.pageCount > 1) {
					x = LinkNavigator.rightArrow.getWidth() + 5;
				}
				GameMidlet.drawWindow(LinkNavigator.activePage, g, x, 0);
				
				// Page arrows bounce sideways
				if (LinkNavigator.shownPage > -1 && LinkNavigator.pageCount > 1) {
					// The offset steps through 0 to 4 px every 120 ms, a 600 ms cycle; at 250 ms
					// elapsed it is 2. The left arrow moves left and the right arrow right by the
					// same amount.
					int offset = LinkNavigator.elapsed / 120 % 5;
					g.drawImage(LinkNavigator.leftArrow, 5 - offset, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					g.drawImage(LinkNavigator.rightArrow, canvas.getWidth() - 5 + offset, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
				}
			}
			break;
			
		case 15:
		case 16:
		case 17:
		case 19:
		case 20: {
			// Dialog screens draw the GameState window over the chapter gradient.
			paintBackground(g);
			GameState dialog = (GameState) gameState[1];
			if (dialog.active && dialog.window != null) {
				GameMidlet.drawWindow(dialog.window, g, 0, 0);
			}
			break;
		}
			
		case 18:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 65550:
		case 65551:
			paintScreen(g);
			break;
			
		default:
			break;
		}
		
		if (screen == 28 || screen == 38 || screen == 27 || screen == 26 || screen == 65553 || screen == 65552 || screen == 37 || screen == 29 || screen == 36) {
			paintScreen(g);
		}
	}

	
	public static final void handleScreenInput(Object[] gameState, int screen, int keyCode, int eventType) {
		int gameKey = mapKeyToGameKey(keyCode);
		// Confirm is a press mapped to fire, or a soft key event whose id was registered with
		// priority 0; the priority lookup throws for an unregistered id.
		boolean isConfirmKey = (eventType == 0 && gameKey == KEY_NUM5) || (eventType == 3 && getSoftKeyPriority(keyCode) == 0);
		
		switch (screen) {
		case 0: 
		case 65539: {
			Object[] cheatState = (Object[]) gameState[0];
			
			// The last keys pressed are kept in a ring buffer and compared with the cheat sequence
			if (eventType == 0 && getConfigString(16) != null) {
				// Only presses count, and only while option 16 is set.
				if (cheatState[1] == null) {
					cheatState[1] = new int[((int[]) cheatState[0]).length];
				}
				
				((int[]) cheatState[1])[((int[]) cheatState[2])[0] % ((int[]) cheatState[0]).length] = gameKey;
				
				// Each key goes to slot count % 8, then the slots are compared oldest first
				// starting at count + 1. Example: for the eighth key the count is 7, slot 7 is
				// written and slots 0 to 7 are compared in order.
				boolean mismatch = false;
				for (int i = 0; i < ((int[]) cheatState[0]).length && !mismatch; i++) {
					int entered = ((int[]) cheatState[1])[(((int[]) cheatState[2])[0] + i + 1) % ((int[]) cheatState[0]).length];
					if (entered != ((int[]) cheatState[0])[i]) {
						mismatch = true;
					}
				}
				// A match turns cheats on for good; the flag in slot 3 keeps the popup from
				// opening a second time.
				if (!mismatch && !((boolean[]) cheatState[3])[0]) {
					isCheat = true;
					((boolean[]) cheatState[3])[0] = true;
					System.out.println(new StringBuffer().append("smCheatEnabled: ").append(((boolean[]) cheatState[3])[0]).toString());
					System.out.println("Cheats enabled");
					
					// The popup takes three quarters of the width and of the height minus
					// bottomInset, centred, and stays 2000 ms as counted by tickScreen. Example: a
					// 240 by 320 screen with bottomInset 20 gives a 180 by 220 popup at (30, 50).
					int popupWidth = canvas.getWidth() - (canvas.getWidth() >> 2);
					int popupHeight = canvas.getHeight() - (canvas.getHeight() >> 2) - bottomInset;
					int popupX = (canvas.getWidth() - popupWidth) >> 1;
					int popupY = (canvas.getHeight() - popupHeight) >> 1;
					
					((int[]) cheatState[2])[1] = 2000;
					
					Object[] popup = new Object[30];
					GameMidlet.initWindow(popup);
					cheatState[4] = popup;
					GameMidlet.setBoxLayout((Object[]) cheatState[4], 1, 1, Graphics.HCENTER | Graphics.VCENTER);
					GameMidlet.addItem((Object[]) cheatState[4], 0, 1, readString(97), null, -1);
					((int[]) ((Object[]) cheatState[4])[13])[0] = 1;
					GameMidlet.setBoxStyle((Object[]) cheatState[4], 4);
					GameMidlet.setBounds((Object[]) cheatState[4], popupX, popupY, popupWidth, popupHeight);
					popupActive = true;
				}
				++((int[]) cheatState[2])[0];
			}
			break;
		}
					
		case 4: 
			if (eventType == 0 && (gameKey == KEY_NUM2 || gameKey == KEY_NUM8)) {
				// This reads slot 27 of the last event that enterScreen stored. The entry at
				// [selection][1] becomes the text under key 16777216 and on any soft key whose id
				// is 0.
				int selection = ((int[]) ((Object[]) gameState[9])[27])[44];
				String softKeyLabel = languageTable[selection][1];
				softKeyTable.put(new Integer(16777216), softKeyLabel);
				
				if (leftSoftKey == 0) {
					leftSoftKeyText = softKeyLabel;
				}
				if (rightSoftKey == 0) {
					rightSoftKeyText = softKeyLabel;
				}
			}
			break;
			
		// Confirm ends the splash or logo countdown.
		case 11: 
		case 12: 
			if (isConfirmKey) {
				((int[]) gameState[7])[0] = 0;
			}
			break;
			
		case 13: 
		case 14:
			if (LinkNavigator.activePage != null) {
				if (LinkNavigator.pages != null) {
					int pressedKey = 0;
					
					if (eventType == 0) {
						pressedKey = mapKeyToGameKey(keyCode);
					}
					
					// Paging happens only on a press while a normal page is shown, and it wraps
					// both ways. The key still goes to the window, and tickScreen swaps to the new
					// page on its next tick.
					if (LinkNavigator.shownPage >= 0) {
						if (pressedKey == KEY_NUM4) {
							--LinkNavigator.currentPage;
							
							if (LinkNavigator.currentPage < 0) {
								LinkNavigator.currentPage = LinkNavigator.pages.length - 1;
							}
						} else if (pressedKey == KEY_NUM6) {
							++LinkNavigator.currentPage;
							
							if (LinkNavigator.currentPage > LinkNavigator.pages.length - 1) {
								LinkNavigator.currentPage = 0;
							}
						}
					}
				}
				
				GameMidlet.handleMenuKey(LinkNavigator.activePage, keyCode, eventType);
			}
			break;
			
		case 15: 
		case 16: 
		case 17: 
		case 19: 
		case 20: {
			GameState dialog = (GameState) gameState[1];
			
			// Keys reach the dialog only while it is active, not busy and has a window.
			if (dialog.active && !dialog.busy && dialog.window != null) {
				GameMidlet.handleMenuKey(dialog.window, keyCode, eventType);
			}
			break;
		}
			
		case 18: 
		case 21: 
		case 22: 
		case 23: 
		case 24: 
		case 25: 
		case 30: 
		case 31: 
		case 32: 
		case 33:
		case 34: 
		case 35: 
		case 65550: 
		case 65551: 
			// Game screens go to handleScreenKey, which dispatches on currentScreen rather than on
			// screen.
			handleScreenKey(keyCode, eventType);
			break;
			
		default:
			break;
		}
		
		if (screen == 28 ||
			screen == 38 ||
			screen == 27 ||
			screen == 26 ||
			screen == 65553 ||
			screen == 65552 ||
			screen == 37 || 
			screen == 29 ||
			screen == 36) {
			
			handleScreenKey(keyCode, eventType);
		}
	}

	/**
	 * Runs on each screen change: saves settings on certain moves, sets up the target screen,
	 * picks its music and stores window.
	 */
	public static final void enterScreen(Object[] gameState, int fromScreen, int toScreen, Object[] window) {
		((boolean[]) gameState[8])[5] = false;
		
		// Settings are saved on these moves: from 2, 37, 65537, 6 or 65541 to 0 or 65539, and from
		// 30 to 43.
		if ((toScreen == 0 || toScreen == 65539) && (fromScreen == 2 || fromScreen == 37 || fromScreen == 65537)
			  || toScreen == 43 && fromScreen == 30
			  || (toScreen == 0 || toScreen == 65539) && (fromScreen == 6 || fromScreen == 65541)) {
			
			saveSettings(gameState);
		}
		
		switch (toScreen) {        
        case 0:
            // Coming back from screen 14 selects a fixed entry: 6 on screen 0 and 4 on screen
            // 65539.
            if (fromScreen == 14) {
            	GameMidlet.selectEntry(window, 6); 
            }
            break;

        case 12:
            // The first entry builds the logo sprite and keeps it in slots 4 and 5; later entries
            // show text 2 instead.
            if (gameState[4] == null) {
                Object[] logo = new Object[4];
                
                GameMidlet.createSpriteHolder(logo, GameMidlet.createSprite(65601, true), true);
                
                gameState[4] = logo;
                gameState[5] = gameState[4];
            } else {
                String message = readString(2);
                int messageWidth = canvas.getWidth() - 4;
                
                GameMidlet.activeFont = DCThrillNY.textFont;
                GameMidlet.showMessage(message, messageWidth, 0, 0);
            }
            
            ((int[]) gameState[7])[0] = 5000;
            ((boolean[]) gameState[8])[9] = true;
            break;

		// Only screen 18 sets flag 5, so only its ticks count as frame time.
		case 18:
			changeScreen(fromScreen, toScreen);
			((boolean[]) gameState[8])[5] = true;
			break;
			
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 30:
        case 31:
        case 32:
		case 33:            
        case 34:
        case 35:
        case 65550:
        case 65551:
            changeScreen(fromScreen, toScreen);
            break;
			
        case 65539:
            if (fromScreen == 14) {
            	GameMidlet.selectEntry(window, 4); 
            }
            break;
            
        default:
            break;
		}
		
		if (toScreen == 28 || toScreen == 38 || toScreen == 27 || toScreen == 26 || toScreen == 65553 || toScreen == 65552 || toScreen == 37 || toScreen == 29 || toScreen == 36) {
			changeScreen(fromScreen, toScreen);
		}
		
		((int[]) gameState[7])[2] = fromScreen;
		// Music is left alone when a link was launched and the move comes from or goes to screen
		// 14; [7][2] already holds fromScreen here, so the inner test repeats the outer one for
		// it.
		if (!((boolean[]) gameState[8])[1] || fromScreen != 14) {
			if (!((boolean[]) gameState[8])[1] || toScreen != 14 && ((int[]) gameState[7])[2] != 14) {
				// Pick the background music for the new screen
				int screenMusic = -1;
				// Two track ids cover the listed screens; any other screen stops the music.
				switch (toScreen) {
		        case 0:
		        case 1:
		        case 9:
		        case 12:
		        case 22:
		        case 24:
		        case 26:
		        case 27:
		        case 28:
				case 29:
		        case 35:
		        case 65539:
		        case 65540:
		        case 65542:
		        case 65543:
		        case 65544:
		        case 65545:
		        case 65546:
		        case 65547:
		        case 65548:
		        case 65550:
		        case 65551:
		        case 65552:
		        case 65553:
		            screenMusic = 65546; 
		            break;
		
		        case 8:
		        case 10:
		        case 18:
		        case 21:
		        case 23:
		        case 25:
		        case 31:
		        case 32:
		        case 33:
				case 34:
		        case 65538:
		            screenMusic = 65548; 
		            break;
		            
		        default:
		            break;
				}
				
				// A track starts only when it differs from the one in [7][1], so moving between
				// screens of the same group keeps it playing; -1 there forces a restart.
				if (screenMusic == -1) {
					releaseMusic();
				} else if (screenMusic != ((int[]) gameState[7])[1]) {
					playMusic(screenMusic, -1);
				}
				
				((int[]) gameState[7])[1] = screenMusic;
			}
		}
		// The event is stored last; handleScreenInput reads it for screen 4.
		gameState[9] = window;
	}

    /**
     * Not a pure query. Cases 48, 49, 50, 51, 53, 54, 55, 57 and 65560 change engine state or
     * flags while answering, so calling this twice for the same condition can act twice.
     */
    public static final boolean checkCondition(Object[] gameState, int condition) {
        switch (condition) {
            // True while no language has been chosen, [7][3] still being -1.
            case 39:
                if (((int[]) gameState[7])[3] == -1) {
                    return true;
                }
                return false;
            // Flag 6, the availability stored by load group 3.
            case 40:
                return ((boolean[]) gameState[8])[6];
            case 41:
                return true;
            case 42:
                return ((GameState) gameState[1]).isAvailable(3);
            case 43:
                return ((GameState) gameState[1]).isAvailable(5);
            case 44:
                return false;
            case 45:
                return showTutorial;
            case 46:
            case 47:
                if (playerCount > 1) {
                    return true;
                }
                return false;
            // True after the last player's turn, once currentPlayer has passed playerCount;
            // otherwise the next turn is set up. Example: playerCount 2 and currentPlayer 3 give
            // true.
            case 48:
                {
                    boolean allPlayed;
                    if (!(allPlayed = currentPlayer > playerCount)) {
                        GameMidlet.resetTurn();
                    }
                    return allPlayed;
                }
            // Single-player changes to state 15 and gives false.
            case 49:
                {
                    boolean multiplayer;
                    if (!(multiplayer = playerCount > 1)) {
                        GameMidlet.changeState(15);
                    }
                    return multiplayer;
                }
            // Finishing the game without every level perfect, before everything is unlocked,
            // changes to state 11.
            case 50:
                if (!allUnlocked && gameFinished && !allPerfect) {
                    GameMidlet.changeState(11);
                    return true;
                }
                return false;
            // All levels perfect before the award was given changes to state 12.
            case 51:
                if (!perfectAwarded && allPerfect) {
                    GameMidlet.changeState(12);
                    return true;
                }
                return false;
            case 52:
                return true;
            // Without a started session this changes to state 13 and gives false.
            case 53:
                if (sessionStarted) {
                    return true;
                }
                GameMidlet.changeState(13);
                return false;
            case 54:
                // This sets resumePending, and case 55 consumes it exactly once, applying any
                // pending stage advance to themeIndex.
                if (selectPage == 2 && level == 11) {
                    resumePending = true;
                    return true;
                }
                return false;
            case 55:
                if (resumePending) {
                    if (advanceChapter) {
                        themeIndex = chapter;
                    }
                    resumePending = false;
                    return true;
                }
                return false;
            // The tests of 50 and 51 without their state changes.
            case 56:
                if (!allUnlocked && gameFinished && !allPerfect) {
                    return true;
                }
                if (!perfectAwarded && allPerfect) {
                    return true;
                }
                return false;
            case 57:
                // Only stages 3 and 6 lead to a state change here. Any other stage, or
                // chapter of 9 or more, gives false.
                if (advanceChapter && chapter < 9 && level == 11) {
                    if (chapter == 3) {
                        themeIndex = chapter;
                        GameMidlet.changeState(19);
                        return true;
                    }
                    if (chapter == 6) {
                        themeIndex = chapter;
                        GameMidlet.changeState(20);
                        return true;
                    }
                }
                return false;
            // Any pending unlock flag changes to state 16.
            case 65560:
                for (int index = 0; index < unlockFlags.length; index++) {
                    if (unlockFlags[index] == 1) {
                        GameMidlet.changeState(16);
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    public static final void paintMenu(Object[] gameState, int screen, Graphics graphics, Object[] box) {
        GameMidlet.drawBox(box, graphics);
        // Screens 0 and 65539 also draw the cheat popup from slot 4 after this one, so it appears
        // on top.
        if (screen == 0 || screen == 65539) {
            Object[] cheatState = (Object[]) gameState[0];
            if (cheatState[4] != null) {
                GameMidlet.drawBox((Object[]) cheatState[4], graphics);
            }
        }
    }

    private static void paintBackground(Graphics graphics) {
        // TrackRenderer.colorTable needs two colours per world, used as the gradient's start and end.
        GameMidlet.fillGradient(graphics, 0, 0, canvas.getWidth(), canvas.getHeight(), TrackRenderer.colorTable[chapterIndex][0],
                TrackRenderer.colorTable[chapterIndex][1], 1);
    }

    private static void handleAction(Object[] gameState, int action) {
        switch (action) {
            // Single-player start: one player and no team; with the tutorial still on, it changes
            // to state 7 first.
            case -271:
            case 4:
                teamMode = false;
                playerCount = 1;
                currentPlayer = 1;
                selectPage = 0;
                if (showTutorial) {
                    GameMidlet.changeState(7);
                    return;
                }
                break;
            // Sets flag 2 and saves settings at once; isItemVisible swaps items 1 and 6 on that
            // flag.
            case -270:
            case 3:
                ((boolean[]) gameState[8])[2] = true;
                saveSettings(gameState);
                return;
            case -268:
                GameMidlet.launchUrl(readString(-2));
                return;
            // Every way of wiping the save, which also writes the fresh record.
            case -265:
            case 19:
            case 20:
            case 37:
            case 38:
                resetProgress();
                return;
            // Replays the last recording in phase 2; the result appears but is not recorded.
            case -264:
            case 25:
                startReplay(false);
                sessionStarted = true;
                skipResults = true;
                resultShown = true;
                return;
            // Restart: clears the recording and car for a new attempt and locks up and down until
            // the start message returns.
            case -263:
            case 21:
            case 33:
                turnTimer = 0;
                restarted = true;
                resetRound();
                resultShown = false;
                verticalLocked = true;
                TrackRenderer.hintText = null;
                return;
            // Back to the level page, moving the theme on if a chapter was just unlocked.
            case -262:
            case 24:
                if (advanceChapter) {
                    themeIndex = chapter;
                }
                selectPage = 2;
                skipResults = false;
                resultShown = false;
                return;
            case -258:
                GameMidlet.instance.exiting = true;
                return;
            case -257:
                return;
            // Takes the level chosen in the last event's list, slot 27 entry 44.
            case -256:
                levelIndex = ((int[]) ((Object[]) gameState[9])[27])[44];
                themeIndex = chapterIndex;
                return;
            // Example: chapterUnlocked {1, 1, 1, 0, ...} finds index 3 and selects theme 2. When
            // no chapter is locked, or chapter 0 is, stage stays 0 and the theme becomes 8.
            case 2:
                {
                    // select the stage before the first one whose state is 0
                    int stage = 0;
                    for (int index = 0; index < 9; index++) {
                        if (chapterUnlocked[index] == 0) {
                            stage = index;
                            index = 9;
                        }
                    }
                    if (stage == 0) {
                        stage = 8;
                    } else {
                        stage--;
                    }
                    themeIndex = stage;
                    return;
                }
            case 5:
                teamMode = true;
                selectPage = 0;
                return;
            case 6:
                GameMidlet.changeState(8);
                return;
            case 9:
                GameMidlet.changeState(9);
                themeIndex = chapter - 1;
                return;
            // Case 27 changes state and then falls through to set themeIndex as case 10 does.
            case 27:
                GameMidlet.changeState(65538);
            case 10:
                themeIndex = chapterIndex;
                return;
            // Rebuilds the title dialog with the current chapter and level.
            case 11:
                buildDialog(buildStatusText(), true);
                resetDialogScroll();
                return;
            case 12:
                restarted = false;
                return;
            case 16:
                GameMidlet.clearHistory();
                GameMidlet.changeState(10);
                // Falls through to case 56: a ride left for the main menu frees the level select.
            case 56:
                levelChosen = false;
                return;
            case 17:
                return;
            // Option index 0 for action 36 and 1 for 18, the slots updateItem mode 2 fills for
            // screens 2 and 6. Sample 65547 then plays once, but only if music ended up on.
            case 18:
            case 36:
                {
                    int optionIndex = action == 36 ? 0 : 1;
                    setMusicOn(((int[]) ((Object[]) gameState[9])[23])[optionIndex] != 0);
                    playMusic(65547, 1);
                    return;
                }
            case 23:
            case 32:
                {
                    int score = getRideScore();
                    // playerScores is indexed from 0 while players count from 1. After the last
                    // player, currentPlayer equals playerCount + 1, which checkCondition case 48
                    // detects.
                    playerScores[currentPlayer - 1] = score;
                    currentPlayer++;
                    turnTimer = 0;
                    resetRound();
                    resultShown = false;
                    return;
                }
            // Consumed by load group 5 at step offset + 7, which returns the chapter page to
            // chapter 1.
            case 26:
                restartRequested = true;
                break;
            // Starts a new round of turns from the first player.
            case 28:
                currentPlayer = 1;
                GameMidlet.resetTurn();
                GameMidlet.changeState(9);
                return;
            // Cases 29 to 31 pick 2, 3 or 4 players for the next round.
            case 29:
                playerCount = 2;
                currentPlayer = 1;
                return;
            case 30:
                playerCount = 3;
                currentPlayer = 1;
                return;
            case 31:
                playerCount = 4;
                currentPlayer = 1;
                return;
            // Turns off the tutorial; the choice is saved with progress.
            case 35:
                showTutorial = false;
                return;
            case 39:
                {
                    Object[] languageList = (Object[]) gameState[9];
                    int language = ((int[]) languageList[27])[44];
                    ((int[]) gameState[7])[3] = language;
                    // Only a language that differs from languageIndex triggers the reload and
                    // the sprite rebuild in gameState[5]. Case 46 applies the choice unconditionally.
                    if (((int[]) gameState[7])[3] != languageIndex) {
                        ((DCThrillNY) gameState[10]).setLanguage(((int[]) gameState[7])[3]);
                        saveSettings(gameState);
                        gameState[5] = null;
                        Object[] sprite = new Object[4];
                        GameMidlet.createSpriteHolder(sprite, GameMidlet.createSprite(65601, true), true);
                        gameState[5] = sprite;
                        return;
                    }
                    break;
                }
            // Cases 40 to 43 change to states 2 to 5.
            case 40:
                GameMidlet.changeState(2);
                return;
            case 41:
                GameMidlet.changeState(3);
                return;
            case 42:
                GameMidlet.changeState(4);
                return;
            case 43:
                GameMidlet.changeState(5);
                return;
            // Cases 44 and 45 turn music on or off.
            case 44:
                setMusicOn(true);
                return;
            case 45:
                setMusicOn(false);
                return;
            case 46:
                {
                    Object[] languageList = (Object[]) gameState[9];
                    int language = ((int[]) languageList[27])[44];
                    ((int[]) gameState[7])[3] = language;
                    ((DCThrillNY) gameState[10]).setLanguage(((int[]) gameState[7])[3]);
                    saveSettings(gameState);
                    return;
                }
            default:
                break;
        }
    }

    public static final String getItemText(Object[] gameState, int screen, int textId, int item) {
        // On screen 65547, item 0 uses text 96 while flag 4 in gameState[8] is set.
        if (screen == 65547 && item == 0 && ((boolean[]) gameState[8])[4]) {
            textId = 96;
        }
        // On screens 65539 and 0, item 0 shows the GameState label and items 6 and 10 get no text;
        // item 4 on screen 0 uses text 6.
        if (screen == 65539) {
            if (item == 0) {
                return ((GameState) gameState[1]).getLabel();
            }
            if (item == 6) {
                return null;
            }
        } else if (screen == 0) {
            if (item == 0) {
                return ((GameState) gameState[1]).getLabel();
            }
            if (item == 10) {
                return null;
            }
            if (item == 4) {
                textId = 6;
            }
        }
        return readString(textId);
    }

    /**
     * Mode 0 does nothing. Mode 1 attaches gameState[2] for screens 3 and 4. Mode 2 copies playState
     * into the option slots.
     */
    public static final void updateItem(Object[] gameState, int screen, Object[] window, int mode) {
        if (mode != 0) {
            if (mode == 1) {
                switch (screen) {
                    case 3:
                        // Both screens get the gameState[2] font for two of their three font
                        // slots.
                        GameMidlet.setBoxFonts(window, null, (Object[]) gameState[2], (Object[]) gameState[2]);
                        break;
                    case 4:
                        GameMidlet.setBoxFonts(window, null, (Object[]) gameState[2], (Object[]) gameState[2]);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (mode == 2) {
                // Any nonzero playState is stored as 1.
                int toggleValue;
                if (playState == 0) {
                    toggleValue = 0;
                } else {
                    toggleValue = 1;
                }
                switch (screen) {
                    case 2:
                        ((int[]) window[23])[0] = toggleValue;
                        break;
                    case 6:
                    case 65541:
                        ((int[]) window[23])[1] = toggleValue;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public static final boolean isScreenShown(Object[] gameState, int screen) {
        if (screen == 4 || screen == 5) {
            // Screen 4 is shown only while gameState[7] slot 3 is -1, the same test checkCondition uses
            // for action 39.
            if (screen == 4 && ((int[]) gameState[7])[3] != -1) {
                return false;
            }
            // the language choice is hidden when only one language exists
            if (languageTable.length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for item 1 on screens 0 and 2, item 6 on screen 0 and items 7 to 9 on screen 2; false
     * everywhere else.
     */
    public static boolean hasOption(int screen, int item) {
        if (item == 1) {
            if (screen != 0 && screen != 2) {
                return false;
            }
            return true;
        }
        if (screen == 0) {
            if (item == 6) {
                return true;
            }
            return false;
        }
        if (screen == 2) {
            if (item != 7 && item != 8 && item != 9) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the step count for a load group and sets stepOffset, which loadStep reads. It must
     * therefore be called for the same group before that group's steps run.
     */
    public static final int getLoadSteps(Object[] gameState, int group) {
        switch (group) {
            case 0:
                {
                    int steps;
                    // stepOffset is 1 until loadStep has set flag 8 in gameState[8], and 0 after that,
                    // so only the first load takes one extra step. Example: first call 4 steps,
                    // later calls 3.
                    stepOffset = steps = 0 + (((boolean[]) gameState[8])[8] ? 0 : 1);
                    GameMidlet.changeState(21);
                    steps += 3;
                    return steps;
                }
            // Group 1: three common steps after changing to state 1.
            case 1:
                GameMidlet.changeState(1);
                return 3;
            case 2:
            case 5:
            case 11:
            case 13:
                {
                    int extra = 0;
                    stepOffset = 0;
                    switch (group) {
                        // Group 2 runs 15 level steps, and stepOffset 12 is passed to
                        // loadCommonStep with each of them.
                        case 2:
                            stepOffset = 12;
                            return 15;
                        case 5:
                            if (showTutorial) {
                                extra = 3;
                                stepOffset = 3;
                            }
                            // With levelChosen the count omits the eight steps from
                            // stepOffset to stepOffset+7, so loadStep never reaches them. With the
                            // tutorial, the first three steps are common loading.
                            return extra + (levelChosen ? 0 : 8);
                        // Group 11 runs steps 0 to 11 of the demo level load, covering all six
                        // sprite sets.
                        case 11:
                            return 12;
                        // Group 13 changes to state 6 and runs three steps with offset 3.
                        case 13:
                            GameMidlet.changeState(6);
                            stepOffset = 3;
                            return 3;
                        default:
                            return 0;
                    }
                }
            // Group 3 has four steps: availability, restore, sprites and a last step that loads
            // nothing.
            case 3:
                return 4;
            // Group 4 reads the whole progress record in its single step.
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    public static final void loadStep(Object[] gameState, int group, int step) {
        switch (group) {
            case 0:
                // Marks the first load as done, so the next getLoadSteps for group 0 returns one
                // step fewer.
                if (!((boolean[]) gameState[8])[8]) {
                    ((boolean[]) gameState[8])[8] = true;
                }
                GameMidlet.loadCommonStep(stepOffset, step);
                return;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                {
                    switch (group) {
                        case 1:
                            // Group 1 steps are plain common loading.
                            GameMidlet.loadCommonStep(0, step);
                            return;
                        case 2:
                            // Step 0 computes trackIndex, which every later step passes to
                            // loadLevelStep, so the steps must start at 0.
                            if (step == 0) {
                                buildDialog(buildStatusText(), true);
                                resetDialogScroll();
                                trackIndex = 11 * chapterIndex + levelIndex;
                                resultShown = false;
                                skipResults = false;
                            }
                            // Level steps 0 to 14 run against the track, sprite sets loading at
                            // steps 6 to 11, with car and passenger counts taken from
                            // chapterIndex.
                            loadLevelStep(trackIndex, step, getCarCount(), getPassengerCount(), false);
                            GameMidlet.loadCommonStep(stepOffset, step);
                            return;
                        case 5:
                            {
                                // With the tutorial on, every step of the group also goes to
                                // loadCommonStep with offset 0.
                                if (showTutorial) {
                                    GameMidlet.loadCommonStep(0, step);
                                }
                                int offset = stepOffset;
                                // Step offset reads the select strings and builds the intro box
                                // when it will be shown.
                                if (step == offset) {
                                    levelWord = readString(15);
                                    welcomeText = readString(22);
                                    easyLabel = readString(24);
                                    normalLabel = readString(25);
                                    hardLabel = readString(26);
                                    if (dialogOpen) {
                                        Object[] box = new Object[30];
                                        GameMidlet.initWindow(box);
                                        introBox = box;
                                        GameMidlet.setBoxLayout(box, 1, 1, Graphics.HCENTER);
                                        GameMidlet.setBoxStyle(introBox, 4);
                                        GameMidlet.addItem(introBox, 0, 1, readString(36), null, 0);
                                        int lineHeight = GameMidlet.getLineHeight();
                                        int width = canvas.getWidth();
                                        int height = canvas.getHeight();
                                        int boxWidth = width - 20;
                                        // Example on a 320 px screen with GameMidlet line height
                                        // 16 and title font 20: maxHeight is 263, and a box
                                        // measuring 200 is centred at y 60. A box that does not
                                        // fit starts at lineHeight + 3 and is pulled up and
                                        // trimmed by 3 if it passes the limit above the bottom
                                        // title line.
                                        int maxHeight = height - 3 - (lineHeight << 1) - 2
                                                - GameMidlet.fontHeight(DCThrillNY.titleFont);
                                        int boxHeight;
                                        int boxY;
                                        if ((boxHeight = GameMidlet.measureMenu(introBox, boxWidth, maxHeight)) < maxHeight) {
                                            // centre the box vertically when it fits
                                            boxY = (height >> 1) - (boxHeight >> 1);
                                        } else {
                                            int bottom = (boxY = lineHeight + 3) + boxHeight;
                                            int limit = height - 2 - GameMidlet.fontHeight(DCThrillNY.titleFont) - 2;
                                            if (bottom > limit) {
                                                boxY -= bottom - limit;
                                                boxY += 3;
                                                boxHeight -= 3;
                                            }
                                        }
                                        GameMidlet.setBounds(introBox, 10, boxY, boxWidth, boxHeight);
                                        return;
                                    }
                                } else {
                                    // The next steps build the welcome dialog and load the up and
                                    // down arrow sprites.
                                    if (step == offset + 1) {
                                        buildDialog(welcomeText, false);
                                        return;
                                    }
                                    if (step == offset + 2) {
                                        Object[] sprite = new Object[4];
                                        GameMidlet.loadSpriteHolder(sprite, 65580);
                                        upArrow = sprite;
                                        return;
                                    }
                                    if (step == offset + 3) {
                                        Object[] sprite = new Object[4];
                                        GameMidlet.loadSpriteHolder(sprite, 65583);
                                        downArrow = sprite;
                                        return;
                                    }
                                    if (step == offset + 4) {
                                        canvas.getHeight();
                                        GameMidlet.fontHeight(DCThrillNY.titleFont);
                                        GameMidlet.fontHeight(DCThrillNY.titleFont);
                                        GameMidlet.fontHeight(DCThrillNY.titleFont);
                                        listRows = 3;
                                        // listHeight is the screen minus two title lines and
                                        // margins, and listTop centres three rows of textFont plus
                                        // 3 px in it. With height 320, title 20 and text 14:
                                        // listHeight 263 and listTop 29 + 131 - 25 = 135.
                                        listHeight = canvas.getHeight() - 3 - GameMidlet.fontHeight(DCThrillNY.titleFont)
                                                - 12 - 2 - GameMidlet.fontHeight(DCThrillNY.titleFont);
                                        listTop = (listTop = (listTop = 3 + GameMidlet.fontHeight(DCThrillNY.titleFont) + 6)
                                                + (listHeight >> 1))
                                                - (listRows * (GameMidlet.fontHeight(DCThrillNY.textFont) + 3) >> 1);
                                        return;
                                    }
                                    if (step != offset + 5) {
                                        if (step == offset + 6) {
                                            chapterBoxes = new Object[9][];
                                            for (int stage = 0; stage < chapterBoxes.length; stage++) {
                                                String label;
                                                // Difficulty follows stage mod 3 and the group text
                                                // stage / 3; stage 4 reads "5. " plus the normal
                                                // label, with text 28.
                                                if (stage != 0 && stage != 3 && stage != 6) {
                                                    if (stage != 1 && stage != 4 && stage != 7) {
                                                        label = hardLabel;
                                                    } else {
                                                        label = normalLabel;
                                                    }
                                                } else {
                                                    label = easyLabel;
                                                }
                                                String caption = new StringBuffer().append(stage + 1).append(". ")
                                                        .append(label).toString();
                                                String groupText;
                                                if (stage < 3) {
                                                    groupText = readString(27);
                                                } else if (stage < 6) {
                                                    groupText = readString(28);
                                                } else {
                                                    groupText = readString(29);
                                                }
                                                Object[] box = new Object[30];
                                                GameMidlet.initWindow(box);
                                                chapterBoxes[stage] = box;
                                                GameMidlet.setBoxLayout(chapterBoxes[stage], 1, 2, Graphics.HCENTER | Graphics.VCENTER);
                                                GameMidlet.setBoxStyle(chapterBoxes[stage], 4);
                                                GameMidlet.addItem(chapterBoxes[stage], 0, 1, caption, null, 0);
                                                GameMidlet.addItem(chapterBoxes[stage], 1, 1, groupText, null, 0);
                                                GameMidlet.setBoxFonts(chapterBoxes[stage], DCThrillNY.titleFont,
                                                        DCThrillNY.textFont, DCThrillNY.textFont);
                                                GameMidlet.layoutBox(chapterBoxes[stage]);
                                            }
                                            // All chapter windows share the screen width minus 20
                                            // and are sized to their content.
                                            int boxWidth = canvas.getWidth() - 20;
                                            for (int stage = 0; stage < chapterBoxes.length; stage++) {
                                                int height = canvas.getHeight();
                                                int boxHeight = GameMidlet.measureMenu(chapterBoxes[stage], boxWidth, height);
                                                GameMidlet.sizeMenu(chapterBoxes[stage], boxWidth, boxHeight, false);
                                            }
                                            return;
                                        }
                                        if (step == offset + 7) {
                                            // Picks where the chapter page opens: the next chapter
                                            // after an unlock, chapter 1 after a restart, or,
                                            // outside the level page and before everything is
                                            // unlocked, the highest unlocked chapter. Example:
                                            // unlocked {1, 1, 0, ...} opens at chapter 2.
                                            if (advanceChapter) {
                                                advanceChapter = false;
                                                chapter++;
                                                selectPage = 1;
                                                return;
                                            }
                                            if (restartRequested) {
                                                restartRequested = false;
                                                selectPage = 1;
                                                chapter = 1;
                                                return;
                                            }
                                            if (selectPage != 2 && !allUnlocked) {
                                                // continue after the last stage whose state is 1
                                                for (int stage = 8; stage >= 0; stage--) {
                                                    if (chapterUnlocked[stage] == 1) {
                                                        selectPage = 1;
                                                        chapter = stage + 1;
                                                        // Setting stage to 0 ends the loop after this pass,
                                                        // so the highest unlocked chapter wins.
                                                        stage = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                        case 11:
                            if (step == 0) {
                                // Step 0 of the demo group clears track and cache and builds the
                                // medal sprite and the message popup that showMessage needs.
                                TrackRenderer.clearTrack();
                                GameMidlet.clearCache();
                                Object[] sprite = new Object[4];
                                GameMidlet.createSpriteHolder(sprite, GameMidlet.createSprite(65587, true), false);
                                medalSprite = sprite;
                                Object[] box = new Object[30];
                                GameMidlet.initWindow(box);
                                messagePopup = box;
                                GameMidlet.setBoxLayout(box, 1, 1, Graphics.HCENTER);
                                ((int[]) messagePopup[13])[0] = 1;
                                GameMidlet.setBoxStyle(messagePopup, 4);
                            }
                            // The demo always uses theme 2 and track 22 with 4 cars and 6
                            // passengers.
                            themeIndex = 2;
                            loadLevelStep(22, step, 4, 6, true);
                            return;
                        case 13:
                            GameMidlet.loadCommonStep(0, step);
                            return;
                        default:
                            return;
                    }
                }
            case 3:
                // Step 0 stores availability in gameState[8] slot 6. Step 1 restores only when it was
                // true, and checkCondition case 40 reads the same flag.
                if (step == 0) {
                    ((boolean[]) gameState[8])[6] = ((GameState) gameState[1]).isAvailable(2);
                    return;
                }
                if (step == 1) {
                    if (((boolean[]) gameState[8])[6]) {
                        ((GameState) gameState[1]).restore();
                        return;
                    }
                    break;
                }
                if (step == 2) {
                    // Step 2 loads the splash animation into slot 3 and the loading bar into slot
                    // 6, clearing slot 6 first so drawProgressBar falls back to the plain bar
                    // until it is ready.
                    Object[] splash = new Object[4];
                    GameMidlet.loadSpriteHolder(splash, 65610);
                    gameState[3] = splash;
                    gameState[6] = null;
                    Object[] loadingBar = new Object[4];
                    GameMidlet.loadSpriteHolder(loadingBar, 65603);
                    gameState[6] = loadingBar;
                    return;
                }
                break;
            case 4:
                {
                    // Reads the progress record in the order writeProgressHeader and saveProgress
                    // write it; an IOException stops with the fields read so far.
                    byte[] bytes = readRecord("c");
                    Object[] stream = bytes != null ? GameMidlet.openStream(bytes, 0, bytes.length) : null;
                    if (stream != null) {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            // Header: intro flag and chapter, then the length-prefixed unlock and
                            // reached arrays and the completed grid with its two sizes.
                            dialogOpen = GameMidlet.readBoolean(stream);
                            chapter = GameMidlet.readInt(stream);
                            int chapterCount;
                            // The stored count sets the array length, but handleAction case 2 and
                            // the resume search at stepOffset+7 index chapterUnlocked from 0 to 8, so
                            // a saved count below 9 leaves those reads out of range.
                            chapterUnlocked = new int[chapterCount = GameMidlet.readInt(stream)];
                            for (int index = 0; index < chapterCount; index++) {
                                chapterUnlocked[index] = GameMidlet.readInt(stream);
                            }
                            int reachedCount;
                            levelReached = new int[reachedCount = GameMidlet.readInt(stream)];
                            for (int index = 0; index < reachedCount; index++) {
                                levelReached[index] = GameMidlet.readInt(stream);
                            }
                            int rows = GameMidlet.readInt(stream);
                            int columns = GameMidlet.readInt(stream);
                            completed = new int[rows][columns];
                            for (int row = 0; row < rows; row++) {
                                for (int column = 0; column < columns; column++) {
                                    completed[row][column] = GameMidlet.readInt(stream);
                                }
                            }
                            // Then 99 level entries in chapter-major order. The last revealed slot
                            // becomes the current chapter, theme and level: with [0][0] to [0][4]
                            // and [1][0] revealed, that is chapter index 1, level 0.
                            for (int world = 0; world < 9; world++) {
                                for (int levelNo = 0; levelNo < 11; levelNo++) {
                                    levelScores[world][levelNo] = GameMidlet.readInt(stream);
                                    levelTopSpeeds[world][levelNo] = GameMidlet.readInt(stream);
                                    levelAirTimes[world][levelNo] = GameMidlet.readInt(stream);
                                    levelRetries[world][levelNo] = GameMidlet.readInt(stream);
                                    levelAttempts[world][levelNo] = GameMidlet.readInt(stream);
                                    revealed[world][levelNo] = GameMidlet.readByte(stream) == 1;
                                    if (revealed[world][levelNo]) {
                                        chapterIndex = world;
                                        themeIndex = world;
                                        nextChapter = world;
                                        levelIndex = levelNo;
                                        nextLevel = levelNo;
                                    }
                                }
                            }
                            // Four flag bytes, 16 help bytes and six lifetime ints close the
                            // record.
                            allUnlocked = GameMidlet.readByte(stream) == 1;
                            showTutorial = GameMidlet.readByte(stream) == 1;
                            perfectAwarded = GameMidlet.readByte(stream) == 1;
                            pendingCount = GameMidlet.readByte(stream);
                            for (int index = 0; index < 16; index++) {
                                helpShown[index] = GameMidlet.readByte(stream) == 1;
                            }
                            rideTime = GameMidlet.readInt(stream);
                            distanceDriven = GameMidlet.readInt(stream);
                            bonusPoints = GameMidlet.readInt(stream);
                            bestLastScore = GameMidlet.readInt(stream);
                            bestPeakSpeed = GameMidlet.readInt(stream);
                            bestPeakAdvance = GameMidlet.readInt(stream);
                            // slotFound is cleared only after the whole record has been read.
                            slotFound = false;
                            return;
                        } catch (IOException ex) {
                            return;
                        }
                    }
                    // nothing saved yet
                    resetProgress();
                    return;
                }
            default:
                break;
        }
    }

    // Car count of the level being loaded: 3 in chapters 1-3, 4 in chapters 4-6 and 5 in chapters
    // 7-9. The trail ring holds at most 5 cars.
    private static int getCarCount() {
        return 3 + chapterIndex / 3;
    }

    // Passenger count of the level being loaded: two a car, the last car left empty.
    private static int getPassengerCount() {
        return 2 * getCarCount() - 2;
    }

  public static final void releaseGroup(Object[] gameState, int group) {
    switch (group) {
      // Clearing flag 8 makes the next group 0 load count as a first load again, with its extra
      // step.
      case 0:
        ((boolean[]) gameState[8])[8] = false;
        GameMidlet.releaseOtherRows();
        return;
      case 1:
      case 2:
      case 5:
      case 11:
      case 13:
        switch (group) {
          case 1:
            GameMidlet.releaseOtherRows();
            return;
          case 2:
            TrackRenderer.clearTrack();
            GameMidlet.releaseOtherRows();
            return;
          case 5:
            GameMidlet.releaseOtherRows();
            // The level-select resources survive only when a level was just chosen.
            if (!levelChosen)
              releaseLevelSelect();
            return;
          case 11:
            TrackRenderer.clearTrack();
            return;
          case 13:
            GameMidlet.releaseOtherRows();
            return;
          default:
            return;
        }
      // Group 3 frees the splash; group 4 drops the logo from slot 4 while slot 5 keeps its
      // reference.
      case 3:
        GameMidlet.disposeSprite((Object[]) gameState[3]);
        gameState[3] = null;
        return;
      case 4:
        gameState[4] = null;
        return;
      default:
        break;
    }
  }

  /**
   * Step counts for per-screen loading; 13, 14 and 17 do their work only at step 1 of their 100
   * steps.
   */
  public static int getScreenLoadSteps(int screen) {
    switch (screen) {
      case 13:
      case 14:
      case 17:
        return 100;
      case 25:
      case 33:
      case 34:
      case 35:
      case 38:
      case 65551:
        return 3;
      case 32:
        return 4;
      default:
        return 0;
    }
  }

  public static final boolean setLoadingState(Object[] gameState, boolean starting) {
    if (starting) {
      // Entering a load stops the music and forgets its id, so the next screen starts its track
      // again.
      releaseMusic();
      closePlayer(null);
      ((int[]) gameState[7])[1] = -1;
      // Reserved height is the logo height while flag 9 is set, plus 9, plus the bar height max(8
      // * height / 208, 5). On a 320 px screen without logo that is 9 + 12 = 21, and
      // drawProgressBar then puts the bar at y 152.
      int reservedHeight = (((boolean[]) gameState[8])[9] ? GameMidlet.getFrameHeight((Object[]) gameState[5]) : 0) + 9
          + Math.max((canvas.getHeight() << 3) / 208, 5);
      ((int[]) gameState[7])[4] = reservedHeight;
    } else {
      GameMidlet.instance.continueLoading();
    }
    return false;
  }

  public static final void loadScreenStep(Object[] gameState, int screen, int step) {
    switch (screen) {
      case 13:
      case 14:
        if (step == 1) {
          byte[] data = readAsset(65551);
          ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
          DataInputStream in = new DataInputStream(byteStream);
          try {
            // Link table: a count byte, then four ints per link, stored field-major as
            // linkData[field][link].
            byte linkCount = in.readByte();
            LinkNavigator.linkData = new int[4][linkCount];
            for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
              for (int fieldIndex = 0; fieldIndex < 4; fieldIndex++)
                LinkNavigator.linkData[fieldIndex][linkIndex] = in.readInt();
            }
            in.close();
            byteStream.close();
          } catch (IOException e) {}
          // Soft key 34 uses text 127 and priority 0, which makes it a confirm key in
          // handleScreenInput.
          registerSoftKey(34, 127, null, 0);
          String config;
          String[] links;
          if ((config = getConfigString(5)) != null) {
            // Links are separated by "!.!"; application properties may override each one.
            int count = 0;
            int separator;
            for (int start = 0; start < config.length(); start = separator + "!.!".length()) {
              count++;
              if ((separator = config.indexOf("!.!", start)) == -1)
                break;
            }
            String[] parsed = new String[count];
            int start = 0;
            String language = readString(128);
            for (int i = 0; i < count; i++) {
              int end;
              if ((end = config.indexOf("!.!", start)) == -1)
                end = config.length();
              // An empty part or nolink becomes nolink, none becomes null, and any other link gets
              // aid, clk, car and lng parameters appended where absent; car takes option 2 and lng
              // text 128.
              if (start < end) {
                String link = config.substring(start, end);
                if ("none".equals(link)) {
                  parsed[i] = null;
                } else if (!"nolink".equals(link)) {
                  if (link.indexOf("aid=") == -1)
                    link = new StringBuffer().append(link).append("&aid=YOUR_APP_ID").toString();
                  if (link.indexOf("clk=") == -1)
                    link = new StringBuffer().append(link).append("&clk=0").toString();
                  if (link.indexOf("car=") == -1)
                    link = new StringBuffer().append(link).append("&car=").append(getConfigString(2)).toString();
                  if (link.indexOf("lng") == -1)
                    link = new StringBuffer().append(link).append("&lng=").append(language).toString();
                  parsed[i] = link;
                } else {
                  parsed[i] = "nolink";
                }
              } else {
                parsed[i] = "nolink";
              }
              String key = new StringBuffer().append("DCHOC-GMG-").append(i).toString();
              String appProperty;
              // A non-empty application property for part i replaces it after trimming; none or
              // the option 25 marker turn it into null.
              if ((appProperty = GameMidlet.instance.getAppProperty(key)) != null && !appProperty.equals("")) {
                String value;
                if ((value = appProperty.trim()).equals("none") || value.equals(getConfigString(25)))
                  value = null;
                parsed[i] = value;
              }
              start = end + "!.!".length();
            }
            links = parsed;
          } else {
            links = new String[] { "none" };
          }
          // Opens the navigator with the four link tables, the links and soft key 34.
          LinkNavigator.openLinks(LinkNavigator.linkData[1], LinkNavigator.linkData[3], LinkNavigator.linkData[0], LinkNavigator.linkData[2], links, 34, 5);
          return;
        }
        break;
      case 17:
        // Screen 17 puts the dialog in mode 4 and activates it at step 1.
        if (step == 1) {
          ((GameState) gameState[1]).setMode(4);
          ((GameState) gameState[1]).activate();
          return;
        }
        break;
      case 25:
      case 33:
      case 34:
      case 35:
      case 38:
      case 65551:
        // These screens run one common load step per step.
        GameMidlet.loadCommonStep(0, step);
        break;
      case 32:
        // Screen 32 hands each step to onCommand, and leaveScreen cancels it.
        GameMidlet.onCommand(step);
        return;
      default:
        break;
    }
  }

  /**
   * Frees what each screen built; screens not listed keep their state.
   */
  public static void leaveScreen(int screen) {
    switch (screen) {
      // Unless a level was just chosen, the level-select resources are freed; the dialog is always dropped.
      case 23:
        if (!levelChosen)
          releaseLevelSelect();
        disposeDialog();
        return;
      case 25:
      case 33:
      case 34:
      case 35:
      case 65551:
        GameMidlet.releaseOtherRows();
        break;
      case 32:
        GameMidlet.cancelCommand();
        return;
      default:
        break;
    }
  }

  private static void setMusicOn(boolean on) {
    int newState;
    if (on) {
      newState = 3;
    } else {
      newState = 0;
    }
    // Switching off closes the player, stores 0 and releases the music.
    if (newState == 0)
      closePlayer(null);
    playState = newState;
    if (newState == 0) {
      releaseMusic();
      return;
    }
    // Playing: if the player reports Player.CLOSED, it is recreated with the stored id
    // and loop count. Otherwise it is just restarted. Exceptions are ignored, so the game carries
    // on without music.
    closePlayer(music);
    if (playState != 0 && music != null) {
      try {
        if (music.getState() == Player.CLOSED) {
          music = startPlayer(musicId, musicLoops);
          return;
        }
        music.start();
        return;
      } catch (Exception exception) {
        return;
      }
    }
  }

  /**
   * Four-byte record: byte 0 the language index from [7][3], byte 3 flag 2, bytes 1 and 2 zero; a
   * language of -1 is stored as byte -1. Written as slot 1, so disableSaving does not stop it.
   */
  private static void saveSettings(Object[] gameState) {
    byte[] data = new byte[4];
    data[0] = (byte) ((int[]) gameState[7])[3];
    data[3] = ((boolean[]) gameState[8])[2] ? (byte) 1 : (byte) 0;
    saveRecord("settings", data, 1);
  }

  /**
   * tickScreen then returns 0 once and clears the flag.
   */
  public static final void skipNextTick(Object[] gameState) {
    ((boolean[]) gameState[8])[7] = true;
  }

  private static boolean isItemVisible(Object[] gameState, int screen, int item) {
    switch (screen) {
      case 0:
        // Hides items per screen; an item or screen not listed stays visible.
        if (item == 7)
          return false;
        // With links configured, flag 2 chooses between showing item 1 and item 6.
        if (item == 1)
          return (((boolean[]) gameState[8])[3] && !((boolean[]) gameState[8])[2]);
        if (item == 6)
          return (((boolean[]) gameState[8])[3] && ((boolean[]) gameState[8])[2]);
        if (item == 3)
          return true;
        if (item == 4)
          return true;
        // Item 0 appears only when GameState has a selection.
        if (item == 0)
          return (((GameState) gameState[1]).getSelection() != null);
        if (item == 10)
          return false;
        break;
      case 1:
        if (item == 2)
          return false;
        if (item == 3)
          return false;
        break;
      case 2:
        if (item == 0)
          return true;
        if (item == 1)
          return false;
        if (item == 2)
          return false;
        // The language item appears only with more than one language.
        if (item == 3)
          return (languageTable.length > 1);
        break;
      case 6:
      case 65541:
        if (item == 0)
          return true;
        if (item == 1)
          return true;
        if (item == 2)
          return false;
        if (item == 3)
          return false;
        // Item 4 only in single-player.
        if (item == 4)
          return (playerCount == 1);
        break;
      case 65539:
        if (item == 5)
          return false;
        if (item == 1)
          return (((boolean[]) gameState[8])[3] && !((boolean[]) gameState[8])[2]);
        if (item == 4)
          return (((boolean[]) gameState[8])[3] && ((boolean[]) gameState[8])[2]);
        if (item == 3)
          return true;
        if (item == 0)
          return (((GameState) gameState[1]).getSelection() != null);
        if (item == 6)
          return false;
        break;
      case 65540:
        if (item == 0)
          return true;
        break;
      default:
        break;
    }
    return true;
  }

  public static final void setWindowTitle(Object[] gameState, Object[] window, String title, Object[] titleSprite, int align) {
    // Text is dropped when a title sprite is given.
    GameMidlet.setBoxTitle(window, (titleSprite == null) ? title : null, null, align);
    ((boolean[]) window[29])[7] = ((boolean[]) window[29])[7] || titleSprite != null;
    window[28] = titleSprite;
  }

  public static final void fillList(Object[] gameState, int screen, Object[] window, int selectable, int itemCount, int align) {
    if (screen != 4 && screen != 5) {
      if (screen == 65538) {
        GameMidlet.setBoxLayout(window, selectable, playerCount, align);
        boolean[] listed = new boolean[playerCount];
        // List the players ordered by descending score.
        for (int rank = 0; rank < playerCount; rank++) {
          int bestScore = Integer.MIN_VALUE;
          int bestPlayer = 0;
          for (int player = 0; player != playerCount; player++) {
            if (!listed[player] && playerScores[player] > bestScore) {
              bestScore = playerScores[player];
              bestPlayer = player;
            }
          }
          listed[bestPlayer] = true;
          GameMidlet.addItem(window, rank, 1, formatMessage(readString(50), new String[] { new StringBuffer().append("").append(bestPlayer + 1).toString(), new StringBuffer().append("").append(bestScore).toString() }), null, 0);
        }
        return;
      }
      GameMidlet.setBoxLayout(window, selectable, itemCount, align);
    } else {
      // Screens 4 and 5 list the languages; picking one runs action 46 on screen 4 and 39 on
      // screen 5.
      GameMidlet.setBoxLayout(window, selectable, languageTable.length, align);
      int action = (screen == 4) ? 46 : 39;
      for (int language = 0; language < languageTable.length; language++)
        GameMidlet.addItem(window, language, 0, languageTable[language][0], null, action);
    }
  }

  public static void setWindowTitleImage(Object[] window, String title, Image titleImage, int align) {
    GameMidlet.setBoxTitle(window, (titleImage == null) ? title : null, titleImage, align);
  }

  public static final void setItemSoftKey(int screen, Object[] window, int softKey, int item) {
    // For id 31, a value of 5 is ignored while currentPlayer is above 1.
    if (screen == 31 && currentPlayer > 1 && softKey == 5)
      return;
    ((int[]) window[13])[item] = softKey;
  }

  public static final void addItemWithImages(Object[] gameState, int screen, Object[] window, int item, int kind, String text, Object[] iconSprite, Image[] icons, int action) {
    // Item 0 of screen 31 ("Player %U") names the current player.
    if (screen == 31 && item == 0)
      text = formatMessage(text, new String[] { new StringBuffer().append("").append(currentPlayer).toString() });
    // Hidden items are not added, but item 1 still gets the pair below.
    if (isItemVisible(gameState, screen, item))
      if (iconSprite != null) {
        GameMidlet.addItem(window, item, kind, text, iconSprite, action);
      } else {
        GameMidlet.addItem(window, item, kind, text, icons, action);
      }
    if ((screen == 65539 || screen == 0) && item == 1) {
      // Item 1 of screens 0 and 65539 gets the pair {1900, 100} in window[0], an array sized from
      // window[27][30] and made on first use.
      int[] blink = { 1900, 100 };
      if (window[0] == null)
        window[0] = new int[((int[]) window[27])[30]][];
      ((int[][]) window[0])[item] = blink;
    }
  }

  /**
   * With sprites the row is added without images, its frame count raises window[24][item], and the
   * sprites go to window[1] and window[2]; otherwise the image arrays go straight to addEntryRow.
   */
  public static final void addSubItems(Object[] gameState, int screen, Object[] window, int item, String text, Object[] iconSprite, Image[] icons, String[] values, Object[] valueSprite, Image[] valueImages, int action) {
    if (isItemVisible(gameState, screen, item)) {
      if (iconSprite != null || valueSprite != null) {
        GameMidlet.addEntryRow(window, item, text, null, values, null, action);
        ((int[]) window[24])[item] = Math.max(((int[]) window[24])[item], (valueSprite != null) ? GameMidlet.getFrameCount(valueSprite) : 0);
        ((Object[][]) window[1])[item] = iconSprite;
        ((Object[][]) window[2])[item] = valueSprite;
        return;
      }
      GameMidlet.addEntryRow(window, item, text, icons, values, valueImages, action);
    }
  }

  public static void selectItem(Object[] window, int item) {
    GameMidlet.selectEntry(window, item);
  }

  public static final void layoutCentered(Object[] gameState, Object[] window) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    int x = 0;
    int y = 0;
    // Only windows whose window[27][14] is 4 or 5 are sized to their content and centred in the
    // area above bottomInset; every other window covers the screen.
    if (((int[]) window[27])[14] == 4 || ((int[]) window[27])[14] == 5) {
      int displayWidth = canvas.getWidth();
      int availableHeight = canvas.getHeight() - bottomInset;
      GameMidlet.sizeMenu(window, displayWidth, Integer.MAX_VALUE, true);
      int headerWidth = 0;
      // The width is the wider of the title and the content narrowed to its widest item, plus 8
      // when window[29][2] is set.
      if (!((boolean[]) window[29])[3])
        headerWidth = Math.max(0, ((int[]) window[27])[37] + ((int[]) window[27])[38]);
      int widestItem = 0;
      for (int item = 0; item < ((int[]) window[27])[30]; item++)
        widestItem = Math.max(widestItem, ((int[]) window[15])[(item << 2) + 2]);
      width = Math.max(
          headerWidth,
          ((int[]) window[27])[28] - (((int[]) window[27])[41] - widestItem));
      if (((boolean[]) window[29])[2])
        width += 8;
      height = GameMidlet.measureMenu(window, width, availableHeight);
      // Example: a 240 px display and a 180 px window give x 30.
      x = displayWidth - width >> 1;
      y = availableHeight - height >> 1;
    }
    GameMidlet.setBounds(window, x, y, width, height);
  }

  /**
   * Screens 3, 4, 11, 12 and 28 are left out of history; every other screen is kept.
   */
  public static boolean isKeptInHistory(int screen) {
    switch (screen) {
      case 3:
      case 4:
      case 11:
      case 12:
      case 28:
        return false;
      default:
        return true;
    }
  }

  public static final void drawProgressBar(Object[] gameState, Graphics g, int percent) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // Bar height is 8 / 208 of the screen height, at least 5 px; barY centres the height reserved
    // by setLoadingState and adds 3.
    int barHeight = Math.max((canvas.getHeight() << 3) / 208, 5);
    int barY = (canvas.getHeight() - ((int[]) gameState[7])[4] >> 1) + 3;
    g.setColor(16777215);
    g.fillRect(0, 0, width, height);
    if (gameState[6] != null) {
      // Frame 1 is revealed from the bottom over frame 0 as progress grows.
      int frameHeight = GameMidlet.getFrameHeight((Object[]) gameState[6]);
      // Revealed rows grow with percent + 1: an 80 px frame at 49 % shows 40 rows.
      int revealedRows = frameHeight * (percent + 1) / 100;
      int top = height - frameHeight >> 1;
      int spriteY = 0;
      // spriteY is top + frameHeight when the frame fits the screen, 0 otherwise.
      if (top >= 0)
        spriteY = top + frameHeight;
      GameMidlet.setFrame((Object[]) gameState[6], 0);
      GameMidlet.drawSprite((Object[]) gameState[6], g, width >> 1, spriteY);
      g.setClip(0, top + frameHeight - revealedRows, width, revealedRows);
      GameMidlet.setFrame((Object[]) gameState[6], 1);
      GameMidlet.drawSprite((Object[]) gameState[6], g, width >> 1, spriteY);
      g.setClip(0, 0, width, height);
      return;
    }
    // Without the sprite: a half-width bar, centred, whose 2 px border encloses (barWidth - 4) *
    // percent / 100 px of fill. On a 240 px screen at 50 %: bar at x 60 and 58 px filled.
    int barWidth = width >> 1;
    int barX = width - barWidth >> 1;
    int fillWidth = (barWidth - 4) * percent / 100;
    g.setColor(0);
    g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
    g.setColor(13395456);
    g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
  }

  /**
   * Help 12 uses entry 13 of helpTextIds, and the message relies on messagePopup from load group
   * 11.
   */
  private static void showHelpText(int hint, boolean paramBoolean) {
    String message = "";
    if (hint == 12) {
      message = new StringBuffer().append(message).append(readString(helpTextIds[13])).toString();
    } else {
      message = readString(helpTextIds[hint]);
    }
    showMessage(message);
    // Marks this help as shown and returns hintClock to 0.
    helpShown[hint] = true;
    hintClock = 0;
  }

    private static void handleScreenKey(int keyCode, int eventType) {
        // During pause every key clears keyState; after 100 ms soft key 1 or fire resumes and
        // restores the soft keys, and other keys go to the pause menu.
        if (isPause) {
            keyState = 0;
            if (pauseTimer > 100 && (eventType == 3 && keyCode == 1 || eventType == 0 && mapKeyToGameKey(keyCode) == KEY_NUM5)) {
                isPause = false;
                updateSoftKeys();
            } else {
                GameMidlet.handleMenuKey(pauseMenu, keyCode, eventType);
            }
        } else {
            // Dispatches on currentScreen, set by changeScreen, not on the screen given to
            // handleScreenInput.
            switch (currentScreen) {
                case 18:
                    if (eventType == 0) {
                        int gameKey = mapKeyToGameKey(keyCode);
                        // Game keys KEY_NUM2, 4, 5, 6 and 8 set the up, left, fire, right and down
                        // bits listed on keyState.
                        switch (gameKey) {
                            case KEY_NUM2:
                                if (!verticalLocked) {
                                    keyState |= 4;
                                }
                                break;
                            case KEY_NUM4:
                                keyState |= 1;
                                break;
                            case KEY_NUM5:
                                keyState |= 0x10;
                                break;
                            case KEY_NUM6:
                                keyState |= 2;
                                break;
                            case KEY_NUM8:
                                if (!verticalLocked) {
                                    keyState |= 8;
                                }
                                break;
                            default:
                                break;
                        }
                        // Fire on a shown result ends it and unlocks up and down.
                        if ((keyState & 0x10) != 0 && resultShown) {
                            isQuit = true;
                            verticalLocked = false;
                        }
                    }
                    if (eventType == 1) {
                        int gameKey = mapKeyToGameKey(keyCode);
                        switch (gameKey) {
                            case KEY_NUM2:
                                if (!verticalLocked) {
                                    keyState &= ~4;
                                }
                                break;
                            case KEY_NUM4:
                                keyState &= ~1;
                                break;
                            case KEY_NUM5:
                                keyState &= ~0x10;
                                break;
                            case KEY_NUM6:
                                keyState &= ~2;
                                break;
                            case KEY_NUM8:
                                if (!verticalLocked) {
                                    keyState &= ~8;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Code 9 raises the one-shot menu bit. Code 14 closes a shown result the same
                    // way fire does; otherwise it goes to TrackRenderer.isFinishing.
                    if (eventType == 3) {
                        if (keyCode == 9) {
                            keyState |= 0x40;
                            break;
                        }
                        if (keyCode == 14) {
                            if (resultShown) {
                                isQuit = true;
                                verticalLocked = false;
                                break;
                            }
                            TrackRenderer.isFinishing(carState);
                        }
                    }
                    break;
                case 21:
                    // Demo: fire or soft key 14 sets the fire bit, which update treats as any key.
                    if (eventType == 0 && mapKeyToGameKey(keyCode) == KEY_NUM5 || eventType == 3 && keyCode == 14) {
                        keyState |= 0x10;
                    }
                    break;
                case 22:
                    {
                        int gameKey = mapKeyToGameKey(keyCode);
                        // Select screen soft keys: 0 confirms, 5 goes back, 1 closes the intro.
                        if (eventType == 3) {
                            if (keyCode == 0) {
                                confirmPressed = true;
                                break;
                            }
                            if (keyCode == 5) {
                                backPressed = true;
                                break;
                            }
                            if (keyCode == 1) {
                                closePressed = true;
                            }
                            break;
                        }
                        if (eventType == 0) {
                            // With the dialog open, keys go to the dialog only, and fire closes it
                            // once leftSoftKey is not -1.
                            if (dialogOpen) {
                                GameMidlet.handleMenuKey(introBox, keyCode, eventType);
                                if (gameKey == KEY_NUM5 && leftSoftKey != -1) {
                                    closePressed = true;
                                }
                                break;
                            }
                            if (selectPage == 1) {
                                // Fire confirms only when leftSoftKey is not -1.
                                if (gameKey == KEY_NUM5 && leftSoftKey != -1) {
                                    confirmPressed = true;
                                    break;
                                }
                                if (gameKey != KEY_NUM2 && gameKey != KEY_NUM8) {
                                    // With cheats on, the raw 0 key asks update to unlock
                                    // everything.
                                    if (isCheat && keyCode == KEY_NUM0) {
                                        unlockAllPressed = true;
                                    }
                                    break;
                                }
                                // Up and down move the chapter within 1 to 9 and retitle the
                                // dialog.
                                if (gameKey == KEY_NUM2) {
                                    if (chapter > 1) {
                                        chapter--;
                                        updateLabel();
                                        redrawPending = true;
                                    }
                                    break;
                                }
                                if (gameKey == KEY_NUM8 && chapter < 9) {
                                    chapter++;
                                    updateLabel();
                                    redrawPending = true;
                                }
                                break;
                            }
                            if (selectPage == 2) {
                                if (gameKey == KEY_NUM5 && leftSoftKey != -1) {
                                    confirmPressed = true;
                                    break;
                                }
                                if (gameKey != KEY_NUM2 && gameKey != KEY_NUM8) {
                                    // With cheats on, the 0 key asks update to unlock the chapter
                                    // up to the selected level.
                                    if (isCheat && keyCode == KEY_NUM0) {
                                        unlockChapterPressed = true;
                                    }
                                    break;
                                }
                                // Up and down move the level within 1 to 11.
                                if (gameKey == KEY_NUM2) {
                                    if (level > 1) {
                                        level--;
                                        updateLabel();
                                        redrawPending = true;
                                    }
                                    break;
                                }
                                if (gameKey == KEY_NUM8 && level < 11) {
                                    level++;
                                    updateLabel();
                                    redrawPending = true;
                                }
                            }
                        }
                        break;
                    }
                case 23:
                    {
                        int gameKey = mapKeyToGameKey(keyCode);
                        // On the result list, fire or soft keys 0 and 1 set the fire bit while
                        // pendingCount is 0 or less, and soft key 5 sets the back bit.
                        if ((eventType == 0 && gameKey == KEY_NUM5 || eventType == 3 && (keyCode == 1 || keyCode == 0)) && 0 >= pendingCount) {
                            keyState |= 0x10;
                            break;
                        }
                        if (eventType == 3 && keyCode == 5) {
                            keyState |= 0x20;
                        }
                        break;
                    }
                case 24:
                case 25:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 65551:
                    // Menu screens pass keys on to GameMidlet.
                    GameMidlet.handleKey(keyCode, eventType);
                    break;
                default:
                    break;
            }
        }
        if (currentScreen == 28 || currentScreen == 38 || currentScreen == 27 || currentScreen == 26 || currentScreen == 65553
                || currentScreen == 65552 || currentScreen == 37 || currentScreen == 29 || currentScreen == 36) {
            GameMidlet.handleKey(keyCode, eventType);
        }
    }

    private static int update(int delta) {
        // Pause freezes everything but the pause menu and its timer.
        if (isPause) {
            pauseTimer += delta;
            GameMidlet.updateMenu(pauseMenu, delta);
            return 0;
        }
        totalTime += delta;
        if (resultShown) {
            resultTime += delta;
        }
        if (currentScreen == 18) {
            hintClock += delta;
            // Hint 1 fires once help 0 is shown and hint 1 is not, after hintClock passes 1000. Hint
            // 2 waits for phase 1, hintClock above 2000 and throttleUsed.
            if (!helpShown[1] && helpShown[0] && (phase == 1 || phase == 0) && hintClock > 1000) {
                throttleUsed = false;
                TrackRenderer.showHint(1);
            } else if (!helpShown[2]) {
                if (phase == 1 && hintClock > 2000 && throttleUsed) {
                    brakeUsed = false;
                    TrackRenderer.showHint(2);
                }
            } else {
                // Shows help 7 when entry 18 of carState[7] is non-zero and the difference of entries
                // 20 and 18, times 20, exceeds 500. For example, 10 and 36 give 520.
                if (!helpShown[7] && ((int[]) carState[7])[18] != 0
                        && (((int[]) carState[7])[20] - ((int[]) carState[7])[18]) * 20 > 500) {
                    showHelpText(7, true);
                } else if (!helpShown[10] && phase == 1 && threeStepRankImproved) {
                    showHelpText(10, true);
                }
            }
        } else if (currentScreen == 23 && !helpShown[12]) {
            // Screen 23 shows help 12 on the first visit.
            showHelpText(12, true);
        }
        switch (currentScreen) {
            case 18:
                {
                    // throttleHeld and brakeHeld follow the right and left bits. The first right press sets
                    // throttleUsed, and the first left press after it sets brakeUsed. Each
                    // restarts hintClock and the hint timer, so the next hint waits its full
                    // delay.
                    throttleHeld = (keyState & 2) != 0;
                    brakeHeld = (keyState & 1) != 0;
                    if (throttleHeld && !throttleUsed) {
                        throttleUsed = true;
                        hintClock = 0;
                        TrackRenderer.hintTimer = 0;
                    }
                    if (brakeHeld && !brakeUsed && throttleUsed) {
                        brakeUsed = true;
                        hintClock = 0;
                        TrackRenderer.hintTimer = 0;
                    }
                    // With isCheat set in playerCount 1, up and down force a win or a loss on this
                    // tick.
                    if (isCheat) {
                        if (playerCount == 1 && (keyState & 4) != 0) {
                            isForceWin = true;
                        }
                        if (playerCount == 1 && (keyState & 8) != 0) {
                            isForceLost = true;
                        }
                    }
                    // updateRide gives 2 for a crash, and 1 when a replay ends or 2000 ms after
                    // finishing.
                    int result = updateRide(delta);
                    // A forced result or a quit replaces whatever updateRide returned with 1.
                    if (isForceWin || isForceLost || isQuit) {
                        isQuit = false;
                        result = 1;
                    }
                    // A crash on the same tick as a forced result or a quit still counts as a
                    // retry.
                    if (result == 1 && retryPending) {
                        result = 2;
                    }
                    retryPending = false;
                    switch (result) {
                        case 1:
                            // Result 1 takes two passes in playerCount 1. The first freezes score and
                            // top speed and shows the result; the second, after fire or code 14,
                            // records it.
                            if (playerCount == 1) {
                                if (!resultShown) {
                                    resultShown = true;
                                    runScore = getRideScore();
                                    // The top speed counts only when the train has not crashed; a crashed
                                    // train stores 0.
                                    runTopSpeed = !TrackRenderer.isCrashed(carState) ? ((int[]) carState[7])[11] : 0;
                                    startReplay(false);
                                    verticalLocked = false;
                                    updateSoftKeys();
                                    resultTime = 0;
                                    break;
                                }
                                resultShown = false;
                                restarted = false;
                                threeStepRankImproved = false;
                                if (!skipResults) {
                                    selectPage = 1;
                                    unlockNextChapter();
                                    // The level counts as completed unless unlockChapterPressed is
                                    // set, and completing the highest reached level opens the
                                    // next: levelReached 4 with level 4 raises both to 5.
                                    if (!unlockChapterPressed) {
                                        completed[chapter - 1][level - 1] = 1;
                                        if (levelReached[chapter - 1] < 11 && level == levelReached[chapter - 1]) {
                                            levelReached[chapter - 1]++;
                                            level++;
                                        }
                                    }
                                    int timeRankBefore = getThreeStepRank();
                                    int scoreRankBefore = getTwoStepRank();
                                    if (isForceWin) {
                                        // Forced results replace the score: with a par of 1000, a
                                        // forced win scores 600 and a forced loss 1000.
                                        runScore = TrackRenderer.parScores[chapterIndex][levelIndex] * 3 / 5;
                                        isForceWin = false;
                                    }
                                    if (isForceLost) {
                                        runScore = TrackRenderer.parScores[chapterIndex][levelIndex];
                                        isForceLost = false;
                                    }
                                    // Only a higher score replaces the stored best.
                                    bestScoreHere = levelScores[chapterIndex][levelIndex];
                                    if (runScore > bestScoreHere) {
                                        levelScores[chapterIndex][levelIndex] = runScore;
                                    }
                                    // levelTopSpeeds keeps the higher top speed.
                                    if (levelTopSpeeds[chapterIndex][levelIndex] < runTopSpeed) {
                                        levelTopSpeeds[chapterIndex][levelIndex] = runTopSpeed;
                                    }
                                    int timeRankAfter = getThreeStepRank();
                                    int scoreRankAfter = getTwoStepRank();
                                    pathLength = 0;
                                    // Ranks are compared before and after, so a rise arms help 10
                                    // or the text shown on screen 23.
                                    threeStepRankImproved = timeRankBefore < timeRankAfter;
                                    levelMessagePending = scoreRankBefore < scoreRankAfter;
                                    // Once the last level is done, reveal the next hidden slot
                                    boolean finalLevelDone = false;
                                    int row = 0;
                                    // The scan does nothing until the last level of the last
                                    // chapter is completed. After that, the first unrevealed slot
                                    // it meets reveals the next unrevealed level of the current
                                    // chapter, or level 0 of the next chapter, moves chapterIndex
                                    // and levelIndex there and stops, so at most one slot opens
                                    // per result.
                                    scan: while (row != 9) {
                                        int col = 0;
                                        while (true) {
                                            if (col == 11) {
                                                row++;
                                                continue scan;
                                            }
                                            if (finalLevelDone && !revealed[row][col]) {
                                                slotFound = false;
                                                for (int i = 0; i < 11; i++) {
                                                    if (!revealed[chapterIndex][i]) {
                                                        revealed[chapterIndex][i] = true;
                                                        nextChapter = chapterIndex;
                                                        nextLevel = i;
                                                        slotFound = true;
                                                        break;
                                                    }
                                                }
                                                if (!slotFound && chapterIndex < 8 && !revealed[chapterIndex + 1][0]) {
                                                    revealed[chapterIndex + 1][0] = true;
                                                    nextLevel = 0;
                                                    nextChapter = chapterIndex + 1;
                                                    slotFound = true;
                                                }
                                                path[pathLength++] = nextLevel;
                                                if (slotFound) {
                                                    slotFound = false;
                                                    chapterIndex = nextChapter;
                                                    levelIndex = nextLevel;
                                                }
                                                break;
                                            }
                                            finalLevelDone = completed[8][10] != 0;
                                            col++;
                                        }
                                        break;
                                    }
                                    // gameFinished stays false once everything is unlocked.
                                    if (!allUnlocked) {
                                        gameFinished = completed[8][10] != 0;
                                    } else {
                                        gameFinished = false;
                                    }
                                    // allPerfect needs getStars of at least 5 on all 99 levels and
                                    // is computed only before perfectAwarded. The scan stops at
                                    // the first level that falls short.
                                    if (!perfectAwarded) {
                                        allPerfect = true;
                                        stars: for (int i = 0; i < 9; i++) {
                                            for (int j = 0; j < 11; j++) {
                                                if (getStars(i, j) < 5) {
                                                    allPerfect = false;
                                                    break stars;
                                                }
                                            }
                                        }
                                    } else {
                                        allPerfect = false;
                                    }
                                    // Run bests are folded into the lifetime bests before saving.
                                    if (peakSpeed > bestPeakSpeed) {
                                        bestPeakSpeed = peakSpeed;
                                    }
                                    if (lastScore > bestLastScore) {
                                        bestLastScore = lastScore;
                                    }
                                    if (peakAdvance > bestPeakAdvance) {
                                        bestPeakAdvance = peakAdvance;
                                    }
                                    saveProgress();
                                    return 2;
                                }
                                return 2;
                            }
                            return 2;
                        case 2:
                            // A retry counts against the level's levelRetries.
                            levelRetries[chapterIndex][levelIndex]++;
                            return 4;
                        default:
                            break;
                    }
                    // turnTimer runs only when timerFlag is set and no result ended the tick.
                    if (timerFlag != 0) {
                        turnTimer += delta;
                    }
                    // The menu bit is cleared as it is reported, so one press gives one 1.
                    if ((keyState & 0x40) != 0) {
                        keyState ^= 0x40;
                        return 1;
                    }
                    return 0;
                }
            case 21:
                {
                    demoTime += delta;
                    // Returns 2 as soon as any key bit is held or updateRide reports non-zero.
                    if (updateRide(delta) == 0 && keyState == 0) {
                        return 0;
                    }
                    return 2;
                }
            case 22:
                {
                    // A changed selection retitles the dialog and then rebuilds the soft keys.
                    if (redrawPending) {
                        updateLabel();
                        redrawPending = false;
                        // the soft keys follow the new selection: Select only while it is unlocked
                        reloadPending = true;
                    }
                    if (reloadPending) {
                        reloadPending = false;
                        updateSelectSoftKeys();
                    }
                    if (dialogOpen) {
                        if (closePressed) {
                            closePressed = false;
                            dialogOpen = false;
                            redrawPending = true;
                        }
                    } else if (selectPage == 1) {
                        if (confirmPressed) {
                            confirmPressed = false;
                            redrawPending = true;
                            int chapterSlot;
                            // The level page opens at level 1 when the next chapter is unlocked,
                            // otherwise at the highest level reached. Example: chapter 2 with
                            // chapter 3 locked and levelReached[1] = 5 opens at level 5.
                            if ((chapterSlot = chapter - 1) < 8) {
                                if (chapterUnlocked[chapterSlot + 1] != 0) {
                                    level = 1;
                                } else {
                                    level = levelReached[chapterSlot];
                                }
                            } else if (chapterSlot == 8) {
                                if (allUnlocked) {
                                    level = 1;
                                } else {
                                    level = levelReached[chapterSlot];
                                }
                            }
                            resetDialogScroll();
                            selectPage = 2;
                        } else {
                            if (backPressed) {
                                backPressed = false;
                                // With teamMode set it leaves without saving; otherwise progress is
                                // saved first.
                                if (teamMode) {
                                    return -3;
                                }
                                saveProgress();
                                return 7;
                            }
                            // Cheat unlock of everything: all chapters open, all levels completed,
                            // empty scores set to 100 and the theme moved to 8; the 8 returned
                            // passes through tickScreen.
                            if (unlockAllPressed) {
                                unlockAllPressed = false;
                                for (int i = 0; i < 9; i++) {
                                    chapterUnlocked[i] = 1;
                                }
                                for (int i = 0; i < 9; i++) {
                                    levelReached[i] = 11;
                                }
                                for (int i = 0; i < 9; i++) {
                                    for (int j = 0; j < 11; j++) {
                                        completed[i][j] = 1;
                                        if (levelScores[i][j] == 0) {
                                            levelScores[i][j] = 100;
                                        }
                                    }
                                }
                                allUnlocked = true;
                                themeIndex = 8;
                                return 8;
                            }
                        }
                    } else if (selectPage == 2) {
                        if (confirmPressed) {
                            confirmPressed = false;
                            // A confirmed level sets the 0-based indices the level load reads, and
                            // 6 is returned through tickScreen.
                            levelChosen = true;
                            chapterIndex = chapter - 1;
                            levelIndex = level - 1;
                            return 6;
                        }
                        if (backPressed) {
                            backPressed = false;
                            redrawPending = true;
                            updateDialog(welcomeText);
                            selectPage = 1;
                        } else if (unlockChapterPressed) {
                            unlockChapterPressed = false;
                            // Cheat unlock up to the selected level: levelReached rises to level +
                            // 1, at most 11, and levels 1 to level are completed with 100 for
                            // empty scores. Example: level 4 with levelReached 2 gives
                            // levelReached 5 and completes levels 1 to 4.
                            if (levelReached[chapter - 1] < level + 1) {
                                if (level == 11) {
                                    levelReached[chapter - 1] = level;
                                } else {
                                    levelReached[chapter - 1] = level + 1;
                                }
                            }
                            for (int i = 0; i < level; i++) {
                                completed[chapter - 1][i] = 1;
                                if (levelScores[chapter - 1][i] == 0) {
                                    levelScores[chapter - 1][i] = 100;
                                }
                            }
                            if (level == 11) {
                                completed[chapter - 1][10] = 1;
                            }
                            // The same finish and perfect checks as for a recorded result follow.
                            unlockNextChapter();
                            if (!allUnlocked) {
                                gameFinished = completed[8][10] != 0;
                            } else {
                                gameFinished = false;
                            }
                            if (!perfectAwarded) {
                                allPerfect = true;
                                for (int i = 0; i < 9; i++) {
                                    for (int j = 0; j < 11; j++) {
                                        if (getStars(i, j) < 5) {
                                            allPerfect = false;
                                            return 8;
                                        }
                                    }
                                }
                                return 8;
                            }
                            allPerfect = false;
                            return 8;
                        }
                    }
                    // The dialog animates only while open, while advanceDialog runs every
                    // tick.
                    if (dialogOpen) {
                        GameMidlet.updateMenu(introBox, delta);
                    }
                    advanceDialog(delta);
                    return -1;
                }
            case 23:
                // The result list animates; the back bit wins over the fire bit, and each is
                // cleared as it is reported.
                trackRenderer.advanceMenu(delta);
                if ((keyState & 0x20) != 0) {
                    keyState ^= 0x20;
                    return 3;
                }
                if ((keyState & 0x10) != 0) {
                    keyState ^= 0x10;
                    return 2;
                }
                return 0;
            case 24:
            case 25:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 65551:
                // Menu screens take GameMidlet's result as their own.
                return GameMidlet.update(delta);
            case 65550:
                return 0;
            default:
                // Only the states that handleScreenKey forwards to GameMidlet are updated by it; any
                // other state does nothing.
                if (currentScreen != 28 && currentScreen != 38 && currentScreen != 27 && currentScreen != 26 && currentScreen != 65553
                        && currentScreen != 65552 && currentScreen != 37 && currentScreen != 29 && currentScreen != 36) {
                    return 0;
                }
                return GameMidlet.update(delta);
        }
    }

    private static void saveProgress() {
        // Nothing is saved while cheats are on.
        if (isCheat) {
            return;
        }
        // A write buffer in stream mode: slot 2 the byte stream, slot 4 the DataOutputStream over
        // it, and slot 5 flag 0 false.
        Object[] record = new Object[6];
        GameMidlet.initBuffer(record);
        record[2] = new ByteArrayOutputStream();
        record[4] = new DataOutputStream((ByteArrayOutputStream) record[2]);
        ((boolean[]) record[5])[0] = false;
        Object[] writer = writeProgressHeader(record);
        // Same order as loadStep group 4 reads: 99 entries of five ints and a revealed byte, four
        // flag bytes, 16 help bytes and six ints.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                GameMidlet.writeInt(writer, levelScores[i][j]);
                GameMidlet.writeInt(writer, levelTopSpeeds[i][j]);
                GameMidlet.writeInt(writer, levelAirTimes[i][j]);
                GameMidlet.writeInt(writer, levelRetries[i][j]);
                GameMidlet.writeInt(writer, levelAttempts[i][j]);
                GameMidlet.writeByte(writer, revealed[i][j] ? 1 : 0);
            }
        }
        GameMidlet.writeByte(writer, allUnlocked ? 1 : 0);
        GameMidlet.writeByte(writer, showTutorial ? 1 : 0);
        GameMidlet.writeByte(writer, perfectAwarded ? 1 : 0);
        GameMidlet.writeByte(writer, pendingCount);
        for (int i = 0; i < 16; i++) {
            GameMidlet.writeByte(writer, helpShown[i] ? 1 : 0);
        }
        GameMidlet.writeInt(writer, rideTime);
        GameMidlet.writeInt(writer, distanceDriven);
        GameMidlet.writeInt(writer, bonusPoints);
        GameMidlet.writeInt(writer, bestLastScore);
        GameMidlet.writeInt(writer, bestPeakSpeed);
        GameMidlet.writeInt(writer, bestPeakAdvance);
        byte[] data = null;
        if (writer != null) {
            // Either a fixed byte buffer (with length and offset) or the growing stream
            if (((boolean[]) writer[5])[0]) {
                if (((int[]) writer[3])[1] == 0 && ((int[]) writer[3])[0] == ((byte[]) writer[1]).length) {
                    data = (byte[]) writer[1];
                } else {
                    data = new byte[((int[]) writer[3])[0]];
                    System.arraycopy(writer[1], ((int[]) writer[3])[1], data, 0, ((int[]) writer[3])[0]);
                }
            } else {
                data = ((ByteArrayOutputStream) writer[2]).toByteArray();
            }
        }
        // Slot 0, so disableSaving stops this write.
        saveRecord("c", data, 0);
    }

    /**
     * Starts a new save: chapter 1 open with level 1 reachable, slot [0][0] revealed, every score
     * and statistic zeroed and the intro shown again, then writes it.
     */
    private static void resetProgress() {
        dialogOpen = true;
        chapter = 1;
        chapterUnlocked = new int[9];
        for (int i = 0; i < chapterUnlocked.length; i++) {
            if (i == 0) {
                chapterUnlocked[i] = 1;
            } else {
                chapterUnlocked[i] = 0;
            }
        }
        levelReached = new int[11];
        for (int i = 0; i < levelReached.length; i++) {
            if (i == 0) {
                levelReached[i] = 1;
            } else {
                levelReached[i] = 0;
            }
        }
        completed = new int[9][11];
        for (int i = 0; i < completed.length; i++) {
            for (int j = 0; j < completed[i].length; j++) {
                completed[i][j] = 0;
            }
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                levelScores[i][j] = 0;
                levelTopSpeeds[i][j] = 0;
                levelAirTimes[i][j] = 0;
                levelRetries[i][j] = 0;
                levelAttempts[i][j] = 0;
                revealed[i][j] = false;
            }
        }
        themeIndex = 0;
        allUnlocked = false;
        // showTutorial is written to the record, so a later read of it sees a new save.
        showTutorial = true;
        perfectAwarded = false;
        allPerfect = false;
        threeStepRankImproved = false;
        levelMessagePending = false;
        revealed[0][0] = true;
        for (int i = 0; i < 16; i++) {
            helpShown[i] = false;
        }
        rideTime = 0;
        distanceDriven = 0;
        bonusPoints = 0;
        bestLastScore = 0;
        bestPeakSpeed = 0;
        bestPeakAdvance = 0;
        slotFound = true;
        nextChapter = 0;
        chapterIndex = 0;
        levelIndex = 0;
        pendingCount = 0;
        throttleUsed = false;
        brakeUsed = false;
        hintClock = 0;
        saveProgress();
    }

	private static void paintScreen(Graphics graphics) {
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		switch (currentScreen) {
		case 18:
			
			paintRide(graphics);
			// The result overlay counts the score up while resultTime runs to 5000 ms: runScore
			// 800 after 2500 ms shows 400.
			if (resultShown && !skipResults) {
				int starCount = 0;
				// Shown score scales with progress out of 5000.
				int shownScore = (resultTime * runScore) / 0x1388;
				if (shownScore > runScore) {
					shownScore = runScore;
				}
				
				// Clamped only after shownScore is computed, so this frame still uses the
				// unclamped value. shownScore has its own cap at runScore.
				if (resultTime > 0x1388) {
					resultTime = 0x1388;
				}
				
				String score = "" + shownScore;
				
				// The score text is centred on the width of four digits, then moved left by half
				// the medal width; the medal is drawn there and the digits right after it.
				int scoreX = ((canvasWidth - GameMidlet.stringWidth(DCThrillNY.numberFont,
						"0000")) >> 1);
				int scoreY = (canvasHeight>>2);

				// chapter and level are 1-based here. Reaching the track threshold gives
				// frame 2, and three fifths of it gives frame 1. With a threshold of 1000, a score
				// of 600 gives 1 and 1000 gives 2.
				if (shownScore >= TrackRenderer.parScores[chapter - 1][level - 1]) {
					starCount += 2;
				} else if (shownScore >= ((TrackRenderer.parScores[chapter - 1][level - 1]) * 3) / 5) {
					starCount += 1;
				}
				
				int halfFrameWidth = GameMidlet.getFrameWidth(medalSprite)>>1;
				scoreX -= halfFrameWidth;
				GameMidlet.setFrame(medalSprite, starCount);
				GameMidlet.drawSprite(medalSprite, graphics,scoreX ,scoreY);
				GameMidlet.drawText(DCThrillNY.numberFont, graphics, score,  
						scoreX+ halfFrameWidth, scoreY, Graphics.TOP | Graphics.LEFT);
				
			}
			break;
		case 21:
			paintRide(graphics);
			break;
		case 22:
			paintLevelSelect(graphics);
			break;
		case 23:
			trackRenderer.drawMenu(graphics, ((int[]) dialogBox[27])[36]);
			break;
			
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 65551:
			GameMidlet.drawMenus(graphics);
			break;

		default:
			break;
		}

		if (currentScreen == 24 || currentScreen == 38 || currentScreen == 28
				|| currentScreen == 27 || currentScreen == 26
				|| currentScreen == 65553 || currentScreen == 65552
				|| currentScreen == 37 || currentScreen == 29
				|| currentScreen == 36) {
			GameMidlet.drawMenus(graphics);
		}

		if (messageShown) {
			GameMidlet.drawBox(messagePopup, graphics);
		}
	}

	/**
	 * Score times 5 divided by par, done in two steps, capped at 5: with a par of 1000, a score of
	 * 600 gives 3 and 1000 or more gives 5.
	 */
	private static int getStars(int index, int stage) {
		return Math.min(5, ((levelScores[index][stage] * 2500) / TrackRenderer.parScores[index][stage]) / 0x1F4);
	}

	/**
	 * At most 55, five for each of a chapter's 11 levels.
	 */
	public static int getTotalStars(int index) {
		int total = 0;
		for (int i = 0; i < 11; i++) {
			total += getStars(index, i);
		}
		return total;
	}

	/**
	 * 2 below the first threshold, 3 below the second, 4 from there on.
	 */
	private static int getTwoStepRank() {
		int rank = 2;
		int score = getTotalScore();
		if (score < TrackRenderer.twoStepThresholds[0]) {
			rank = 2;
		}
		else if (score < TrackRenderer.twoStepThresholds[1]) {
			rank = 3;
		}
		else {
			rank = 4;
		}
		return rank;
	}

	
	private static int getThreeStepRank() {
		int rank = 2;
		int score = getTotalScore();
		// Compares the total score, not a time, against threeStepThresholds, giving 2, 4, 6 or 8.
		if (score < TrackRenderer.threeStepThresholds[0]) {
			rank = 2;
		}
		else if (score < TrackRenderer.threeStepThresholds[1]) {
			rank = 4;
		}
		else if (score < TrackRenderer.threeStepThresholds[2]) {
			rank = 6;
		}
		else {
			rank = 8;
		}
		return rank;
	}

	private static String buildStatusText() {
		return chapter + ". " + readString(difficultyTextIds[chapter - 1])
				+ " - " + readString(15) + " " + level;
	}

	public static String buildLevelLabel(int chapterNo, int levelNo) {
		// Takes 0-based level and stage and shows them 1-based, unlike buildStatusText, which uses
		// chapter and level as already 1-based.
		return (chapterNo + 1) + ". " + readString(difficultyTextIds[chapterNo]) + " - " + readString(15) + " " + (levelNo + 1);
	}

	
	private static void changeScreen(int fromScreen, int toScreen) {

		// Must be set before updateSoftKeys, which picks soft keys by currentScreen.
		currentScreen = toScreen;

		keyState = 0;

		// A shown message survives only when returning to 18 from 6 or 65541 with restarted unset.
		if (toScreen != 18 || (fromScreen != 6 && fromScreen != 65541) || restarted) {
			messageShown = false;
		}
		
		// Screens 33 and 34 keep the soft keys they had.
		if (toScreen != 33 && toScreen != 34) {
			updateSoftKeys();
		}
		
		switch (toScreen) {
		case 18:
			// A fresh entry builds a new car and shows text 20 unless phase is 2; returning from 6
			// or 65541 keeps the ride as it was.
			if (fromScreen != 6 && fromScreen != 65541) {
				
				Object[] car = new Object[9];
				TrackRenderer.initCar(car, carCount, passengerCount, TrackRenderer.trackY[0]);
				carState = car;
				trackRenderer.attachCar(carState);

				updateSoftKeys();

				if (phase != 2) {
					showMessage(readString(20));
				}

				trackRenderer.stop();

				badgeFrame = 0;
			} else {
				if (messageShown) {

					// With the start message still up, only soft key 1 is offered.
					clearSoftKeys();
					setSoftKey(1, 0);

				}

				// After a restart, coming back from 6 or 65541 unlocks up and down and shows the
				// start message again, unless phase is 2.
				if (restarted && verticalLocked) {

					if (phase != 2) {
						verticalLocked = false;
						showMessage(readString(20));
					}
				}

			}
			break;
		case 21:

			// -86 is 0xAA, so every two-bit slot holds 2. startReplay does not clear the buffer, so
			// this pattern is what the new run starts with.
			for (int i = 0; i < bitBuffer.length; i++) {
				bitBuffer[i] = -86;
			}

			startReplay(true);
			demoTime = 0;

			break;
		case 22:
			// The first visit opens the chapter page; every visit clears pending presses and asks
			// for a retitle and new soft keys.
			if (selectPage == 0) {
				selectPage = 1;
			}

			if (selectPage == 1 && allUnlocked) {
				if (chapter == -1 || chapter == 0) {
					chapter = 1;
				}
			} else if (selectPage == 2) {
				updateLabel();
			}

			backPressed = false;
			confirmPressed = false;
			reloadPending = true;
			levelChosen = false;
			redrawPending = true;
			break;
		case 23:
			// The result list gets its labels, and a pending rank rise shows text 39 once.
			trackRenderer.buildMenuLabels();
			
			if (levelMessagePending) {
				levelMessagePending = false;
				showMessage(readString(39));
			}
			break;
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 35:
		case 65551:
			GameMidlet.resetKeyState();
			break;
		case 33:

			// Screen 33 records that everything is unlocked and saves; screen 34 also marks the
			// perfect award.
			allUnlocked = true;
			gameFinished = false;
			GameMidlet.resetKeyState();

			saveProgress();
			break;
		case 34:

			allUnlocked = (perfectAwarded = true);

			GameMidlet.resetKeyState();

			saveProgress();
			break;

		default:
			break;
		}
		
		if (toScreen == 28 || toScreen == 38 || toScreen == 27
				|| toScreen == 26 || toScreen == 65553 || toScreen == 65552
				|| toScreen == 37 || toScreen == 29 || toScreen == 36) {

			// Three of these screens set a sound mode on entry.
			if (toScreen == 37) {
				GameMidlet.setSoundMode(23);
			} else if (toScreen == 29) {
				GameMidlet.setSoundMode(22);
			} else if (toScreen == 36) {
				GameMidlet.setSoundMode(24);
			}

			GameMidlet.resetKeyState();
		}
	}

	
	/**
	 * Full-screen window titled with the status text, style 3.
	 */
	public static void buildHeaderBox() {
		Object[] box = new Object[30];
		GameMidlet.initWindow(box);
		headerBox = box;

		GameMidlet.setBoxLayout(box, 1, 1, Graphics.HCENTER);
		GameMidlet.setBoxTitle(headerBox, buildStatusText(), null, Graphics.HCENTER);
		GameMidlet.setBoxStyle(headerBox, 3);

		GameMidlet.setBounds(headerBox, 0, 0,
				canvas.getWidth(), canvas.getHeight());
	}

	
	private static void showMessage(String message) {
		GameMidlet.addItem(messagePopup, 0, 1, message, null, -1);

		int preferredWidth = (canvas.getWidth() * 3) >> 2;
		GameMidlet.measureMenu(messagePopup, preferredWidth, (canvas.getHeight() * 3) >>  2);

		int marginBottom = 0;
		// Width is the screen minus 12 px and height at least three text lines; on a 240 px screen
		// the popup is 228 px wide at x 6.
		int dialogWidth = canvas.getWidth()  - 12;
		int dialogHeight = GameMidlet.measureMenu(messagePopup, dialogWidth,
				canvas.getHeight()  - (bottomInset << 1));
		dialogHeight = Math.max(dialogHeight, GameMidlet.fontHeight(DCThrillNY.textFont) * 3);

		GameMidlet.setBounds(messagePopup, (canvas.getWidth()  - dialogWidth) >> 1, (canvas.getHeight() 
				- dialogHeight) >> 1, dialogWidth, dialogHeight);
		GameMidlet.showMenu(messagePopup);

		// The timer restarts for the new message, and messageShown makes paintScreen draw messagePopup
		// on top.
		turnTimer = 0;
		messageShown = true;
	}

	
	/**
	 * Screen 18 offers key 14 while a result is shown and the train is not finishing, key 9
	 * otherwise; the demo offers 14 and the result list 1 and 5. Other screens get none.
	 */
	private static void updateSoftKeys() {
		clearSoftKeys();

		switch (currentScreen) {
		case 18:
			if (carState != null) {
				if (!TrackRenderer.isFinishing(carState) && resultShown) {
					setSoftKey(14, 0);
				} else {
					setSoftKey(9, 0);
				}
			}
			break;

		case 21:
			setSoftKey(14, 0);
			break;
		case 23:
			setSoftKey(1, 0);
			setSoftKey(5, 0);
			break;

		default:
			break;
		}
	}

	public final static int getTotalScore() {
		int totalScore = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 11; j++) {
				totalScore += levelScores[i][j];
			}
		}

		return totalScore;
	}

	private static void buildDialog(String message, boolean buttons) {
		disposeDialog();

		Object[] box = new Object[30];
		GameMidlet.initWindow(box);
		dialogBox = box;

		GameMidlet.setBoxLayout(box, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		GameMidlet.setBoxTitle(dialogBox, message, null, Graphics.HCENTER);
		if (buttons) {
			GameMidlet.setBoxStyle(dialogBox, 3);
		} else {
			GameMidlet.setBoxStyle(dialogBox, 2);
		}

		GameMidlet.setBounds(dialogBox, 0, 0,
				canvas.getWidth(), canvas.getHeight());
		GameMidlet.showMenu(dialogBox);
	}

	private static void updateDialog(String message) {
		if (dialogBox == null) {
			buildDialog(message, false);
		}

		GameMidlet.setBoxTitle(dialogBox, message, null, Graphics.HCENTER);
		GameMidlet.sizeMenu(dialogBox, canvas.getWidth() - 4, canvas.getHeight(), false);
	}

	private static void resetDialogScroll() {
		if (dialogBox != null) {
			GameMidlet.resetTextScroll(dialogBox);
		}
	}

	public static void advanceDialog(int value) {
		if (dialogBox != null) {
			GameMidlet.updateMenu(dialogBox, value);
		}
	}

	public static void paintDialog(Graphics graphics) {
		if (dialogBox != null) {
			GameMidlet.drawBox(dialogBox, graphics);
		}
	}

	public static void disposeDialog() {
		if (dialogBox != null) {
			GameMidlet.disposeWindow(dialogBox);
			dialogBox = null;
		}
	}

	
	private static int getRideScore() {
		if (!TrackRenderer.isCrashed(carState)) {
			return ((int[]) carState[7])[22];
		}

		return 0;
	}

	
	// Packs two-bit values, four to a byte.
	private static void recordInput(byte input) {
		int byteIndex = bitPosition >> 2;
		int bitIndex = bitPosition & 3;

		if (byteIndex < bitBuffer.length) {
			bitBuffer[byteIndex] |= input << (bitIndex << 1);
			bitPosition++;
		}
	}

	private static void loadLevelStep(int track, int step, int cars,
			int passengers, boolean forDemo) {

		switch (step) {
		case 0:

			carCount = cars;
			passengerCount = passengers;

			for (int i = 0; i < segmentHistory.length; i++) {
				segmentHistory[i] = -1;

			}
			break;

		case 1:

			if (trackRenderer == null) {
				trackRenderer = new TrackRenderer();
			}

			break;

		case 2:
			TrackRenderer.loadTrack(track);
			break;

		case 3:
			break;

		case 4:
			break;

		case 5:

			phase = 0;
			phaseTimer = 0;
			bitPosition = 0;
			TrackRenderer.hintTimer = 0;
			hintClock = 0;

			clearBitBuffer();
			resetBadge();

			break;

		default:
			// Steps 6 to 11 map to sprite sets 0 to 5, and larger steps load nothing.
			int spriteSet = step - 6;

			if (spriteSet < 6) {
				trackRenderer.loadSprites(spriteSet, forDemo);
			}

			break;
		}
	}

	private static void clearBitBuffer() {
		for (int i = 0; i < bitBuffer.length; i++) {
			bitBuffer[i] = 0;
		}
	}

	private static void startReplay(boolean demo) {
		bitPosition = 0;

		// Keeps the bit buffer, unlike resetRound, which clears it.
		phase = demo ? 4 : 2;
		phaseTimer = 0;
		
		Object[] car = new Object[9];
		TrackRenderer.initCar(car, carCount, passengerCount, TrackRenderer.trackY[0]);
		carState = car;
		trackRenderer.attachCar(carState);
	}

	
	private static void resetRound() {
		bitPosition = 0;
		clearBitBuffer();
		phase = 0;
		phaseTimer = 0;
		
		Object[] car = new Object[9];
		TrackRenderer.initCar(car, carCount, passengerCount, TrackRenderer.trackY[0]);
		carState = car;
		trackRenderer.attachCar(carState);
		
		resetBadge();
	}

	/**
	 * Advances the race by deltaMs using fixed 20 ms steps and returns 0 to continue, 1 when the
	 * run ends without finishing and 2 when the ride is over with the train crashed.
	 */
	private static int updateRide(final int deltaMs) {

		phaseTimer += deltaMs;
		if ((phase == 3) || (phase == 1) || (phase == 2)
				|| (phase == 4)) {
			// [36] and [37] hold the head position before each step, and the playerCount 1 distance
			// statistic is measured from them.
			((int[]) carState[7])[17] += deltaMs;
			((int[]) carState[7])[15] = ((int[]) carState[7])[14];
			// run fixed 20 ms physics steps until the simulation catches up
			while (((int[]) carState[7])[17] > ((int[]) carState[7])[16]) {
				((int[]) carState[7])[36] = ((int[]) carState[3])[0];
				((int[]) carState[7])[37] = ((int[]) carState[4])[0];
				// Recording packs brakeHeld into bit 0 and throttleHeld into bit 1, which is the same layout
				// the replay branch decodes.
				if (phase == 1) {
					int input = 0;
					if (brakeHeld) {
						input = 1;
					}
					if (throttleHeld) {
						input |= 2;
					}
					recordInput((byte) input);
					brakeInput = brakeHeld;
					throttleInput = throttleHeld;
				} else if ((phase == 2) || (phase == 4)) {

					// replay: two input bits per step, four steps per byte
					byte input;
					final int bitPosSnapshot = bitPosition;
					final int byteIndex = bitPosSnapshot >> 2;
					final int bitIndex = bitPosSnapshot & 3;
					if (byteIndex < bitBuffer.length) {
						input = (byte) ((bitBuffer[byteIndex] >> (bitIndex << 1)) & 3);
						++bitPosition;
					} else {
						// Past the end of the recording, the value 1 is replayed: brakeHeld held and
						// throttleHeld released.
						input = 1;
					}
					brakeInput = (input & 1) != 0;
					throttleInput = (input & 2) != 0;
				} else if (phase == 3) {
					recordInput((byte) 1);
					brakeInput = true;
					throttleInput = false;
				} else {
					brakeInput = false;
					throttleInput = false;
				}

				((boolean[]) carState[8])[3] = throttleInput;
				((boolean[]) carState[8])[4] = brakeInput;

				((int[]) carState[7])[20]++;
				((int[]) carState[7])[21] = ((int[]) carState[7])[22];
				if (((int[]) carState[7])[19] == 1) {
					((int[]) carState[7])[7] += 448;
					((int[]) carState[7])[6] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[6] >> 10;
					((int[]) carState[7])[7] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[7] >> 10;
					TrackRenderer.updateSpeed(carState);
					for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
						((int[]) carState[3])[i] += ((int[]) carState[7])[6];
						((int[]) carState[4])[i] += ((int[]) carState[7])[7];
						((int[]) carState[5])[i]++;
						while (((int[]) carState[5])[i] > 360) {
							((int[]) carState[5])[i] -= 360;
						}
					}
				} else if (((int[]) carState[7])[19] != 2) {
					// move on to the next track segment while the car is past its start point
					while (true) {
						final int next = ((int[]) carState[6])[0] + 1;
						final int aheadX = TrackRenderer.trackX[next] - ((int[]) carState[3])[0] >> 2;
						final int aheadY = TrackRenderer.trackY[next] - ((int[]) carState[4])[0] >> 2;
						int ahead;
						if (((boolean[]) carState[8])[1] && ((int[]) carState[7])[9] < 0) {
							ahead = aheadX;
						} else {
							ahead = -(aheadX * ((int[]) carState[7])[9] >> 12)
									+ (aheadY * ((int[]) carState[7])[8] >> 12);
						}
						if (ahead >= 0) {
							break;
						}
						((int[]) carState[6])[0]++;
						final int passed = ((int[]) carState[6])[0];
						final int segDx = TrackRenderer.trackX[passed + 1] - TrackRenderer.trackX[passed];
						final int segDy = TrackRenderer.trackY[passed + 1] - TrackRenderer.trackY[passed];
						final int length = TrackRenderer.hypot(segDx, segDy);
						((int[]) carState[7])[8] = TrackRenderer.fixedDivide(segDy, length);
						((int[]) carState[7])[9] = TrackRenderer.fixedDivide(-segDx, length);
					}
					((int[]) carState[7])[7] += 448;
					final int segment = ((int[]) carState[6])[0];
					final int relX = ((int[]) carState[3])[0] - TrackRenderer.trackX[segment] >> 4;
					final int relY = ((int[]) carState[4])[0] - TrackRenderer.trackY[segment] >> 4;
					final int height = (relX * ((int[]) carState[7])[8] >> 12)
							+ (relY * ((int[]) carState[7])[9] >> 12);
					((boolean[]) carState[8])[0] = height <= 0;
					if (!((boolean[]) carState[8])[0]) {
						((int[]) carState[7])[13]++;
						if (((int[]) carState[7])[8] <= 0 && ((int[]) carState[7])[9] >= 0
								&& ((int[]) carState[7])[13] * 20 > 300) {
							((int[]) carState[7])[19] = 1;
							((int[]) carState[7])[20] = 0;
							for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
								TrackRenderer.spawnParticle(carState, i, false);
								((byte[]) carState[2])[i] = 0;
							}
						}
					} else {
						if (((int[]) carState[7])[13] * 20 > 500) {
							((boolean[]) carState[8])[2] = true;
							if (((int[]) carState[5])[0] <= -50
									&& TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1] >= -4
									&& TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1] <= 4) {
								TrackRenderer.wreckAllCars(carState);
							} else if (((boolean[]) carState[8])[4]) {
								((boolean[]) carState[8])[9] = true;
								((int[]) carState[7])[39] = ((int[]) carState[4])[0];
							}
						}
						if (TrackRenderer.isPointHidden(segment)) {
							((int[]) carState[7])[19] = 1;
							((int[]) carState[7])[20] = 0;
							for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
								TrackRenderer.spawnParticle(carState, i, false);
								((byte[]) carState[2])[i] = 0;
							}
							((boolean[]) carState[8])[0] = false;
						}
						if (levelAirTimes[chapterIndex][levelIndex] < ((int[]) carState[7])[13] * 20) {
							levelAirTimes[chapterIndex][levelIndex] = ((int[]) carState[7])[13] * 20;
						}
						((int[]) carState[7])[13] = 0;
					}
					((boolean[]) carState[8])[5] = false;
					((boolean[]) carState[8])[1] = height > 1200;
					if (!((boolean[]) carState[8])[1]) {
						int thrust = 0;
						if (((boolean[]) carState[8])[3]) {
							thrust = ((int[]) carState[7])[8] < -1500 ? ((int[]) carState[7])[0]
									: ((int[]) carState[7])[1];
						} else if (((boolean[]) carState[8])[4] && ((int[]) carState[7])[9] < 0) {
							thrust = -((int[]) carState[7])[3];
							((boolean[]) carState[8])[5] = true;
						}
						if (-((int[]) carState[7])[9] * ((int[]) carState[7])[6]
								+ ((int[]) carState[7])[8] * ((int[]) carState[7])[7] <= 0
								&& ((int[]) carState[7])[9] < 0) {
							if (TrackRenderer.isPointHidden(segment)) {
								((int[]) carState[7])[19] = 1;
								((int[]) carState[7])[20] = 0;
								for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
									TrackRenderer.spawnParticle(carState, i, false);
									((byte[]) carState[2])[i] = 0;
								}
							} else {
								if (((int[]) carState[7])[10] > -((int[]) carState[7])[4]) {
									TrackRenderer.wreckAllCars(carState);
								}
								((int[]) carState[7])[6] = 0;
								((int[]) carState[7])[7] = 0;
								((int[]) carState[7])[10] = 0;
								if (thrust > 0) {
									((int[]) carState[7])[6] -= thrust * ((int[]) carState[7])[9] >> 6;
									((int[]) carState[7])[7] += thrust * ((int[]) carState[7])[8] >> 6;
									TrackRenderer.updateSpeed(carState);
								}
							}
						} else {
							((int[]) carState[7])[6] -= thrust * ((int[]) carState[7])[9] >> 6;
							((int[]) carState[7])[7] += thrust * ((int[]) carState[7])[8] >> 6;
							TrackRenderer.updateSpeed(carState);
							if (((int[]) carState[7])[10] < 5120 && thrust < 0) {
								((int[]) carState[7])[6] = 0;
								((int[]) carState[7])[7] = 0;
								((int[]) carState[7])[10] = 0;
							}
						}
						((int[]) carState[5])[0] = TrackRenderer.lerpAngle(
								TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1],
								((int[]) carState[5])[0], 1024);
					} else {
						((int[]) carState[5])[0] = TrackRenderer.lerpAngle(
								TrackRenderer.headingOf(((int[]) carState[7])[6], ((int[]) carState[7])[7],
										((int[]) carState[5])[0]),
								((int[]) carState[5])[0], 256);
					}
					if (((boolean[]) carState[8])[9]
							&& (((int[]) carState[7])[19] == 1 || ((int[]) carState[7])[19] == 2)) {
						((boolean[]) carState[8])[9] = false;
					}

					int pushX = 0;
					int pushY = 0;

					if (((boolean[]) carState[8])[9]) {
						int slope;
						if ((slope = TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1]) < 0) {
							((int[]) carState[7])[39] = ((int[]) carState[4])[0];
						}
						if (slope < 10 && slope > -10) {
							if (((boolean[]) carState[8])[3]) {
								((boolean[]) carState[8])[9] = false;
							}
						} else {
							((boolean[]) carState[8])[9] = false;
						}
					}

					if (((boolean[]) carState[8])[0]) {
						final int normalSpeed = (((int[]) carState[7])[6] * ((int[]) carState[7])[8] >> 12)
								+ (((int[]) carState[7])[7] * ((int[]) carState[7])[9] >> 12);
						// landing after a long jump
						if (((boolean[]) carState[8])[2]) {
							if (normalSpeed < ((int[]) carState[7])[5]) {
								TrackRenderer.wreckAllCars(carState);
							} else if (normalSpeed < ((int[]) carState[7])[4]) {
								if (((int[]) carState[7])[14] > 1) {
									((int[]) carState[7])[14]--;
									((int[]) carState[7])[24] = 200;
									TrackRenderer.spawnParticle(carState, ((int[]) carState[7])[14], true);
									((int[]) carState[7])[18] = ((int[]) carState[7])[20];
								} else {
									((int[]) carState[7])[18] = 0;
								}
							} else {
								((int[]) carState[7])[18] = 0;
							}
							((boolean[]) carState[8])[2] = false;
						}
						((int[]) carState[7])[12] -= normalSpeed < 0 ? normalSpeed >> 4 : 0;
						if (normalSpeed < 1024) {
							final int depth = normalSpeed - 640;
							pushX = 0 - (depth * ((int[]) carState[7])[8] >> 12);
							pushY = 0 - (depth * ((int[]) carState[7])[9] >> 12);
						}
					}

					((int[]) carState[7])[12] -= ((int[]) carState[7])[12] >> 4;
					((int[]) carState[7])[6] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[6] >> 10;
					((int[]) carState[7])[7] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[7] >> 10;
					TrackRenderer.updateSpeed(carState);
					((int[]) carState[3])[0] += ((int[]) carState[7])[6];
					((int[]) carState[4])[0] += ((int[]) carState[7])[7];
					((int[]) carState[7])[6] += pushX;
					((int[]) carState[7])[7] += pushY;

					// keep the car on the track surface
					if (((boolean[]) carState[8])[0]) {
						final int seg = ((int[]) carState[6])[0];
						final int offX = ((int[]) carState[3])[0] - TrackRenderer.trackX[seg];
						final int offY = ((int[]) carState[4])[0] - TrackRenderer.trackY[seg];
						if (((int[]) carState[7])[9] < 0) {
							final int prevDx = TrackRenderer.trackX[seg] - TrackRenderer.trackX[seg - 1];
							final int prevDy = TrackRenderer.trackY[seg] - TrackRenderer.trackY[seg - 1];
							if (Math.abs(prevDx) > Math.abs(prevDy)) {
								final int ratio = TrackRenderer.fixedDivide(offX, prevDx);
								((int[]) carState[4])[0] = TrackRenderer.trackY[seg]
										+ TrackRenderer.fixedMultiply(ratio, prevDy);
							} else {
								final int ratio = TrackRenderer.fixedDivide(offY, prevDy);
								((int[]) carState[3])[0] = TrackRenderer.trackX[seg]
										+ TrackRenderer.fixedMultiply(ratio, prevDx);
							}
						} else {
							int penetration;
							if ((penetration = (offX * ((int[]) carState[7])[8] >> 12)
									+ (offY * ((int[]) carState[7])[9] >> 12)) < 0) {
								((int[]) carState[3])[0] -= penetration * ((int[]) carState[7])[8] >> 12;
								((int[]) carState[4])[0] -= penetration * ((int[]) carState[7])[9] >> 12;
							}
						}
					}

					// trail of points followed by the trailing body parts (ring of 5)
					final int distX = ((int[]) carState[3])[0]
							- ((int[][]) carState[0])[((int[]) carState[7])[38]][0] >> 6;
					final int distY = ((int[]) carState[4])[0]
							- ((int[][]) carState[0])[((int[]) carState[7])[38]][1] >> 6;
					int distance;
					if ((distance = TrackRenderer.isqrt(distX * distX + distY * distY)) > 81920) {
						final int oldX = ((int[][]) carState[0])[((int[]) carState[7])[38]][0] >> 12;
						final int oldY = ((int[][]) carState[0])[((int[]) carState[7])[38]][1] >> 12;
						((int[]) carState[7])[38] = (((int[]) carState[7])[38] + 1) % 5;
						final int weight = 81920 / (distance >> 12);
						final int oldWeight = 4096 - weight;
						((int[][]) carState[0])[((int[]) carState[7])[38]][0] = (((int[]) carState[3])[0] >> 12)
								* weight + oldX * oldWeight;
						((int[][]) carState[0])[((int[]) carState[7])[38]][1] = (((int[]) carState[4])[0] >> 12)
								* weight + oldY * oldWeight;
						((int[][]) carState[0])[((int[]) carState[7])[38]][2] = ((int[]) carState[6])[0];
						((int[][]) carState[0])[((int[]) carState[7])[38]][5] = 0;
						final int[] point = ((int[][]) carState[0])[((int[]) carState[7])[38]];
						int groundY;
						if (((boolean[]) carState[8])[1]) {
							final int seg = ((int[]) carState[6])[0];
							final int pointX = ((int[][]) carState[0])[((int[]) carState[7])[38]][0];
							final int startY = TrackRenderer.trackY[seg];
							final int startX = TrackRenderer.trackX[seg];
							final int endY = TrackRenderer.trackY[seg + 1];
							int spanX;
							groundY = (spanX = TrackRenderer.trackX[seg + 1] - startX >> 6) < 64
									? spanX == 0 ? -16777216 : 16777216
									: ((endY - startY) * ((pointX - startX) / spanX) >> 6) + startY;
						} else {
							groundY = ((int[][]) carState[0])[((int[]) carState[7])[38]][1];
						}
						point[3] = groundY;
						if (((int[][]) carState[0])[((int[]) carState[7])[38]][3]
								< ((int[][]) carState[0])[((int[]) carState[7])[38]][1]) {
							((int[][]) carState[0])[((int[]) carState[7])[38]][3] =
									((int[][]) carState[0])[((int[]) carState[7])[38]][1];
						}
						distance -= 81920;
					}
					final int blend = distance / 20;
					final int rest = 4096 - blend;
					int index = ((int[]) carState[7])[38];
					int prevX = ((int[][]) carState[0])[index][0] >> 12;
					int prevY = ((int[][]) carState[0])[index][1] >> 12;
					for (int i = 1; i < ((int[]) carState[7])[14]; i++) {
						if (--index < 0) {
							index = 4;
						}
						final int pointX = ((int[][]) carState[0])[index][0] >> 12;
						final int pointY = ((int[][]) carState[0])[index][1] >> 12;
						((int[]) carState[3])[i] = pointX * rest + prevX * blend;
						((int[]) carState[4])[i] = pointY * rest + prevY * blend;
						((int[]) carState[6])[i] = ((int[][]) carState[0])[index][2];
						prevX = pointX;
						prevY = pointY;
					}
					for (int i = 1; i < ((int[]) carState[7])[14]; i++) {
						((int[]) carState[5])[i] = TrackRenderer.headingOf(
								((int[]) carState[3])[i - 1] - ((int[]) carState[3])[i],
								((int[]) carState[4])[i - 1] - ((int[]) carState[4])[i],
								((int[]) carState[5])[i]);
					}
					for (int i = 0; i < ((int[][]) carState[0]).length; i++) {
						((int[][]) carState[0])[i][5] += !((boolean[]) carState[8])[0] ? 224 : 448;
						((int[][]) carState[0])[i][1] += ((int[][]) carState[0])[i][5];
						((int[][]) carState[0])[i][1] = Math.min(((int[][]) carState[0])[i][3],
								((int[][]) carState[0])[i][1]);
					}

					if (((int[]) carState[7])[12] > lastScore) {
						lastScore = ((int[]) carState[7])[12];
					}
					if (((int[]) carState[7])[34] > 0) {
						((int[]) carState[7])[34] -= 20;
						if (((int[]) carState[7])[34] <= 0) {
							((int[]) carState[7])[32] = 1;
							((int[]) carState[7])[33] = 1;
						}
					}
					// The penalty is applied once, scaled by the multiplier, and the real score [23] is
					// clamped at zero.
					if (((int[]) carState[7])[24] > 0) {
						((int[]) carState[7])[23] -= ((int[]) carState[7])[24] * TrackRenderer.getMultiplier(carState);
						((int[]) carState[7])[24] = 0;
						((boolean[]) carState[8])[8] = true;
						((int[]) carState[7])[32] = 1;
						((int[]) carState[7])[33] = 1;
						if (((int[]) carState[7])[23] < 0) {
							((int[]) carState[7])[23] = 0;
						}
					} else {
						if (((int[]) carState[7])[10] >= TrackRenderer.COMBO_SPEED) {
							// [8][6] latches so [32] rises once per crossing of COMBO_SPEED. The
							// latch clears only when [10] drops to COMBO_RESET_SPEED or below.
							if (!((boolean[]) carState[8])[6]) {
								((int[]) carState[7])[32]++;
								((int[]) carState[7])[34] = 5000;
								((boolean[]) carState[8])[6] = true;
								((int[]) carState[7])[35] = 0;
							}
						} else if (((int[]) carState[7])[10] <= TrackRenderer.COMBO_RESET_SPEED) {
							((boolean[]) carState[8])[6] = false;
						}
						if (!((boolean[]) carState[8])[0] && ((int[]) carState[7])[13] * 20 >= 2000
								&& ((int[]) carState[7])[10] > 2048) {
							if (!((boolean[]) carState[8])[7]) {
								((int[]) carState[7])[33]++;
								((int[]) carState[7])[34] = 5000;
								((boolean[]) carState[8])[7] = true;
								((int[]) carState[7])[35] = 1;
							}
						} else {
							((boolean[]) carState[8])[7] = false;
						}
						if (((int[]) carState[7])[12] > 500) {
							if (!((boolean[]) carState[8])[8]) {
								final int bonus = (TrackRenderer.fixedMultiply(((int[]) carState[7])[12],
										TrackRenderer.BONUS_FACTOR) >> 12)
										* (((int[]) carState[7])[25] * TrackRenderer.getMultiplier(carState));
								((int[]) carState[7])[23] += bonus;
							}
						} else {
							((boolean[]) carState[8])[8] = false;
						}
					}

					// the shown score counts towards the real one
					if (((int[]) carState[7])[23] != ((int[]) carState[7])[22]) {
						final int difference = ((int[]) carState[7])[23] - ((int[]) carState[7])[22];
						final int step = Math.max(1, Math.abs(difference) >> 2);
						if (difference > 0) {
							((int[]) carState[7])[22] += step;
						} else {
							((int[]) carState[7])[22] -= step;
						}
					}

					if (!((boolean[]) carState[8])[1]) {
						int carX;
						final int advance = (carX = ((int[]) carState[3])[0]) - ((int[]) carState[7])[29];
						((int[]) carState[7])[29] = carX;
						// [30] keeps the largest per-step advance in x, and peakAdvance keeps its scaled
						// maximum.
						if (advance > ((int[]) carState[7])[30]) {
							((int[]) carState[7])[30] = advance;
							int topSpeed;
							if ((topSpeed = TrackRenderer.fixedMultiply(((int[]) carState[7])[30],
									TrackRenderer.SPEED_SCALE)) > peakAdvance) {
								peakAdvance = topSpeed;
							}
						}
					}
					((int[]) carState[7])[31] += !((boolean[]) carState[8])[1] && ((int[]) carState[7])[12] <= 500
							? -1 : 1;
					((int[]) carState[7])[31] = Math.min(((int[]) carState[7])[31], 20);
					((int[]) carState[7])[31] = Math.max(((int[]) carState[7])[31], 0);
					if (((int[]) carState[7])[19] == 0
							&& ((int[]) carState[6])[0] > ((int[]) carState[7])[26] - 6) {
						((int[]) carState[7])[20] = 0;
						((int[]) carState[7])[19] = 3;
						((int[]) carState[7])[3] *= 5;
						if (((int[]) carState[7])[22] == 0) {
							((int[]) carState[7])[22] = 1;
							((int[]) carState[7])[23] = 1;
						}
					}
				}

				TrackRenderer.syncCamera(carState);
				((int[]) carState[7])[16] += 20;

				// Statistics are updated only in playerCount 1, once per physics step.
				if (playerCount == 1) {
					if (!TrackRenderer.isCrashed(carState)) {
						rideTime += 20;
						if (!((boolean[]) carState[8])[1]) {
							final int moved = Math.abs(TrackRenderer.maxPlusHalfMin(
									((int[]) carState[7])[36] - ((int[]) carState[3])[0],
									((int[]) carState[7])[37] - ((int[]) carState[4])[0]));
							distanceDriven += TrackRenderer.fixedMultiply(moved, TrackRenderer.SPEED_SCALE);
						} else {
							airTime += 20;
						}
					}
					int particles;
					if ((particles = TrackRenderer.scoreGain(carState)) > 0) {
						bonusPoints += particles;
					}
				}
			}
		}

		trackRenderer.resetCamera(true);

		trackRenderer.updateCamera(deltaMs);

		trackRenderer.updateState(deltaMs);

		if (phase != 4) {
			trackRenderer.tick(deltaMs);
		}

		if (phase == 1) {

			// Cycles from 0 to 1 while cars are being lost, from 1 to 2 when none are, and back to 0
			// after 500 ms.
			switch (badgeState) {
			case 0:

				if (TrackRenderer.carsLost(carState) > 0) {
					badgeState = 1;
					badgeTimer = 0;

					badgeBaseScore = ((int[]) carState[7])[22];
				}
				break;
			case 1: {
				int gain;
				badgeFrame = (gain = ((int[]) carState[7])[22] - badgeBaseScore) > 200 ? 2 : gain > 100 ? 1 : 0;

				if (TrackRenderer.carsLost(carState) <= 0) {
					badgeState = 2;
					badgeTimer = 0;
				}
				break;
			}
			case 2:

				if (badgeTimer > 500) {
					badgeState = 0;
					badgeTimer = 0;
				}
				break;
			default:
				break;
			}
			badgeTimer += deltaMs;
			accumulatedBonus += (100 + ((int[]) carState[7])[22] - badgeBaseScore) * deltaMs >> 8;
		}

		// Because of short-circuit evaluation, retryPending is reassigned only once the ride is
		// over.
		if (TrackRenderer.isRideOver(carState) && (retryPending = TrackRenderer.isCrashed(carState))) {

			if (playerCount == 1) {

				final int segment = ((int[]) carState[6])[0];

				for (int i = segmentHistory.length - 1; i > 0; --i) {
					segmentHistory[i] = segmentHistory[i - 1];
				}
				segmentHistory[0] = segment;
			}

			return 2;
		}

		// This is reached with the ride over only when the train has not crashed, because that case has
		// already returned 2. A replay and the demo end here.
		if ((phase == 2 || phase == 4) && TrackRenderer.isRideOver(carState)) {
			return 1;
		}

		switch (phase) {
		case 0:
			if (!throttleHeld && !brakeHeld) {
				break;
			}

			peakSpeed = 0;
			lastScore = 0;
			peakAdvance = 0;

			if (playerCount == 1) {
				++levelAttempts[chapterIndex][levelIndex];
			}

			phase = 1;
			phaseTimer = 0;
			// the start message (text 20) has served
			messageShown = false;
			break;
		case 1:
			if (TrackRenderer.isFinishing(carState)) {
				phase = 3;
				phaseTimer = 0;
				updateSoftKeys();
			}
			break;
		case 3:
			if (phaseTimer > 2000) {
				((int[]) carState[7])[22] = ((int[]) carState[7])[23];
				phaseTimer = 0;
				return 1;
			}
			break;
		default:
			break;
		}

		return 0;
	}

    private static void paintRide(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if (phase == 1 || phase == 0 || phase == 3) {
            trackRenderer.render(g);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            Object dbg = null;
            g.setClip(0, 0, screenWidth, screenHeight);
            trackRenderer.drawHud(g);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        // This band is an eighth of the height. The track is clipped to the middle band:
        // for h=320, rows 40 to 280.
        int band = h >> 3;
        g.setClip(0, band, w, h - (band << 1));
        trackRenderer.render(g);
        g.setClip(0, 0, w, h);
        // blinking marker, on for the upper half of every 1024 ms
        if (phase == 2 && ((System.currentTimeMillis() & 1023L) > 511L)) {
            int margin = w >> 5;
            GameMidlet.drawText(DCThrillNY.smallFont, g, "R", margin, margin, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void resetBadge() {
        badgeFrame = 0;
        badgeState = 0;
        badgeTimer = 0;
    }

    public static void addElapsed(int ms) {
        trackRenderer.addElapsed(ms);
    }

    public static void drawBackdrop(Graphics g) {
        TrackRenderer.drawBackground(g);
    }

    public static void loadMenuGraph(Object[] s, int assetId, Object[] gameState) {
        s[13] = new int[12];
        s[15] = new boolean[4];
        ((int[]) s[13])[0] = -1;
        ((int[]) s[13])[1] = -1;
        s[14] = gameState;
        byte[] data = readAsset(assetId);
        s[0] = data;
        int actionCount = data[0] & 0xFF;
        int pos = 2;
        s[7] = new short[actionCount];
        for (int i2 = 0; i2 < actionCount; i2++) {
            ((short[]) s[7])[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        }
        pos++;
        ((int[]) s[13])[2] = data[pos++] & 0xFF;
        ((int[]) s[13])[3] = ((int[]) s[13])[2];
        ((int[]) s[13])[4] = data[pos++] & 0xFF;
        ((int[]) s[13])[5] = ((int[]) s[13])[3] + ((int[]) s[13])[4];
        int conditionCount = data[pos++] & 0xFF;
        int rowCount = ((int[]) s[13])[2] + ((int[]) s[13])[4] + conditionCount;
        s[1] = new byte[rowCount];
        for (int i2 = 0; i2 < rowCount; i2++) {
            ((byte[]) s[1])[i2] = data[pos++];
        }
        s[8] = new short[rowCount];
        for (int i2 = 0; i2 < rowCount; i2++) {
            ((short[]) s[8])[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        }
        ((int[]) s[13])[1] = data[pos] & 0xFF;
        s[3] = new Object[((int[]) s[13])[2]][];
        s[4] = new short[((int[]) s[13])[2]][];
        s[5] = new short[((int[]) s[13])[4]][];
        s[6] = new short[conditionCount][];
        s[2] = new byte[((int[]) s[13])[2]];
        int row = ((int[]) s[13])[2];
        // Rows are numbered from the first-group count onward. With [2]=3, [4]=2 and conditionCount=1, rowCount
        // is 6: rows 3 and 4 fill s[5][0..1], and row 5 fills s[6][0].
        for (int i2 = 0; i2 < ((int[]) s[13])[4]; i2++) {
            readResourceSetRow(s, row++);
        }
        for (int i2 = 0; i2 < conditionCount; i2++) {
            readConditionRow(s, row++);
        }
        s[11] = new short[((int[]) s[13])[2] + conditionCount + ((int[]) s[13])[4]];
        ((int[]) s[13])[6] = 0;
        ((boolean[]) s[15])[1] = false;
    }

    public static final boolean isScreenRow(Object[] s, int row) {
        if (row < ((int[]) s[13])[2]) {
            return true;
        }
        return false;
    }

    public static int readImageTable(byte[] data, int pos, int count, Image[][] images, Object[][] sprite) {
        images[0] = null;
        sprite[0] = null;
        int[] resIds = new int[count];
        byte[] types = new byte[count];
        boolean anyImage = false;
        boolean needsSpriteSet = false;
        for (int i2 = 0; i2 < count; i2++) {
            resIds[i2] = readInt(data, pos); pos += 4;
            anyImage |= resIds[i2] != -1;
            types[i2] = data[pos++];
            needsSpriteSet |= (types[i2] == 2) || (types[i2] == 3);
        }
        if (anyImage) {
            if (needsSpriteSet) {
                Object[] holder = new Object[4];
                GameMidlet.createSpriteHolder(holder, GameMidlet.createSpriteSet(resIds), true);
                sprite[0] = holder;
            } else {
                images[0] = new Image[count];
                for (int i2 = 0; i2 < count; i2++) {
                    Image img = null;
                    if (types[i2] == 0) {
                        img = GameScreen.loadImage(resIds[i2]);
                    } else if (types[i2] == 1) {
                        img = GameMidlet.loadFirstFrame(resIds[i2]);
                    }
                    images[0][i2] = img;
                }
            }
        }
        return pos;
    }

    public static final void readResourceSetRow(Object[] s, int row) {
        byte[] data = (byte[]) s[0];
        // The offset table s[8] is indexed by global row number. Because [3] equals [2], this
        // works out to row itself. Resource-set rows take offsets [2] to [2]+[4]-1.
        int pos = ((short[]) s[8])[((int[]) s[13])[2] + (row - ((int[]) s[13])[3])];
        int count = data[pos++] & 0xFF;
        short[] groups = new short[count];
        for (int i2 = 0; i2 < count; i2++) {
            groups[i2] = GameScreen.byteToShortIndex(data[pos++]);
        }
        ((short[][]) s[5])[row - ((int[]) s[13])[3]] = groups;
    }

    // 0xFF marks an empty slot
    public static short byteToShortIndex(byte b) {
        short v = (short) (b & 0xFF);
        if (v == 255) {
            return -1;
        }
        return v;
    }

    public static int readInt(byte[] data, int pos) {
        return (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos] & 0xFF);
    }

    public static final void readConditionRow(Object[] s, int row) {
        byte[] data = (byte[]) s[0];
        // [5] equals [2]+[4], so this index is also just row. Condition rows take the offsets that follow
        // the resource-set rows.
        int pos = ((short[]) s[8])[((int[]) s[13])[2] + ((int[]) s[13])[4] + (row - ((int[]) s[13])[5])];
        short[] pair = new short[2];
        pair[0] = GameScreen.byteToShortIndex(data[pos++]);
        pair[1] = GameScreen.byteToShortIndex(data[pos]);
        ((short[][]) s[6])[row - ((int[]) s[13])[5]] = pair;
    }

    public static final void followAction(Object[] s, int action) {
        short prevRow = -1;
        if (((int[]) s[13])[6] > 0) {
            prevRow = ((short[]) s[11])[((int[]) s[13])[6] - 1];
        }
        if (action == -1) {
            return;
        } else if (action == -2) {
            if (s[9] != null && ((short[]) s[9]).length > 0) {
                followAction(s, ((short[]) s[9])[0]);
                return;
            }
        } else if (action == -3) {
            ((boolean[]) s[15])[0] = false;
            ((int[]) s[13])[1] = prevRow;
            ((int[]) s[13])[6]--;
            return;
        } else if (action == -265) {
            GameScreen.handleAction((Object[]) s[14], action);
            ((int[]) s[13])[1] = 2;
            return;
        } else if (action == -258) {
            GameMidlet.instance.exiting = true;
            return;
        }
        if (action >= 0) {
            short target = ((short[]) s[7])[action];
            if (target != -1) {
                ((boolean[]) s[15])[0] = true;
                ((int[]) s[13])[1] = target;
                if (GameScreen.isScreenRow(s, ((int[]) s[13])[0])) {
                    ((byte[]) s[2])[((int[]) s[13])[0]] = (byte) ((int[]) ((Object[]) s[16])[27])[44];
                }
                if (prevRow == target) {
                    ((boolean[]) s[15])[0] = false;
                    ((int[]) s[13])[6]--;
                } else if (((boolean[]) s[15])[1]) {
                    ((short[]) s[11])[((int[]) s[13])[6]++] = (short) ((int[]) s[13])[0];
                }
            }
            GameScreen.handleAction((Object[]) s[14], action);
        }
    }

    public static final void releaseRow(Object[] s, int row) {
        if (((Object[][]) s[3])[row] != null) {
            GameMidlet.disposeWindow(((Object[][]) s[3])[row]);
            ((Object[][]) s[3])[row] = null;
        }
    }

    public static final int computeProgressPercent(Object[] s) {
        int pct = -1;
        if (((boolean[]) s[15])[2]) {
            int remaining = 100 - ((int[]) s[13])[11];
            if (((boolean[]) s[15])[3]) {
                pct = remaining + (((int[]) s[13])[8] * ((int[]) s[13])[11] / ((int[]) s[13])[7]);
            } else {
                pct = (((int[]) s[13])[8] * remaining) / ((int[]) s[13])[7];
                if (((int[]) s[13])[8] == ((int[]) s[13])[7] && GameMidlet.getSoundMode() == 0) {
                    pct = 100;
                }
            }
        }
        return pct;
    }

    public static int getCurrentChapter() {
        return chapter;
    }

    public static int getCurrentStage() {
        return level;
    }

    private static void unlockNextChapter() {
        int lockedChapter = -1;
        for (int i2 = 0; i2 < 9; i2++) {
            if (chapterUnlocked[i2] == 0) {
                lockedChapter = i2;
                break;
            }
        }
        if (lockedChapter == -1) {
            return;
        }
        int prevChapter = lockedChapter - 1;
        if (levelReached[prevChapter] == 11 && level == 11) {
            chapterUnlocked[lockedChapter] = 1;
            levelReached[lockedChapter] = 1;
            advanceChapter = true;
        }
    }

    private static void updateLabel() {
        chapterTitle = null;
        if (chapter == 1 || chapter == 4 || chapter == 7) {
            chapterTitle = easyLabel;
        } else if (chapter == 2 || chapter == 5 || chapter == 8) {
            chapterTitle = normalLabel;
        } else {
            chapterTitle = hardLabel;
        }
        chapterTitle = new StringBuffer().append(chapter).append(". ").append(chapterTitle).toString();
        updateDialog(chapterTitle);
    }

    private static void releaseLevelSelect() {
        levelWord = null;
        rowText = null;
        welcomeText = null;
        easyLabel = null;
        normalLabel = null;
        hardLabel = null;
        chapterTitle = null;
        disposeDialog();
        if (chapterBoxes != null) {
            for (int i2 = 0; i2 < chapterBoxes.length; i2++) {
                GameMidlet.disposeWindow(chapterBoxes[i2]);
                chapterBoxes[i2] = null;
            }
            chapterBoxes = null;
        }
        if (upArrow != null) {
            GameMidlet.disposeSprite(upArrow);
            upArrow = null;
        }
        if (downArrow != null) {
            GameMidlet.disposeSprite(downArrow);
            downArrow = null;
        }
    }

    private static void updateSelectSoftKeys() {
        clearSoftKeys();
        if (dialogOpen && selectPage == 1) {
            setSoftKey(1, 0);
            return;
        }
        if (selectPage == 1) {
            setSoftKey(5, 0);
            boolean locked = chapterUnlocked[chapter - 1] == 0;
            if (!locked) {
                setSoftKey(0, 0);
            }
        } else {
            setSoftKey(5, 0);
            boolean needUnlock = levelReached[chapter - 1] < level;
            if (!needUnlock) {
                setSoftKey(0, 0);
            }
        }
    }

    private static void paintLevelSelect(Graphics g) {
        if (resumePending || levelChosen) {
            return;
        }
        Object hud = null;
        TrackRenderer.drawBackground(g);
        if (selectPage == 1) {
            if (dialogOpen) {
                GameMidlet.drawBox(introBox, g);
            } else {
                GameMidlet.drawWindow(chapterBoxes[chapter - 1], g, 10, (canvas.getHeight() >> 1) - (((int[]) chapterBoxes[chapter - 1][27])[29] >> 1));
            }
        } else if (selectPage == 2) {
            int scrW = canvas.getWidth();
            int rowY = listTop;
            int rowLevel = 0;
            Object rc = null;
            int row = 0;
            while (row < listRows) {
                if (row == 0) {
                    if (level == 1) {
                        rowLevel = level;
                    } else if (level == 11) {
                        rowLevel = 11 - (listRows - 1);
                    } else {
                        rowLevel = level - 1;
                    }
                } else {
                    rowLevel++;
                }
                if (rowLevel == level) {
                    g.setColor(0x229BE8);
                    g.fillRect(2, rowY - 3, scrW - 4, GameMidlet.fontHeight(DCThrillNY.menuFont) + 3);
                }
                rowText = new StringBuffer().append(levelWord).append(" ").append(rowLevel).toString();
                Object[] rowFont;
                if (levelReached[chapter - 1] < rowLevel) {
                    rowFont = DCThrillNY.lockedFont;
                } else if (themeIndex > 5) {
                    rowFont = DCThrillNY.highlightFont;
                } else {
                    rowFont = DCThrillNY.menuFont;
                }
                int labelWidth = GameMidlet.stringWidth(rowFont, rowText);
                // The label ends 8 px right of centre (labelX + 16). The score starts 12 px
                // right of centre.
                int labelX = (scrW >> 1) - 8 - labelWidth;
                GameMidlet.drawText(rowFont, g, rowText, labelX + 16, rowY, Graphics.TOP | Graphics.LEFT);
                String scoreStr = new StringBuffer().append(levelScores[chapter - 1][rowLevel - 1]).append("").toString();
                GameMidlet.drawText(rowFont, g, scoreStr, (scrW >> 1) + 12, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += GameMidlet.fontHeight(DCThrillNY.menuFont) + 6;
                row++;
            }
        }
        if (!dialogOpen) {
            paintDialog(g);
            if (selectPage == 1 && chapter > 1) {
                GameMidlet.drawSprite(upArrow, g, canvas.getWidth() >> 1, (canvas.getHeight() >> 1) - (((int[]) chapterBoxes[chapter - 1][27])[29] >> 1) - 12 - (GameMidlet.getFrameHeight(upArrow) >> 1));
            } else if (selectPage == 2 && level > 1) {
                GameMidlet.drawSprite(upArrow, g, canvas.getWidth() >> 1, (canvas.getHeight() >> 1) - (GameMidlet.fontHeight(DCThrillNY.menuFont) << 1) - (GameMidlet.fontHeight(DCThrillNY.menuFont) >> 1) - 6 - (GameMidlet.getFrameHeight(upArrow) >> 1));
            }
            if (selectPage == 1 && chapter < 9) {
                GameMidlet.drawSprite(downArrow, g, canvas.getWidth() >> 1, (canvas.getHeight() >> 1) + (((int[]) chapterBoxes[chapter - 1][27])[29] >> 1) + 15 + GameMidlet.getFrameHeight(downArrow));
            } else if (selectPage == 2 && level < 11) {
                GameMidlet.drawSprite(downArrow, g, canvas.getWidth() >> 1, (canvas.getHeight() >> 1) + (GameMidlet.fontHeight(DCThrillNY.menuFont) << 1) + (GameMidlet.fontHeight(DCThrillNY.menuFont) >> 1) + 9 + GameMidlet.getFrameHeight(upArrow));
            }
        }
    }

    private static Object[] writeProgressHeader(Object[] s) {
        if (!((boolean[]) s[5])[0]) {
            try {
                ((DataOutputStream) s[4]).writeBoolean(dialogOpen);
            } catch (IOException ioE) {}
        }
        GameMidlet.writeInt(s, chapter);
        GameMidlet.writeInt(s, chapterUnlocked.length);
        for (int i2 = 0; i2 < chapterUnlocked.length; i2++) {
            GameMidlet.writeInt(s, chapterUnlocked[i2]);
        }
        GameMidlet.writeInt(s, levelReached.length);
        for (int i2 = 0; i2 < levelReached.length; i2++) {
            GameMidlet.writeInt(s, levelReached[i2]);
        }
        // The grid is written as width, then height, then its cells row by row. completed needs
        // at least one row, or [0] throws.
        int gridW = completed.length;
        int gridH = completed[0].length;
        GameMidlet.writeInt(s, gridW);
        GameMidlet.writeInt(s, gridH);
        for (int i2 = 0; i2 < gridW; i2++) {
            for (int j2 = 0; j2 < gridH; j2++) {
                GameMidlet.writeInt(s, completed[i2][j2]);
            }
        }
        return s;
    }
}
