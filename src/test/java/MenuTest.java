/*
 * Runs the real MIDlet from a fresh start in each test and destroys it afterwards. The shown
 * window is read as slot 16 of GameMidlet.flow: its title at index 11, its items at 3 and its
 * selected row in slot 44 of its int block. The tests go from the language list, screen 4, through
 * the sound question, screen 3, to the main menu, screen 0. Several restart the phone to check
 * what is kept.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Start-up, main menu, options, exit, through the real MIDlet. */
public class MenuTest {

    Phone phone;

    @After
    public void end() throws Exception {
        // phone is null when the test has already ended the MIDlet, as the exit test does.
        if (phone != null) phone.destroy();
    }

    /** The current row's window. */
    Object[] window() throws Exception {
        return (Object[]) ((Object[]) phone.get("GameMidlet", "flow"))[16];
    }

    String title() throws Exception {
        return (String) window()[11];
    }

    String item(int i) throws Exception {
        return ((String[]) window()[3])[i];
    }

    int selected() throws Exception {
        return ((int[]) window()[27])[44];
    }

    @Test
    public void firstLaunchGoesFromTheLanguageListToTheMainMenu() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        // The first launch shows the language list, English first.
        assertEquals("English", item(0));
        assertEquals("Deutsch", item(1));
        phone.press(Phone.FIRE);
        phone.toMainMenu(true);
        // Main-menu items 2 and 9 are Play and Exit.
        assertEquals("Play", item(2));
        assertEquals("Exit", item(9));
    }

    @Test
    public void germanIsShownAndKeptAfterARestart() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        // DOWN picks the second language, and the sound question then comes up in German.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(3, 5000));
        assertEquals("Ton einschalten?", title());
        // After a restart the saved language skips the list.
        phone = phone.restart();
        // the language list is passed over at once
        assertTrue(phone.waitScreen(3, 5000));
        assertEquals("Ton einschalten?", title());
        phone.toMainMenu(true);
        assertEquals("Spielen", item(2));
    }

    @Test
    public void languageChangedInTheOptionsRebuildsTheTitleAndIsKept() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        phone.press(Phone.FIRE);
        phone.toMainMenu(true);
        Object[] state = (Object[]) phone.get("GameMidlet", "gameState");
        // The title image in gameState[5] is kept to check below that a new one is built.
        Object titleImage = state[5];
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(2, 5000));
        // In the options, DOWN then FIRE opens screen 5; there DOWN then FIRE picks German and
        // returns to screen 2.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(5, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(2, 5000));
        assertEquals("Optionen", title());
        assertNotNull(state[5]);
        assertNotSame(titleImage, state[5]);
        phone = phone.restart();
        assertTrue(phone.waitScreen(3, 5000));
        assertEquals("Ton einschalten?", title());
    }

    @Test
    public void soundOffStopsTheMusicAndStaysOff() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        phone.press(Phone.FIRE);
        phone.toMainMenu(true);
        // the menu music starts as the row is entered, just after it becomes current
        for (int i = 0; i < 40 && phone.get("GameScreen", "music") == null; i++) Thread.sleep(50);
        assertNotNull(phone.get("GameScreen", "music"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(2, 5000));
        // RIGHT on the first options row turns sound off, and the music is gone at once.
        phone.press(Phone.RIGHT);
        assertNull(phone.get("GameScreen", "music"));
        // Value row 0's shown text is its value list win[7][0] indexed by its value in win[23][0].
        assertEquals("Off", ((String[][]) window()[7])[0][((int[]) window()[23])[0]]);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(0, 5000));
        assertNull(phone.get("GameScreen", "music"));
        // the next start asks again; answered no, the options show it off
        phone = phone.restart();
        // toMainMenu(false) answers the sound question with no.
        phone.toMainMenu(false);
        assertNull(phone.get("GameScreen", "music"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        phone.press(Phone.FIRE);
        phone.toMainMenu(true);
        // UP from the first selection reaches Exit, which opens the confirm screen 26, and FIRE
        // confirms.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(26, 5000));
        Object midlet = phone.get("GameMidlet", "instance");
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        // The MIDlet's private destroyed flag is read by reflection.
        assertTrue((Boolean) Phone.field(javax.microedition.midlet.MIDlet.class, "destroyed").get(midlet));
        // Cleared so end does not destroy the MIDlet a second time.
        phone = null;
    }

    @Test
    public void aKeyWithNoMeaningOnAMenuChangesNothing() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        phone.press(Phone.FIRE);
        phone.toMainMenu(true);
        phone.press(Phone.DOWN);
        Object[] win = window();
        // The value at flow[13][6] is taken before the presses and must be unchanged after them.
        int history = ((int[]) ((Object[]) phone.get("GameMidlet", "flow"))[13])[6];
        phone.press('1');
        phone.press('9');
        Thread.sleep(200);
        assertEquals(0, phone.screen());
        assertSame(win, window());
        // Keys 1 and 9 leave the screen, the window and the selection as they were after one DOWN.
        assertEquals(3, selected());
        assertEquals(history, ((int[]) ((Object[]) phone.get("GameMidlet", "flow"))[13])[6]);
    }
}
