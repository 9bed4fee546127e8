/**
 * Contact list filled by HeightMap.applyBrush: one entry per obstacle that
 * touches a car, with the contact point and the normal pointing to the car.
 */
public final class Drawer {
    private static int[] edges = new int[4 * 32];
    private static int count;

    public static void clear() {
        count = 0;
    }

    public static int size() {
        return count;
    }

    public static void drawLine(int x, int y, int dx, int dy) {
        if (count * 4 == edges.length) {
            int[] grown = new int[edges.length * 2];
            System.arraycopy(edges, 0, grown, 0, edges.length);
            edges = grown;
        }
        int i = count++ * 4;
        edges[i] = x;
        edges[i + 1] = y;
        edges[i + 2] = dx;
        edges[i + 3] = dy;
    }

    public static void getEdge(int index, int[] point, int[] normal) {
        int i = index * 4;
        point[0] = edges[i];
        point[1] = edges[i + 1];
        normal[0] = edges[i + 2];
        normal[1] = edges[i + 3];
    }
}
