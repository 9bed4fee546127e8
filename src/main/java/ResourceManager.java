/*
 * Loads id tables once at startup and caches strings, byte arrays, images and bitmap fonts by
 * small index. init reads group ranges, font records and the per-type tables from numbered
 * streams; markGroup, markResource and clearMarks record what is wanted and set dirty.
 * updatePending turns the marks into a count of pending loads, and advanceStep performs one load
 * per call until finishLoading closes the batch. The getters read the cache first and otherwise
 * load directly without storing the result.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceManager {

    /**
     * Entry counts of the per-type id tables, each read from the stream whose id sits at the same
     * position in tableIds.
     */
    private static final int[] tableSizes = { 20, 123, 1444, 19, 0, 3 };
    private static final int[] tableIds =
        { 2490377, 2490376, 2490378, 2490379, 0, 2490380 };

    private static int[] groupRanges;
    private static int currentIndex, pendingCount;
    /**
     * Set whenever marks change and cleared by the next updatePending.
     */
    private static boolean dirty;

    private static int[][] resourceTables = new int[6][];
    private static int[] fontRecords;
    private static String[] stringCache;
    private static byte[][] byteCache;

    /**
     * One marked resource loads per call; once currentIndex reaches pendingCount the batch closes,
     * e.g. pendingCount 3 takes three loading calls and a fourth to finish.
     */
    public static void advanceStep() {
        if (currentIndex >= pendingCount) {
            pendingCount = 0;
            GameEngine.finishLoading();
        } else {
            Util.loadUsed();
            ++currentIndex;
        }
    }

    public static void notifyProgress() {
        StateMachine.paintProgress(currentIndex, pendingCount);
    }

    /**
     * Only after marks change: recounts pending loads, restarts progress at 0, unloads unmarked
     * resources and calls finishLoading, then reports whether loads remain.
     */
    public static boolean updatePending() {
        if (dirty) {
            dirty = false;
            pendingCount = Util.countPending();
            currentIndex = 0;
            Util.unloadUnused();
            GameEngine.finishLoading();
        }

        if (pendingCount > 0) return true;
        return false;
    }

    public static int getPendingCount() {
        if (dirty) updatePending();

        return pendingCount;
    }

    public static final void clearMarks() {
        Util.clearUsed();
        dirty = true;
    }

    public static final void markGroup(int group) {
        Util.markUsedBy(group);
        dirty = true;
    }

    public static final void markResource(int type, int index) {
        Util.markUsed(type, index);
        dirty = true;
    }

    /**
     * Uncached strings load on every call; an id whose table entry is -1 yields null.
     */
    public static String getString(int id) {
        String str;
        int tid;

        if ((str = stringCache[id]) == null && (tid =
                resourceTables[1][id]) != -1) {
            str = GameEngine.loadString(tid);
        }

        return str;
    }

    public static byte[] getBytes(int id) {
        byte[] data;

        if ((data = byteCache[id]) == null) {
            data = GameEngine.loadBytes(resourceTables[0][id]);
        }

        return data;
    }

    /**
     * Array resources sit in byteCache after the 20 byte slots.
     */
    public static int[] getIntArray(int id) {
        byte[] raw;

        if ((raw = byteCache[id + 20]) == null) {
            raw = GameEngine.loadBytes(resourceTables[5][id]);
        }

        // Decodes big-endian four bytes at a time, e.g. 00 00 01 02 gives 258; a trailing partial
        // group is dropped.
        int[] ints = new int[raw.length >> 2];
        int i = 0;

        for (int x = 0; x < ints.length; ++x) {
            ints[x] = (raw[i++] & 255) << 24 | (raw[i++] & 255) << 16 |
                    (raw[i++] & 255) << 8 | raw[i++] & 255;
        }

        return ints;
    }

    private static void loadTable(int x) {
        if (resourceTables[x] == null) {
            resourceTables[x] = new int[tableSizes[x]];
            readInts(resourceTables[x], tableIds[x]);
        }
    }

    /**
     * Runs once; a non-null groupRanges marks it done.
     */
    public static void init() {
        if (groupRanges != null) return;

        // 72 ints form 12 rows of six, one start index per resource type per group.
        readInts(groupRanges = new int[72], 65537);
        readInts(fontRecords = new int[47], 196616);

        stringCache = new String[123];
        // 23 byte slots: 20 for type 0 and 3 for type 5, matching tableSizes; 123 strings match
        // table 1.
        byteCache = new byte[23][];

        loadTable(0);
        loadTable(1);
        loadTable(2);
        loadTable(3);
        loadTable(5);
    }

    /**
     * Steps through one type's indices in a group, from its start up to but not including the next
     * row's start for that type; 0 both begins and ends the walk, so 0 is never returned, e.g.
     * starts 3 and 5 give 0 to 3, 3 to 4, 4 to 0.
     */
    public static int getNextIndex(int group, int type, int current) {
        int base = group * 6;
        int first = groupRanges[base + type];
        int range = groupRanges[base + type + 6];

        if (current == 0) {
            if ((current = first) == 0) ++current;
        } else {
            ++current;
        }

        if (current >= range) return 0;
        return current;
    }

    /**
     * Type 3 is excluded; its table is read only through getTableValue.
     */
    public static boolean isManagedType(int type) {
        if (type != 2 && type != 1 && type != 4 && type != 0 && type != 5)
            return false;
        return true;
    }

    public static void loadResource(int type, int id) {
        switch (type) {
        case 0:
            byteCache[id] = GameEngine.loadBytes(resourceTables[0][id]);
            break;

        case 5:
            byteCache[id + 20] = GameEngine.loadBytes(resourceTables[5][id]);
            break;

        case 1:
            stringCache[id] = GameEngine.loadString(resourceTables[1][id]);
            break;

        case 2:
            Screen.setStaticImage(id, GameEngine.getImage(resourceTables[2][id]));
            break;

        case 4:
            // fontRecords[id] is the position of the font's record; only kind 2 records, holding
            // stream, image, font spec, colour and shadow colour, build a BitmapFont.
            int record = fontRecords[id];
            int kind = fontRecords[record];

            if (kind != 2)
                break;

            int streamId = fontRecords[record + 1];
            int imgId = fontRecords[record + 2];
            int fontSpec = fontRecords[record + 3];
            int color = fontRecords[record + 4];
            int shadowColor = fontRecords[record + 5];
            Image img = GameEngine.getImage(resourceTables[2][imgId]);
            DataInputStream s = GameEngine.openStream(resourceTables[0][streamId]);

            try {
                // fontSpec packs the MIDP face (mask 96), style (mask 7) and size (mask 24)
                // constants; on IOException no font is set for id.
                Font font = Font.getFont(fontSpec & 96, fontSpec & 7, fontSpec & 24);
                Screen.setFont(id, new BitmapFont(img, s, font, color, shadowColor));
            } catch (IOException e) {}

            break;
        }
    }

    /**
     * Type 4 has no case here, so fonts stay registered.
     */
    public static void unloadResource(int type, int id) {
        switch (type) {
        case 0:
            byteCache[id] = null;
            break;

        case 5:
            byteCache[id + 20] = null;
            break;

        case 1:
            stringCache[id] = null;
            break;

        case 2:
            Screen.clearStaticImage(id);
        }
    }

    public static int getTableValue(int x) {
        return resourceTables[3][x];
    }

    /**
     * Fills the whole array with big-endian ints; a read failure goes to Controller.handleIoError.
     */
    private static void readInts(int[] ints, int id) {
        try {
            DataInputStream s = GameEngine.openStream(id);

            for (int x = 0, l = ints.length; x < l; ++x) {
                ints[x] = s.readInt();
            }

            s.close();
        } catch (IOException e) {
            Controller.handleIoError();
        }
    }

}
