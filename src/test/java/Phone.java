import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;

/**
 * Test helper: starts the game (DCThrillNY) in MicroEmulator's headless device inside the test JVM.
 * Every start loads the game's classes afresh (MicroEmulator's MIDlet class loader), so a restart
 * is a real new start that keeps only the record store. Game members are reached by reflection.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    Common emulator;
    ClassLoader game;
    /** Addresses the game handed to the host with platformRequest. */
    public final List<String> requests = new ArrayList<String>();
    String[] jadLines;

    /** Starts the game; each jadLines entry is one "DCHOC-n: value" attribute of the run. */
    public static Phone start(String... jadLines) throws Exception {
        Phone phone = new Phone();
        phone.jadLines = jadLines;
        phone.boot(null);
        return phone;
    }

    /** Ends this start and starts the game again on the same record store. */
    public Phone restart() throws Exception {
        RecordStoreManager store = emulator.getRecordStoreManager();
        destroy();
        Phone next = new Phone();
        next.jadLines = jadLines;
        next.boot(store);
        return next;
    }

    void boot(RecordStoreManager store) throws Exception {
        Headless headless = new Headless();
        emulator = (Common) field(Headless.class, "emulator").get(headless);
        final EmulatorContext host = (EmulatorContext) field(Common.class, "emulatorContext").get(emulator);
        field(Common.class, "emulatorContext").set(emulator, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {EmulatorContext.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("platformRequest")) {
                    requests.add((String) args[0]);
                    return Boolean.FALSE;
                }
                return m.invoke(host, args);
            }
        }));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Track Ride, , DCThrillNY\nMIDlet-Name: Track Ride\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) out.write(line + "\n");
        out.close();
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath",
                new File("target/classes").getAbsolutePath(), "DCThrillNY", "--propertiesjad", jad.getAbsolutePath()));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Class.forName("org.microemu.device.j2se.J2SEDevice"));
        if (store != null) emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        for (int i = 0; i < 200 && get("GameScreen", "canvas") == null; i++) Thread.sleep(20);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public void destroy() throws Exception {
        Thread loop = (Thread) get("GameMidlet", "loop");
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // the game's loop ends with notifyDestroyed, which starts the host's launcher: wait, so it does not hit the next start
        if (loop != null) loop.join(5000);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    }

    Class<?> type(String name) throws Exception {
        ClassLoader loader = game != null ? game : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return Class.forName(name, false, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    public Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** Calls a method of a game class by name and argument count (static, or on target). */
    public Object call(Object target, String cls, String name, Object... args) throws Exception {
        for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Presses and releases a key on the game's canvas, as the phone does. */
    public void press(int keyCode) throws Exception {
        hold(keyCode);
        Thread.sleep(120);
        release(keyCode);
        Thread.sleep(120);
    }

    public void hold(int keyCode) throws Exception {
        call(get("GameScreen", "canvas"), "GameScreen", "keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        call(get("GameScreen", "canvas"), "GameScreen", "keyReleased", keyCode);
    }

    /** The screen id of the menu-graph row the game is on now. */
    public int screen() throws Exception {
        Object[] flow = (Object[]) get("GameMidlet", "flow");
        int row = flow == null ? -1 : ((int[]) flow[13])[0];
        return row < 0 ? -1 : ((Integer) call(null, "GameMidlet", "screenOf", row)).intValue();
    }

    /** Waits until the game shows screen id, at most ms; true when it did. */
    public boolean waitScreen(int id, int ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (screen() == id && !loading()) return true;
        }
        return false;
    }

    /** From the sound question, answered on or off, through the splash, the title and the demo to the main menu. */
    public void toMainMenu(boolean soundOn) throws Exception {
        assertTrue("sound question, not " + screen(), waitScreen(3, 5000));
        if (!soundOn) press(DOWN);
        int[] walk = {3, 11, 12, 21};
        for (int i = 0; i < walk.length; i++) {
            assertTrue("screen " + walk[i] + ", not " + screen(), waitScreen(walk[i], 5000));
            press(FIRE);
            // a second press while the next row is asked for would pass over it
            for (int j = 0; j < 40 && screen() == walk[i]; j++) Thread.sleep(50);
        }
        assertTrue("main menu, not " + screen(), waitScreen(0, 5000));
    }

    /** The selected item of the current menu. */
    public int selected() throws Exception {
        return ((int[]) ((Object[]) ((Object[]) get("GameMidlet", "flow"))[16])[27])[44];
    }

    /** Moves the current menu's cursor to item and fires it. */
    public void choose(int item) throws Exception {
        for (int i = 0; i < 12 && selected() != item; i++) press(selected() > item ? UP : DOWN);
        assertEquals(item, selected());
        press(FIRE);
    }

    /** True while the framework loads resources (the progress bar shows). */
    public boolean loading() throws Exception {
        return ((Integer) call(null, "GameScreen", "computeProgressPercent", get("GameMidlet", "flow"))).intValue() >= 0;
    }
}
