import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.*;

/** The game's framework: the MIDlet's life cycle and loop, the menu-graph engine, windows, sprites, fonts and record I/O. */
public class GameMidlet extends MIDlet implements Runnable {

    // ---- library: sprites, windows, fonts, gradient, data I/O ----

    /** The running MIDlet (the DCThrillNY object). */
    public static GameMidlet instance;

    /** Set when the time measured for the current frame is not to be trusted (after blocking work); the loop clears it. */
    public static boolean ignoreFrameTime;

    /** The font showMessage lays its text out in. */
    public static Object[] activeFont;

    /** The window showMessage builds, or null. The life cycle draws it over the screen and drops it. */
    public static Object[] messageBox;

    // Sprite definition (createSprite, createSpriteSet): Object[] of members, one per resource, null
    // for id -1. Member: Object[3] {int[] {frameCount, frameWidth, frameHeight, refX, refY, frameMs},
    // Image[] frames, int[][][] tiles of each frame ({dx, dy, id} rows)}. Resource (read with
    // readInt/readByte): i frameCount frameWidth frameHeight refX refY frameMs; b tilesPerFrame;
    // per frame tilesPerFrame x b {dx, dy, id}; b imageCount; imageCount x {i length, PNG bytes},
    // the frames cut left to right from each image in turn.
    // Sprite holder Object[4]: [0] definition, [1] int[] {member, frame, timeMs, playsLeft (0 = endless)}.

    /** The definition of one sprite resource. cached is true where GameScreen keeps the sprite; nothing is cached, so it changes nothing. */
    public static Object[] createSprite(int resId, boolean cached) {
        return new Object[] { readSprite(resId) };
    }

    /** A definition with one member per resource, chosen with setSpriteParams; -1 gives an empty member. */
    public static Object[] createSpriteSet(int[] resIds, boolean cached) {
        Object[] def = new Object[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            def[i] = readSprite(resIds[i]);
        }
        return def;
    }

    public static Object[] createSpriteSet(int[] resIds) {
        return createSpriteSet(resIds, false);
    }

    private static Object[] readSprite(int resId) {
        Object[] in = GameScreen.openAssetReader(resId);
        if (in == null) {
            return null;
        }
        int[] head = new int[6];
        for (int i = 0; i < 6; i++) {
            head[i] = readInt(in);
        }
        int[][][] tiles = new int[head[0]][readByte(in)][3];
        for (int f = 0; f < head[0]; f++) {
            for (int t = 0; t < tiles[f].length; t++) {
                for (int k = 0; k < 3; k++) {
                    tiles[f][t][k] = readByte(in);
                }
            }
        }
        Image[] frames = new Image[head[0]];
        int f = 0;
        for (int images = readByte(in); images > 0; images--) {
            int length = readInt(in);
            int[] pos = (int[]) in[1];
            Image strip = Image.createImage((byte[]) in[0], pos[0], length);
            pos[0] += length;
            for (int x = 0; x + head[1] <= strip.getWidth() && f < frames.length; x += head[1]) {
                frames[f++] = Image.createImage(strip, x, 0, head[1], head[2], Sprite.TRANS_NONE);
            }
        }
        return new Object[] { head, frames, tiles };
    }

    /** Fills a fresh holder: member 0, frame 0; a looping sprite repeats its animation, another plays it once. */
    public static void createSpriteHolder(Object[] holder, Object[] def, boolean loop) {
        holder[0] = def;
        holder[1] = new int[] { 0, 0, 0, loop ? 0 : 1 };
    }

    /** A looping holder over the sprite resource resId. */
    public static void loadSpriteHolder(Object[] holder, int resId) {
        createSpriteHolder(holder, createSprite(resId, false), true);
    }

    private static int[] spriteHead(Object[] spr) {
        return (int[]) ((Object[]) ((Object[]) spr[0])[((int[]) spr[1])[0]])[0];
    }

    /** Shows frame (clamped to the frames there are) and restarts its time. */
    public static void setFrame(Object[] spr, int frame) {
        int[] s = (int[]) spr[1];
        s[1] = Math.max(0, Math.min(frame, spriteHead(spr)[0] - 1));
        s[2] = 0;
    }

    /**
     * Selects member and rewinds it to its first frame. loops > 0 plays the animation that many
     * times and then holds the last frame; 0 or -1 repeats it. Every call rewinds, so play (true
     * where the animation starts at once) changes nothing more.
     */
    public static void setSpriteParams(Object[] spr, int member, int loops, boolean play) {
        int[] s = (int[]) spr[1];
        s[0] = member;
        s[1] = 0;
        s[2] = 0;
        s[3] = Math.max(loops, 0);
    }

    /** Moves the animation on by ms; ms <= 0 does nothing. */
    public static void advanceSprite(Object[] spr, int ms) {
        int[] s = (int[]) spr[1];
        int[] head = spriteHead(spr);
        if (ms <= 0 || head[5] <= 0) {
            return;
        }
        for (s[2] += ms; s[2] >= head[5]; s[2] -= head[5]) {
            if (s[1] < head[0] - 1) {
                s[1]++;
            } else if (s[3] == 1) {
                // the last play ends on the last frame
                s[2] = 0;
                return;
            } else {
                if (s[3] > 1) {
                    s[3]--;
                }
                s[1] = 0;
            }
        }
    }

    /** Draws the current frame with the sprite's reference point at (x, y). */
    public static void drawSprite(Object[] spr, Graphics g, int x, int y) {
        Object[] member = (Object[]) ((Object[]) spr[0])[((int[]) spr[1])[0]];
        int[] head = (int[]) member[0];
        g.drawImage(((Image[]) member[1])[((int[]) spr[1])[1]], x - head[3], y - head[4], Graphics.TOP | Graphics.LEFT);
    }

    /** drawSprite into the Graphics that MenuState holds. */
    public static void drawAnimation(Object[] spr, int x, int y) {
        drawSprite(spr, GameScreen.getOverlayRenderer().graphics, x, y);
    }

    public static int getFrameWidth(Object[] spr) {
        return spriteHead(spr)[1];
    }

    public static int getFrameHeight(Object[] spr) {
        return spriteHead(spr)[2];
    }

    public static int getFrameCount(Object[] spr) {
        return spriteHead(spr)[0];
    }

    /** The tiles of the current frame, rows {dx, dy, id}. */
    public static int[][] getTiles(Object[] spr) {
        return ((int[][][]) ((Object[]) ((Object[]) spr[0])[((int[]) spr[1])[0]])[2])[((int[]) spr[1])[1]];
    }

    /** Empties the holder; the images stay with whoever else holds them. */
    public static void disposeSprite(Object[] spr) {
        for (int i = 0; i < spr.length; i++) {
            spr[i] = null;
        }
    }

    /** The first frame of the sprite resource resId. */
    public static Image loadFirstFrame(int resId) {
        return ((Image[]) readSprite(resId)[1])[0];
    }

    // Window Object[30]. Slots the game code also uses: [0] int[][] per item {onMs, offMs} blink (or
    // null), [1] Object[][] per item icon sprite, [2] Object[][] per item value sprite (frame = value),
    // [13] int[] per item state, [15] int[4n] per item {x, y, w, h} in the content area (w = the
    // item's own width), [23] int[] value index of value rows, [24] int[] value count of value rows,
    // [27] int[48] numbers, [28] title sprite, [29] boolean[8] flags.
    // Own slots: [3] String[] item texts, [4] int[] kinds (-1 none, 0 option, 1 text, 2 value row),
    // [5] int[] actions, [6] Image[][] icons, [7] String[][] values, [8] Image[][] value images,
    // [10] Object[][] fonts {title, item, selected item}, [11] String title, [12] Image title,
    // [14] String[][] item lines, [16] int[] result not yet reported, [17] String[] title lines.
    // [27]: 0, 1 x, y; 4 items selectable; 5 align; 6 scroll (px); 7 clock (ms); 8 title align;
    // 14 style; 28 width; 29 height; 30 item count; 36 header height (from the top edge); 37 title
    // width; 38 the width around the title; 39 height of all items; 40 height the items are shown
    // in; 41 content width; 44 selected item.
    // [29]: 2 value rows (their arrows take 8 px more width); 3 no header.
    // A 6 px margin runs round the content, at the bottom at least the soft-key line's height except
    // in styles 4 and 5. Styles 4 and 5 fill and frame the window, 2 and 3 (dialogs) fill the screen.

    public static void initWindow(Object[] win) {
        win[27] = new int[48];
        win[29] = new boolean[8];
        win[10] = new Object[][] { DCThrillNY.titleFont, DCThrillNY.textFont, DCThrillNY.textFont };
    }

    /** Room for itemCount items. selectable 0 shows no selection; align takes Graphics.HCENTER and VCENTER. */
    public static void setBoxLayout(Object[] win, int selectable, int itemCount, int align) {
        int[] v = (int[]) win[27];
        v[4] = selectable;
        v[5] = align;
        v[30] = itemCount;
        v[44] = 0;
        win[1] = new Object[itemCount][];
        win[2] = new Object[itemCount][];
        win[3] = new String[itemCount];
        int[] kinds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            kinds[i] = -1;
        }
        win[4] = kinds;
        win[5] = new int[itemCount];
        win[6] = new Image[itemCount][];
        win[7] = new String[itemCount][];
        win[8] = new Image[itemCount][];
        win[13] = new int[itemCount];
        win[14] = new String[itemCount][];
        win[15] = new int[itemCount << 2];
        win[23] = new int[itemCount];
        win[24] = new int[itemCount];
    }

    public static void setBoxStyle(Object[] win, int style) {
        ((int[]) win[27])[14] = style;
    }

    /** Sets item idx; kind 0 is an option, 1 a line of text; action is what choosing it reports. */
    public static void addItem(Object[] win, int idx, int kind, String text, Image[] icons, int action) {
        ((String[]) win[3])[idx] = text;
        ((int[]) win[4])[idx] = kind;
        ((int[]) win[5])[idx] = action;
        ((Image[][]) win[6])[idx] = icons;
        ((Object[][]) win[1])[idx] = null;
    }

    public static void addItem(Object[] win, int idx, int kind, String text, Object[] iconSprite, int action) {
        addItem(win, idx, kind, text, null, action);
        ((Object[][]) win[1])[idx] = iconSprite;
    }

    /** Sets the title: text, or an image when text is null. align takes Graphics.HCENTER. */
    public static void setBoxTitle(Object[] win, String title, Image titleImg, int align) {
        win[11] = title;
        win[12] = titleImg;
        ((int[]) win[27])[8] = align;
    }

    /** Sets item idx as a value row: a label and values that left and right step through. */
    public static void addEntryRow(Object[] win, int idx, String text, Image[] icons, String[] values, Image[] valueImgs, int action) {
        addItem(win, idx, 2, text, icons, action);
        ((String[][]) win[7])[idx] = values;
        ((Image[][]) win[8])[idx] = valueImgs;
        ((int[]) win[24])[idx] = Math.max(values == null ? 0 : values.length, valueImgs == null ? 0 : valueImgs.length);
    }

    /** Null keeps a font. */
    public static void setBoxFonts(Object[] win, Object[] titleFont, Object[] itemFont, Object[] selectedFont) {
        Object[][] fonts = (Object[][]) win[10];
        Object[][] given = { titleFont, itemFont, selectedFont };
        for (int i = 0; i < 3; i++) {
            if (given[i] != null) {
                fonts[i] = given[i];
            }
        }
    }

    /** Lays the window out again at its present size. */
    public static void layoutBox(Object[] win) {
        int[] v = (int[]) win[27];
        layoutWindow(win, v[28], v[29]);
    }

    /** Lays the window out at width w and height h; natural shrinks the height to the content. */
    public static void sizeMenu(Object[] win, int w, int h, boolean natural) {
        int full = layoutWindow(win, w, h);
        if (natural) {
            ((int[]) win[27])[29] = Math.min(full, h);
        }
    }

    /** The height the content needs at width w, at most maxH. */
    public static int measureMenu(Object[] win, int w, int maxH) {
        return Math.min(layoutWindow(win, w, maxH), maxH);
    }

    public static void setBounds(Object[] win, int x, int y, int w, int h) {
        int[] v = (int[]) win[27];
        v[0] = x;
        v[1] = y;
        layoutWindow(win, w, h);
        showSelection(win);
    }

    /** Lays the items and title out and returns the height that shows them all. */
    private static int layoutWindow(Object[] win, int w, int h) {
        int[] v = (int[]) win[27];
        Object[][] fonts = (Object[][]) win[10];
        int cw = w - 12;
        v[28] = w;
        v[29] = h;
        v[41] = cw;
        v[38] = 12;
        int titleH = 0;
        v[37] = 0;
        win[17] = null;
        if (win[11] != null) {
            String[] lines = wrapText(fonts[0], (String) win[11], cw);
            for (int i = 0; i < lines.length; i++) {
                v[37] = Math.max(v[37], stringWidth(fonts[0], lines[i]));
            }
            titleH = lines.length * fontHeight(fonts[0]);
            win[17] = lines;
        } else if (win[12] != null) {
            v[37] = ((Image) win[12]).getWidth();
            titleH = ((Image) win[12]).getHeight();
        } else if (win[28] != null) {
            v[37] = getFrameWidth((Object[]) win[28]);
            titleH = getFrameHeight((Object[]) win[28]);
        }
        ((boolean[]) win[29])[3] = titleH == 0;
        v[36] = titleH == 0 ? 6 : 6 + titleH + 4;
        ((boolean[]) win[29])[2] = false;
        int[] rect = (int[]) win[15];
        int y = 0;
        for (int i = 0; i < v[30]; i++) {
            int iw = 0;
            int ih = 0;
            String[] lines = null;
            if (((int[]) win[4])[i] >= 0) {
                int iconW = 0;
                Image[] icons = ((Image[][]) win[6])[i];
                Object[] sprite = ((Object[][]) win[1])[i];
                if (sprite != null) {
                    iconW = getFrameWidth(sprite) + 2;
                    ih = getFrameHeight(sprite);
                } else if (icons != null && icons[0] != null) {
                    iconW = icons[0].getWidth() + 2;
                    ih = icons[0].getHeight();
                }
                String text = ((String[]) win[3])[i];
                if (text != null) {
                    lines = wrapText(fonts[1], text, cw - iconW);
                    for (int k = 0; k < lines.length; k++) {
                        iw = Math.max(iw, stringWidth(fonts[1], lines[k]));
                    }
                    ih = Math.max(ih, lines.length * fontHeight(fonts[1]));
                }
                iw += iconW;
                if (((int[]) win[4])[i] == 2) {
                    ((boolean[]) win[29])[2] = true;
                    int[] value = valueSize(win, i);
                    iw = Math.max(iw, value[0]);
                    ih += value[1];
                }
                if (ih > 0) {
                    ih += 4;
                }
            }
            ((String[][]) win[14])[i] = lines;
            rect[i << 2] = (v[5] & Graphics.HCENTER) != 0 ? cw - iw >> 1 : 0;
            rect[(i << 2) + 1] = y;
            rect[(i << 2) + 2] = iw;
            rect[(i << 2) + 3] = ih;
            y += ih;
        }
        // windows other than popups keep the soft-key line at the bottom free
        int bottom = v[14] == 4 || v[14] == 5 ? 6 : Math.max(6, GameScreen.getLineHeight());
        v[39] = y;
        v[40] = h - v[36] - bottom;
        return v[36] + y + bottom;
    }

    /** The widest and tallest value of value row i. */
    private static int[] valueSize(Object[] win, int i) {
        int[] size = { 0, 0 };
        String[] values = ((String[][]) win[7])[i];
        Image[] images = ((Image[][]) win[8])[i];
        Object[] sprite = ((Object[][]) win[2])[i];
        for (int k = 0; values != null && k < values.length; k++) {
            size[0] = Math.max(size[0], stringWidth(((Object[][]) win[10])[1], values[k]));
            size[1] = fontHeight(((Object[][]) win[10])[1]);
        }
        for (int k = 0; images != null && k < images.length; k++) {
            size[0] = Math.max(size[0], images[k].getWidth());
            size[1] = Math.max(size[1], images[k].getHeight());
        }
        if (sprite != null) {
            size[0] = Math.max(size[0], getFrameWidth(sprite));
            size[1] = Math.max(size[1], getFrameHeight(sprite));
        }
        return size;
    }

    /** Splits text into lines no wider than width, after spaces and at '\n'. */
    private static String[] wrapText(Object[] font, String text, int width) {
        Font f = (Font) font[0];
        Vector lines = new Vector();
        int len = text.length();
        for (int start = 0; start < len;) {
            int end = start;
            int space = -1;
            while (end < len && text.charAt(end) != '\n' && f.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // a line that ends inside a word breaks at its last space, or after at least one character
            if (end < len && text.charAt(end) != '\n' && text.charAt(end) != ' ') {
                if (space > start) {
                    end = space;
                } else if (end == start) {
                    end++;
                }
            }
            lines.addElement(text.substring(start, end));
            start = end;
            if (start < len && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static boolean isSelectable(Object[] win, int i) {
        return i < ((int[]) win[27])[30] && ((int[]) win[27])[4] != 0 && ((int[]) win[4])[i] != 1
                && ((int[]) win[4])[i] >= 0 && ((int[]) win[15])[(i << 2) + 3] > 0;
    }

    /** Puts the selection on a selectable item if it is not on one, and scrolls it into view. */
    private static void showSelection(Object[] win) {
        int[] v = (int[]) win[27];
        if (!isSelectable(win, v[44])) {
            for (int i = v[30] - 1; i >= 0; i--) {
                if (isSelectable(win, i)) {
                    v[44] = i;
                }
            }
        }
        if (isSelectable(win, v[44])) {
            int[] rect = (int[]) win[15];
            int top = rect[(v[44] << 2) + 1];
            int bottom = top + rect[(v[44] << 2) + 3];
            if (bottom - v[6] > v[40]) {
                v[6] = bottom - v[40];
            }
            if (top < v[6]) {
                v[6] = top;
            }
        }
    }

    /** Resets the scroll, the clock and any unreported result. */
    public static void showMenu(Object[] win) {
        int[] v = (int[]) win[27];
        v[6] = 0;
        v[7] = 0;
        win[16] = null;
        showSelection(win);
    }

    public static void resetTextScroll(Object[] win) {
        ((int[]) win[27])[6] = 0;
    }

    public static void selectEntry(Object[] win, int item) {
        ((int[]) win[27])[44] = item;
        showSelection(win);
    }

    /**
     * Keys for the window (mode 0 press, 1 release, 2 repeat, 3 soft-key id). Up and down move
     * the selection, or scroll a window without one; left and right step a value row. Fire, or a
     * soft key of priority 0, chooses the selected item: the result is {item, its action}. Any
     * other soft key gives {selected item, soft-key id}.
     */
    public static void handleMenuKey(Object[] win, int keyCode, int mode) {
        int[] v = (int[]) win[27];
        int key = Canvas.KEY_NUM5;
        if (mode == 3) {
            if (GameScreen.getSoftKeyPriority(keyCode) != 0) {
                win[16] = new int[] { v[44], keyCode };
                return;
            }
        } else {
            key = GameScreen.mapKeyToGameKey(keyCode);
            if (mode == 1 || mode == 2 && key == Canvas.KEY_NUM5) {
                return;
            }
        }
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            int step = key == Canvas.KEY_NUM2 ? -1 : 1;
            for (int i = 1; i < v[30]; i++) {
                int item = (v[44] + step * i + v[30] * i) % v[30];
                if (isSelectable(win, item)) {
                    v[44] = item;
                    showSelection(win);
                    return;
                }
            }
            v[6] = Math.max(0, Math.min(v[6] + step * fontHeight(((Object[][]) win[10])[1]), v[39] - v[40]));
            return;
        }
        if (v[44] >= v[30]) {
            if (key == Canvas.KEY_NUM5) {
                win[16] = new int[] { -1, -1 };
            }
            return;
        }
        boolean valueRow = ((int[]) win[4])[v[44]] == 2 && isSelectable(win, v[44]) && ((int[]) win[24])[v[44]] > 0;
        if (valueRow && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM5)) {
            int count = ((int[]) win[24])[v[44]];
            ((int[]) win[23])[v[44]] = (((int[]) win[23])[v[44]] + (key == Canvas.KEY_NUM4 ? count - 1 : 1)) % count;
        } else if (key != Canvas.KEY_NUM5) {
            return;
        }
        win[16] = new int[] { v[44], ((int[]) win[5])[v[44]] };
    }

    /** Moves the window's clock and icon sprites on; returns a chosen result once, else null. */
    public static int[] updateMenu(Object[] win, int ms) {
        int[] v = (int[]) win[27];
        v[7] += ms;
        for (int i = 0; i < v[30]; i++) {
            if (((Object[][]) win[1])[i] != null) {
                advanceSprite(((Object[][]) win[1])[i], ms);
            }
        }
        if (win[28] != null) {
            advanceSprite((Object[]) win[28], ms);
        }
        int[] result = (int[]) win[16];
        win[16] = null;
        return result;
    }

    /** Draws the window at its bounds moved by (dx, dy). */
    public static void drawWindow(Object[] win, Graphics g, int dx, int dy) {
        int[] v = (int[]) win[27];
        Object[][] fonts = (Object[][]) win[10];
        int x = v[0] + dx;
        int y = v[1] + dy;
        int w = v[28];
        int h = v[29];
        if (v[14] == 4 || v[14] == 5) {
            g.setColor(0x202850);
            g.fillRect(x, y, w, h);
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0x229BE8);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else if (v[14] == 2 || v[14] == 3) {
            // a banner over the title only: the level list is drawn before it, the results below it
            g.setColor(0x2850A8);
            g.fillRect(x, y, w, v[36]);
        }
        int cx = x + 6;
        int centre = x + (w >> 1);
        if (win[17] != null) {
            String[] lines = (String[]) win[17];
            boolean mid = (v[8] & Graphics.HCENTER) != 0;
            for (int i = 0; i < lines.length; i++) {
                drawText(fonts[0], g, lines[i], mid ? centre : cx, y + 6 + i * fontHeight(fonts[0]), Graphics.TOP | (mid ? Graphics.HCENTER : Graphics.LEFT));
            }
        } else if (win[12] != null) {
            g.drawImage((Image) win[12], centre, y + 6, Graphics.TOP | Graphics.HCENTER);
        } else if (win[28] != null) {
            drawSpriteBox((Object[]) win[28], g, centre - (v[37] >> 1), y + 6);
        }
        int top = y + v[36];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, top, w, v[40]);
        int oy = top - v[6];
        if ((v[5] & Graphics.VCENTER) != 0 && v[39] < v[40]) {
            oy += v[40] - v[39] >> 1;
        }
        int[] rect = (int[]) win[15];
        for (int i = 0; i < v[30]; i++) {
            int[] blink = win[0] == null ? null : ((int[][]) win[0])[i];
            if (rect[(i << 2) + 3] == 0 || blink != null && v[7] % (blink[0] + blink[1]) >= blink[0]) {
                continue;
            }
            int iy = oy + rect[(i << 2) + 1] + 2;
            Object[] font = fonts[1];
            if (i == v[44] && isSelectable(win, i)) {
                g.setColor(0x229BE8);
                g.fillRect(x + 3, iy - 2, w - 6, rect[(i << 2) + 3]);
                font = fonts[2];
            }
            int ix = cx + rect[i << 2];
            Image[] icons = ((Image[][]) win[6])[i];
            Object[] sprite = ((Object[][]) win[1])[i];
            if (sprite != null) {
                drawSpriteBox(sprite, g, ix, iy);
                ix += getFrameWidth(sprite) + 2;
            } else if (icons != null && icons[0] != null) {
                g.drawImage(icons[0], ix, iy, Graphics.TOP | Graphics.LEFT);
                ix += icons[0].getWidth() + 2;
            }
            String[] lines = ((String[][]) win[14])[i];
            boolean mid = (v[5] & Graphics.HCENTER) != 0;
            int lineX = mid ? ix + (cx + rect[i << 2] + rect[(i << 2) + 2] - ix >> 1) : ix;
            for (int k = 0; lines != null && k < lines.length; k++) {
                drawText(font, g, lines[k], lineX, iy, Graphics.TOP | (mid ? Graphics.HCENTER : Graphics.LEFT));
                iy += fontHeight(fonts[1]);
            }
            if (((int[]) win[4])[i] == 2) {
                drawValue(win, i, g, font, centre, iy, i == v[44] && isSelectable(win, i));
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // scroll arrows at the right of the items
        g.setColor(0xFFFFFF);
        if (v[6] > 0) {
            g.fillTriangle(x + w - 9, top + 5, x + w - 5, top + 1, x + w - 1, top + 5);
        }
        if (v[6] + v[40] < v[39]) {
            int bottom = top + v[40];
            g.fillTriangle(x + w - 9, bottom - 5, x + w - 5, bottom - 1, x + w - 1, bottom - 5);
        }
    }

    /** The value of row i centred on x, between arrows while the row is selected. */
    private static void drawValue(Object[] win, int i, Graphics g, Object[] font, int x, int y, boolean arrows) {
        int value = ((int[]) win[23])[i];
        String[] values = ((String[][]) win[7])[i];
        Image[] images = ((Image[][]) win[8])[i];
        Object[] sprite = ((Object[][]) win[2])[i];
        int w = 0;
        if (sprite != null) {
            setFrame(sprite, value);
            w = getFrameWidth(sprite);
            drawSpriteBox(sprite, g, x - (w >> 1), y);
        } else if (images != null && value < images.length) {
            w = images[value].getWidth();
            g.drawImage(images[value], x, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (values != null && value < values.length) {
            w = Math.max(w, stringWidth(font, values[value]));
            drawText(font, g, values[value], x, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (arrows) {
            int mid = y + (valueSize(win, i)[1] >> 1);
            int left = x - (w >> 1) - 2;
            int right = x + (w + 1 >> 1) + 2;
            g.setColor(0xFFFFFF);
            g.fillTriangle(left, mid - 3, left, mid + 3, left - 3, mid);
            g.fillTriangle(right, mid - 3, right, mid + 3, right + 3, mid);
        }
    }

    /** Draws a sprite with the top-left corner of its frame at (x, y). */
    private static void drawSpriteBox(Object[] spr, Graphics g, int x, int y) {
        int[] head = spriteHead(spr);
        drawSprite(spr, g, x + head[3], y + head[4]);
    }

    /** drawWindow at the window's own bounds. */
    public static void drawBox(Object[] win, Graphics g) {
        drawWindow(win, g, 0, 0);
    }

    /** Drops every slot; sprites and images stay with whoever else holds them. */
    public static void disposeWindow(Object[] win) {
        for (int i = 0; i < win.length; i++) {
            win[i] = null;
        }
    }

    /**
     * Builds messageBox: text wrapped to width in activeFont, framed, centred across the screen
     * above the soft-key line, and moved by (dx, dy).
     */
    public static void showMessage(String text, int width, int dx, int dy) {
        Object[] box = new Object[30];
        initWindow(box);
        setBoxLayout(box, 1, 1, Graphics.HCENTER | Graphics.VCENTER);
        addItem(box, 0, 1, text, null, -1);
        setBoxFonts(box, null, activeFont, activeFont);
        setBoxStyle(box, 4);
        int h = measureMenu(box, width, GameScreen.getScreenHeight());
        setBounds(box, (GameScreen.getScreenWidth() - width >> 1) + dx, GameScreen.getScreenHeight() - GameScreen.getLineHeight() - h + dy, width, h);
        messageBox = box;
    }

    // Font Object[]: [0] javax.microedition.lcdui.Font, [1] int[] {colour}.

    /** Wraps a system font with a colour. There are no bitmap fonts, so resId is not used; IOException is declared for the caller's catch. */
    public static void initFont(Object[] font, Font sysFont, int color, int resId) throws IOException {
        font[0] = sysFont;
        font[1] = new int[] { color };
    }

    public static int fontHeight(Object[] font) {
        return ((Font) font[0]).getHeight();
    }

    public static int stringWidth(Object[] font, String s) {
        return ((Font) font[0]).stringWidth(s);
    }

    public static int charWidth(Object[] font, char c) {
        return ((Font) font[0]).charWidth(c);
    }

    /** Draws s in the font and its colour; anchor is a Graphics anchor, 0 meaning TOP | LEFT. */
    public static void drawText(Object[] font, Graphics g, String s, int x, int y, int anchor) {
        g.setFont((Font) font[0]);
        g.setColor(((int[]) font[1])[0]);
        g.drawString(s, x, y, anchor);
    }

    /** The bottom soft-key line's height. */
    public static int getLineHeight() {
        return GameScreen.getLineHeight();
    }

    /** Fills from (x, y) to (x2, y2) with c1 at the top fading to c2 at the bottom, in bands band px tall. */
    public static void fillGradient(Graphics g, int x, int y, int x2, int y2, int c1, int c2, int band) {
        for (int i = y; i < y2; i += band) {
            int c = 0;
            for (int s = 0; s <= 16; s += 8) {
                int a = c1 >> s & 255;
                c |= a + ((c2 >> s & 255) - a) * (i - y) / (y2 - y) << s;
            }
            g.setColor(c);
            g.fillRect(x, i, x2 - x, Math.min(band, y2 - i));
        }
    }

    // Write buffer Object[6]: [2] ByteArrayOutputStream, [4] DataOutputStream over it, [5] boolean[]
    // {fixed buffer}: false, as initBuffer leaves it. Read stream (openStream): Object[] {byte[] data,
    // int[] {position, end}}; past the end every read gives 0.

    public static void initBuffer(Object[] buf) {
        buf[2] = new ByteArrayOutputStream();
        buf[4] = new DataOutputStream((ByteArrayOutputStream) buf[2]);
        buf[5] = new boolean[1];
    }

    public static void writeInt(Object[] buf, int v) {
        try {
            ((DataOutputStream) buf[4]).writeInt(v);
        } catch (IOException e) {
        }
    }

    public static void writeByte(Object[] buf, int v) {
        try {
            ((DataOutputStream) buf[4]).writeByte(v);
        } catch (IOException e) {
        }
    }

    /** Reads data[off .. off+len) in place. */
    public static Object[] openStream(byte[] data, int off, int len) {
        return new Object[] { data, new int[] { off, off + len } };
    }

    /** A signed byte. */
    public static int readByte(Object[] in) {
        int[] pos = (int[]) in[1];
        return pos[0] < pos[1] ? ((byte[]) in[0])[pos[0]++] : 0;
    }

    /** Four bytes, big-endian. */
    public static int readInt(Object[] in) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = v << 8 | readByte(in) & 255;
        }
        return v;
    }

    public static boolean readBoolean(Object[] in) {
        return readByte(in) != 0;
    }

    // ---- end of library ----

    // ---- life cycle, loop and menu-graph engine ----

    // The menu graph (asset GRAPH, read by GameScreen.loadMenuGraph into the flow state s) has three
    // groups of rows. Group 1 are the screens, group 2 the resource sets (the load groups a screen
    // needs), group 3 the conditions. s[1] holds a screen row's kind: SCREEN (drawn and run by
    // GameScreen), MENU (a window drawn by paintMenu, keys to the window) or PAGE (a window drawn by
    // drawMenus through GameScreen, run by update and handleKey). A screen row's record:
    //   i screen id; b resource-set row (0xFF none); b n, n x s default actions (s[9]);
    //   b n, n x {b soft-key id, s code}: the soft keys shown, and the code a key gives on a window
    //   row (-2 default action, -3 back, CHOOSE the selected item, >= 0 an action);
    //   window rows go on: s title text; b n, n x {i id, b type} title image table; b title align;
    //   b style; b selectable; b align; b item count; per item: b kind (0 option, 1 text, 2 value
    //   row), s text, s action, b soft key that gives the item's action (0xFF none; kept in
    //   win[13], the actions in win[25]), b n + image table, and for a value row: b n, n x s value
    //   texts, b n + value image table.
    // A resource-set row is {b n, n x b load group}; a condition row is {b action if true, b action
    // if false (0xFF none), i condition id}.

    private static final int GRAPH = 65536;
    private static final int FRAME_MS = 40;
    private static final int SCREEN = 0;
    private static final int MENU = 1;
    private static final int PAGE = 2;
    private static final int CHOOSE = -4;
    /** s[13][1] while no move is asked for. */
    private static final int NONE = -2;

    /** Set by the exit action (-258); the loop then ends the MIDlet. */
    public boolean exiting;

    private static Object[] gameState;
    private static Object[] flow;
    private static Thread loop;
    private static boolean paused;
    private static boolean soundsEnabled;
    private static int soundMode;
    private static int[] keyQueue = new int[64];
    private static int keyCount;
    private static int[] rowKeys = new int[0];
    private static int pendingCode = -1;
    private static boolean[] loaded = new boolean[16];
    private static short[] loadList;
    private static int loadPos;
    private static int loadStepNo;
    private static int loadSteps;
    private static int loadRow;
    private static int buildRowNo = -1;
    private static int buildDone;

    /** First call: builds everything and starts the loop; later calls (showNotify, the AMS) resume. */
    public void startApp() {
        if (loop != null) {
            // the display keeps the canvas; showing it again would hide and show it once more
            paused = false;
            ignoreFrameTime = true;
            return;
        }
        instance = this;
        GameScreen.init(this);
        GameScreen.loadGameData();
        DCThrillNY.loadFonts();
        TrackRenderer.initTables();
        registerKeys();
        gameState = new Object[11];
        GameScreen.initState(gameState, (DCThrillNY) this);
        flow = new Object[17];
        GameScreen.loadMenuGraph(flow, GRAPH, gameState);
        loop = new Thread(this);
        GameScreen.showScreen(true);
        loop.start();
    }

    /** From hideNotify or the AMS: the music stops, held keys are let go and the race will pause. */
    public void pauseApp() {
        if (gameState == null || paused) {
            return;
        }
        paused = true;
        GameScreen.stopMusic();
        GameScreen.markPaused(gameState);
        GameScreen.flushKeys(0);
    }

    public void destroyApp(boolean unconditional) {
        exiting = true;
        loop = null;
        GameScreen.releaseMusic();
    }

    /** The soft keys: 0 select (priority 0, so it also confirms), 1 and 14 continue, 5 back, 9 menu. */
    static void registerKeys() {
        GameScreen.registerSoftKey(0, 82, null, 0);
        GameScreen.registerSoftKey(1, 3, null, 1);
        GameScreen.registerSoftKey(5, 4, null, 2);
        GameScreen.registerSoftKey(9, 5, null, 2);
        GameScreen.registerSoftKey(14, 3, null, 1);
    }

    /** The game loop: a tick and a repaint every FRAME_MS until the exit action. */
    public void run() {
        long last = System.currentTimeMillis();
        while (!exiting) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            // after a stall, or when the screen asked for it, the frame counts its nominal time
            if (ignoreFrameTime || dt < 0 || dt > FRAME_MS << 2) {
                dt = FRAME_MS;
            }
            ignoreFrameTime = false;
            last = now;
            if (!paused) {
                try {
                    tick(dt);
                    GameScreen.repaintNow();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        // after the AMS's destroyApp the MIDlet is ended already; only the exit action tells the AMS
        if (loop != null) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private static void tick(int dt) {
        int[] st = (int[]) flow[13];
        if (((boolean[]) flow[15])[2]) {
            loadTick();
            return;
        }
        if (st[1] != NONE) {
            go(st[1]);
            return;
        }
        int[] keys = takeKeys();
        for (int i = 0; i < keys.length; i += 2) {
            input(keys[i], keys[i + 1]);
        }
        int code = GameScreen.tickScreen(gameState, screenOf(st[0]), dt);
        if (code == -1 && kindOf(st[0]) == MENU) {
            code = update(dt);
        }
        GameScreen.followAction(flow, code);
    }

    /** Called on the UI thread: the event waits for the next tick. */
    public synchronized void handleInput(int keyCode, int mode) {
        if (keyCount + 2 <= keyQueue.length) {
            keyQueue[keyCount++] = keyCode;
            keyQueue[keyCount++] = mode;
        }
    }

    private static int[] takeKeys() {
        synchronized (instance) {
            int[] keys = new int[keyCount];
            System.arraycopy(keyQueue, 0, keys, 0, keyCount);
            keyCount = 0;
            return keys;
        }
    }

    private static void input(int keyCode, int mode) {
        int row = ((int[]) flow[13])[0];
        // the window moves first: handleScreenInput reads the new selection (the language list's soft key)
        if (kindOf(row) == MENU) {
            handleKey(keyCode, mode);
        }
        GameScreen.handleScreenInput(gameState, screenOf(row), keyCode, mode);
    }

    /** Keys for the current row's window: a soft key gives its code, other keys go to the window. */
    public static void handleKey(int keyCode, int mode) {
        Object[] win = (Object[]) flow[16];
        if (mode == 3) {
            int code = softKeyCode(win, keyCode);
            if (code != CHOOSE) {
                pendingCode = code;
                return;
            }
            keyCode = Canvas.KEY_NUM5;
            mode = 0;
        }
        handleMenuKey(win, keyCode, mode);
    }

    private static int softKeyCode(Object[] win, int id) {
        int[] bound = (int[]) win[13];
        for (int i = 0; i < bound.length; i++) {
            if (bound[i] == id && id > 0) {
                return ((int[]) win[25])[i];
            }
        }
        for (int i = 0; i < rowKeys.length; i += 2) {
            if (rowKeys[i] == id) {
                return rowKeys[i + 1];
            }
        }
        return -1;
    }

    /** The code the current row's window gives this tick: a soft key's, the chosen item's action, or -1. */
    public static int update(int ms) {
        int code = pendingCode;
        pendingCode = -1;
        int[] result = updateMenu((Object[]) flow[16], ms);
        if (code == -1 && result != null && result[0] >= 0) {
            code = result[1];
        }
        return code;
    }

    /** Paints a page row: the backdrop and the row's window. */
    public static void drawMenus(Graphics g) {
        GameScreen.drawBackdrop(g);
        drawBox((Object[]) flow[16], g);
    }

    /** On entering a page row: its soft keys (changeScreen has cleared them) and no pending code. */
    public static void resetKeyState() {
        pendingCode = -1;
        showKeys();
    }

    private static void showKeys() {
        GameScreen.clearSoftKeys();
        for (int i = 0; i < rowKeys.length; i += 2) {
            GameScreen.setSoftKey(rowKeys[i], 0);
        }
        Object[] win = (Object[]) flow[16];
        int[] bound = (int[]) win[13];
        for (int i = 0; i < bound.length; i++) {
            if (bound[i] > 0) {
                GameScreen.setSoftKey(bound[i], 0);
            }
        }
    }

    /** Draws the loading bar, or the current row, and the message box over it. */
    public void paint(Graphics g) {
        int pct = GameScreen.computeProgressPercent(flow);
        if (pct >= 0) {
            GameScreen.drawProgressBar(gameState, g, pct);
            return;
        }
        int row = ((int[]) flow[13])[0];
        if (row < 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            return;
        }
        if (kindOf(row) == MENU) {
            GameScreen.drawBackdrop(g);
            GameScreen.paintMenu(gameState, screenOf(row), g, (Object[]) flow[16]);
        } else {
            GameScreen.paintState(gameState, screenOf(row), g);
        }
        if (messageBox != null) {
            drawBox(messageBox, g);
        }
    }

    private static int rowPos(int row) {
        return ((short[]) flow[8])[row];
    }

    private static int screenOf(int row) {
        return GameScreen.readInt((byte[]) flow[0], rowPos(row));
    }

    private static int kindOf(int row) {
        return ((byte[]) flow[1])[row];
    }

    private static int readShort(byte[] d, int pos) {
        return (short) (d[pos] << 8 | d[pos + 1] & 255);
    }

    /** Reads a screen row's default actions into s[4] (once) and its soft keys into rowKeys; returns where the window part starts. */
    private static int readRowHead(int row, boolean keys) {
        byte[] d = (byte[]) flow[0];
        int pos = rowPos(row) + 5;
        short[] defaults = new short[d[pos++]];
        for (int i = 0; i < defaults.length; i++, pos += 2) {
            defaults[i] = (short) readShort(d, pos);
        }
        ((short[][]) flow[4])[row] = defaults;
        int n = d[pos++];
        if (keys) {
            rowKeys = new int[n << 1];
        }
        for (int i = 0; i < n; i++, pos += 3) {
            if (keys) {
                rowKeys[i << 1] = d[pos];
                rowKeys[(i << 1) + 1] = readShort(d, pos + 1);
            }
        }
        return pos;
    }

    /** Asks for row t: conditions are decided, the old row is left and the new one's resources loaded. */
    private static void go(int t) {
        int[] st = (int[]) flow[13];
        boolean[] fl = (boolean[]) flow[15];
        st[1] = NONE;
        // condition rows are passed through without a history entry
        boolean record = fl[1];
        fl[1] = false;
        while (t >= st[5]) {
            short[] pair = ((short[][]) flow[6])[t - st[5]];
            boolean yes = GameScreen.checkCondition(gameState, GameScreen.readInt((byte[]) flow[0], rowPos(t) + 2));
            GameScreen.followAction(flow, yes ? pair[0] : pair[1]);
            t = st[1];
            st[1] = NONE;
            if (t < 0) {
                break;
            }
        }
        fl[1] = record;
        if (t < 0) {
            // back from the first row, or a branch to nowhere: stay
            trimHistory(st[0]);
            return;
        }
        int cur = st[0];
        if (cur >= 0) {
            GameScreen.leaveScreen(screenOf(cur));
            GameScreen.releaseRow(flow, cur);
            messageBox = null;
        }
        int set = ((byte[]) flow[0])[rowPos(t) + 4] & 255;
        short[] need = set == 255 ? new short[0] : ((short[][]) flow[5])[set - st[3]];
        for (int group = 0; group < loaded.length; group++) {
            boolean needed = false;
            for (int i = 0; i < need.length; i++) {
                needed |= need[i] == group;
            }
            if (loaded[group] && !needed) {
                loaded[group] = false;
                GameScreen.releaseGroup(gameState, group);
            }
        }
        int missing = 0;
        for (int i = 0; i < need.length; i++) {
            if (!loaded[need[i]]) {
                missing++;
            }
        }
        loadList = new short[missing];
        int total = 0;
        for (int i = 0, k = 0; i < need.length; i++) {
            if (!loaded[need[i]]) {
                loadList[k++] = need[i];
                total += GameScreen.getLoadSteps(gameState, need[i]);
            }
        }
        int span = GameScreen.getScreenLoadSteps(screenOf(t));
        if (total == 0 && span == 0) {
            for (int i = 0; i < loadList.length; i++) {
                loaded[loadList[i]] = true;
            }
            enter(t);
            return;
        }
        loadRow = t;
        loadPos = 0;
        loadStepNo = 0;
        loadSteps = -1;
        st[7] = total;
        st[8] = 0;
        st[11] = span == 0 ? 0 : span * 100 / (total + span);
        fl[2] = true;
        fl[3] = total == 0;
        if (fl[3]) {
            st[7] = span;
        }
        GameScreen.setLoadingState(gameState, true);
    }

    /** Runs loading steps for up to half a frame: the groups (phase 1), then the screen's own steps (phase 2). */
    private static void loadTick() {
        int[] st = (int[]) flow[13];
        boolean[] fl = (boolean[]) flow[15];
        long end = System.currentTimeMillis() + (FRAME_MS >> 1);
        do {
            if (!fl[3]) {
                if (loadPos < loadList.length) {
                    int group = loadList[loadPos];
                    if (loadSteps < 0) {
                        // it sets the step offset that loadStep reads
                        loadSteps = GameScreen.getLoadSteps(gameState, group);
                    }
                    if (loadStepNo < loadSteps) {
                        GameScreen.loadStep(gameState, group, loadStepNo++);
                        st[8]++;
                    }
                    if (loadStepNo >= loadSteps) {
                        loaded[group] = true;
                        loadPos++;
                        loadStepNo = 0;
                        loadSteps = -1;
                    }
                    continue;
                }
                int span = GameScreen.getScreenLoadSteps(screenOf(loadRow));
                if (span == 0) {
                    GameScreen.setLoadingState(gameState, false);
                    return;
                }
                fl[3] = true;
                st[7] = span;
                st[8] = 0;
            } else {
                if (st[8] < st[7]) {
                    GameScreen.loadScreenStep(gameState, screenOf(loadRow), st[8]++);
                }
                if (st[8] >= st[7]) {
                    GameScreen.setLoadingState(gameState, false);
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The end of a loading sequence (from GameScreen.setLoadingState): enters the row it was for. */
    public void continueLoading() {
        boolean[] fl = (boolean[]) flow[15];
        fl[2] = false;
        fl[3] = false;
        enter(loadRow);
        GameScreen.skipNextTick(gameState);
        ignoreFrameTime = true;
    }

    /** Makes row t current: its window, default actions, history, soft keys, then enterScreen. */
    private static void enter(int t) {
        int[] st = (int[]) flow[13];
        int from = st[0] < 0 ? -1 : screenOf(st[0]);
        int screen = screenOf(t);
        buildRow(t, 3);
        Object[] win = ((Object[][]) flow[3])[t];
        readRowHead(t, true);
        flow[16] = win;
        flow[9] = ((short[][]) flow[4])[t];
        trimHistory(t);
        st[0] = t;
        ((boolean[]) flow[15])[1] = GameScreen.isKeptInHistory(screen);
        pendingCode = -1;
        showKeys();
        GameScreen.enterScreen(gameState, from, screen, win);
        // a screen with nothing to offer (the language list once a language is set) goes on at once
        if (!GameScreen.isScreenShown(gameState, screen)) {
            GameScreen.followAction(flow, -2);
        }
    }

    /** A row already in the history is returned to, not stacked again. */
    private static void trimHistory(int row) {
        int[] st = (int[]) flow[13];
        short[] history = (short[]) flow[11];
        if (st[6] < 0) {
            st[6] = 0;
        }
        for (int i = 0; i < st[6]; i++) {
            if (history[i] == row) {
                st[6] = i;
            }
        }
    }

    /** Runs the build steps of row t's window up to step upTo (at most 3). */
    private static void buildRow(int t, int upTo) {
        if (buildRowNo != t || ((Object[][]) flow[3])[t] == null) {
            buildRowNo = t;
            buildDone = 0;
        }
        while (buildDone < upTo) {
            buildStep(t, buildDone++);
        }
    }

    /** Step 0 creates the window and its items, step 1 lays it out, step 2 restores the selection. */
    private static void buildStep(int t, int step) {
        byte[] d = (byte[]) flow[0];
        int screen = screenOf(t);
        if (step == 0) {
            Object[] win = new Object[30];
            initWindow(win);
            ((Object[][]) flow[3])[t] = win;
            int pos = readRowHead(t, false);
            if (kindOf(t) == SCREEN) {
                setBoxLayout(win, 0, 0, Graphics.HCENTER);
                return;
            }
            Image[][] images = new Image[1][];
            Object[][] sprite = new Object[1][];
            int title = readShort(d, pos);
            pos = GameScreen.readImageTable(d, pos + 3, d[pos + 2], images, sprite);
            Object[] titleSprite = sprite[0];
            int titleAlign = d[pos];
            int style = d[pos + 1];
            int selectable = d[pos + 2];
            int align = d[pos + 3];
            int count = d[pos + 4];
            pos += 5;
            GameScreen.fillList(gameState, screen, win, selectable, count, align);
            // the items' actions, for the soft keys bound to items (win[13])
            win[25] = new int[count];
            setBoxStyle(win, style);
            GameScreen.updateItem(gameState, screen, win, 0);
            for (int i = 0; i < count; i++) {
                int kind = d[pos];
                String text = GameScreen.getItemText(gameState, screen, readShort(d, pos + 1), i);
                int action = readShort(d, pos + 3);
                ((int[]) win[25])[i] = action;
                int key = d[pos + 5] & 255;
                pos = GameScreen.readImageTable(d, pos + 7, d[pos + 6], images, sprite);
                if (kind == 2) {
                    String[] values = new String[d[pos++]];
                    for (int k = 0; k < values.length; k++, pos += 2) {
                        values[k] = GameScreen.readString(readShort(d, pos));
                    }
                    Image[][] valueImages = new Image[1][];
                    Object[][] valueSprite = new Object[1][];
                    pos = GameScreen.readImageTable(d, pos + 1, d[pos], valueImages, valueSprite);
                    GameScreen.addSubItems(gameState, screen, win, i, text, sprite[0], images[0], values, valueSprite[0], valueImages[0], action);
                } else {
                    GameScreen.addItemWithImages(gameState, screen, win, i, kind, text, sprite[0], images[0], action);
                }
                if (key != 255) {
                    GameScreen.setItemSoftKey(screen, win, key, i);
                }
            }
            GameScreen.setWindowTitle(gameState, win, GameScreen.readString(title), titleSprite, titleAlign);
            return;
        }
        Object[] win = ((Object[][]) flow[3])[t];
        if (kindOf(t) == SCREEN) {
            return;
        }
        if (step == 1) {
            GameScreen.updateItem(gameState, screen, win, 1);
            GameScreen.updateItem(gameState, screen, win, 2);
            GameScreen.layoutCentered(gameState, win);
        } else {
            GameScreen.selectItem(win, ((byte[]) flow[2])[t]);
            showMenu(win);
        }
    }

    /** One of the three common build steps of the window of the row being entered, when first <= step < first + 3. */
    public static void loadCommonStep(int first, int step) {
        int t = ((boolean[]) flow[15])[2] ? loadRow : ((int[]) flow[13])[0];
        if (step >= first && step < first + 3 && t >= 0) {
            buildRow(t, step - first + 1);
        }
    }

    /** Releases the windows built for rows that are not the current one. */
    public static void releaseOtherRows() {
        int[] st = (int[]) flow[13];
        for (int row = 0; row < st[2]; row++) {
            if (row != st[0] && !(((boolean[]) flow[15])[2] && row == loadRow)) {
                GameScreen.releaseRow(flow, row);
            }
        }
    }

    /** The four build steps of screen 32: nothing at step 0, then the three common steps. */
    public static void onCommand(int step) {
        loadCommonStep(1, step);
    }

    /** Leaving screen 32. */
    public static void cancelCommand() {
        releaseOtherRows();
    }

    /** Quitting to the main menu: the history is emptied. */
    public static void clearHistory() {
        ((int[]) flow[13])[6] = 0;
    }

    /** Before a hot-seat turn: keys the last player still holds are let go. */
    public static void resetTurn() {
        GameScreen.flushKeys(0);
    }

    /** Reports game state id to GameState, which shows a dialog for the states that have one. */
    public static void changeState(int id) {
        GameState g = GameScreen.getGameState();
        g.setMode(id);
        g.activate();
    }

    public static void setSoundMode(int mode) {
        soundMode = mode;
    }

    /** Read by the loading bar, which jumps to 100 at the end of the resources only while this is 0. */
    public static int getSoundMode() {
        return soundMode;
    }

    /** The framework's own sound switch; GameState's dialogs hand it back unchanged. */
    public static void setSoundsEnabled(boolean on) {
        soundsEnabled = on;
    }

    static boolean isSoundOn() {
        return soundsEnabled;
    }

    /** Nothing is cached (createSprite), so there is nothing to drop. */
    public static void clearCache() {
    }

    /** Opens url with the host; false if it refuses. A host that must close the MIDlet first ends it. */
    public static boolean launchUrl(String url) {
        try {
            if (instance.platformRequest(url)) {
                instance.exiting = true;
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // ---- end of life cycle ----
}
