/**
 * Pool of temporary arrays of 4 ints. Avoids constant allocations
 * when rectangle values need to be handled.
 */
public final class IntArrayPool
{

    private static int[][] pool = new int[8][4];

    private static int poolTop = 0;

    /**
     * A stack: release in reverse order, with at most eight held at once.
     */
    public static int[] acquire()
    {
        return pool[ poolTop++ ];
    }

    public static void release()
    {
        poolTop--;
    }
}
