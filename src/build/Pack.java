import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Packs the readable sources of src/main/data into the game's containers (r1, r2, l0_0, ...).
 * Usage: java Pack.java dataDir outDir. Every dataDir/r<n>.txt or l<n>_<m>.txt is a manifest, one
 * line per entry: "index kind args". Kinds: bin file (typed-value text), png w h rrggbb, midi,
 * track file (one chapter of tracks), strings file (lines "id text" into entries index+id).
 * A container is int32 total size, int32 entry count, the entries' absolute start offsets, the
 * entries; entries not listed are empty.
 */
public class Pack {
    static File dataDir;

    public static void main(String[] args) throws IOException {
        dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        for (File manifest : dataDir.listFiles()) {
            String name = manifest.getName();
            if (!name.matches("(r\\d+|l\\d+_\\d+)\\.txt")) continue;
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (String line : lines(manifest)) {
                String[] w = line.split("\\s+");
                int index = Integer.parseInt(w[0]);
                switch (w[1]) {
                    case "bin": entries.put(index, typed(new File(dataDir, w[2]))); break;
                    case "png": entries.put(index, png(w[2], w[3], w[4])); break;
                    case "midi": entries.put(index, MIDI); break;
                    case "track": entries.put(index, trackFile(new File(dataDir, w[2]))); break;
                    case "strings": strings(new File(dataDir, w[2]), index, entries); break;
                    default: throw new IOException(name + ": unknown kind " + w[1]);
                }
            }
            Files.write(new File(outDir, name.substring(0, name.length() - 4)).toPath(), container(entries));
        }
    }

    /** Lines without comments ("#" to end of line) and without blank lines. */
    static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.trim().isEmpty()) out.add(line.trim());
        }
        return out;
    }

    static byte[] container(TreeMap<Integer, byte[]> entries) throws IOException {
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] start = new int[count];
        int headSize = 8 + 4 * count;
        for (int i = 0; i < count; i++) {
            start[i] = headSize + body.size();
            if (entries.containsKey(i)) body.write(entries.get(i));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(headSize + body.size());
        out.writeInt(count);
        for (int s : start) out.writeInt(s);
        body.writeTo(out);
        return file.toByteArray();
    }

    /**
     * Typed-value text: b (bytes), s (int16), i (int32), utf (text), png (int32 length + PNG).
     * A line ":name" marks a place; a value "@name" is its offset and "^name" its number among
     * the marks (the menu graph's rows), so rows can change size without renumbering.
     */
    static byte[] typed(File f) throws IOException {
        Map<String, int[]> marks = new HashMap<>();
        typed(f, marks);
        return typed(f, marks);
    }

    static byte[] typed(File f, Map<String, int[]> marks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int markCount = 0;
        for (String line : lines(f)) {
            String[] w = line.split("\\s+");
            if (w[0].startsWith(":")) {
                marks.put(w[0].substring(1), new int[] {bytes.size(), markCount++});
            } else if (w[0].equals("utf")) {
                out.writeUTF(line.substring(3).trim());
            } else if (w[0].equals("png")) {
                byte[] png = png(w[1], w[2], w[3]);
                out.writeInt(png.length);
                out.write(png);
            } else {
                for (int k = 1; k < w.length; k++) {
                    int[] mark = marks.get(w[k].substring(1));
                    int v = w[k].matches("[@^].*") ? (mark == null ? 0 : mark[w[k].charAt(0) == '@' ? 0 : 1])
                            : (int) (long) Long.decode(w[k]);
                    if (w[0].equals("b")) out.writeByte(v);
                    else if (w[0].equals("s")) out.writeShort(v);
                    else if (w[0].equals("i")) out.writeInt(v);
                    else throw new IOException(f + ": unknown type " + w[0]);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A w x h PNG filled with one colour rrggbb. */
    static byte[] png(String w, String h, String rgb) throws IOException {
        BufferedImage image = new BufferedImage(Integer.parseInt(w), Integer.parseInt(h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Standard MIDI file, format 0, one track: tempo 120 bpm, 2 s of silence, end of track. */
    static final byte[] MIDI = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
        'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
        (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 };

    /** Lines "id text": entry base+id holds the text as writeUTF. */
    static void strings(File f, int base, TreeMap<Integer, byte[]> entries) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(space < 0 ? "" : line.substring(space + 1));
            entries.put(base + Integer.parseInt(space < 0 ? line : line.substring(0, space)), bytes.toByteArray());
        }
    }

    /**
     * A chapter's track file as TrackRenderer.loadTrack reads it: a header byte, 11 offsets (each
     * counted from the end of its own int), then per track int16 point count, the points as
     * {u8 flag, s8 dx, s8 dy} (units of 3 px, dy up, flag 1 = gap) and an int16 trailer.
     * Each source line is one track made of pieces:
     * S = (20,0); Va = (20,-a)(20,-a)(20,a)(20,a) valley; Ha = (20,a)(20,a)(20,-a)(20,-a) hill;
     * J = (30,-10)(30,-10)(20,10)(20,10) gap(20,-5) (20,-10)(20,-10)(30,10)(30,10) jump.
     */
    static byte[] trackFile(File f) throws IOException {
        List<String> tracks = lines(f);
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream headOut = new DataOutputStream(head);
        headOut.writeByte(0);
        for (int t = 0; t < tracks.size(); t++) {
            headOut.writeInt(1 + 4 * tracks.size() + blocks.size() - (5 + 4 * t));
            List<int[]> points = new ArrayList<>();
            for (String piece : tracks.get(t).split("\\s+")) {
                char kind = piece.charAt(0);
                int a = piece.length() > 1 ? Integer.parseInt(piece.substring(1)) : 0;
                if (kind == 'S') points.add(new int[] {0, 20, 0});
                else if (kind == 'V') addAll(points, new int[][] {{0, 20, -a}, {0, 20, -a}, {0, 20, a}, {0, 20, a}});
                else if (kind == 'H') addAll(points, new int[][] {{0, 20, a}, {0, 20, a}, {0, 20, -a}, {0, 20, -a}});
                else if (kind == 'J') addAll(points, new int[][] {{0, 30, -10}, {0, 30, -10}, {0, 20, 10}, {0, 20, 10},
                        {1, 20, -5}, {0, 20, -10}, {0, 20, -10}, {0, 30, 10}, {0, 30, 10}});
                else throw new IOException(f + ": unknown piece " + piece);
            }
            DataOutputStream out = new DataOutputStream(blocks);
            out.writeShort(points.size());
            for (int[] p : points) {
                out.writeByte(p[0]);
                out.writeByte(p[1]);
                out.writeByte(p[2]);
            }
            out.writeShort(0);
        }
        blocks.writeTo(head);
        return head.toByteArray();
    }

    static void addAll(List<int[]> points, int[][] more) {
        points.addAll(Arrays.asList(more));
    }
}
