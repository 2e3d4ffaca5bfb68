import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The container reads, the config and message strings, the fixed-point math and the
 * tracks, strings, sounds and images of the real data, through GameScreen's and TrackRenderer's own
 * code in the running game (idle on the first-launch language list, where nothing loads).
 */
public class ResourceTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("DCHOC-25: off", "DCHOC-GMG-1: B", "DCHOC-GMG-2: off");
        assertTrue(phone.waitScreen(4, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.destroy();
    }

    Object gs(String name, Object... args) throws Exception {
        return phone.call(null, "GameScreen", name, args);
    }

    Object tr(String name, Object... args) throws Exception {
        return phone.call(null, "TrackRenderer", name, args);
    }

    int num(Object o) {
        return ((Integer) o).intValue();
    }

    /** A container as the code reads it: size, count, absolute starts, entries. */
    static byte[] container(byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int pos = 8 + 4 * entries.length, size = pos;
        for (byte[] e : entries) size += e.length;
        out.writeInt(size);
        out.writeInt(entries.length);
        for (byte[] e : entries) {
            out.writeInt(pos);
            pos += e.length;
        }
        for (byte[] e : entries) out.write(e);
        return bytes.toByteArray();
    }

    static byte[] utf(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    /** The strings source of a language: id -> text. */
    static Map<Integer, String> strings(String lang) throws Exception {
        Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (String line : Files.readAllLines(new File("src/main/data/strings/" + lang + ".txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            map.put(Integer.valueOf(space < 0 ? line : line.substring(0, space)), space < 0 ? "" : line.substring(space + 1));
        }
        return map;
    }

    @Test
    public void containerReadsAndTheirFailures() throws Exception {
        // real file: read whole, entries keep their bytes, unlisted ones are empty
        assertEquals(Boolean.TRUE, gs("loadResourceFile", "r1"));
        byte[] data = (byte[]) phone.get("GameScreen", "resourceData");
        assertEquals(new File("target/classes/r1").length(), data.length);
        assertEquals(75, num(gs("readInt32", 4)));
        assertEquals("MThd", new String((byte[]) gs("extractBlock", 10), 0, 4, "ISO-8859-1"));
        assertEquals(0, ((byte[]) gs("extractBlock", 13)).length);
        // a missing file fails and leaves no stale cache: the next read loads its file again
        assertEquals(Boolean.FALSE, gs("loadResourceFile", "r9"));
        assertNull(phone.get("GameScreen", "currentResourceName"));
        assertEquals("English", gs("readString", 0));
        // a container built here, cached under the strings file's name
        phone.set("GameScreen", "resourceData", container(utf("Hi"), new byte[0], utf("last")));
        phone.set("GameScreen", "currentResourceName", "l0_0");
        try {
            assertEquals("Hi", gs("readString", 0));
            assertNull(gs("readString", 1));           // empty entry
            assertEquals("last", gs("readString", 2)); // the last entry runs to the end of the file
            assertNull(gs("readString", 9));           // past the entry table
            assertNull(gs("readString", -1));
            assertEquals("", gs("readString", -2));
        } finally {
            phone.set("GameScreen", "currentResourceName", null);
        }
    }

    @Test
    public void gameDataLanguagesAndStrings() throws Exception {
        String[][] languages = (String[][]) phone.get("GameScreen", "languageTable");
        String[] keys = (String[]) phone.get("GameScreen", "languageCodes");
        assertEquals(2, languages.length);
        String[] names = {"en", "de"};
        try {
            for (int lang = 0; lang < 2; lang++) {
                Map<Integer, String> source = strings(names[lang]);
                assertEquals(strings("en").keySet(), source.keySet());
                assertEquals(source.get(0), languages[lang][0]);
                assertEquals(source.get(1), keys[lang]);
                assertEquals(source.get(82), languages[lang][1]);
                gs("setLanguageIndex", lang);
                for (Integer id : source.keySet()) {
                    assertEquals(names[lang] + " " + id, source.get(id), gs("readString", id));
                }
            }
        } finally {
            gs("setLanguageIndex", 0);
        }
    }

    @Test
    public void configStringParts() throws Exception {
        String[] options = (String[]) phone.get("GameScreen", "options");
        assertEquals("off", options[24]);
        try {
            // part 1 is overridden; part 2's override equals property 25, so it becomes "none"
            options[4] = "a!.!b!.!c";
            assertEquals("a!.!B!.!none", gs("getConfigString", 5));
            // a trailing separator adds no part, so no override applies
            options[4] = "a!.!";
            assertEquals("a", gs("getConfigString", 5));
            // every part "none", no part at all, or no value: unset
            options[4] = "none";
            assertNull(gs("getConfigString", 5));
            options[4] = "";
            assertNull(gs("getConfigString", 5));
            options[4] = null;
            assertNull(gs("getConfigString", 5));
            // other indexes are returned as stored
            options[6] = "p!.!q";
            assertEquals("p!.!q", gs("getConfigString", 7));
        } finally {
            options[4] = null;
            options[6] = null;
        }
    }

    @Test
    public void formatMessage() throws Exception {
        assertEquals("Player 2: 9", gs("formatMessage", gs("readString", 50), new String[] {"2", "9"}));
        assertEquals("Player 3", gs("formatMessage", gs("readString", 38), new String[] {"3"}));
        // one parameter fills only "%U", and only its first occurrence
        assertEquals("x-%U %0U", gs("formatMessage", "%U-%U %0U", new String[] {"x"}));
        assertEquals("b/a", gs("formatMessage", "%1U/%0U", new String[] {"a", "b"}));
        // a failure gives the message back
        assertEquals("%U", gs("formatMessage", "%U", null));
    }

    @Test
    public void fixedPointTables() throws Exception {
        tr("initTables");
        // built by rotation steps of 71/4096 rad, the second quarter mirrored one degree off: within 90
        for (int deg = -360; deg < 720; deg++) {
            assertEquals("sin " + deg, Math.sin(Math.toRadians(deg)) * 4096, num(tr("sinDeg", deg)), 90);
        }
        for (int deg = 0; deg < 360; deg += 5) {
            double rad = Math.toRadians(deg);
            int x = (int) Math.round(Math.sin(rad) * 40960), y = (int) Math.round(Math.cos(rad) * 40960);
            int turn = num(tr("computeAngle", x, y, true));
            // measured clockwise from +y, 4096 a full turn
            assertEquals("angle " + deg, deg * 4096 / 360.0, turn, 12);
        }
        assertEquals(5 << 12, num(tr("hypot", 3 << 12, 4 << 12)));
        for (int n = 1; n > 0 && n < Integer.MAX_VALUE / 3; n = n * 3 + 7) {
            assertEquals("sqrt " + n, Math.sqrt(n / 4096.0) * 4096, num(tr("isqrt", n)), 64);
        }
        assertEquals(0, num(tr("isqrt", -5)));
    }

    @Test
    public void tracksOfEveryChapter() throws Exception {
        try {
            for (int chapter = 0; chapter < 9; chapter++) {
                int track = 0;
                for (String line : Files.readAllLines(new File("src/main/data/tracks/chapter" + (chapter + 1) + ".txt").toPath())) {
                    if (line.startsWith("#") || line.trim().isEmpty()) continue;
                    tr("loadTrack", chapter * 11 + track);
                    String at = "track " + (chapter + 1) + "-" + (track + 1);
                    int[] x = (int[]) phone.get("TrackRenderer", "trackX");
                    int[] y = (int[]) phone.get("TrackRenderer", "trackY");
                    byte[] flags = (byte[]) phone.get("TrackRenderer", "trackFlags");
                    assertTrue(at, x.length > 17 + line.split(" ").length);
                    assertEquals(at, 2 * (30 << 12), x[2]); // the straight run-up
                    int gaps = 0, jumps = line.split("J", -1).length - 1;
                    for (int i = 1; i < flags.length; i++) {
                        if ((flags[i] & 1) != 0 && (flags[i - 1] & 1) == 0) gaps++;
                    }
                    // each jump hides one stretch and lands 15 px lower (y is stored downwards)
                    assertEquals(at, jumps, gaps);
                    assertEquals(at, jumps * (15 << 12), y[y.length - 1], 1 << 12);
                    track++;
                }
                assertEquals(11, track);
            }
        } finally {
            tr("clearTrack");
        }
    }

    @Test
    public void soundAndImageAssets() throws Exception {
        Player player = (Player) gs("createPlayer", 65546);
        assertEquals("audio/midi", player.getContentType());
        player.close();
        Image logo = (Image) phone.call(null, "GameMidlet", "loadFirstFrame", 65601);
        assertEquals(128, logo.getWidth());
        assertEquals(48, logo.getHeight());
        int[] rgb = new int[1];
        logo.getRGB(rgb, 0, 1, 64, 24, 1, 1);
        assertEquals(0x2c0174, rgb[0] & 0xFFFFFF);
    }
}
