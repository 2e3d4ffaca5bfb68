import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements PlayerListener {
    private static GameMidlet app;
    private static int leftSoftKey;
    private static String leftSoftKeyText;
    private static Image leftSoftImage;
    private static int leftSoftValue;
    private static int rightSoftKey;
    private static String text;
    private static Image rightSoftImage;
    private static int rightSoftValue;
    private static Hashtable attributeTable;
    private static Font font;
    private static boolean canPaint;
    private static GameScreen display;
    private static int[] bonusValues;
    private static int keyCount;
    private static int bottomInset;
    private static final String[] menuItems;
    private static Player music;
    private static int musicId;
    private static int playState;
    private static int musicLoops;
    private static String currentResourceName;
    private static byte[] resourceData;
    private static int languageIndex;
    private static String[] levelNames;
    private static String[][] levelTable;
    private static String[] options;
    private static Hashtable blockIndex;
    private static String resourcePrefix;
    private static boolean paused;
    private static GameLogic logic;
    private static Renderer renderer;
    public static boolean canExit;
    private static int frameTicks;
    private static Object[] infoContent;
    private static boolean hasPlayedIntro;
    private static int frameCounter;
    private static Object[] gameData;
    public static int canvasVisible;
    public static boolean hasTrack1;
    public static boolean inSubScreen;
    private static int itemCount;
    private static int messageTimer;
    private static boolean inInfo;
    private static boolean inHelp;
    private static boolean inOptions;
    private static int accum;
    public static int[] playerStats;
    public static int[][] levelScores;
    public static int[][] moves;
    public static int[][] bestMoves;
    public static int[][] bestTimes;
    public static int[][] levelTimes;
    private static boolean[][] revealed;
    private static int[] path;
    private static int moveCount;
    public static int lastScore;
    private static int hoverIndex;
    public static int bestScoreHere;
    private static boolean cellFilled;
    private static boolean levelMessagePending;
    private static boolean scoreSaved;
    private static boolean canUndo;
    private static boolean hintUsed;
    private static boolean confirmQuit;
    private static boolean allFilled;
    private static boolean hasBoard;
    private static boolean jumpQueued;
    private static boolean animationEnabled;
    private static boolean flagA;
    private static boolean exitRequested;
    private static boolean buttonDown;
    private static boolean buttonHeld;
    private static int animStep;
    public static int currentHealth;
    public static int cursorY;
    public static int offsetX;
    public static int offsetY;
    public static int scrollPos;
    private static int lastKey;
    private static int flashTimer;
    private static int animFrame;
    public static boolean[] achievements2;
    public static int[] keyToAction;
    private static int pendingAction;
    private static int currentScore;
    private static boolean fireA;
    private static boolean fireB;
    private static int[] bestTimes2;
    private static int dialogIndex;
    private static Object[] dialogBox;
    private static LevelData levelData;
    public static Object[] sharedObjects;
    private static int bufferPos;
    private static int bufferLength;
    private static byte[] dataBuffer;
    private static int selectedIndex;
    private static boolean dataLoaded;
    private static boolean dataChanged;
    private static Object[] popupContent;
    private static int popupX;
    private static int popupY;
    private static int[] counters;
    private static boolean saveRequested;
    private static byte[] recordBytes;
    public static int viewX;
    public static int viewY;
    private static int viewStep;
    public static int boardX;
    public static int boardY;
    public static int cellWidth;
    public static int cellHeight;
    public static int boardWidth;
    public static int boardHeight;
    public static int hudHeight;
    private static int markerX;
    private static int markerY;
    public static int topMargin;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    public static boolean touchActive;
    private static int touchState = 0;
    private static boolean dragging;
    private static boolean dragMoved;
    private static Object[] textLines;
    private static String titleText;
    private static String helpText;
    private static String labelSecond;
    private static String hintText;
    private static String currentLabel;
    private static int pageCount;
    private static int menuTop;
    private static int menuSize;
    private static String levelTitle;
    private static String itemText;
    private static Object[] highScores;
    private static Object[] achievements;
    private static Object[][] dialogTable;
    private static int comboCount;
    private static int[] moveCounts;
    private static int[] levelStars;
    private static int[][] levelBonus;
    private static int currentStage;
    private static boolean stageUnlocked;
    private static boolean isDebug;
    private static boolean backPressed;
    private static boolean inGame;
    private static boolean hasFocus;
    private static boolean isVisibleHud;
    private static boolean addPressed;
    private static boolean confirmPending;
    private static boolean resumePending = false;
    private static boolean menuOpen;

    static {
        bufferPos = 0;
        bufferLength = 0;
        dataBuffer = new byte[2250];
        counters = new int[3];
        saveRequested = false;
        recordBytes = new byte[11];
        touchX = 0;
        touchY = 0;
        touchStartX = 0;
        touchStartY = 0;
        hasPlayedIntro = false;
        hasTrack1 = false;
        inSubScreen = false;
        inInfo = false;
        inHelp = false;
        inOptions = false;
        Font.getFont((int)0, (int)0, (int)8);
        playerStats = new int[4];
        levelScores = new int[9][11];
        moves = new int[9][11];
        bestMoves = new int[9][11];
        bestTimes = new int[9][11];
        levelTimes = new int[9][11];
        revealed = new boolean[9][11];
        path = new int[2];
        hoverIndex = 0;
        canUndo = false;
        hintUsed = false;
        confirmQuit = false;
        allFilled = false;
        hasBoard = false;
        jumpQueued = false;
        animationEnabled = true;
        flagA = false;
        exitRequested = false;
        buttonDown = false;
        buttonHeld = false;
        animStep = 0;
        achievements2 = new boolean[16];
        keyToAction = new int[]{-2, 52, 53, -2, -2, -2, -2, 54, -2, -2, 56, -2, -2, 55, -2, -2};
        pendingAction = 0;
        currentScore = 0;
        fireA = false;
        fireB = false;
        int[] i_fireA = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        int[] i_fireB = new int[]{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        bestTimes2 = new int[]{24, 25, 26, 24, 25, 26, 24, 25, 26};
        menuItems = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        String[] extensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
        char[] signs = new char[]{'#', '\u2212', '-'};
        resourcePrefix = "";
        int[] entryIds = new int[]{65546, 65547, 65548};
    }

    public GameScreen() {
        // Passing false keeps keyPressed and keyReleased callbacks coming, which the held-key list
        // depends on.
        super(false);
        this.setFullScreenMode(true);
        bonusValues = new int[5];
        // -1 marks the held-key list as empty, and it starts with room for five keys.
        keyCount = -1;
    }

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
        // Removes every copy of the released code from the held-key list, shifting later entries
        // down in place. The list then shrinks by the number removed.
        int removed = 0;
        int i = 0;
        do {
            if (i > keyCount) {
                keyCount -= removed;
                // Soft keys act on press only, so their release is not forwarded.
                if (keyCode == -6 || keyCode == -6 || keyCode == -7 || keyCode == -7) return;
                this.app.handleInput(keyCode, 1);
                return;
            }
            if (bonusValues[i] == keyCode) {
                ++removed;
            }
            if (i + removed <= keyCount) {
                bonusValues[i] = bonusValues[i + removed];
            }
            ++i;
        } while (true);
    }

    @Override
    protected final void hideNotify() {
        // Hiding the canvas pauses the application, and any error from pausing is ignored.
        try {
            this.app.pauseApp();
            return;
        }
        catch (Throwable e) {
            return;
        }
    }

    public static byte[] readAsset(int assetId) {
        byte[] data = null;
        if (assetId == -1) return data;
        Integer mappedId;
        // A language-specific remap is looked up first under the key "<language name><id>". A
        // mapped value of -1 means this language has no such asset, so null is returned. Otherwise
        // the mapped id replaces the original one.
        if (blockIndex != null && (mappedId = (Integer)blockIndex.get(new StringBuffer().append(levelNames[languageIndex]).append(assetId).toString())) != null && (assetId = mappedId.intValue()) == -1) {
            return null;
        }
        // The high 16 bits pick the resource file "r<n>" and the low 16 bits pick the entry inside
        // it. For example, 131091 (0x20013) reads entry 19 of file r2.
        int fileIndex = assetId >>> 16;
        int entryIndex = assetId & 65535;
        String resourceName = new StringBuffer().append("r").append(fileIndex).toString();
        GameScreen.loadResourceFile(resourceName);
        return GameScreen.extractBlock(entryIndex);
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        // Soft keys never repeat, and all other keys are forwarded with mode 2.
        if (keyCode == -6 || keyCode == -6 || keyCode == -7 || keyCode == -7) return;
        this.app.handleInput(keyCode, 2);
    }

    private static boolean loadResourceFile(String name) {
        boolean loaded = false;
        // One file is cached at a time by name. Asking for the same name again costs nothing, but
        // alternating between two files reloads each time.
        if (name.equals(currentResourceName)) {
            loaded = true;
            return loaded;
        }
        GameMidlet.skipFrame = true;
        // The cache is cleared before loading, so a failed or missing file leaves no stale name
        // paired with old data.
        currentResourceName = null;
        resourceData = null;
        try {
            resourceData = new byte[4];
            InputStream stream = display.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(name).toString());
            // A false result when the file is absent is what ends the language-counting loop in
            // loadGameData.
            if (stream == null) return loaded;
            // the first four bytes hold the total size of the file
            stream.read(resourceData, 0, 4);
            int totalSize = GameScreen.readInt32(0);
            // The stored size counts the four header bytes. Reading resumes at offset 4, so the
            // offsets in the entry table stay absolute within the file.
            int position = 4;
            resourceData = new byte[totalSize];
            while (position < totalSize) {
                int bytesRead = stream.read(resourceData, position, totalSize - position);
                position += bytesRead;
            }
            stream.close();
            currentResourceName = name;
            loaded = true;
            return loaded;
        }
        catch (Exception e) {
            return loaded;
        }
    }

    /**
     * Throws if the id was never registered, because the missing priority cannot be unboxed.
     */
    public static int getIntEntry(int id) {
        return (Integer)attributeTable.get(new Integer(0x3000000 | id));
    }

    public static void clearMusic() {
        GameScreen.closePlayer((Player)null);
    }

    public static void showScreen(boolean clear) {
        GameScreen.display.setFullScreenMode(true);
        Display.getDisplay((MIDlet)GameMidlet.instance).setCurrent((Displayable)display);
    }

    /**
     * The canvas is created once and reused. Only the midlet reference is replaced on later calls.
     */
    public static void init(GameMidlet midlet) {
        if (display == null) {
            display = new GameScreen();
        }
        app = midlet;
    }

    public static int getScreenWidth() {
        return display.getWidth();
    }

    public static void loadGameData() {
        GameMidlet.skipFrame = true;
        options = new String[25];
        if (!"null".equals((Object)"null")) {
            resourcePrefix = "null";
        }
        try {
            InputStream propertiesStream = display.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
            if (propertiesStream != null) {
                DataInputStream dataStream = new DataInputStream(propertiesStream);
                try {
                    // Each record is a one-byte key (1 to 25, one-based) followed by a UTF string.
                    // End of file is the normal way out of this loop.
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
        // Application properties DCHOC-1 to DCHOC-25 override values read from the file.
        for (int i = 1; i <= 25; ++i) {
            String property = ((MIDlet)GameMidlet.instance).getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (property == null) continue;
            options[i - 1] = property;
        }
        int languageCount = 0;
        Vector languageData = new Vector();
        // Languages are counted by probing l1_0, l2_0 and so on until one is missing, so there is
        // always at least one. Each language contributes three strings in a fixed order, which the
        // loop below reads back in the same order.
        do {
            languageIndex = languageCount;
            languageData.addElement((Object)GameScreen.readString(0));
            languageData.addElement((Object)GameScreen.readString(1));
            languageData.addElement((Object)GameScreen.readString(82));
            ++languageCount;
        } while (GameScreen.loadResourceFile(new StringBuffer().append("l").append(languageCount).append("_0").toString()));
        levelTable = new String[languageCount][2];
        levelNames = new String[languageCount];
        int element = 0;
        int selectedLanguage = 0;
        for (int i = 0; i < languageCount; ++i) {
            levelTable[i][0] = (String)languageData.elementAt(element++);
            levelNames[i] = (String)languageData.elementAt(element++);
            // The language whose name string equals property 7 becomes the current one. If none
            // matches, the first language is used.
            if (levelNames[i].equals((Object)options[6])) {
                selectedLanguage = i;
            }
            levelTable[i][1] = (String)languageData.elementAt(element++);
        }
        GameScreen.languageIndex = selectedLanguage;
        blockIndex = new Hashtable();
        try {
            DataInputStream indexStream = GameScreen.openStream(131091);
            try {
                // Records of language name, original id and mapped id repeat until end of file. A
                // "void" language name discards the whole table, so no remapping happens at all.
                do {
                    String language;
                    if ((language = indexStream.readUTF()).equals("void")) {
                        blockIndex = null;
                        break;
                    }
                    int originalId = indexStream.readInt();
                    int mappedId = indexStream.readInt();
                    blockIndex.put(new StringBuffer().append(language).append(originalId).toString(), new Integer(mappedId));
                } while (true);
            }
            catch (EOFException eof) {
            }
            indexStream.close();
        }
        catch (Exception e) {
        }
        attributeTable = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        font = Font.getFont((int)32, (int)1, (int)8);
        // Font height plus six pixels of padding, returned by getLineHeight.
        GameScreen.bottomInset = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Exceptions are swallowed. The result can be null, for example when createPlayer fails, or a
     * player that did not start.
     */
    private static Player startPlayer(int assetId, int loop) {
        Player player = null;
        try {
            player = GameScreen.createPlayer(assetId);
            // 300 is Player.PREFETCHED, so prefetch is skipped when it has already been done.
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loop);
            VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            if (vc != null) {
                // 100 is the top of the VolumeControl level range.
                vc.setLevel(100);
            }
            player.start();
        }
        catch (Exception e) {
        }
        return player;
    }

    /**
     * Input modes passed to handleInput are 0 for a press, 1 for a release, 2 for a repeat and 3
     * for a soft-key id.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        // Any nonzero state makes flushKeys a no-op, so held keys are kept here.
        GameScreen.flushKeys(3);
        // The held-key list grows by one slot only when it is full. Soft keys are recorded too,
        // even though their press is reported as a soft-key id.
        if (++keyCount >= GameScreen.bonusValues.length) {
            int[] oldKeys = bonusValues;
            bonusValues = new int[oldKeys.length + 1];
            System.arraycopy((Object)oldKeys, 0, (Object)bonusValues, 0, oldKeys.length);
        }
        bonusValues[keyCount] = keyCode;
        if (keyCode == -6 || keyCode == -6) {
            // A press on a soft key with nothing assigned is ignored.
            if (leftSoftKey == -1) return;
            this.app.handleInput(leftSoftKey, 3);
            return;
        }
        if (keyCode == -7 || keyCode == -7) {
            if (rightSoftKey == -1) return;
            this.app.handleInput(rightSoftKey, 3);
            return;
        }
        this.app.handleInput(keyCode, 0);
    }

    /**
     * Property 22 selects an entry of the last row of the map. A one-character string counts as
     * absent, and the result is never null.
     */
    public static String getHintText(int action) {
        String result = null;
        int[][] actionMap = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 122, -2, 123, 124}};
        String configString = GameScreen.getConfigString(22);
        if (configString != null) {
            int configValue = Integer.parseInt(configString);
            result = GameScreen.readString(actionMap[2][configValue]);
            if (result != null && result.length() == 1) {
                result = null;
            }
        }
        if (result != null) return result;
        result = "";
        return result;
    }

    /**
     * A single parameter replaces "%U". Several parameters replace "%0U", "%1U" and so on in
     * order. On an exception, the text substituted so far is returned.
     */
    public static String formatMessage(String message, String[] params) {
        try {
            if (params.length == 1) {
                message = GameScreen.replaceSubstring(message, "%U", params[0]);
                return message;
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
            return message;
        }
    }

    public static int getLineHeight() {
        return bottomInset;
    }

    /**
     * -1 gives null and -2 gives an empty string. Otherwise the high half picks the file
     * "l<language>_<block>" and the low half picks the entry. For example, index 82 reads entry 82
     * of l<language>_0. Any failure also gives null.
     */
    public static String readString(int index) {
        String result = null;
        if (index == -1) {
            return null;
        }
        if (index == -2) {
            return "";
        }
        try {
            int blockIdx = index >>> 16;
            int itemIdx = index & 65535;
            GameScreen.loadResourceFile(new StringBuffer().append("l").append(languageIndex).append("_").append(blockIdx).toString());
            byte[] block = GameScreen.extractBlock(itemIdx);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));
            result = stream.readUTF();
            stream.close();
            return result;
        }
        catch (Exception e) {
            return result;
        }
    }

    /**
     * After disableSaving, only slot 1 still writes. The store is deleted first, so the new data
     * is its only record, and null data simply removes the store.
     */
    public static void saveRecord(String name, byte[] data, int slot) {
        GameMidlet.skipFrame = true;
        if (paused && slot != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {
        }
        if (data == null) return;
        try {
            RecordStore store;
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Slot 0 places the key by priority. Priorities 0 and 1 prefer the left soft key and all
     * others prefer the right. A lower priority wins the left key and a higher priority wins the
     * right key. Slot 1 forces left and any other nonzero slot forces right. The id must already
     * have been registered through registerEntry, or unboxing its priority fails.
     */
    public static void setSoftKey(int id, int slot) {
        String keyText = (String)attributeTable.get(new Integer(0x1000000 | id));
        Image keyImage = (Image)attributeTable.get(new Integer(0x2000000 | id));
        int priority = (Integer)attributeTable.get(new Integer(0x3000000 | id));
        boolean isLeft = true;
        int displaced = -1;
        if (slot == 0) {
            if (priority != 0 && priority != 1) {
                if (rightSoftKey == -1) {
                    isLeft = false;
                } else if (priority > rightSoftValue) {
                    displaced = rightSoftKey;
                    isLeft = false;
                }
            } else if (leftSoftKey != -1) {
                if (priority < leftSoftValue) {
                    displaced = leftSoftKey;
                } else {
                    isLeft = false;
                }
            }
            // the key that loses its place moves to the other soft key
            if (displaced != -1) {
                // Both keys are cleared before the displaced one is placed on the opposite side.
                // Any key already there is therefore dropped, not kept.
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
            leftSoftValue = priority;
            return;
        }
        rightSoftKey = id;
        rightSoftImage = keyImage;
        GameScreen.text = keyText;
        rightSoftValue = priority;
    }

    @Override
    public final void playerUpdate(Player player, String string, Object object) {
    }

    public static int getScreenHeight() {
        return display.getHeight();
    }

    /**
     * The index is one-based. Only index 5 gets special handling, and every other index returns
     * the stored value as is.
     */
    public static String getConfigString(int index) {
        String cfg = options[index - 1];
        if (index != 5) return cfg;
        String orgCfg = cfg;
        cfg = null;
        if (orgCfg == null) {
            return cfg;
        }
        String noneValue = options[24];
        boolean allNone = true;
        int partCount = 0;
        int separator;
        // This first pass only counts the parts. A trailing "!.!" adds no empty part, so "a!.!"
        // has one part, and an empty string has none and yields null.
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
            // Part i can be overridden by property DCHOC-GMG-<i>. A property equal to property 25
            // turns that part into "none".
            String property = ((MIDlet)GameMidlet.instance).getAppProperty(cfgKey);
            if (property != null && !property.equals((Object)"")) {
                cfgValue = property.equals((Object)noneValue) ? "none" : property;
            }
            if (!cfgValue.equals((Object)"none")) {
                allNone = false;
            }
            parts[i] = cfgValue;
            pos = end + "!.!".length();
        }
        // If every part is "none", the whole value is treated as unset and null is returned.
        if (allNone) return cfg;
        cfg = parts[0];
        for (int i = 1; i < parts.length; ++i) {
            cfg = new StringBuffer().append(cfg).append("!.!").append(parts[i]).toString();
        }
        return cfg;
    }

    public static void releaseMusic() {
        GameScreen.closePlayer(music);
        // -1 marks that no track is loaded.
        musicId = -1;
        music = null;
    }

    /**
     * Only state 0 acts: it sends a release for every held key and then empties the list.
     */
    public static void flushKeys(int state) {
        if (state != 0) return;
        int i = 0;
        do {
            if (i > keyCount) {
                keyCount = -1;
                return;
            }
            app.handleInput(bonusValues[i], 1);
            ++i;
        } while (true);
    }

    /**
     * Same id lookup as readAsset, but the entry's slice of the file buffer is passed on instead
     * of a copy.
     */
    public static Object[] loadObjects(int assetId) {
        Object[] objects = null;
        if (assetId == -1) return objects;
        Integer mappedId;
        if (blockIndex != null && (mappedId = (Integer)blockIndex.get(new StringBuffer().append(levelNames[languageIndex]).append(assetId).toString())) != null && (assetId = mappedId.intValue()) == -1) {
            return null;
        }
        int fileIndex = assetId >>> 16;
        int entryIndex = assetId & 65535;
        String resourceName = new StringBuffer().append("r").append(fileIndex).toString();
        GameScreen.loadResourceFile(resourceName);
        int totalSize = resourceData.length;
        int entryCount = GameScreen.readInt32(4);
        int start = GameScreen.readInt32(8 + (entryIndex << 2));
        int length;
        if (entryIndex == entryCount - 1) {
            length = totalSize - start;
        } else {
            length = GameScreen.readInt32(8 + (entryIndex << 2) + 4) - start;
        }
        objects = GameMidlet.openStream(resourceData, start, length);
        return objects;
    }

    public static void clearSoftKeys() {
        leftSoftKey = -1;
        leftSoftImage = null;
        leftSoftKeyText = null;
        rightSoftKey = -1;
        rightSoftImage = null;
        GameScreen.text = null;
    }

    /**
     * -1 yields null instead of a stream.
     */
    public static DataInputStream openStream(int assetId) {
        if (assetId != -1) return new DataInputStream(new ByteArrayInputStream(GameScreen.readAsset(assetId)));
        return null;
    }

    /**
     * Playback is skipped entirely while playState is 0. The old player is released before the new
     * one starts, so at most one track plays.
     */
    private static void playMusic(int assetId, int loop) {
        if (playState == 0) return;
        if (assetId == -1) return;
        GameScreen.closePlayer((Player)null);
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
     * Digits, '*' and '#' pass through as their character codes. The game actions FIRE, UP, DOWN,
     * LEFT and RIGHT map onto the keypad codes '5', '2', '8', '4' and '6'. Anything else gives 0.
     */
    public static int mapKeyToGameKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            if (keyCode != -11111) {
                gameAction = display.getGameAction(keyCode);
            }
        }
        catch (Exception e) {
        }
        if (gameAction == 0) {
            return 0;
        }
        if (gameAction == 8) {
            return 53;
        }
        if (gameAction == 1) {
            return 50;
        }
        if (gameAction == 6) {
            return 56;
        }
        if (gameAction == 2) {
            return 52;
        }
        if (gameAction != 5) return 0;
        return 54;
    }

    private static Player createPlayer(int assetId) {
        try {
            // Every asset is handed to the player as MIDI, whatever its actual format.
            Player player = Manager.createPlayer((InputStream)new ByteArrayInputStream(GameScreen.readAsset(assetId)), (String)menuItems[0]);
            player.addPlayerListener(display);
            return player;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * canPaint is true only while this synchronous repaint runs, letting paint tell a requested
     * frame from one the system triggers.
     */
    public static void repaintNow() {
        GameScreen.canPaint = true;
        GameScreen.display.repaint();
        GameScreen.display.serviceRepaints();
        GameScreen.canPaint = false;
    }

    public static void disableSaving() {
        paused = true;
    }

    public static byte[] readRecord(String name) {
        GameMidlet.skipFrame = true;
        byte[] result = null;
        try {
            RecordStore store;
            store = RecordStore.openRecordStore(name, false);
            // Record 1 is the one saveRecord adds to a freshly created store. A missing store
            // yields null.
            result = store.getRecord(1);
            store.closeRecordStore();
            return result;
        }
        catch (Exception e) {
            return result;
        }
    }

    /**
     * All four attributes share one table. The id is ORed with 0x0000000 for the text index,
     * 0x1000000 for the text, 0x2000000 for the image and 0x3000000 for the priority, so ids must
     * fit below 0x1000000.
     */
    public static void registerEntry(int id, int textIdx, Image icon, int priority) {
        attributeTable.put(new Integer(0 | id), new Integer(textIdx));
        attributeTable.put(new Integer(0x1000000 | id), GameScreen.readString(textIdx));
        if (icon != null) {
            attributeTable.put(new Integer(0x2000000 | id), icon);
        }
        attributeTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    /**
     * Entry i runs from its table offset up to the offset of entry i+1. The last entry runs to the
     * end of the file, so with 3 entries, entry 2 ends at resourceData.length. The bytes are
     * copied, so the caller owns the result.
     */
    private static byte[] extractBlock(int blockIndex) {
        int totalSize = GameScreen.resourceData.length;
        int blockCount = GameScreen.readInt32(4);
        int blockStart = GameScreen.readInt32(8 + (blockIndex << 2));
        int blockLength;
        if (blockIndex == blockCount - 1) {
            blockLength = totalSize - blockStart;
        } else {
            blockLength = GameScreen.readInt32(8 + (blockIndex << 2) + 4) - blockStart;
        }
        byte[] data = new byte[blockLength];
        System.arraycopy((Object)GameScreen.resourceData, blockStart, (Object)data, 0, blockLength);
        return data;
    }
}
