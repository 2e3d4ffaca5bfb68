import java.io.IOException;
import javax.microedition.lcdui.Font;

/** The start class (MIDlet-1): the game's fonts and its language switch. */
public class DCThrillNY extends GameMidlet {

    public static Object[] textFont;
    public static Object[] titleFont;
    public static Object[] menuFont;
    public static Object[] hudFont;
    public static Object[] hintFont;
    public static Object[] numberFont;
    public static Object[] smallFont;
    public static Object[] lockedFont;
    public static Object[] highlightFont;

    /** Creates the fonts. Call it before TrackRenderer is first touched: its hintY reads hintFont. */
    public static void loadFonts() {
        textFont = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF);
        titleFont = font(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFE040);
        menuFont = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
        hudFont = font(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF);
        // the hint ticker runs on white
        hintFont = font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x000000);
        numberFont = font(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF);
        smallFont = font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
        lockedFont = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x808080);
        highlightFont = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFE040);
    }

    private static Object[] font(int style, int size, int color) {
        Object[] font = new Object[2];
        try {
            GameMidlet.initFont(font, Font.getFont(Font.FACE_PROPORTIONAL, style, size), color, -1);
        } catch (IOException e) {
        }
        return font;
    }

    /**
     * Switches the texts to language idx and registers the soft keys again, since their texts are
     * read when registered. -1, which record "settings" holds until a language is chosen, keeps
     * the current one.
     */
    public void setLanguage(int idx) {
        if (idx >= 0) {
            GameScreen.setLanguageIndex(idx);
            registerKeys();
        }
    }
}
