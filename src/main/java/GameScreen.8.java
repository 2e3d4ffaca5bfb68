import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener {

    private static GameMidlet app;
    private static int stateIndex;
    private static int stateTimer;
    private static String flagStr;
    private static Font font;

    private static GameScreen display;

    private static int[] valueTable;

    private static boolean active;
    private static GameState gameState;
    public static boolean ready;
    public static int[][] levelScores;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean lightOn;
    public static int points;
    public static int rank;
    public static int bonus;
    private static TrackRenderer track;
    private static int viewMode;
    public static int counter;
    private static int screenWidth;
    private static int screenHeight;
    public static int scrollOffset;
    private static int scrollStart;
    private static int scrollEnd;
    private static int menuPage = 0;

    private static boolean splashVisible;

    private static Object[] splashFrame;
    private static String titleText;
    private static String easyLabel;
    private static String normalLabel;
    private static String hardLabel;
    private static String levelTitle;
    private static int listTop;
    private static int visibleRows;
    private static String stageWord;
    private static String rowText;
    private static Object[] upArrow;
    private static Object[] downArrow;
    private static Object[][] dialogTable;

    private static int comboCount;
    private static int[] levelUnlocked;
    private static int[] levelStars;
    private static int[][] recordTable;
    private static int large;
    private static boolean stageUnlocked;
    private static boolean isVisibleHud;
    private static boolean suspended;

    private static void paintLevelScreen(Graphics g2) {
        int w = ((Displayable) display).getWidth();
        int h2 = ((Displayable) display).getHeight();
        if (viewMode == 1 || viewMode == 0 || viewMode == 3) {
            track.render(g2);
            screenWidth = ((Displayable) display).getWidth();
            screenHeight = ((Displayable) display).getHeight();
            Object dbg = null;
            g2.setClip(0, 0, screenWidth, screenHeight);
            track.drawHud(g2);
            return;
        }
        g2.setColor(0x000000);
        g2.fillRect(0, 0, w, h2);
        // This is an eighth of the height, not a third. The track is clipped to the middle band:
        // for h=320, rows 40 to 280.
        int third = h2 >> 3;
        g2.setClip(0, third, w, h2 - (third << 1));
        track.render(g2);
        g2.setClip(0, 0, w, h2);
        // blinking marker, on for the upper half of every 1024 ms
        if (viewMode == 2 && ((System.currentTimeMillis() & 1023L) > 511L)) {
            // This is a margin of one thirty-second of the width, for example 7 px on a 240 px
            // screen.
            int sz = w >> 5;
            GameMidlet.drawText(DCThrillNY.smallFont, g2, "R", sz, sz, 20);
        }
    }

    private static void resetScroll() {
        scrollOffset = 0;
        scrollStart = 0;
        scrollEnd = 0;
    }

    public static void setCursorIndex(int idx) {
        track.addElapsed(idx);
    }

    public static void drawBackdrop(Graphics g2) {
        TrackRenderer.drawBackground(g2);
    }

    public static void loadLevelData(Object[] s, int n, Object[] app2) {
        s[13] = new int[12];
        s[15] = new boolean[4];
        ((int[]) s[13])[0] = -1;
        ((int[]) s[13])[1] = -1;
        s[14] = app2;
        byte[] data = readAsset(n);
        s[0] = data;
        int count = data[0] & 0xFF;
        // Byte 1 is skipped, and so is one byte after the short table. Both skips must stay, or
        // every later read is shifted.
        int pos = 2;
        s[7] = new short[count];
        for (int i2 = 0; i2 < count; i2++) {
            ((short[]) s[7])[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        }
        pos++;
        ((int[]) s[13])[2] = data[pos++] & 0xFF;
        ((int[]) s[13])[3] = ((int[]) s[13])[2];
        ((int[]) s[13])[4] = data[pos++] & 0xFF;
        ((int[]) s[13])[5] = ((int[]) s[13])[3] + ((int[]) s[13])[4];
        int x6 = data[pos++] & 0xFF;
        int total = ((int[]) s[13])[2] + ((int[]) s[13])[4] + x6;
        s[1] = new byte[total];
        for (int i2 = 0; i2 < total; i2++) {
            ((byte[]) s[1])[i2] = data[pos++];
        }
        s[8] = new short[total];
        for (int i2 = 0; i2 < total; i2++) {
            ((short[]) s[8])[i2] = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        }
        ((int[]) s[13])[1] = data[pos] & 0xFF;
        s[3] = new Object[((int[]) s[13])[2]][];
        s[4] = new short[((int[]) s[13])[2]][];
        s[5] = new short[((int[]) s[13])[4]][];
        s[6] = new short[x6][];
        s[2] = new byte[((int[]) s[13])[2]];
        int k = ((int[]) s[13])[2];
        // Rows are numbered from the first-group count onward. With [2]=3, [4]=2 and x6=1, total
        // is 6: rows 3 and 4 fill s[5][0..1], and row 5 fills s[6][0].
        for (int i2 = 0; i2 < ((int[]) s[13])[4]; i2++) {
            readSpriteRow(s, k++);
        }
        for (int i2 = 0; i2 < x6; i2++) {
            readPairRow(s, k++);
        }
        s[11] = new short[((int[]) s[13])[2] + x6 + ((int[]) s[13])[4]];
        ((int[]) s[13])[6] = 0;
        ((boolean[]) s[15])[1] = false;
    }

    public static final boolean isIndexBelowCount(Object[] s, int i2) {
        if (i2 < ((int[]) s[13])[2]) {
            return true;
        }
        return false;
    }

    public static int readImageTable(byte[] data, int pos, int n, Image[][] imgArr, Object[][] loaderArr) {
        imgArr[0] = null;
        loaderArr[0] = null;
        int[] idxArr = new int[n];
        byte[] typeArr = new byte[n];
        boolean nonZeroIdx = false;
        boolean complexFlag = false;
        // Each entry is 5 bytes: a 4-byte index and a type byte. The returned pos is the old pos
        // plus 5*n.
        for (int i2 = 0; i2 < n; i2++) {
            idxArr[i2] = readInt(data, pos); pos += 4;
            nonZeroIdx |= idxArr[i2] != -1;
            typeArr[i2] = data[pos++];
            complexFlag |= (typeArr[i2] == 2) || (typeArr[i2] == 3);
        }
        // If every index is -1, both outputs stay null.
        if (nonZeroIdx) {
            // A single type 2 or 3 entry sends the whole table to a frame loader instead of an
            // Image array.
            if (complexFlag) {
                Object[] loader = new Object[4];
                GameMidlet.setFrameData(loader, GameMidlet.packInts(idxArr), true);
                loaderArr[0] = loader;
            } else {
                imgArr[0] = new Image[n];
                for (int i2 = 0; i2 < n; i2++) {
                    Image img = null;
                    if (typeArr[i2] == 0) {
                        img = GameScreen.loadImage(idxArr[i2]);
                    } else if (typeArr[i2] == 1) {
                        img = GameMidlet.loadPlayerImage(idxArr[i2]);
                    }
                    imgArr[0][i2] = img;
                }
            }
        }
        return pos;
    }

    public static final void readSpriteRow(Object[] a2, int n) {
        byte[] data = (byte[]) a2[0];
        // The offset table s[8] is indexed by global row number. Because [3] equals [2], this
        // works out to n itself. Sprite rows take offsets [2] to [2]+[4]-1.
        int pos = ((short[]) a2[8])[((int[]) a2[13])[2] + (n - ((int[]) a2[13])[3])];
        int count = data[pos++] & 0xFF;
        short[] parts = new short[count];
        for (int i2 = 0; i2 < count; i2++) {
            parts[i2] = GameScreen.byteToShortIndex(data[pos++]);
        }
        ((short[][]) a2[5])[n - ((int[]) a2[13])[3]] = parts;
    }

    // 0xFF marks an empty slot
    public static short byteToShortIndex(byte b2) {
        // Values 0 to 254 are returned unchanged.
        short v = (short) (b2 & 0xFF);
        if (v == 255) {
            return -1;
        }
        return v;
    }

    public static int readInt(byte[] marr, int x) {
        // The first byte is left unmasked because its sign-extension bits are shifted out. The
        // result is a signed big-endian int, so FF FF FF FF gives -1.
        return (marr[x++] << 24) | ((marr[x++] & 0xFF) << 16) | ((marr[x++] & 0xFF) << 8) | (marr[x] & 0xFF);
    }

    public static final void readPairRow(Object[] a2, int n) {
        byte[] data2 = (byte[]) a2[0];
        // [5] equals [2]+[4], so this index is also just n. Pair rows take the offsets that follow
        // the sprite rows.
        int pos2 = ((short[]) a2[8])[((int[]) a2[13])[2] + ((int[]) a2[13])[4] + (n - ((int[]) a2[13])[5])];
        short[] pair = new short[2];
        pair[0] = GameScreen.byteToShortIndex(data2[pos2++]);
        pair[1] = GameScreen.byteToShortIndex(data2[pos2]);
        ((short[][]) a2[6])[n - ((int[]) a2[13])[5]] = pair;
    }

    public static final void processKey(Object[] s, int n) {
        short prevRow = -1;
        if (((int[]) s[13])[6] > 0) {
            prevRow = ((short[]) s[11])[((int[]) s[13])[6] - 1];
        }
        // Negative codes are commands and never index s[7]. -2 falls through to nothing when s[9]
        // is empty.
        if (n == -1) {
            return;
        } else if (n == -2) {
            if ((short[]) s[9] != null && ((short[]) s[9]).length > 0) {
                processKey(s, ((short[]) s[9])[0]);
                return;
            }
        } else if (n == -3) {
            ((boolean[]) s[15])[0] = false;
            ((int[]) s[13])[1] = prevRow;
            ((int[]) s[13])[6]--;
            return;
        } else if (n == -265) {
            GameScreen.dispatchEvent((Object[]) s[14], n);
            ((int[]) s[13])[1] = 2;
            return;
        } else if (n == -258) {
            GameMidlet.instance.exiting = true;
            return;
        }
        if (n >= 0) {
            short r = ((short[]) s[7])[n];
            if (r != -1) {
                ((boolean[]) s[15])[0] = true;
                ((int[]) s[13])[1] = r;
                if (GameScreen.isIndexBelowCount(s, ((int[]) s[13])[0])) {
                    ((byte[]) s[2])[((int[]) s[13])[0]] = (byte) ((int[]) ((Object[]) s[16])[27])[44];
                }
                // Moving to the row just left pops the history instead of pushing a new entry.
                if (prevRow == r) {
                    ((boolean[]) s[15])[0] = false;
                    ((int[]) s[13])[6]--;
                } else if (((boolean[]) s[15])[1]) {
                    ((short[]) s[11])[((int[]) s[13])[6]++] = (short) ((int[]) s[13])[0];
                }
            }
            // The event is dispatched even when the key maps to -1 (no target row).
            GameScreen.dispatchEvent((Object[]) s[14], n);
        }
    }

    public static final void releaseRow(Object[] a2, int n) {
        // The slot is nulled after clearing, so a second call on the same row does nothing.
        if (((Object[][]) a2[3])[n] != null) {
            GameMidlet.clearSlot(((Object[][]) a2[3])[n]);
            ((Object[][]) a2[3])[n] = null;
        }
    }

    public static final int computeProgressPercent(Object[] s) {
        int pct = -1;
        if (((boolean[]) s[15])[2]) {
            // [11] is the share of the percentage given to the second phase, and [8]/[7] is the
            // progress through it. [7] must be nonzero.
            int remaining = 100 - ((int[]) s[13])[11];
            if (((boolean[]) s[15])[3]) {
                // With [11]=40, [8]=3 and [7]=6, this gives 60 + 3*40/6 = 80. The other branch
                // gives 3*60/6 = 30. Integer division truncates.
                pct = remaining + (((int[]) s[13])[8] * ((int[]) s[13])[11] / ((int[]) s[13])[7]);
            } else {
                pct = (((int[]) s[13])[8] * remaining) / ((int[]) s[13])[7];
                // The last step is rounded up to 100 only when the sound mode is 0.
                if (((int[]) s[13])[8] == ((int[]) s[13])[7] && GameMidlet.getSoundMode() == 0) {
                    pct = 100;
                }
            }
        }
        return pct;
    }

    public static int getCurrentLevel() {
        return comboCount;
    }

    public static int getCurrentStage() {
        return large;
    }

    private static void unlockNextStage() {
        int next = -1;
        for (int i2 = 0; i2 < 9; i2++) {
            if (levelUnlocked[i2] == 0) {
                next = i2;
                break;
            }
        }
        if (next == -1) {
            return;
        }
        int prevIdx = next - 1;
        // The next level opens only when the previous level reached stage 11 and the current stage
        // is 11.
        if (levelStars[prevIdx] == 11 && large == 11) {
            levelUnlocked[next] = 1;
            levelStars[next] = 1;
            stageUnlocked = true;
        }
    }

    private static void updateLabel() {
        levelTitle = null;
        // Difficulty repeats every three levels: 1, 4 and 7 are easy; 2, 5 and 8 are normal; all
        // others are hard.
        if (comboCount == 1 || comboCount == 4 || comboCount == 7) {
            levelTitle = easyLabel;
        } else if (comboCount == 2 || comboCount == 5 || comboCount == 8) {
            levelTitle = normalLabel;
        } else {
            levelTitle = hardLabel;
        }
        // For example, this produces "4. " followed by the easy label.
        levelTitle = new StringBuffer().append(comboCount).append(". ").append(levelTitle).toString();
        updateDialog(levelTitle);
    }

    private static void releaseResources() {
        stageWord = null;
        rowText = null;
        titleText = null;
        easyLabel = null;
        normalLabel = null;
        hardLabel = null;
        levelTitle = null;
        disposeDialog();
        if (dialogTable != null) {
            for (int i2 = 0; i2 < dialogTable.length; i2++) {
                GameMidlet.clearSlot(dialogTable[i2]);
                dialogTable[i2] = null;
            }
            dialogTable = null;
        }
        if (upArrow != null) {
            GameMidlet.disposeFrames(upArrow);
            upArrow = null;
        }
        if (downArrow != null) {
            GameMidlet.disposeFrames(downArrow);
            downArrow = null;
        }
    }

    private static void handleMenuSelect() {
        clearSoftKeys();
        if (splashVisible && menuPage == 1) {
            setSoftKey(1, 0);
            return;
        }
        if (menuPage == 1) {
            setSoftKey(5, 0);
            // Soft key 0 is added only when the selected level's flag is nonzero.
            boolean allowed = levelUnlocked[comboCount - 1] == 0;
            if (!allowed) {
                setSoftKey(0, 0);
            }
        } else {
            setSoftKey(5, 0);
            // Soft key 0 is added only when the selected stage is within the stars earned.
            boolean needUnlock = levelStars[comboCount - 1] < large;
            if (!needUnlock) {
                setSoftKey(0, 0);
            }
        }
    }

    private static void paintMenu(Graphics g2) {
        // Nothing is drawn while the HUD is shown or the game is suspended.
        if (isVisibleHud || suspended) {
            return;
        }
        Object hud = null;
        TrackRenderer.drawBackground(g2);
        if (menuPage == 1) {
            if (splashVisible) {
                GameMidlet.drawFrame(splashFrame, g2);
            } else {
                GameMidlet.drawSprite(dialogTable[comboCount - 1], g2, 10, (((Displayable) display).getHeight() >> 1) - (((int[]) dialogTable[comboCount - 1][27])[29] >> 1));
            }
        } else if (menuPage == 2) {
            Graphics gfx = g2;
            int scrW = ((Displayable) display).getWidth();
            int ySel = 0;
            int rY = listTop;
            int actualLvl = 0;
            Object rc = null;
            int ix = 0;
            while (ix < visibleRows) {
                if (ix == 0) {
                    // The window begins one row above the selected stage, so the selection is
                    // usually the second row. It is clamped at stage 1 and stage 11. With 3 rows,
                    // stage 5 shows 4 to 6 and stage 11 shows 9 to 11.
                    if (large == 1) {
                        actualLvl = large;
                    } else if (large == 11) {
                        actualLvl = 11 - (visibleRows - 1);
                    } else {
                        actualLvl = large - 1;
                    }
                } else {
                    actualLvl++;
                }
                if (actualLvl == large) {
                    gfx.setColor(0x229BE8);
                    gfx.fillRect(2, rY - 3, scrW - 4, GameMidlet.fontHeight(DCThrillNY.menuFont) + 3);
                }
                rowText = new StringBuffer().append(stageWord).append(" ").append(actualLvl).toString();
                Object[] font2;
                // A stage is drawn as locked when it is beyond the stars earned on the current
                // level.
                if (levelStars[comboCount - 1] < actualLvl) {
                    font2 = DCThrillNY.lockedFont;
                } else if (rank > 5) {
                    font2 = DCThrillNY.highlightFont;
                } else {
                    font2 = DCThrillNY.menuFont;
                }
                int lW = GameMidlet.stringWidth2(font2, rowText);
                // The label ends 8 px right of centre (infWidth + 16). The score starts 12 px
                // right of centre.
                int infWidth = (scrW >> 1) - 8 - lW;
                GameMidlet.drawText(font2, gfx, rowText, infWidth + 16, rY, 20);
                String scoreStr = new StringBuffer().append(levelScores[comboCount - 1][actualLvl - 1]).append("").toString();
                GameMidlet.drawText(font2, gfx, scoreStr, (scrW >> 1) + 12, rY, 20);
                ySel = rY + GameMidlet.fontHeight(DCThrillNY.menuFont) + 6;
                rY = ySel;
                ix++;
            }
        }
        if (!splashVisible) {
            paintDialog(g2);
            if (menuPage == 1 && comboCount > 1) {
                GameMidlet.drawCentered(upArrow, g2, ((Displayable) display).getWidth() >> 1, (((Displayable) display).getHeight() >> 1) - (((int[]) dialogTable[comboCount - 1][27])[29] >> 1) - 12 - (GameMidlet.getFrameHeight(upArrow) >> 1));
            } else if (menuPage == 2 && large > 1) {
                GameMidlet.drawCentered(upArrow, g2, ((Displayable) display).getWidth() >> 1, (((Displayable) display).getHeight() >> 1) - (GameMidlet.fontHeight(DCThrillNY.menuFont) << 1) - (GameMidlet.fontHeight(DCThrillNY.menuFont) >> 1) - 6 - (GameMidlet.getFrameHeight(upArrow) >> 1));
            }
            if (menuPage == 1 && comboCount < 9) {
                GameMidlet.drawCentered(downArrow, g2, ((Displayable) display).getWidth() >> 1, (((Displayable) display).getHeight() >> 1) + (((int[]) dialogTable[comboCount - 1][27])[29] >> 1) + 15 + GameMidlet.getFrameHeight(downArrow));
            } else if (menuPage == 2 && large < 11) {
                GameMidlet.drawCentered(downArrow, g2, ((Displayable) display).getWidth() >> 1, (((Displayable) display).getHeight() >> 1) + (GameMidlet.fontHeight(DCThrillNY.menuFont) << 1) + (GameMidlet.fontHeight(DCThrillNY.menuFont) >> 1) + 9 + GameMidlet.getFrameHeight(upArrow));
            }
        }
    }

    private static Object[] saveState(Object[] s) {
        boolean v = splashVisible;
        // The flag is written only when s[5][0] is false. The reader must apply the same test.
        if (!((boolean[]) s[5])[0]) {
            try {
                ((DataOutputStream) s[4]).writeBoolean(v);
            } catch (IOException ioE) {}
        }
        GameMidlet.writeInt2(s, comboCount);
        // Each array is written with its length first. This keeps the save format independent of
        // the array sizes.
        GameMidlet.writeInt2(s, levelUnlocked.length);
        for (int i2 = 0; i2 < levelUnlocked.length; i2++) {
            GameMidlet.writeInt2(s, levelUnlocked[i2]);
        }
        GameMidlet.writeInt2(s, levelStars.length);
        for (int i2 = 0; i2 < levelStars.length; i2++) {
            GameMidlet.writeInt2(s, levelStars[i2]);
        }
        // The grid is written as width, then height, then its cells row by row. recordTable needs
        // at least one row, or [0] throws.
        int gridW = recordTable.length;
        int gridH = recordTable[0].length;
        GameMidlet.writeInt2(s, gridW);
        GameMidlet.writeInt2(s, gridH);
        for (int i2 = 0; i2 < gridW; i2++) {
            for (int j2 = 0; j2 < gridH; j2++) {
                GameMidlet.writeInt2(s, recordTable[i2][j2]);
            }
        }
        return s;
    }
}
