import javax.microedition.lcdui.Graphics;

/**
 * The game-state dialogs (screens 15-20). GameMidlet.changeState reports each game state here; the
 * states 16 (levels unlocked), 19 and 20 (a new area) have a message, which is shown until a key
 * closes it. There is no saved data and nothing for main-menu item 0.
 */
public class GameState {

    /** The dialog is up. Read once at construction for the first sound state: it starts down, so sound starts off. */
    public boolean active;
    /** Keys are held back while true; the dialogs never are. */
    public boolean busy;
    public Object[] window;
    private int mode;

    public void setMode(int m) {
        mode = m;
    }

    /** Puts up the message of the present state, if it has one. */
    public void activate() {
        int text = mode == 16 ? 59 : mode == 19 ? 57 : mode == 20 ? 58 : -1;
        window = null;
        active = text != -1;
        if (!active) {
            return;
        }
        Object[] win = new Object[30];
        GameMidlet.initWindow(win);
        GameMidlet.setBoxLayout(win, 1, 1, Graphics.HCENTER | Graphics.VCENTER);
        GameMidlet.addItem(win, 0, 1, GameScreen.readString(text), null, -1);
        GameMidlet.setBoxStyle(win, 4);
        int w = GameScreen.getScreenWidth() - 20;
        int h = GameMidlet.measureMenu(win, w, GameScreen.getScreenHeight() - (GameScreen.getLineHeight() << 1));
        GameMidlet.setBounds(win, 10, GameScreen.getScreenHeight() - GameScreen.getLineHeight() - h >> 1, w, h);
        GameMidlet.showMenu(win);
        window = win;
    }

    /** 0 while the dialog is up; when it is closed (or there is none) 4 with sound on, 2 with it off, so the sound stays as it is. */
    public int tick(int ms) {
        if (active && window != null) {
            if (GameMidlet.updateMenu(window, ms) == null) {
                return 0;
            }
            GameMidlet.disposeWindow(window);
            window = null;
            active = false;
        }
        return GameMidlet.isSoundOn() ? 4 : 2;
    }

    /** No feature or saved data of its own. */
    public boolean isAvailable(int what) {
        return false;
    }

    public void restore() {
    }

    public String getLabel() {
        return null;
    }

    public Object getSelection() {
        return null;
    }
}
