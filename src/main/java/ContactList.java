/**
 * Contact list filled by Track.collectContacts: one entry per obstacle that
 * touches a car, with the contact point and the normal pointing to the car.
 */
public final class ContactList {
    /**
     * Four ints per entry: contact x and y, then normal dx and dy. The array holds 32 entries
     * before it doubles.
     */
    private static int[] entries = new int[4 * 32];
    private static int count;

    public static void clear() {
        count = 0;
    }

    public static int size() {
        return count;
    }

    public static void add(int x, int y, int dx, int dy) {
        if (count * 4 == entries.length) {
            int[] grown = new int[entries.length * 2];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            entries = grown;
        }
        int i = count++ * 4;
        entries[i] = x;
        entries[i + 1] = y;
        entries[i + 2] = dx;
        entries[i + 3] = dy;
    }

    /**
     * index must stay below size(); slots past it may still hold older contacts.
     */
    public static void get(int index, int[] point, int[] normal) {
        int i = index * 4;
        point[0] = entries[i];
        point[1] = entries[i + 1];
        normal[0] = entries[i + 2];
        normal[1] = entries[i + 3];
    }
}
