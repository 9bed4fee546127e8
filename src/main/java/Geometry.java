/** Plane distances in fixed point (8192 = 1 tile) and heading sectors. */
public final class Geometry {

    public static int distanceSquared(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        return Util.mulFixed(dx, dx) + Util.mulFixed(dy, dy);
    }

    public static int distance(int x0, int y0, int x1, int y1) {
        return Util.sqrtFixed(distanceSquared(x0, y0, x1, y1));
    }

    public static boolean isNear(int x0, int y0, int x1, int y1, int r) {
        return distanceSquared(x0, y0, x1, y1) < Util.mulFixed(r, r);
    }

    /** The nearest of n equal direction sectors of the vector (x, y); sector 0 points along +x. */
    public static int sector(int n, int x, int y) {
        int angle = Util.atan2Fixed(y, x);
        if (angle < 0) {
            // A negative angle is moved up by one full turn, 51470, so it lies in 0 to 51470.
            angle += 51470;
        }
        // Adding half of 51470 rounds to the nearest sector, and % n folds a full turn back to 0.
        // With n 8: angle 48000 gives 7 and angle 51000 gives 0.
        return (angle * n + 25735) / 51470 % n;
    }
}
