import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All state is static. The instance field supplies screen width and height for layout, so it must
 * be set before painting or loading screen 5.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {
    private static Engine engine;
    private static Image logoImage;
    private static String statusText;
    private static Image backImage;
    private static Hashtable imageCache;
    private static Font font;
    private static GameScreen instance;
    private static int[] buffer;
    private static int optionValue;
    private static byte[] resourceData;
    private static int currentLanguage;
    private static String[][] languages;
    private static String[] texts;
    private static boolean initialized;
    public static boolean teamMode;
    private static Object[] scoreBox;
    public static int menuIndex;
    private static int turnTimer;
    private static boolean paused;
    private static boolean soundOn;
    public static int[] playerScores;
    public static int[][] levelScores;
    public static int[][] levelBonus;
    public static int[][] levelTimes;
    public static int[][] levelMoves;
    public static int[][] levelStars;
    private static boolean[][] levelIsCurrent;
    private static boolean newGame;
    private static boolean visible;
    private static boolean firstHintPending;
    private static boolean firstHintShown;
    private static boolean secondHintShown;
    private static boolean secondHintPending;
    private static boolean inRound;
    private static boolean showTutorial;
    private static boolean turnActive;
    private static boolean turnStarted;
    private static boolean sessionStarted;
    private static boolean roundRunning;
    private static int levelIndex;
    public static int currentLevel;
    public static int currentWorld;
    public static int selectedIndex;
    public static int playerCount;
    public static int currentPlayer;
    private static int startWorld;
    private static int startLevel;
    private static int savedState;
    public static boolean[] achievements;
    private static int stepOffset;
    private static Object[] gameSprite;
    private static byte[] unlockFlags;
    public static int savedCount;
    public static int savedTotal;
    public static int savedBest;
    public static int savedLast;
    public static int savedStreak;
    public static int savedBonus;
    private static int gameMode = 0;
    private static boolean restartRequested;
    private static boolean hasIntroText;
    private static Object[] introBox;
    private static String welcomeText;
    private static String firstStageLabel;
    private static String secondStageLabel;
    private static String thirdStageLabel;
    private static int listTop;
    private static int listHeight;
    private static int listRows;
    private static String titleText;
    private static Object[] firstSprite;
    private static Object[] secondSprite;
    private static Object[][] stageBoxes;
    private static int currentStage;
    private static int[] stageStates;
    private static int[] stageScores;
    private static int[][] stageData;
    private static int currentScreen;
    private static boolean advanceStage;
    private static boolean resumePending;
    private static boolean menuAssetsLoaded;

    /**
     * Not a pure query. Cases 48, 49, 50, 51, 53, 54, 55, 57 and 65560 change engine state or
     * flags while answering, so calling this twice for the same action can act twice.
     */
    public static final boolean isActionAllowed(Object[] menu, int action) {
        switch (action) {
            case 39:
                if (((int[]) menu[7])[3] == -1) {
                    return true;
                }
                return false;
            case 40:
                return ((boolean[]) menu[8])[6];
            case 41:
                return true;
            case 42:
                return ((Storage) menu[1]).isAvailable(3);
            case 43:
                return ((Storage) menu[1]).isAvailable(5);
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
            case 48:
                {
                    boolean allPlayed;
                    // Players are numbered from 1, and the score action advances currentPlayer
                    // past playerCount after the last turn. Until then the turn is reset here as a
                    // side effect.
                    if (!(allPlayed = currentPlayer > playerCount)) {
                        Engine.resetTurn();
                    }
                    return allPlayed;
                }
            case 49:
                {
                    boolean multiplayer;
                    // A single player gets state 15 and false. With several players nothing
                    // changes and the answer is true.
                    if (!(multiplayer = playerCount > 1)) {
                        Engine.changeState(15);
                    }
                    return multiplayer;
                }
            case 50:
                if (!firstHintShown && firstHintPending && !secondHintPending) {
                    Engine.changeState(11);
                    return true;
                }
                return false;
            case 51:
                if (!secondHintShown && secondHintPending) {
                    Engine.changeState(12);
                    return true;
                }
                return false;
            case 52:
                return true;
            case 53:
                if (sessionStarted) {
                    return true;
                }
                Engine.changeState(13);
                return false;
            case 54:
                // This sets resumePending, and case 55 consumes it exactly once, applying any
                // pending stage advance to selectedIndex.
                if (gameMode == 2 && currentScreen == 11) {
                    resumePending = true;
                    return true;
                }
                return false;
            case 55:
                if (resumePending) {
                    if (advanceStage) {
                        selectedIndex = currentStage;
                    }
                    resumePending = false;
                    return true;
                }
                return false;
            case 56:
                // Same conditions as cases 50 and 51, but without their state changes.
                if (!firstHintShown && firstHintPending && !secondHintPending) {
                    return true;
                }
                if (!secondHintShown && secondHintPending) {
                    return true;
                }
                return false;
            case 57:
                // Only stages 3 and 6 lead to a state change here. Any other stage, or
                // currentStage of 9 or more, gives false.
                if (advanceStage && currentStage < 9 && currentScreen == 11) {
                    if (currentStage == 3) {
                        selectedIndex = currentStage;
                        Engine.changeState(19);
                        return true;
                    }
                    if (currentStage == 6) {
                        selectedIndex = currentStage;
                        Engine.changeState(20);
                        return true;
                    }
                }
                return false;
            case 65560:
                // Any flag equal to 1 is enough. An empty array gives false.
                for (int index = 0; index < unlockFlags.length; index++) {
                    if (unlockFlags[index] == 1) {
                        Engine.changeState(16);
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    public static final void paintMenu(Object[] menu, int screen, Graphics graphics, Object[] box) {
        Engine.paintBox(box, graphics);
        // Screens 0 and 65539 also draw the parent's box from slot 4 after this one, so it appears
        // on top.
        if (screen == 0 || screen == 65539) {
            Object[] parent = (Object[]) menu[0];
            if ((Object[]) parent[4] != null) {
                Engine.paintBox((Object[]) parent[4], graphics);
            }
        }
    }

    private static void paintBackground(Graphics graphics) {
        // Level.colors needs two colours per world, used as the gradient's start and end.
        Engine.fillGradient(graphics, 0, 0, instance.getWidth(), instance.getHeight(), Level.colors[currentWorld][0],
                Level.colors[currentWorld][1], 1);
    }

    /**
     * Negative codes share handling with their positive cases. The cases that break instead of
     * returning end the same way, because nothing follows the switch.
     */
    private static void handleAction(Object[] menu, int action) {
        switch (action) {
            case -271:
            case 4:
                teamMode = false;
                playerCount = 1;
                currentPlayer = 1;
                gameMode = 0;
                // Single player with the tutorial pending goes to state 7. Otherwise it falls out
                // with no state change.
                if (showTutorial) {
                    Engine.changeState(7);
                    return;
                }
                break;
            case -270:
            case 3:
                ((boolean[]) menu[8])[2] = true;
                resetScreen(menu);
                return;
            case -268:
                openLink(getText(-2));
                return;
            case -265:
            case 19:
            case 20:
            case 37:
            case 38:
                resetProgress();
                return;
            case -264:
            case 25:
                setActive(false);
                sessionStarted = true;
                roundRunning = true;
                inRound = true;
                return;
            case -263:
            case 21:
            case 33:
                turnTimer = 0;
                turnActive = true;
                resetRound();
                inRound = false;
                turnStarted = true;
                Level.cachedData = null;
                return;
            case -262:
            case 24:
                if (advanceStage) {
                    selectedIndex = currentStage;
                }
                gameMode = 2;
                roundRunning = false;
                inRound = false;
                return;
            case -258:
                Engine.app.closing = true;
                return;
            case -257:
                return;
            case -256:
                currentLevel = ((int[]) ((Object[]) menu[9])[27])[44];
                selectedIndex = currentWorld;
                return;
            case 2:
                {
                    // select the stage before the first one whose state is 0
                    int stage = 0;
                    // Setting index to 9 ends the loop at the first zero. A zero at index 0 and no
                    // zero at all both leave stage at 0, and both select 8. Example: states
                    // {1,1,0,...} select 1.
                    for (int index = 0; index < 9; index++) {
                        if (stageStates[index] == 0) {
                            stage = index;
                            index = 9;
                        }
                    }
                    if (stage == 0) {
                        stage = 8;
                    } else {
                        stage--;
                    }
                    selectedIndex = stage;
                    return;
                }
            case 5:
                teamMode = true;
                gameMode = 0;
                return;
            case 6:
                Engine.changeState(8);
                return;
            case 9:
                Engine.changeState(9);
                selectedIndex = currentStage - 1;
                return;
            case 27:
                // Falls through to case 10, so this also selects the current world.
                Engine.changeState(65538);
            case 10:
                selectedIndex = currentWorld;
                return;
            case 11:
                showMessage(getSummaryText(), true);
                prepareLevel();
                return;
            case 12:
                turnActive = false;
                return;
            case 16:
                Engine.reset();
                Engine.changeState(10);
                return;
            case 17:
                return;
            case 18:
            case 36:
                {
                    // Action 36 reads option 0 and action 18 reads option 1. Any nonzero value
                    // turns the setting on. updateItem mode 2 writes the same two slots.
                    int optionIndex = action == 36 ? 0 : 1;
                    applySetting(((int[]) ((Object[]) menu[9])[23])[optionIndex] != 0);
                    refreshItem(65547, 1);
                    return;
                }
            case 23:
            case 32:
                {
                    int score = calculateScore();
                    // playerScores is indexed from 0 while players count from 1. After the last
                    // player, currentPlayer equals playerCount + 1, which isActionAllowed case 48
                    // detects.
                    playerScores[currentPlayer - 1] = score;
                    currentPlayer++;
                    turnTimer = 0;
                    resetRound();
                    inRound = false;
                    return;
                }
            case 26:
                restartRequested = true;
                break;
            case 28:
                currentPlayer = 1;
                Engine.resetTurn();
                Engine.changeState(9);
                return;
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
            case 35:
                showTutorial = false;
                return;
            case 39:
                {
                    Object[] settings = (Object[]) menu[9];
                    int language = ((int[]) settings[27])[44];
                    ((int[]) menu[7])[3] = language;
                    // Only a language that differs from currentLanguage triggers the reload and
                    // the sprite rebuild in menu[5]. Case 46 applies the choice unconditionally.
                    if (((int[]) menu[7])[3] != currentLanguage) {
                        ((DCThrillNY) menu[10]).setLanguage(((int[]) menu[7])[3]);
                        resetScreen(menu);
                        menu[5] = null;
                        Object[] sprite = new Object[4];
                        Engine.initSprite(sprite, Engine.getImage(65601, true), true);
                        menu[5] = sprite;
                        return;
                    }
                    break;
                }
            case 40:
                Engine.changeState(2);
                return;
            case 41:
                Engine.changeState(3);
                return;
            case 42:
                Engine.changeState(4);
                return;
            case 43:
                Engine.changeState(5);
                return;
            case 44:
                applySetting(true);
                return;
            case 45:
                applySetting(false);
                return;
            case 46:
                {
                    Object[] settings = (Object[]) menu[9];
                    int language = ((int[]) settings[27])[44];
                    ((int[]) menu[7])[3] = language;
                    ((DCThrillNY) menu[10]).setLanguage(((int[]) menu[7])[3]);
                    resetScreen(menu);
                    return;
                }
            default:
                break;
        }
    }

    public static final String getItemText(Object[] menu, int screen, int textId, int item) {
        // On screen 65547, item 0 uses text 96 while flag 4 in menu[8] is set.
        if (screen == 65547 && item == 0 && ((boolean[]) menu[8])[4]) {
            textId = 96;
        }
        if (screen == 65539) {
            if (item == 0) {
                return ((Storage) menu[1]).getLabel();
            }
            if (item == 6) {
                return null;
            }
        } else if (screen == 0) {
            if (item == 0) {
                return ((Storage) menu[1]).getLabel();
            }
            if (item == 10) {
                return null;
            }
            if (item == 4) {
                textId = 6;
            }
        }
        return getText(textId);
    }

    /**
     * Mode 0 does nothing. Mode 1 attaches menu[2] for actions 3 and 4. Mode 2 copies optionValue
     * into the option slots.
     */
    public static final void updateItem(Object[] menu, int action, Object[] target, int mode) {
        if (mode != 0) {
            if (mode == 1) {
                switch (action) {
                    case 3:
                        Engine.attachMenu(target, null, (Object[]) menu[2], (Object[]) menu[2]);
                        break;
                    case 4:
                        Engine.attachMenu(target, null, (Object[]) menu[2], (Object[]) menu[2]);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (mode == 2) {
                // Any nonzero optionValue is stored as 1.
                int value = optionValue;
                int flag;
                if (value == 0) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                switch (action) {
                    case 2:
                        ((int[]) target[23])[0] = flag;
                        break;
                    case 6:
                    case 65541:
                        ((int[]) target[23])[1] = flag;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public static final boolean isItemVisible(Object[] menu, int item) {
        if (item == 4 || item == 5) {
            // Item 4 appears only while menu[7] slot 3 is -1, the same test isActionAllowed uses
            // for action 39.
            if (item == 4 && ((int[]) menu[7])[3] != -1) {
                return false;
            }
            // the language choice is hidden when only one language exists
            if (languages.length == 1) {
                return false;
            }
        }
        return true;
    }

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
     * Returns the step count for a screen and sets stepOffset, which loadStep reads. It must
     * therefore be called for the same screen before that screen's steps run.
     */
    public static final int getLoadSteps(Object[] menu, int screen) {
        switch (screen) {
            case 0:
                {
                    int steps;
                    // stepOffset is 1 until loadStep has set flag 8 in menu[8], and 0 after that,
                    // so only the first load takes one extra step. Example: first call 4 steps,
                    // later calls 3.
                    stepOffset = steps = 0 + (((boolean[]) menu[8])[8] ? 0 : 1);
                    Engine.changeState(21);
                    steps += 3;
                    return steps;
                }
            case 1:
                Engine.changeState(1);
                return 3;
            case 2:
            case 5:
            case 11:
            case 13:
                {
                    int extra = 0;
                    stepOffset = 0;
                    switch (screen) {
                        case 2:
                            stepOffset = 12;
                            return 15;
                        case 5:
                            if (showTutorial) {
                                extra = 3;
                                stepOffset = 3;
                            }
                            // With menuAssetsLoaded the count omits the eight steps from
                            // stepOffset to stepOffset+7, so loadStep never reaches them. With the
                            // tutorial, the first three steps are common loading.
                            return extra + (menuAssetsLoaded ? 0 : 8);
                        case 11:
                            return 12;
                        case 13:
                            Engine.changeState(6);
                            stepOffset = 3;
                            return 3;
                        default:
                            return 0;
                    }
                }
            case 3:
                return 4;
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    public static final void loadStep(Object[] menu, int screen, int step) {
        switch (screen) {
            case 0:
                // Marks the first load as done, so the next getLoadSteps for screen 0 returns one
                // step fewer.
                if (!((boolean[]) menu[8])[8]) {
                    ((boolean[]) menu[8])[8] = true;
                }
                Engine.loadCommonStep(stepOffset, step);
                return;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                {
                    switch (screen) {
                        case 1:
                            Engine.loadCommonStep(0, step);
                            return;
                        case 2:
                            // Step 0 computes levelIndex, which every later step passes to
                            // loadLevelStep, so the steps must start at 0.
                            if (step == 0) {
                                showMessage(getSummaryText(), true);
                                prepareLevel();
                                // Levels are numbered 11 per world, matching the 9-by-11 tables.
                                // Example: world 2, level 4 gives 26.
                                levelIndex = 11 * currentWorld + currentLevel;
                                inRound = false;
                                roundRunning = false;
                            }
                            loadLevelStep(levelIndex, step, getTileWidth(), getTileHeight(), false);
                            Engine.loadCommonStep(stepOffset, step);
                            return;
                        case 5:
                            {
                                if (showTutorial) {
                                    Engine.loadCommonStep(0, step);
                                }
                                int offset = stepOffset;
                                // Step order matters. The labels read here are used by the welcome
                                // message at offset+1 and by the stage boxes at offset+6.
                                if (step == offset) {
                                    titleText = getText(15);
                                    welcomeText = getText(22);
                                    firstStageLabel = getText(24);
                                    secondStageLabel = getText(25);
                                    thirdStageLabel = getText(26);
                                    if (hasIntroText) {
                                        Object[] box = new Object[30];
                                        Engine.initTextBox(box);
                                        introBox = box;
                                        Engine.setBoxLayout(box, 1, 1, 1);
                                        Engine.setBoxStyle(introBox, 4);
                                        Engine.setBoxText(introBox, 0, 1, getText(36), null, 0);
                                        int lineHeight = Engine.getLineHeight();
                                        int width = instance.getWidth();
                                        int height = instance.getHeight();
                                        int boxWidth = width - 20;
                                        // Height left after the top margin, two text lines and the
                                        // title row. Example: height 320, line 16, title 20 gives
                                        // 263.
                                        int maxHeight = height - 3 - (lineHeight << 1) - 2
                                                - Engine.getFontHeight(DCThrillNY.titleFont);
                                        int boxHeight;
                                        int boxY;
                                        // The test is strict, so a box exactly maxHeight tall is
                                        // not centred. Example: a box 200 tall on a 320 screen
                                        // gets y 60.
                                        if ((boxHeight = Engine.measureBox(introBox, boxWidth, maxHeight)) < maxHeight) {
                                            // centre the box vertically when it fits
                                            boxY = (height >> 1) - (boxHeight >> 1);
                                        } else {
                                            // An oversized box starts one line below the top. If
                                            // its bottom passes the limit above the title row, it
                                            // is pulled up by the overflow, then moved down 3 and
                                            // shortened 3. Example with the figures above: a box
                                            // 263 tall starts at 19, ends at 282 and stays within
                                            // the 296 limit.
                                            int bottom = (boxY = lineHeight + 3) + boxHeight;
                                            int limit = height - 2 - Engine.getFontHeight(DCThrillNY.titleFont) - 2;
                                            if (bottom > limit) {
                                                boxY -= bottom - limit;
                                                boxY += 3;
                                                boxHeight -= 3;
                                            }
                                        }
                                        Engine.setBoxBounds(introBox, 10, boxY, boxWidth, boxHeight);
                                        return;
                                    }
                                } else {
                                    if (step == offset + 1) {
                                        showMessage(welcomeText, false);
                                        return;
                                    }
                                    if (step == offset + 2) {
                                        Object[] sprite = new Object[4];
                                        Engine.loadSprite(sprite, 65580);
                                        firstSprite = sprite;
                                        return;
                                    }
                                    if (step == offset + 3) {
                                        Object[] sprite = new Object[4];
                                        Engine.loadSprite(sprite, 65583);
                                        secondSprite = sprite;
                                        return;
                                    }
                                    if (step == offset + 4) {
                                        instance.getHeight();
                                        Engine.getFontHeight(DCThrillNY.titleFont);
                                        Engine.getFontHeight(DCThrillNY.titleFont);
                                        Engine.getFontHeight(DCThrillNY.titleFont);
                                        listRows = 3;
                                        // Height of the list area between the title row and the
                                        // bottom title row. Example: height 320, title 20 gives
                                        // 263.
                                        listHeight = instance.getHeight() - 3 - Engine.getFontHeight(DCThrillNY.titleFont)
                                                - 12 - 2 - Engine.getFontHeight(DCThrillNY.titleFont);
                                        // Centres listRows rows, each textFont height plus 3,
                                        // inside the list area. Example: text 14, title 20 gives
                                        // 29 + 131 - 25 = 135.
                                        listTop = (listTop = (listTop = 3 + Engine.getFontHeight(DCThrillNY.titleFont) + 6)
                                                + (listHeight >> 1))
                                                - (listRows * (Engine.getFontHeight(DCThrillNY.textFont) + 3) >> 1);
                                        return;
                                    }
                                    if (step != offset + 5) {
                                        if (step == offset + 6) {
                                            stageBoxes = new Object[9][];
                                            for (int stage = 0; stage < stageBoxes.length; stage++) {
                                                String label;
                                                // Labels repeat every three stages: 0, 3, 6 take the
                                                // first label, 1, 4, 7 the second, and the rest the
                                                // third. Example: stage 4 reads "5. " plus the
                                                // second label.
                                                if (stage != 0 && stage != 3 && stage != 6) {
                                                    if (stage != 1 && stage != 4 && stage != 7) {
                                                        label = thirdStageLabel;
                                                    } else {
                                                        label = secondStageLabel;
                                                    }
                                                } else {
                                                    label = firstStageLabel;
                                                }
                                                String caption = new StringBuffer().append(stage + 1).append(". ")
                                                        .append(label).toString();
                                                String groupText;
                                                // The group text changes every three stages.
                                                if (stage < 3) {
                                                    groupText = getText(27);
                                                } else if (stage < 6) {
                                                    groupText = getText(28);
                                                } else {
                                                    groupText = getText(29);
                                                }
                                                Object[][] boxes = stageBoxes;
                                                Object[] box = new Object[30];
                                                Engine.initTextBox(box);
                                                boxes[stage] = box;
                                                Engine.setBoxLayout(stageBoxes[stage], 1, 2, 3);
                                                Engine.setBoxStyle(stageBoxes[stage], 4);
                                                Engine.setBoxText(stageBoxes[stage], 0, 1, caption, null, 0);
                                                Engine.setBoxText(stageBoxes[stage], 1, 1, groupText, null, 0);
                                                Engine.setBoxFonts(stageBoxes[stage], DCThrillNY.titleFont,
                                                        DCThrillNY.textFont, DCThrillNY.textFont);
                                                Engine.layoutBox(stageBoxes[stage]);
                                            }
                                            // Width leaves a 10-pixel margin on each side,
                                            // matching the x of 10 used for the intro box.
                                            int boxWidth = instance.getWidth() - 20;
                                            for (int stage = 0; stage < stageBoxes.length; stage++) {
                                                int height = instance.getHeight();
                                                int boxHeight = Engine.measureBox(stageBoxes[stage], boxWidth, height);
                                                Engine.resizeBox(stageBoxes[stage], boxWidth, boxHeight, false);
                                            }
                                            return;
                                        }
                                        if (step == offset + 7) {
                                            // A pending stage advance takes priority over a
                                            // restart request, and both over resuming from saved
                                            // states. Each branch clears its flag so it applies
                                            // once.
                                            if (advanceStage) {
                                                advanceStage = false;
                                                currentStage++;
                                                gameMode = 1;
                                                return;
                                            }
                                            if (restartRequested) {
                                                restartRequested = false;
                                                gameMode = 1;
                                                currentStage = 1;
                                                return;
                                            }
                                            if (gameMode != 2 && !firstHintShown) {
                                                // continue after the last stage whose state is 1
                                                for (int stage = 8; stage >= 0; stage--) {
                                                    if (stageStates[stage] == 1) {
                                                        gameMode = 1;
                                                        currentStage = stage + 1;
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
                            // Level data and the cache are cleared before the sprite and score box
                            // are built, so they must not be created in a later step.
                            if (step == 0) {
                                Level.reset();
                                Engine.clearCache();
                                Object[] sprite = new Object[4];
                                Engine.initSprite(sprite, Engine.getImage(65587, true), false);
                                gameSprite = sprite;
                                Object[] box = new Object[30];
                                Engine.initTextBox(box);
                                scoreBox = box;
                                Engine.setBoxLayout(box, 1, 1, 1);
                                ((int[]) scoreBox[13])[0] = 1;
                                Engine.setBoxStyle(scoreBox, 4);
                            }
                            // Set on every step, so the selection is forced for the whole load.
                            selectedIndex = 2;
                            loadLevelStep(22, step, 4, 6, true);
                            return;
                        case 13:
                            Engine.loadCommonStep(0, step);
                            return;
                        default:
                            return;
                    }
                }
            case 3:
                // Step 0 stores availability in menu[8] slot 6. Step 1 restores only when it was
                // true, and isActionAllowed case 40 reads the same flag.
                if (step == 0) {
                    boolean available = ((Storage) menu[1]).isAvailable(2);
                    ((boolean[]) menu[8])[6] = available;
                    return;
                }
                if (step == 1) {
                    if (((boolean[]) menu[8])[6]) {
                        ((Storage) menu[1]).restore();
                        return;
                    }
                    break;
                }
                if (step == 2) {
                    Object[] sprite = new Object[4];
                    Engine.loadSprite(sprite, 65610);
                    menu[3] = sprite;
                    menu[6] = null;
                    Object[] otherSprite = new Object[4];
                    Engine.loadSprite(otherSprite, 65603);
                    menu[6] = otherSprite;
                    return;
                }
                break;
            case 4:
                {
                    byte[] bytes = readResource("c");
                    Object[] stream = bytes != null ? Engine.openStream(bytes, 0, bytes.length) : null;
                    if (stream != null) {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            hasIntroText = Engine.readBoolean(stream);
                            currentStage = Engine.readInt(stream);
                            int stateCount;
                            // The stored count sets the array length, but handleAction case 2 and
                            // the resume search at stepOffset+7 index stageStates from 0 to 8, so
                            // a saved count below 9 leaves those reads out of range.
                            stageStates = new int[stateCount = Engine.readInt(stream)];
                            for (int index = 0; index < stateCount; index++) {
                                stageStates[index] = Engine.readInt(stream);
                            }
                            int scoreCount;
                            stageScores = new int[scoreCount = Engine.readInt(stream)];
                            for (int index = 0; index < scoreCount; index++) {
                                stageScores[index] = Engine.readInt(stream);
                            }
                            int rows = Engine.readInt(stream);
                            int columns = Engine.readInt(stream);
                            stageData = new int[rows][columns];
                            for (int row = 0; row < rows; row++) {
                                for (int column = 0; column < columns; column++) {
                                    stageData[row][column] = Engine.readInt(stream);
                                }
                            }
                            // The read order below is the record layout: for each of 9 worlds and
                            // 11 levels, five ints then one flag byte. Any writer of "c" must use
                            // exactly this order. The level tables must already be allocated with
                            // at least 9 rows of 11.
                            for (int world = 0; world < 9; world++) {
                                for (int level = 0; level < 11; level++) {
                                    levelScores[world][level] = Engine.readInt(stream);
                                    levelTimes[world][level] = Engine.readInt(stream);
                                    levelMoves[world][level] = Engine.readInt(stream);
                                    levelStars[world][level] = Engine.readInt(stream);
                                    levelBonus[world][level] = Engine.readInt(stream);
                                    levelIsCurrent[world][level] = Engine.readByte(stream) == 1;
                                    // If several levels carry the flag, the last one read wins,
                                    // because later worlds and levels overwrite the current and
                                    // start positions.
                                    if (levelIsCurrent[world][level]) {
                                        currentWorld = world;
                                        selectedIndex = world;
                                        startWorld = world;
                                        currentLevel = level;
                                        startLevel = level;
                                    }
                                }
                            }
                            firstHintShown = Engine.readByte(stream) == 1;
                            showTutorial = Engine.readByte(stream) == 1;
                            secondHintShown = Engine.readByte(stream) == 1;
                            savedState = Engine.readByte(stream);
                            for (int index = 0; index < 16; index++) {
                                achievements[index] = Engine.readByte(stream) == 1;
                            }
                            savedCount = Engine.readInt(stream);
                            savedTotal = Engine.readInt(stream);
                            savedBest = Engine.readInt(stream);
                            savedLast = Engine.readInt(stream);
                            savedStreak = Engine.readInt(stream);
                            savedBonus = Engine.readInt(stream);
                            // newGame is cleared only after the whole record has been read.
                            newGame = false;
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
}
