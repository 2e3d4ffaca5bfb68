import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The "more games" links, the cheat code and the hot seat, through the real MIDlet. */
public class ExtrasTest {

    Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) phone.destroy();
    }

    /** A first start: the language list, then sound off, to the main menu. */
    void toMainMenu() throws Exception {
        assertTrue(phone.waitScreen(4, 5000));
        phone.press(Phone.FIRE);
        phone.toMainMenu(false);
    }

    void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) phone.press(keys.charAt(i));
    }

    @Test
    public void moreGamesHasAPagePerLinkAndSelectHandsTheLinkToThePhone() throws Exception {
        phone = Phone.start("DCHOC-5: http://127.0.0.1:8080/a!.!http://127.0.0.1:8080/b");
        toMainMenu();
        phone.choose(1);
        assertTrue(phone.waitScreen(14, 5000));
        assertEquals(2, ((Object[]) phone.get("LinkNavigator", "pages")).length);
        Thread.sleep(200);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(0, 5000));
        assertEquals(1, phone.requests.size());
        assertTrue(phone.requests.get(0).startsWith("http://127.0.0.1:8080/b&"));
        // back on the same item, which now is the visited one and is kept
        assertEquals(6, phone.selected());
        phone = phone.restart();
        phone.toMainMenu(true);
        assertTrue(((boolean[]) ((Object[]) phone.get("GameMidlet", "gameState"))[8])[2]);
        // without option 16 the cheat code does nothing
        type("24437848");
        assertFalse((Boolean) phone.get("GameScreen", "isCheat"));
    }

    @Test
    public void onlyTheCheatCodeEnablesCheatsAndUnlocksTheChapters() throws Exception {
        phone = Phone.start("DCHOC-16: 1");
        toMainMenu();
        type("24437847");
        assertFalse((Boolean) phone.get("GameScreen", "isCheat"));
        type("24437848");
        assertTrue((Boolean) phone.get("GameScreen", "isCheat"));
        assertTrue((Boolean) phone.get("GameScreen", "popupActive"));
        Thread.sleep(2200);
        assertFalse((Boolean) phone.get("GameScreen", "popupActive"));
        phone.choose(2);
        assertTrue(phone.waitScreen(7, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(22, 5000));
        phone.press(Phone.FIRE); // closes the chapter intro
        phone.press('0');
        Thread.sleep(500);
        assertTrue(phone.waitScreen(22, 5000));
        assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1]", java.util.Arrays.toString((int[]) phone.get("GameScreen", "chapterUnlocked")));
        // back saves the progress, but not while cheats are on
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(0, 5000));
        phone = phone.restart();
        phone.toMainMenu(true);
        assertEquals(0, ((int[]) phone.get("GameScreen", "chapterUnlocked"))[1]);
    }

    /** Rides the chosen level as the player the "Player N" screen names; slow taps the throttle. */
    void ride(int player, boolean slow) throws Exception {
        assertTrue(phone.waitScreen(31, 5000));
        assertEquals(player, ((Integer) phone.get("GameScreen", "currentPlayer")).intValue());
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(18, 5000));
        for (int i = 0; i < 400 && phone.screen() == 18; i++) {
            if (i % 10 == 0) phone.hold(Phone.RIGHT);
            if (slow && i % 10 == 5) phone.release(Phone.RIGHT);
            Thread.sleep(50);
        }
        phone.release(Phone.RIGHT);
    }

    @Test
    public void aTwoPlayerRoundRanksTheHigherScoreFirst() throws Exception {
        phone = Phone.start("DCHOC-5: http://localhost:8080/a!.!http://localhost:8080/b");
        toMainMenu();
        phone.choose(3);
        assertTrue(phone.waitScreen(1, 5000));
        phone.choose(0);
        assertTrue(phone.waitScreen(22, 5000));
        phone.press(Phone.FIRE); // closes the chapter intro
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        ride(1, true);
        ride(2, false);
        assertTrue(phone.waitScreen(65538, 5000));
        int[] scores = (int[]) phone.get("GameScreen", "playerScores");
        assertTrue(scores[1] > scores[0]);
        String[] lines = (String[]) ((Object[]) ((Object[]) phone.get("GameMidlet", "flow"))[16])[3];
        assertEquals("Player 2: " + scores[1], lines[0]);
        assertEquals("Player 1: " + scores[0], lines[1]);
        // single-player progress is not touched; play again starts with player 1
        assertEquals(0, ((int[][]) phone.get("GameScreen", "levelScores"))[0][0]);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitScreen(22, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(31, 5000));
        assertEquals(1, ((Integer) phone.get("GameScreen", "currentPlayer")).intValue());
        // both turns ended at once, then the ranking's Back, More games and its Back: the level select is built again
        for (int player = 1; player <= 2; player++) {
            assertTrue(phone.waitScreen(31, 5000));
            phone.press(Phone.FIRE);
            assertTrue(phone.waitScreen(18, 5000));
            phone.set("GameScreen", "isQuit", true);
        }
        assertTrue(phone.waitScreen(65538, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(0, 5000));
        phone.choose(1);
        assertTrue(phone.waitScreen(14, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(0, 5000));
        phone.choose(3);
        assertTrue(phone.waitScreen(1, 5000));
        phone.choose(0);
        assertTrue(phone.waitScreen(22, 5000));
        assertNotNull(phone.get("GameScreen", "chapterBoxes"));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(31, 5000));
    }
}
