import java.util.Vector;

/** Loads the tables of shorts that labels are made of, and runs deferred loads one at a time. */
public final class ItemState {
    private static Vector queue;

    public static void initialize() {
        queue = new Vector();
    }

    /** Each resource is a table of big-endian shorts; a missing one is empty. */
    public static short[][] loadTables(int[] ids) {
        short[][] tables = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            byte[] data = GameEngine.loadBytes(ids[i]);
            tables[i] = new short[data == null ? 0 : data.length / 2];
            for (int j = 0; j < tables[i].length; j++) {
                tables[i][j] = (short) (data[j * 2] << 8 | data[j * 2 + 1] & 0xFF);
            }
        }
        return tables;
    }

    public static int getQueueSize() {
        return queue.size();
    }

    public static void processNext() {
        if (queue.size() > 0) {
            Runnable load = (Runnable) queue.elementAt(0);
            queue.removeElementAt(0);
            load.run();
        }
    }
}
