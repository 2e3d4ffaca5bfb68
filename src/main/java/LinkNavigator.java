import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The "more games" link pages of screens 13 and 14, run by GameScreen. */
public class LinkNavigator {

    /** Per link {title text, page text, title image, page image}, by field (asset 65551). */
    public static int[][] linkData;
    public static String[] links;
    public static Object[][] pages;
    public static int pageCount;
    /** The page asked for: >= 0 a link page, -1 the fail page, -2 the no-link page. */
    public static int currentPage;
    public static int shownPage;
    public static int savedPage;
    public static Object[] activePage;
    public static Object[] failPage;
    public static Object[] noLinkPage;
    public static int selectAction;
    public static String currentLink;
    public static Image leftArrow;
    public static Image rightArrow;
    public static int elapsed;

    /**
     * One page per link that is not null or "none": title and text from the string ids, images from
     * the asset ids (-1 none). Choosing the page's item, or soft key selectId, reports selectId; the
     * screen's soft keys are the menu graph's.
     */
    public static void openLinks(int[] texts, int[] images, int[] titles, int[] titleImages, String[] urls, int selectId, int backId) {
        int n = 0;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && !urls[i].equals("none")) {
                n++;
            }
        }
        leftArrow = arrow(true);
        rightArrow = arrow(false);
        int margin = n > 1 ? rightArrow.getWidth() + 5 << 1 : 0;
        links = new String[n];
        pages = new Object[n][];
        for (int i = 0, k = 0; i < urls.length; i++) {
            if (urls[i] != null && !urls[i].equals("none")) {
                links[k] = urls[i];
                // links beyond the table get a page without texts
                boolean known = i < texts.length;
                pages[k++] = page(known ? titles[i] : -1, known ? titleImages[i] : -1, known ? texts[i] : -1, known ? images[i] : -1, selectId, margin);
            }
        }
        failPage = page(-1, -1, 60, -1, selectId, 0);
        noLinkPage = page(-1, -1, 61, -1, selectId, 0);
        pageCount = n;
        currentPage = 0;
        shownPage = 0;
        savedPage = 0;
        activePage = null;
        elapsed = 0;
        selectAction = selectId;
    }

    private static Object[] page(int title, int titleImage, int text, int image, int action, int margin) {
        Object[] win = new Object[30];
        GameMidlet.initWindow(win);
        GameMidlet.setBoxLayout(win, 1, 1, Graphics.HCENTER | Graphics.VCENTER);
        GameMidlet.setBoxTitle(win, GameScreen.readString(title), titleImage == -1 ? null : GameScreen.loadImage(titleImage), Graphics.HCENTER);
        GameMidlet.addItem(win, 0, 0, GameScreen.readString(text), image == -1 ? null : new Image[] { GameScreen.loadImage(image) }, action);
        GameMidlet.setBoxStyle(win, 2);
        GameMidlet.setBounds(win, 0, 0, GameScreen.getScreenWidth() - margin, GameScreen.getScreenHeight());
        return win;
    }

    /** A white triangle pointing left or right. */
    private static Image arrow(boolean left) {
        Image img = Image.createImage(7, 13);
        Graphics g = img.getGraphics();
        g.setColor(0x2850A8);
        g.fillRect(0, 0, 7, 13);
        g.setColor(0xFFFFFF);
        if (left) {
            g.fillTriangle(6, 0, 6, 12, 0, 6);
        } else {
            g.fillTriangle(0, 0, 0, 12, 6, 6);
        }
        return img;
    }
}
