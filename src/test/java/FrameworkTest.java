/*
 * Drives GameMidlet's window, sprite and record helpers by reflection, through one Phone started
 * once for the whole class with option 16 set. Static methods are called with a null target
 * through phone.call, and static fields are read and written with get and set. Windows and the
 * progress bar are drawn into off-screen Images and checked pixel by pixel. All tests share the
 * one running MIDlet and its static state, so a test can see values another test left behind, such
 * as the shown screen or the isCheat flag.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameMidlet's windows, sprites and record I/O as GameScreen and TrackRenderer use them,
 * in the running game (cheats on, so the cheat popup can be built).
 */
public class FrameworkTest {
    /**
     * Shared by every test and created in start, so no test may destroy it before stop runs.
     */
    static Phone phone;
    static int width, height;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("DCHOC-16: 1");
        // Blocks until screen 4 is shown, so the screen-size getters below read the started game;
        // width and height are then used as the full canvas for every drawing check.
        assertTrue(phone.waitScreen(4, 15000));
        width = (Integer) phone.call(null, "GameScreen", "getScreenWidth");
        height = (Integer) phone.call(null, "GameScreen", "getScreenHeight");
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.destroy();
    }

    Object gm(String name, Object... args) throws Exception {
        // A null target makes phone.call invoke a static GameMidlet method.
        return phone.call(null, "GameMidlet", name, args);
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off and colours compare on RGB alone;
        // for example, opaque white 0xFFFFFFFF becomes 0xFFFFFF.
        return px[0] & 0xFFFFFF;
    }

    /** Checks win's bounds, then draws it on black: nothing outside, its one text item inside its rect, fill around. */
    void checkBox(Object[] win, int x, int y, int w, int h, String text) throws Exception {
        // Slots 0 and 1 of the window's int block hold its x and y, and slots 28 and 29 hold its
        // width and height, as this check reads them.
        int[] v = (int[]) win[27];
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {v[0], v[1], v[28], v[29]});
        // The single text item is kept as words in win[14][0], so they are joined with spaces to
        // compare with the whole text.
        assertEquals(text, String.join(" ", (String[]) ((String[][]) win[14])[0]));
        // Drawing on an all-black screen means any pixel the box touches outside its bounds shows
        // up as non-zero.
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        gm("drawBox", win, g);
        // r is the text item's rect, read as x offset, y offset, width and height, and used below
        // to find where ink may appear.
        int[] r = (int[]) win[15];
        // Text top is y plus v[36] minus v[6], plus half the unused height when the layout has
        // VCENTER and v[39] is below v[40], plus r[1] and 2; for example, with v[40] 60 and v[39]
        // 40 it adds 10.
        int top = y + v[36] - v[6] + ((v[5] & Graphics.VCENTER) != 0 && v[39] < v[40] ? v[40] - v[39] >> 1 : 0) + r[1] + 2;
        // The fill colour is sampled 3 px inside the corner, past the border; inked counts pixels
        // in the text rect that differ from it.
        int fill = rgb(img, x + 3, y + 3), inked = 0;
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                boolean inBox = px >= x && px < x + w && py >= y && py < y + h;
                // The text rect starts 6 px plus r[0] in from the box's left and is cut 4 px short
                // at the bottom.
                boolean inText = px >= x + 6 + r[0] && px < x + 6 + r[0] + r[2] && py >= top && py < top + r[3] - 4;
                int c = rgb(img, px, py);
                // Anything outside the box must stay black, and inside it, away from the 3 px
                // border band and the text, every pixel must equal the fill.
                if (!inBox) assertEquals("outside at " + px + "," + py, 0, c);
                else if (inText && c != fill) inked++;
                else if (!inText && px > x + 2 && px < x + w - 3 && py > y + 2 && py < y + h - 3) assertEquals("fill at " + px + "," + py, fill, c);
            }
        }
        // More ink pixels than the text width proves glyphs were drawn, not just a stray dot.
        assertTrue(inked > r[2]);
    }

    @Test
    public void cheatPopupAndMessageBoxLayOutAndDrawTheirText() throws Exception {
        // One text line's height, reserved for the soft-key line in both layouts below.
        int line = (Integer) phone.call(null, "GameScreen", "getLineHeight");
        // in-game message box: 6 px margins, centred, at least three lines tall
        phone.call(null, "GameScreen", "loadStep", phone.get("GameMidlet", "flow"), 11, 0);
        Object[] box = (Object[]) phone.get("GameScreen", "messagePopup");
        Object[] font = (Object[]) phone.get("DCThrillNY", "textFont");
        // Three font lines is the least height the message box is expected to take.
        int three = 3 * (Integer) gm("fontHeight", (Object) font);
        String text = "Hold fire to speed up and let go before the gap, or the cars leave the rail on the far side.";
        phone.call(null, "GameScreen", "showMessage", text);
        // Measured at the screen width less 12, which leaves 6 px each side, and at the height
        // less two lines.
        int h = (Integer) gm("measureMenu", box, width - 12, height - 2 * line);
        phone.call(null, "GameScreen", "showMessage", text); // measureMenu lays the box out at the size it measures: show it again
        // The long text wraps to more than three lines, so the box takes its measured height.
        assertTrue(h > three);
        // Centred vertically: y = (height - h) >> 1, for example (320 - 100) >> 1 = 110.
        checkBox(box, 6, height - h >> 1, width - 12, h, text);
        phone.call(null, "GameScreen", "showMessage", "Go!");
        // A one-word text falls back to the three-line minimum, centred the same way.
        checkBox(box, 6, height - three >> 1, width - 12, three, "Go!");
        phone.set("GameScreen", "messageShown", Boolean.FALSE);
        // the cheat popup, typed on the main menu: three quarters of the screen less the soft-key line, centred
        for (int i = 0; i < 8 && !phone.waitScreen(0, 500); i++) phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(0, 100));
        // The cheat code is entered as digit key presses on the main menu.
        for (char key : "24437848".toCharArray()) phone.press(key);
        Object[] cheat = (Object[]) ((Object[]) phone.get("GameMidlet", "gameState"))[0];
        // The popup appears in slot 4 of the cheat state, gameState[0]; this polls up to 20 times
        // 50 ms, that is one second, for it.
        for (int i = 0; i < 20 && cheat[4] == null; i++) Thread.sleep(50);
        Object[] popup = (Object[]) cheat[4];
        // The width is three quarters of the screen, for example 240 - 60 = 180, which gives x =
        // (240 - 180) >> 1 = 30.
        int w = width - (width >> 2), ph = height - (height >> 2) - line;
        // The popup's text is string 97.
        checkBox(popup, width - w >> 1, height - ph >> 1, w, ph, (String) phone.call(null, "GameScreen", "readString", 97));
    }

    @Test
    public void windowKeysMoveTheSelectionAndUpdateMenuReportsOnce() throws Exception {
        // the shown window (the language list or the main menu), through the phone's keys and the loop
        int[] list = (int[]) ((Object[]) ((Object[]) phone.get("GameMidlet", "flow"))[16])[27];
        // Slot 44 of the window's int block is the selected row; one DOWN then one UP must land
        // back on it.
        int first = list[44];
        phone.press(Phone.DOWN);
        assertNotEquals(first, list[44]);
        phone.press(Phone.UP);
        assertEquals(first, list[44]);
        // a window of option, text, value row and option, driven here
        Object[] win = new Object[30];
        gm("initWindow", (Object) win);
        // A hand-built window with four rows: row 1 is text with action -1, and row 2 is a value
        // row with three values.
        gm("setBoxLayout", win, 1, 4, 0);
        gm("addItem", win, 0, 0, "Play", null, 7);
        gm("addItem", win, 1, 1, "Pick a mode", null, -1);
        gm("addEntryRow", win, 2, "Sound", null, new String[] {"Off", "On", "Loud"}, null, 8);
        gm("addItem", win, 3, 0, "Exit", null, 9);
        gm("setBounds", win, 0, 0, width, height);
        int[] v = (int[]) win[27];
        // Each pair is a key and the row expected after it; DOWN from row 0 skips text row 1, and
        // both ends wrap, 3 to 0 and 0 to 3.
        int[][] steps = {{Phone.DOWN, 2}, {Phone.DOWN, 3}, {Phone.DOWN, 0}, {Phone.UP, 3}, {Phone.UP, 2}};
        for (int[] step : steps) {
            gm("handleMenuKey", win, step[0], 0);
            assertEquals(step[1], v[44]);
            // Moving the selection alone reports nothing.
            assertNull(gm("updateMenu", win, 40));
        }
        // left and right step the value row and report it; a release does nothing
        gm("handleMenuKey", win, Phone.LEFT, 0);
        // LEFT on the value row reports {row, id} = {2, 8}, and its value index wraps from the
        // first value to the last, index 2.
        assertArrayEquals(new int[] {2, 8}, (int[]) gm("updateMenu", win, 40));
        assertEquals(2, ((int[]) win[23])[2]);
        // A third argument of 1 is a release, which changes nothing.
        gm("handleMenuKey", win, Phone.RIGHT, 1);
        assertNull(gm("updateMenu", win, 40));
        gm("handleMenuKey", win, Phone.UP, 0);
        gm("handleMenuKey", win, Phone.FIRE, 0);
        // FIRE on row 0 reports {0, 7} once; the next update returns null.
        assertArrayEquals(new int[] {0, 7}, (int[]) gm("updateMenu", win, 40));
        assertNull(gm("updateMenu", win, 40));
        // a soft key of another priority than 0 reports its id with the selection
        gm("handleMenuKey", win, 5, 3);
        // Key 5 with priority 3 is reported as {selection, 5}.
        assertArrayEquals(new int[] {0, 5}, (int[]) gm("updateMenu", win, 40));
    }

    @Test
    public void progressBarDrawsItsTwoFrames() throws Exception {
        // A bare nine-slot state, with the int[5] in slot 7 that this step of loadStep is given.
        Object[] state = new Object[9];
        state[7] = new int[5];
        phone.call(null, "GameScreen", "loadStep", state, 3, 2);
        // The bar's holder is found at state[6][0][0]; its slot 1 holds the two frames, empty and
        // full.
        Object[] member = (Object[]) ((Object[]) ((Object[]) state[6])[0])[0];
        Image[] frames = (Image[]) member[1];
        // The bar is centred vertically, and it is sampled in the middle column of the screen.
        int fh = frames[0].getHeight(), top = height - fh >> 1, x = width >> 1;
        int empty = rgb(frames[0], frames[0].getWidth() >> 1, 0), full = rgb(frames[1], frames[1].getWidth() >> 1, 0);
        assertNotEquals(empty, full);
        // frame 1 is revealed from the bottom as progress grows
        int[][] cases = {{0, empty, empty}, {49, empty, full}, {99, full, full}};
        for (int[] c : cases) {
            Image img = Image.createImage(width, height);
            phone.call(null, "GameScreen", "drawProgressBar", state, img.getGraphics(), c[0]);
            // The screen corner, outside the bar, is expected white.
            assertEquals(0xFFFFFF, rgb(img, 0, 0));
            assertEquals("top at " + c[0], c[1], rgb(img, x, top + 1));
            assertEquals("bottom at " + c[0], c[2], rgb(img, x, top + fh - 1));
        }
    }

    @Test
    public void loadSpritesModesAndSeatOffsetsFromTiles() throws Exception {
        java.lang.reflect.Constructor<?> make = phone.type("TrackRenderer").getDeclaredConstructor();
        // The no-argument constructor is made accessible before use.
        make.setAccessible(true);
        Object renderer = make.newInstance();
        // Sprite field names per loadSprites mode, index 0 to 4; mode 2 loads none of these.
        String[][] modes = {{"frontCarComboSprite", "trailCarComboSprite", "multiplierSprite", "multiplierFlashSprite", "sparkSprite"},
                {"frontCarSprite", "trailCarSprite", "passengerSprite"}, {}, {"menuTopSprite", "menuBottomSprite", "mapMarkerSprite"},
                {"scoreBadgeSprite", "lostCarBadgeSprite", "airComboSprite", "speedComboSprite"}};
        // low detail loads none of the HUD and results sprites
        phone.call(renderer, "TrackRenderer", "loadSprites", 3, true);
        phone.call(renderer, "TrackRenderer", "loadSprites", 4, true);
        for (String name : modes[3]) assertNull(name, Phone.field(renderer.getClass(), name).get(renderer));
        // With low detail off, each mode's fields must hold a sprite with at least one frame.
        for (int mode = 0; mode < modes.length; mode++) {
            phone.call(renderer, "TrackRenderer", "loadSprites", mode, false);
            for (String name : modes[mode]) {
                Object holder = Phone.field(renderer.getClass(), name).get(renderer);
                assertTrue(name, (Integer) gm("getFrameCount", holder) > 0);
            }
        }
        assertNotNull(Phone.field(renderer.getClass(), "flagSprite").get(renderer));
        // seat offsets: the tiles {dx, dy, side} of the 32 frames of 65605, as its source lists them
        int[][] ox = (int[][]) Phone.field(renderer.getClass(), "spriteOffsetX").get(renderer);
        int[][] oy = (int[][]) Phone.field(renderer.getClass(), "spriteOffsetY").get(renderer);
        int frame = 0;
        // Only lines holding "# frame " are frame lines, and each holds two tiles of {dx, dy,
        // side}; side picks the column of the offset tables.
        for (String line : Files.readAllLines(new File("src/main/data/sprites/65605.txt").toPath())) {
            if (!line.contains("# frame ")) continue;
            // The first character and everything from '#' on are cut off before splitting the
            // numbers.
            String[] n = line.substring(1, line.indexOf('#')).trim().split("\\s+");
            for (int t = 0; t < 6; t += 3) {
                int side = Integer.parseInt(n[t + 2]);
                assertEquals("x " + frame, Integer.parseInt(n[t]), ox[frame][side]);
                assertEquals("y " + frame, Integer.parseInt(n[t + 1]), oy[frame][side]);
            }
            frame++;
        }
        // Exactly 32 frame lines must be read, one per frame.
        assertEquals(32, frame);
    }

    @Test
    public void progressSavedReadsBackThroughLoadStep() throws Exception {
        Object flow = phone.get("GameMidlet", "flow");
        // The saved data is loaded first, so the fields set below start from a loaded state.
        phone.call(null, "GameScreen", "loadStep", flow, 4, 0);
        Map<String, Object> saved = new LinkedHashMap<String, Object>();
        for (String name : new String[] {"levelScores", "levelTopSpeeds", "levelAirTimes", "levelRetries", "levelAttempts"}) {
            int[][] t = new int[9][11];
            // Every cell gets its own value, table k cell i being k * 1000 + i - 50; for example,
            // table 1's first cell is 950, and table 0 runs negative.
            for (int i = 0; i < 99; i++) t[i / 11][i % 11] = saved.size() * 1000 + i - 50;
            saved.put(name, t);
        }
        boolean[][] revealed = new boolean[9][11];
        revealed[7][3] = true;
        saved.put("revealed", revealed);
        saved.put("helpShown", new boolean[] {true, false, false, true, false, false, true, false, false, true, false, false, true, false, false, true});
        saved.put("chapterUnlocked", new int[] {1, 1, 2, 0, 0, 0, 0, 0, 0});
        saved.put("levelReached", new int[] {1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 11});
        saved.put("completed", new int[][] {{1, 2}, {3, 4}, {5, 6}});
        String[] ints = {"chapter", "pendingCount", "rideTime", "distanceDriven", "bonusPoints", "bestLastScore", "bestPeakSpeed", "bestPeakAdvance"};
        // pendingCount gets 3, and each other int gets 100000 * i - 7, so chapter is -7 and
        // rideTime 199993.
        for (int i = 0; i < ints.length; i++) saved.put(ints[i], i == 1 ? 3 : 100000 * i - 7);
        for (String name : new String[] {"allUnlocked", "perfectAwarded"}) saved.put(name, true);
        for (String name : new String[] {"dialogOpen", "showTutorial"}) saved.put(name, false);
        for (Map.Entry<String, Object> e : saved.entrySet()) phone.set("GameScreen", e.getKey(), e.getValue());
        phone.set("GameScreen", "isCheat", Boolean.FALSE); // the cheat popup's test may have turned cheats on
        // Writes the record with cheats off.
        phone.call(null, "GameScreen", "saveProgress");
        // while cheats are on nothing is written
        phone.set("GameScreen", "isCheat", Boolean.TRUE);
        phone.set("GameScreen", "bonusPoints", 1);
        phone.call(null, "GameScreen", "saveProgress");
        phone.set("GameScreen", "isCheat", Boolean.FALSE);
        for (Map.Entry<String, Object> e : saved.entrySet()) {
            Object v = e.getValue();
            // Each field is changed from its saved value: ints to 0, booleans flipped, arrays
            // replaced by zeroed ones of the same shape, so only the record can bring the values
            // back.
            phone.set("GameScreen", e.getKey(), v instanceof Integer ? (Object) 0 : v instanceof Boolean ? (Object) !(Boolean) v
                    : v instanceof boolean[][] ? new boolean[9][11] : v instanceof int[][] ? new int[9][11]
                    : Array.newInstance(v.getClass().getComponentType(), Array.getLength(v)));
        }
        // Reloading must restore every field, and deepEquals compares the nested arrays cell by
        // cell.
        phone.call(null, "GameScreen", "loadStep", flow, 4, 0);
        for (Map.Entry<String, Object> e : saved.entrySet()) {
            assertTrue(e.getKey(), java.util.Objects.deepEquals(e.getValue(), phone.get("GameScreen", e.getKey())));
        }
        // the revealed level is where play resumes
        assertEquals(7, phone.get("GameScreen", "chapterIndex"));
        assertEquals(3, phone.get("GameScreen", "levelIndex"));
    }
}
