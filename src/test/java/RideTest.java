/*
 * Drives the running game through Phone to check its ride, results, saved progress and menus. Each
 * test starts the emulator afresh, walks the menus by key presses and waits on screen ids. It then
 * reads or sets GameScreen and TrackRenderer statics by reflection to check what the ride did. The
 * static helpers wrap that reflection, and the helpers that walk menus expect to be called from
 * the screen their comments name, so their order in a test matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Level select, the ride, results, saved progress, pause menu; through the real MIDlet. */
public class RideTest {
    Phone phone;

    @After
    public void end() throws Exception {
        // Stays null when Phone.start threw before the assignment, and then there is nothing to
        // destroy.
        if (phone != null) phone.destroy();
    }

    /** A first start: the language list, then sound on, to the main menu. */
    static void toMain(Phone p) throws Exception {
        // Screen 4 is the first-launch language list. Fire takes the highlighted language, and
        // toMainMenu then answers the sound question.
        assertTrue(p.waitScreen(4, 5000));
        p.press(Phone.FIRE);
        p.toMainMenu(true);
    }

    /** Main menu -> Play -> (instructions, intro box on a fresh save) -> the chapter list. */
    static void toChapters(Phone p) throws Exception {
        p.press(Phone.FIRE);
        // waitScreen gives false after 1.5 s when screen 7 does not come, so the soft-left goes
        // only when that screen showed.
        if (p.waitScreen(7, 1500)) p.press(Phone.SOFT_LEFT);
        assertTrue(p.waitScreen(22, 5000));
        // Gives the intro box time to open before dialogOpen is read.
        Thread.sleep(200);
        if (flag(p, "dialogOpen")) p.press(Phone.SOFT_LEFT);
        assertFalse(flag(p, "dialogOpen"));
    }

    static boolean flag(Phone p, String name) throws Exception {
        return ((Boolean) p.get("GameScreen", name)).booleanValue();
    }

    static int num(Phone p, String name) throws Exception {
        return ((Integer) p.get("GameScreen", name)).intValue();
    }

    static Object[] train(Phone p) throws Exception {
        return (Object[]) p.get("GameScreen", "carState");
    }

    /** The head car's x on the track, in pixels. */
    static int x(Phone p) throws Exception {
        // carState[3] holds x in 12-bit fixed point, and the shift drops the fraction: 1228800 >>
        // 12 is 300 px.
        return ((int[]) train(p)[3])[0] >> 12;
    }

    static boolean ended(Phone p) throws Exception {
        // The ride counts as over once the result overlay shows or the game leaves the ride screen
        // 18 for any other screen.
        return flag(p, "resultShown") || p.screen() != 18;
    }

    /** A fresh start, the main menu, then level 1-1 from the level select. */
    void startLevelOne() throws Exception {
        phone = Phone.start();
        toMain(phone);
        toChapters(phone);
        // The first fire opens chapter 1's level list and the second starts its first level.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(18, 5000));
    }

    @Test
    public void theDemoFollowsTheTitleAndRidesByItselfToItsEnd() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitScreen(4, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(3, 5000));
        phone.press(Phone.FIRE);
        // no key: the splash and the title run out
        assertTrue("the demo after the title", phone.waitScreen(21, 15000));
        // The demo's own input must move the train about 1 s after it shows.
        int start = x(phone);
        Thread.sleep(1000);
        assertTrue("the train moves by itself", x(phone) > start);
        // a key ends it too: Phone.toMainMenu passes the demo with fire
        assertTrue("the finish ends the demo", phone.waitScreen(0, 40000));
    }

    @Test
    public void throttleFinishesLevelOneAndTheUnlockOutlivesARestart() throws Exception {
        startLevelOne();
        phone.hold(Phone.RIGHT);
        // Holds the throttle for at most 15 s (150 polls of 100 ms) before checking for the
        // overlay.
        for (int i = 0; i < 150 && !ended(phone); i++) Thread.sleep(100);
        phone.release(Phone.RIGHT);
        assertTrue("the result overlay shows", flag(phone, "resultShown"));
        phone.press(Phone.FIRE);
        assertTrue("results summary", phone.waitScreen(23, 3000));
        // Kept to prove that the saved score survives the restart.
        int score = ((int[][]) phone.get("GameScreen", "levelScores"))[0][0];
        assertEquals("full throttle reaches the par: five stars", 5, phone.call(null, "GameScreen", "getStars", 0, 0));
        // the air-time line: the kept longest airtime (ms) in seconds and tenths
        int[][] air = (int[][]) phone.get("GameScreen", "levelAirTimes");
        Object renderer = phone.get("GameScreen", "trackRenderer");
        String[] labels = (String[]) Phone.field(phone.type("TrackRenderer"), "menuLabels").get(renderer);
        // The seconds come from integer division and the tenths from the hundreds digit: 2340 ms
        // gives "2,3 s".
        assertEquals("Air time: " + air[0][0] / 1000 + "," + air[0][0] / 100 % 10 + " s", labels[1]);
        // Setting 760 ms checks the truncation: 760 / 1000 = 0 and 760 / 100 % 10 = 7, so the
        // label reads "0,7 s", not a rounded value.
        air[0][0] = 760;
        phone.call(renderer, "TrackRenderer", "buildMenuLabels");
        assertEquals("Air time: 0,7 s", labels[1]);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(22, 5000));
        assertEquals("the level list opens on 1-2", 2, num(phone, "level"));
        assertEquals(2, num(phone, "selectPage"));

        // The restart keeps only the record store. The language list does not come back, because
        // toMainMenu waits for the sound question first.
        phone = phone.restart();
        phone.toMainMenu(true);
        toChapters(phone);
        phone.press(Phone.FIRE);
        assertEquals(2, num(phone, "level"));
        assertEquals(score, ((int[][]) phone.get("GameScreen", "levelScores"))[0][0]);
        phone.press(Phone.FIRE);
        assertTrue("1-2 starts", phone.waitScreen(18, 5000));
        assertEquals(1, num(phone, "levelIndex"));
        // the last level done (as the chapter cheat does it), a chapter kept from the load: a
        // result reveals the next hidden slot, which lies in this chapter
        ((int[][]) phone.get("GameScreen", "completed"))[8][10] = 1;
        phone.set("GameScreen", "allUnlocked", true);
        phone.set("GameScreen", "nextChapter", 5);
        phone.set("GameScreen", "isForceWin", true);
        // Waits up to 5 s for the forced win to raise the overlay.
        for (int i = 0; i < 50 && !flag(phone, "resultShown"); i++) Thread.sleep(100);
        // the forced result is recorded on the next tick; fire passes the results summary
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(22, 5000));
        assertEquals("the slot 1-2 stays in chapter 1", 0, num(phone, "chapterIndex"));
        assertEquals(1, num(phone, "levelIndex"));
        // a ride left from the pause for the main menu, then Reset progress: Play shows the chapter intro
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(18, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(6, 3000));
        // The item numbers are menu positions. Each step is checked against the screen it must
        // reach, so a changed menu order fails at the first wrong screen.
        phone.choose(6);
        assertTrue(phone.waitScreen(0, 5000));
        phone.choose(4);
        assertTrue(phone.waitScreen(2, 5000));
        phone.choose(4);
        assertTrue(phone.waitScreen(27, 5000));
        phone.choose(0);
        assertTrue(phone.waitScreen(2, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(0, 5000));
        phone.choose(2);
        assertTrue(phone.waitScreen(7, 5000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitScreen(22, 5000));
        // After the reset, the intro box opens again, as it does on a fresh save.
        assertTrue(flag(phone, "dialogOpen"));
        assertNotNull(phone.get("GameScreen", "introBox"));
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue("1-1 starts", phone.waitScreen(18, 5000));
    }

    @Test
    public void brakingToAStopDoesNotFinish() throws Exception {
        startLevelOne();
        phone.hold(Phone.RIGHT);
        Thread.sleep(1500);
        phone.release(Phone.RIGHT);
        phone.hold(Phone.LEFT);
        int last = -1;
        // Stops when x has not changed over 200 ms, meaning the train stands, or after 50 polls.
        for (int i = 0; i < 50 && x(phone) != last; i++) {
            last = x(phone);
            Thread.sleep(200);
        }
        // The stop must lie past 240 px, so braking is tested on the track and not at the start.
        assertTrue(last > 240);
        Thread.sleep(3000);
        // With the brake still held for 3 s more, the train must not move at all.
        assertEquals(last, x(phone));
        // let go: the train rolls back off the first hill and stays below it
        phone.release(Phone.LEFT);
        Thread.sleep(3000);
        assertEquals(18, phone.screen());
        assertFalse(ended(phone));
        // Rolling back keeps it short of 700 px, below the first hill and far from the finish.
        assertTrue(x(phone) < 700);
    }

    @Test
    public void aCrashOnTheGapGivesARetryAndCountsIt() throws Exception {
        phone = Phone.start();
        toMain(phone);
        // reached by finishing chapters 1-6 and 7-1 .. 7-4: 7-5 is the first track with a gap
        ((int[]) phone.get("GameScreen", "chapterUnlocked"))[6] = 1;
        ((int[]) phone.get("GameScreen", "levelReached"))[6] = 5;
        toChapters(phone);
        assertEquals("the list opens on the furthest chapter", 7, num(phone, "chapter"));
        phone.press(Phone.FIRE);
        assertEquals(5, num(phone, "level"));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(18, 5000));
        int[] trackX = (int[]) phone.get("TrackRenderer", "trackX");
        byte[] flags = (byte[]) phone.get("TrackRenderer", "trackFlags");
        int gap = 0;
        while ((flags[gap] & 1) == 0) gap++;
        gap = trackX[gap] >> 12;
        // full throttle to the dip before the jump, brake to a stop there, then creep onto the gap
        phone.hold(Phone.RIGHT);
        // Full throttle until 200 px before the gap, with at most 600 polls of 50 ms.
        for (int i = 0; i < 600 && x(phone) < gap - 200; i++) Thread.sleep(50);
        phone.release(Phone.RIGHT);
        phone.hold(Phone.LEFT);
        for (int last = -1, i = 0; i < 50 && x(phone) != last; i++) {
            last = x(phone);
            Thread.sleep(300);
        }
        phone.release(Phone.LEFT);
        // A crash replaces carState with a new array, so a change of identity shows that the ride
        // restarted.
        Object[] crashed = train(phone);
        // Short 200 ms throttle taps creep the train forward until it crashes, the ride ends, or
        // 100 taps have passed.
        for (int i = 0; i < 100 && train(phone) == crashed && !ended(phone); i++) {
            phone.hold(Phone.RIGHT);
            Thread.sleep(200);
            phone.release(Phone.RIGHT);
            Thread.sleep(200);
        }
        assertFalse("no finish", flag(phone, "resultShown"));
        assertTrue("the ride starts again", phone.waitScreen(18, 3000));
        assertTrue(train(phone) != crashed && x(phone) < gap - 500);
        // The indexes are zero-based, so [6][4] is level 7-5.
        assertEquals("one retry", 1, ((int[][]) phone.get("GameScreen", "levelRetries"))[6][4]);
    }

    @Test
    public void aLockedLevelCannotBeStarted() throws Exception {
        phone = Phone.start();
        toMain(phone);
        toChapters(phone);
        phone.press(Phone.DOWN);
        assertEquals(2, num(phone, "chapter"));
        phone.press(Phone.FIRE);
        // selectPage 1 is the chapter list and 2 the level list. Fire on locked chapter 2 leaves
        // the chapter list open.
        assertEquals("chapter 2 is locked", 1, num(phone, "selectPage"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(2, num(phone, "selectPage"));
        phone.press(Phone.DOWN);
        assertEquals(2, num(phone, "level"));
        phone.press(Phone.FIRE);
        Thread.sleep(500);
        // After 500 ms the game must still be on the level select (22) rather than the ride.
        assertEquals("1-2 is locked", 22, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        // Soft-right steps back one page at a time: from the levels to the chapters, then to the
        // main menu.
        assertEquals("back to the chapters", 1, num(phone, "selectPage"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", phone.waitScreen(0, 3000));
    }

    @Test
    public void pauseContinueKeepsTheTrainAndHidingPauses() throws Exception {
        startLevelOne();
        phone.hold(Phone.RIGHT);
        Thread.sleep(1500);
        phone.release(Phone.RIGHT);
        Object[] car = train(phone);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause menu", phone.waitScreen(6, 3000));
        int paused = x(phone);
        assertTrue(paused > 300);
        Thread.sleep(500);
        assertEquals(paused, x(phone));
        // a long frame of several 20 ms steps counts the way driven once
        int[] head = {((int[]) car[3])[0], ((int[]) car[4])[0]};
        int driven = num(phone, "distanceDriven");
        phone.call(null, "GameScreen", "updateRide", 100);
        // The expected way is maxPlusHalfMin of the head's x and y change, scaled by SPEED_SCALE.
        // The check accepts any positive distance up to a quarter over it.
        int way = (Integer) phone.call(null, "TrackRenderer", "maxPlusHalfMin", ((int[]) car[3])[0] - head[0], ((int[]) car[4])[0] - head[1]);
        int scaled = (Integer) phone.call(null, "TrackRenderer", "fixedMultiply", way, phone.get("TrackRenderer", "SPEED_SCALE"));
        driven = num(phone, "distanceDriven") - driven;
        assertTrue(driven + " for " + scaled, driven > 0 && driven < scaled * 5 / 4);
        paused = x(phone);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(18, 3000));
        // Continue must resume the same car array, not build a new ride.
        assertSame(car, train(phone));
        assertTrue(x(phone) >= paused);

        Object display = phone.get("GameScreen", "canvas");
        // Calling hideNotify then showNotify makes the canvas go off screen and back, as an
        // interruption does.
        phone.call(display, "GameScreen", "hideNotify");
        phone.call(display, "GameScreen", "showNotify");
        assertTrue("hidden during the ride: the pause menu", phone.waitScreen(6, 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitScreen(18, 3000));
        assertSame(car, train(phone));
    }
}
