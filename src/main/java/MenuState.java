import javax.microedition.lcdui.Graphics;

/** The Graphics that paintState hands over for GameMidlet.drawAnimation (the splash of screen 11). */
public class MenuState {

    Graphics graphics;

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Black over the whole screen. */
    public void clear() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
}
