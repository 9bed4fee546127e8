/**
 * One game object: a car, projectile, pickup, effect or screen label. Nodes
 * live in SpritePool and are linked into its circular draw lists; a node made
 * with the no-argument constructor is the sentinel of such a list.
 */
public final class Actor {
    /** Pool index, or -1 when the node is free; cars are 0..5. */
    public int slot;
    /** Type code; kind & 0xF0 picks the draw list. */
    public int kind;
    /** Variant, sprite table row or image id, depending on the kind. */
    public int subtype;
    public Actor next;
    public Actor prev;
    /** Depth key set by SpritePool.sortByY. */
    public int sortY;
    /** World x, y, z in fixed point (8192 = 1 tile); screen pixels for labels. */
    public final int[] position = new int[3];
    public final int[] vel = new int[3];
    /** Unit heading. */
    public final int[] dir = new int[3];
    public int radius;
    public int height;
    public int mass;
    /** Angular velocity of dir; the spring constant of a label. */
    public int spin;
    /** Bit 0: airborne. */
    public int flags;
    /** Per-kind parameters 0 and 1. */
    public final int[] state = new int[2];
    /** Per-kind parameters 2 and 3. */
    public final int[] target = new int[2];
    /** Pixel offset of the shadow image of an image label. */
    public int shadowDx, shadowDy;

    /** A list sentinel: linked to itself, sorted before every node. */
    public Actor() {
        // A lone sentinel is an empty circular list: walking next from it comes straight back to
        // it.
        next = prev = this;
        sortY = Integer.MIN_VALUE;
    }

    /**
     * A pooled node starts with next and prev null; it is in no list until the pool links it in.
     */
    public Actor(int slot) {
        this.slot = slot;
    }

    public void setState(int a, int b) {
        state[0] = a;
        state[1] = b;
    }

    public void setTarget(int a, int b) {
        target[0] = a;
        target[1] = b;
    }

    public boolean isAirborne() {
        // Only bit 0 is tested, so other bits of flags may be set without making the actor
        // airborne.
        return (flags & 1) != 0;
    }
}
