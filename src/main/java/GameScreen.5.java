import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and driven by lastState. handleKey only records input as keyState bits and
 * pressed flags, and update consumes them once per tick and returns a code to the caller.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {
    private static GameMidlet midlet;
    private static int selectionIndex;
    private static int auxIndex;
    private static String currentText;
    private static Hashtable resourceTable;
    private static int[] valueTable;
    private static String[] textLines;
    private static String[] labelLines;
    private static boolean active;
    private static GameState inputHandler;
    public static boolean canExit;
    private static int lastState;
    private static Object[] gameStateRef;
    private static boolean isPause;
    /**
     * Grows by each update delta while paused. Resume input is ignored until it passes 100.
     */
    private static int pauseTimer;
    public static int frameCount;
    public static boolean hasTrack1;
    public static boolean canvasVisible;
    private static int activeTimer;
    private static int cursorY;
    private static boolean isCheat;
    private static boolean isForceWin;
    private static boolean isForceLost;
    // Held keys: 1 = left, 2 = right, 4 = up, 8 = down, 0x10 = fire, 0x20 = second soft key, 0x40 = menu
    private static int keyState;
    /**
     * These per-level tables and the ones below are indexed [chapterIndex][levelIndex]: 9 chapters
     * by 11 levels, both zero-based.
     */
    public static int[][] levelScores;
    public static int[][] moves;
    public static int[][] bestMoves;
    public static int[][] bestTimes;
    public static int[][] levelTimes;
    private static boolean[][] revealed;
    /**
     * Receives one level index per revealed slot. pathLength is cleared each time a result is
     * recorded.
     */
    private static int[] path;
    private static int pathLength;
    public static int currentScore;
    private static int currentMoves;
    public static int bestScoreHere;
    private static boolean slotFound;
    private static boolean scoreRankImproved;
    private static boolean timeRankImproved;
    private static boolean gameFinished;
    private static boolean allUnlocked;
    private static boolean perfectAwarded;
    private static boolean allFilled;
    private static boolean hasBoard;
    private static boolean isQuit;
    private static boolean freshSave;
    private static boolean showingResult;
    private static boolean verticalLocked;
    private static boolean skipResults;
    /**
     * Zero-based, unlike level and chapter below, which run from 1.
     */
    public static int levelIndex;
    public static int chapterIndex;
    public static int maxChapter;
    public static int gameMode;
    private static int nextChapter;
    private static int nextLevel;
    private static int pendingCount;
    public static boolean[] achievements;
    private static int totalTime;
    private static int boardTime;
    private static boolean fireA;
    private static boolean fireB;
    private static TrackRenderer renderer;
    public static Object[] boardBox;
    private static int hintPhase;
    private static boolean retryPending;
    public static int menuIndex;
    public static int distanceDriven;
    public static int bonusPoints;
    public static int bestLastScore;
    public static int bestEnergy;
    public static int bestAmmo;
    public static int lastScore;
    public static int energy;
    public static int ammo;
    private static int timerFlag;
    // 1 = chapter list, 2 = level list of the chosen chapter
    private static int selectPage = 0;
    private static boolean dialogOpen;
    private static Object[] dialog;
    private static String chapterListText;
    private static Object[][] levelObjects;
    /**
     * One-based, 1 to 9. chapterIndex becomes chapter - 1 once a level starts.
     */
    private static int chapter;
    private static int[] chapterUnlocked;
    private static int[] levelReached;
    private static int[][] completed;
    /**
     * One-based, 1 to 11.
     */
    private static int level;
    private static boolean confirmPressed;
    private static boolean backPressed;
    private static boolean closePressed;
    private static boolean unlockAllPressed;
    private static boolean unlockChapterPressed;
    private static boolean levelStarted;
    private static boolean reloadPending = false;
    private static boolean redrawPending;

    /**
     * Input is only recorded here, and state changes happen in update. Action 0 sets held bits and
     * action 1 clears them. Action 3 events are matched on the raw keyCode instead of the mapped
     * game key.
     */
    private static void handleKey(int keyCode, int action) {
        // While paused all held bits are dropped, so nothing stays pressed after resuming.
        if (isPause) {
            keyState = 0;
            // Resume needs pauseTimer above 100 and either code 1 with action 3 or a fire press.
            // Any other key, or one that comes too early, goes to the pause menu instead.
            if (pauseTimer > 100 && (action == 3 && keyCode == 1 || action == 0 && mapKeyToGameKey(keyCode) == 53)) {
                isPause = false;
                updateScreenAudio();
            } else {
                GameMidlet.handleMenuKey(gameStateRef, keyCode, action);
            }
        } else {
            switch (lastState) {
                case 18:
                    if (action == 0) {
                        int gameKey = mapKeyToGameKey(keyCode);
                        // Game keys 50, 52, 53, 54 and 56 set the up, left, fire, right and down
                        // bits listed on keyState.
                        switch (gameKey) {
                            case 50:
                                // While verticalLocked is set, up and down are ignored on release
                                // as well, so bits 4 and 8 keep whatever they held when the lock
                                // was set.
                                if (!verticalLocked) {
                                    keyState |= 4;
                                }
                                break;
                            case 52:
                                keyState |= 1;
                                break;
                            case 53:
                                keyState |= 0x10;
                                break;
                            case 54:
                                keyState |= 2;
                                break;
                            case 56:
                                if (!verticalLocked) {
                                    keyState |= 8;
                                }
                                break;
                            default:
                                break;
                        }
                        // With a result showing, fire closes it. isQuit makes update report result
                        // 1 again, and that second pass records the level.
                        if ((keyState & 0x10) != 0 && hasBoard) {
                            isQuit = true;
                            verticalLocked = false;
                        }
                    }
                    if (action == 1) {
                        int gameKey = mapKeyToGameKey(keyCode);
                        switch (gameKey) {
                            case 50:
                                if (!verticalLocked) {
                                    keyState &= ~4;
                                }
                                break;
                            case 52:
                                keyState &= ~1;
                                break;
                            case 53:
                                keyState &= ~0x10;
                                break;
                            case 54:
                                keyState &= ~2;
                                break;
                            case 56:
                                if (!verticalLocked) {
                                    keyState &= ~8;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Code 9 raises the one-shot menu bit. Code 14 closes a shown result the same
                    // way fire does; otherwise it goes to TrackRenderer.isExploding.
                    if (action == 3) {
                        if (keyCode == 9) {
                            keyState |= 0x40;
                            break;
                        }
                        if (keyCode == 14) {
                            if (hasBoard) {
                                isQuit = true;
                                verticalLocked = false;
                                break;
                            }
                            TrackRenderer.isExploding(boardBox);
                        }
                    }
                    break;
                case 21:
                    // Any fire press or code 14 only sets the fire bit. update case 21 leaves the
                    // state on the next tick.
                    if (action == 0 && mapKeyToGameKey(keyCode) == 53 || action == 3 && keyCode == 14) {
                        keyState |= 0x10;
                    }
                    break;
                case 22:
                    {
                        int gameKey = mapKeyToGameKey(keyCode);
                        if (action == 3) {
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
                        if (action == 0) {
                            // With the dialog open, keys go to the dialog only, and fire closes it
                            // once selectionIndex is not -1.
                            if (dialogOpen) {
                                GameMidlet.handleMenuKey(dialog, keyCode, action);
                                if (gameKey == 53 && selectionIndex != -1) {
                                    closePressed = true;
                                }
                                break;
                            }
                            if (selectPage == 1) {
                                // Fire confirms only when selectionIndex is not -1.
                                if (gameKey == 53 && selectionIndex != -1) {
                                    confirmPressed = true;
                                    break;
                                }
                                if (gameKey != 50 && gameKey != 56) {
                                    // Code 48 is acted on only while isCheat is set.
                                    if (isCheat && keyCode == 48) {
                                        unlockAllPressed = true;
                                    }
                                    break;
                                }
                                if (gameKey == 50) {
                                    // Chapter stays within 1 to 9. Each move refreshes the label
                                    // and asks update to redraw.
                                    if (chapter > 1) {
                                        chapter--;
                                        updateLabel();
                                        redrawPending = true;
                                    }
                                    break;
                                }
                                if (gameKey == 56 && chapter < 9) {
                                    chapter++;
                                    updateLabel();
                                    redrawPending = true;
                                }
                                break;
                            }
                            if (selectPage == 2) {
                                if (gameKey == 53 && selectionIndex != -1) {
                                    confirmPressed = true;
                                    break;
                                }
                                if (gameKey != 50 && gameKey != 56) {
                                    if (isCheat && keyCode == 48) {
                                        unlockChapterPressed = true;
                                    }
                                    break;
                                }
                                if (gameKey == 50) {
                                    // Level stays within 1 to 11.
                                    if (level > 1) {
                                        level--;
                                        updateLabel();
                                        redrawPending = true;
                                    }
                                    break;
                                }
                                if (gameKey == 56 && level < 11) {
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
                        // Confirm is refused while pendingCount is above zero, but code 5 for the
                        // second soft key is still accepted.
                        if ((action == 0 && gameKey == 53 || action == 3 && (keyCode == 1 || keyCode == 0)) && 0 >= pendingCount) {
                            keyState |= 0x10;
                            break;
                        }
                        if (action == 3 && keyCode == 5) {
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
                    // These states pass keys straight to GameMidlet.
                    GameMidlet.handleKey(keyCode, action);
                    break;
                default:
                    break;
            }
        }
        // This check sits after the pause branch, so these states get every key even while paused,
        // in addition to the pause menu.
        if (lastState == 28 || lastState == 38 || lastState == 27 || lastState == 26 || lastState == 65553
                || lastState == 65552 || lastState == 37 || lastState == 29 || lastState == 36) {
            GameMidlet.handleKey(keyCode, action);
        }
    }

    /**
     * Returns 0 when nothing happens; other codes ask the caller to change state. While paused
     * only the pause menu advances and no game timer runs.
     */
    private static int update(int delta) {
        if (isPause) {
            pauseTimer += delta;
            GameMidlet.updateMenu(gameStateRef, delta);
            return 0;
        }
        totalTime += delta;
        if (hasBoard) {
            boardTime += delta;
        }
        if (lastState == 18) {
            frameCount += delta;
            // Hint 1 fires once achievement 0 is set without 1, after frameCount passes 1000. Hint
            // 2 waits for hintPhase 1, frameCount above 2000 and hasTrack1.
            if (!achievements[1] && achievements[0] && (hintPhase == 1 || hintPhase == 0) && frameCount > 1000) {
                hasTrack1 = false;
                TrackRenderer.showHint(1);
            } else if (!achievements[2]) {
                if (hintPhase == 1 && frameCount > 2000 && hasTrack1) {
                    canvasVisible = false;
                    TrackRenderer.showHint(2);
                }
            } else {
                Object[] board;
                // Shows help 7 when entry 18 of board[7] is non-zero and the difference of entries
                // 20 and 18, times 20, exceeds 500. For example, 10 and 36 give 520.
                if (!achievements[7] && ((int[]) (board = boardBox)[7])[18] != 0
                        && (((int[]) board[7])[20] - ((int[]) board[7])[18]) * 20 > 500) {
                    showHelpText(7, true);
                } else if (!achievements[10] && hintPhase == 1 && timeRankImproved) {
                    showHelpText(10, true);
                }
            }
        } else if (lastState == 23 && !achievements[12]) {
            showHelpText(12, true);
        }
        switch (lastState) {
            case 18:
                {
                    // fireA and fireB follow the right and left bits. The first right press sets
                    // hasTrack1, and the first left press after it sets canvasVisible. Each
                    // restarts frameCount and the hint timer, so the next hint waits its full
                    // delay.
                    fireA = (keyState & 2) != 0;
                    fireB = (keyState & 1) != 0;
                    if (fireA && !hasTrack1) {
                        hasTrack1 = true;
                        frameCount = 0;
                        TrackRenderer.hintTimer = 0;
                    }
                    if (fireB && !canvasVisible && hasTrack1) {
                        canvasVisible = true;
                        frameCount = 0;
                        TrackRenderer.hintTimer = 0;
                    }
                    // With isCheat set in gameMode 1, up and down force a win or a loss on this
                    // tick.
                    if (isCheat) {
                        if (gameMode == 1 && (keyState & 4) != 0) {
                            isForceWin = true;
                        }
                        if (gameMode == 1 && (keyState & 8) != 0) {
                            isForceLost = true;
                        }
                    }
                    int result = updateBoard(delta);
                    // A forced result or a quit replaces whatever updateBoard returned with 1.
                    if (isForceWin || isForceLost || isQuit) {
                        isQuit = false;
                        result = 1;
                    }
                    // retryPending turns a finish into a retry for one tick only, since it is
                    // cleared right after.
                    if (result == 1 && retryPending) {
                        result = 2;
                    }
                    retryPending = false;
                    switch (result) {
                        case 1:
                            // Result 1 takes two passes in gameMode 1. The first freezes score and
                            // moves and shows the result; the second, after fire or code 14,
                            // records it.
                            if (gameMode == 1) {
                                if (!hasBoard) {
                                    hasBoard = true;
                                    currentScore = getBoardScore();
                                    // Moves count only when the board is not finished; a finished
                                    // board stores 0.
                                    currentMoves = !TrackRenderer.isFinished(boardBox) ? ((int[]) boardBox[7])[11] : 0;
                                    setRunning(false);
                                    verticalLocked = false;
                                    updateScreenAudio();
                                    boardTime = 0;
                                    break;
                                }
                                hasBoard = false;
                                showingResult = false;
                                timeRankImproved = false;
                                // skipResults bypasses all bookkeeping and the save.
                                if (!skipResults) {
                                    selectPage = 1;
                                    refreshProgress();
                                    // While an unlock request is still pending, the level is not
                                    // marked complete.
                                    if (!unlockChapterPressed) {
                                        completed[chapter - 1][level - 1] = 1;
                                        // levelReached advances only when the finished level is
                                        // the furthest one reached, capped at 11. level follows
                                        // it, so the list opens on the next level.
                                        if (levelReached[chapter - 1] < 11 && level == levelReached[chapter - 1]) {
                                            levelReached[chapter - 1]++;
                                            level++;
                                        }
                                    }
                                    // Ranks are taken before and after the best values change, and
                                    // the improved flags compare the two.
                                    int timeRankBefore = getRankByTime();
                                    int scoreRankBefore = getRankByScore();
                                    if (isForceWin) {
                                        // A forced win scores 3/5 of par, so par 500 gives 300. A
                                        // forced loss scores the full par.
                                        currentScore = TrackRenderer.parScores[chapterIndex][levelIndex] * 3 / 5;
                                        isForceWin = false;
                                    }
                                    if (isForceLost) {
                                        currentScore = TrackRenderer.parScores[chapterIndex][levelIndex];
                                        isForceLost = false;
                                    }
                                    // bestScoreHere keeps the old best for comparison with the new
                                    // score.
                                    bestScoreHere = levelScores[chapterIndex][levelIndex];
                                    if (currentScore > bestScoreHere) {
                                        levelScores[chapterIndex][levelIndex] = currentScore;
                                    }
                                    // bestMoves keeps the larger count.
                                    if (bestMoves[chapterIndex][levelIndex] < currentMoves) {
                                        bestMoves[chapterIndex][levelIndex] = currentMoves;
                                    }
                                    int timeRankAfter = getRankByTime();
                                    int scoreRankAfter = getRankByScore();
                                    pathLength = 0;
                                    timeRankImproved = timeRankBefore < timeRankAfter;
                                    scoreRankImproved = scoreRankBefore < scoreRankAfter;
                                    // Once the last level is done, reveal the next hidden slot
                                    boolean finalLevelDone = false;
                                    int row = 0;
                                    // Nothing is revealed until completed[8][10] is set, and the
                                    // first cell only primes the flag. After that, the first
                                    // hidden cell found stops the scan and at most one slot opens:
                                    // the next hidden level of chapterIndex, or else level 0 of
                                    // the following chapter.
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
                                                // chapterIndex and levelIndex move only when a slot
                                                // was opened, but path receives nextLevel either
                                                // way.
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
                                    // gameFinished needs the last level of the last chapter done,
                                    // and is never set once allUnlocked is true.
                                    if (!allUnlocked) {
                                        gameFinished = completed[8][10] != 0;
                                    } else {
                                        gameFinished = false;
                                    }
                                    // allFilled needs getStars of at least 5 on all 99 levels and
                                    // is computed only before perfectAwarded. The scan stops at
                                    // the first level that falls short.
                                    if (!perfectAwarded) {
                                        allFilled = true;
                                        stars: for (int i = 0; i < 9; i++) {
                                            for (int j = 0; j < 11; j++) {
                                                if (getStars(i, j) < 5) {
                                                    allFilled = false;
                                                    break stars;
                                                }
                                            }
                                        }
                                    } else {
                                        allFilled = false;
                                    }
                                    if (energy > bestEnergy) {
                                        bestEnergy = energy;
                                    }
                                    if (lastScore > bestLastScore) {
                                        bestLastScore = lastScore;
                                    }
                                    if (ammo > bestAmmo) {
                                        bestAmmo = ammo;
                                    }
                                    // Saved only after results are recorded. isCheat suppresses
                                    // the write inside saveProgress.
                                    saveProgress();
                                    return 2;
                                }
                                return 2;
                            }
                            return 2;
                        case 2:
                            // A retry counts against the level's levelTimes.
                            levelTimes[chapterIndex][levelIndex]++;
                            return 4;
                        default:
                            break;
                    }
                    // activeTimer runs only when timerFlag is set and no result ended the tick.
                    if (timerFlag != 0) {
                        activeTimer += delta;
                    }
                    // The menu bit is one-shot. XOR clears it because it is known to be set here.
                    if ((keyState & 0x40) != 0) {
                        keyState ^= 0x40;
                        return 1;
                    }
                    return 0;
                }
            case 21:
                {
                    cursorY += delta;
                    // Returns 2 as soon as any key bit is held or updateBoard reports non-zero.
                    if (updateBoard(delta) == 0 && keyState == 0) {
                        return 0;
                    }
                    return 2;
                }
            case 22:
                {
                    // The label is rebuilt before the reload and before the flags below are
                    // handled, so a change made below is drawn on the next tick.
                    if (redrawPending) {
                        updateLabel();
                        redrawPending = false;
                    }
                    if (reloadPending) {
                        reloadPending = false;
                        reloadLevelSelect();
                    }
                    // While the dialog is open only closePressed is served. The other pressed
                    // flags stay set and act after it closes.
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
                            // A chapter whose next chapter is unlocked opens at level 1; otherwise
                            // it opens at its furthest reached level. The last chapter has no
                            // successor, so allUnlocked decides.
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
                            showLevelList();
                            selectPage = 2;
                        } else {
                            if (backPressed) {
                                backPressed = false;
                                // With canExit set it leaves without saving; otherwise progress is
                                // saved first.
                                if (canExit) {
                                    return -3;
                                }
                                saveProgress();
                                return 7;
                            }
                            if (unlockAllPressed) {
                                unlockAllPressed = false;
                                // Unlock-all marks every level complete and gives 100 to levels
                                // without a score, leaving existing scores as they are.
                                // allUnlocked then keeps gameFinished false.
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
                                maxChapter = 8;
                                return 8;
                            }
                        }
                    } else if (selectPage == 2) {
                        if (confirmPressed) {
                            confirmPressed = false;
                            levelStarted = true;
                            // Converts the one-based selection to the zero-based indices the
                            // tables use.
                            chapterIndex = chapter - 1;
                            levelIndex = level - 1;
                            return 6;
                        }
                        if (backPressed) {
                            backPressed = false;
                            redrawPending = true;
                            updateDialog(chapterListText);
                            selectPage = 1;
                        } else if (unlockChapterPressed) {
                            unlockChapterPressed = false;
                            // Raises levelReached to level + 1, capped at 11, and never lowers it.
                            // Level 4 gives at least 5, and level 11 gives 11.
                            if (levelReached[chapter - 1] < level + 1) {
                                if (level == 11) {
                                    levelReached[chapter - 1] = level;
                                } else {
                                    levelReached[chapter - 1] = level + 1;
                                }
                            }
                            // Levels 1 to level of this chapter are marked complete, and those
                            // without a score get 100.
                            for (int i = 0; i < level; i++) {
                                completed[chapter - 1][i] = 1;
                                if (levelScores[chapter - 1][i] == 0) {
                                    levelScores[chapter - 1][i] = 100;
                                }
                            }
                            if (level == 11) {
                                completed[chapter - 1][10] = 1;
                            }
                            refreshProgress();
                            // Same end-of-game checks as after a real result, but without a save.
                            if (!allUnlocked) {
                                gameFinished = completed[8][10] != 0;
                            } else {
                                gameFinished = false;
                            }
                            if (!perfectAwarded) {
                                allFilled = true;
                                for (int i = 0; i < 9; i++) {
                                    for (int j = 0; j < 11; j++) {
                                        if (getStars(i, j) < 5) {
                                            allFilled = false;
                                            return 8;
                                        }
                                    }
                                }
                                return 8;
                            }
                            allFilled = false;
                            return 8;
                        }
                    }
                    // The dialog animates only while open, while setDialogProgress runs every
                    // tick.
                    if (dialogOpen) {
                        GameMidlet.updateMenu(dialog, delta);
                    }
                    setDialogProgress(delta);
                    return -1;
                }
            case 23:
                // 0x20 is checked before 0x10, so if both are set this tick returns 3 and the fire
                // bit waits for the next tick.
                renderer.advanceMenu(delta);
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
                // These states are updated by GameMidlet and its code is returned as is.
                return GameMidlet.update(delta);
            case 65550:
                return 0;
            default:
                // Only the states that handleKey forwards to GameMidlet are updated by it; any
                // other state does nothing.
                if (lastState != 28 && lastState != 38 && lastState != 27 && lastState != 26 && lastState != 65553
                        && lastState != 65552 && lastState != 37 && lastState != 29 && lastState != 36) {
                    return 0;
                }
                return GameMidlet.update(delta);
        }
    }

    /**
     * Writes every level's tables and the global counters as record "c". Nothing is written while
     * isCheat is set.
     */
    private static void saveProgress() {
        if (isCheat) {
            return;
        }
        Object[] record = new Object[6];
        GameMidlet.initBuffer(record);
        record[2] = new ByteArrayOutputStream();
        record[4] = new DataOutputStream((ByteArrayOutputStream) record[2]);
        ((boolean[]) record[5])[0] = false;
        Object[] writer = saveState(record);
        // Field order is the record format. Each level gets five ints and one revealed byte, row
        // by row, followed by four flag bytes, 16 achievement bytes and six ints. Reordering
        // shifts every later field for existing saves.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                GameMidlet.writeInt(writer, levelScores[i][j]);
                GameMidlet.writeInt(writer, bestMoves[i][j]);
                GameMidlet.writeInt(writer, bestTimes[i][j]);
                GameMidlet.writeInt(writer, levelTimes[i][j]);
                GameMidlet.writeInt(writer, moves[i][j]);
                GameMidlet.writeByte(writer, revealed[i][j] ? 1 : 0);
            }
        }
        GameMidlet.writeByte(writer, allUnlocked ? 1 : 0);
        GameMidlet.writeByte(writer, freshSave ? 1 : 0);
        GameMidlet.writeByte(writer, perfectAwarded ? 1 : 0);
        GameMidlet.writeByte(writer, pendingCount);
        for (int i = 0; i < 16; i++) {
            GameMidlet.writeByte(writer, achievements[i] ? 1 : 0);
        }
        GameMidlet.writeInt(writer, menuIndex);
        GameMidlet.writeInt(writer, distanceDriven);
        GameMidlet.writeInt(writer, bonusPoints);
        GameMidlet.writeInt(writer, bestLastScore);
        GameMidlet.writeInt(writer, bestEnergy);
        GameMidlet.writeInt(writer, bestAmmo);
        String recordName = "c";
        byte[] data = null;
        if (writer != null) {
            // Either a fixed byte buffer (with length and offset) or the growing stream
            if (((boolean[]) writer[5])[0]) {
                // A buffer whose used range is the whole array is passed as is. Otherwise the used
                // range, at offset writer[3][1] with length writer[3][0], is copied out.
                if (((int[]) writer[3])[1] == 0 && ((int[]) writer[3])[0] == ((byte[]) writer[1]).length) {
                    data = (byte[]) writer[1];
                } else {
                    byte[] copy = new byte[((int[]) writer[3])[0]];
                    System.arraycopy((byte[]) writer[1], ((int[]) writer[3])[1], copy, 0, ((int[]) writer[3])[0]);
                    data = copy;
                }
            } else {
                data = ((ByteArrayOutputStream) writer[2]).toByteArray();
            }
        }
        saveRecord(recordName, data, 0);
    }

    /**
     * Wipes all progress back to a new game and saves it at once, so the cleared state persists
     * unless isCheat blocks the write.
     */
    private static void resetGame() {
        dialogOpen = true;
        // Only chapter 1 starts unlocked, with level 1 reached.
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
                bestMoves[i][j] = 0;
                bestTimes[i][j] = 0;
                levelTimes[i][j] = 0;
                moves[i][j] = 0;
                bestMoves[i][j] = 0;
                bestTimes[i][j] = 0;
                levelTimes[i][j] = 0;
                revealed[i][j] = false;
            }
        }
        maxChapter = 0;
        allUnlocked = false;
        // freshSave is written to the record, so a later read of it sees a new save.
        freshSave = true;
        perfectAwarded = false;
        allFilled = false;
        timeRankImproved = false;
        scoreRankImproved = false;
        // Only the first slot starts revealed.
        revealed[0][0] = true;
        for (int i = 0; i < 16; i++) {
            achievements[i] = false;
        }
        menuIndex = 0;
        distanceDriven = 0;
        bonusPoints = 0;
        bestLastScore = 0;
        bestEnergy = 0;
        bestAmmo = 0;
        // slotFound starts true, and the reveal scan clears it before each search.
        slotFound = true;
        nextChapter = 0;
        chapterIndex = 0;
        levelIndex = 0;
        pendingCount = 0;
        hasTrack1 = false;
        canvasVisible = false;
        frameCount = 0;
        saveProgress();
    }
}
