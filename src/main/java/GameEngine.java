import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's only Canvas, full screen with its own softkey bar. Keys, softkey
 * commands and pointer events are buffered for the game; resources are read by
 * id, pack << 16 | entry: bytes from /res/pack/entry, images from
 * /res/pack/entry.png and strings from the lines "entry=text" of /res/pack.txt.
 */
public final class GameEngine extends Canvas {
    /** Framework texts are entries of this pack. */
    private static final int TEXT_PACK = 2;

    private static GameMidlet midlet;
    private static GameEngine canvas;
    private static final TimerState timer = new TimerState();
    private static BitmapFont softkeyFont;

    /** Command records: type, label text and preferred side, by command id. */
    private static byte[] commandTypes = new byte[0];
    private static int[] commandLabels = new int[0];
    private static byte[] commandSides = new byte[0];
    /** Commands on the left and right softkey, -1 for none. */
    private static final int[] softkeys = { -1, -1 };

    /** Buffered events, {type, code} pairs: 0 press, 1 release, 2 repeat, 3 command. */
    private static final int[] events = new int[64];
    /**
     * eventStart is the array index of the oldest pair and eventCount counts pairs, so at most 32
     * events are held.
     */
    private static int eventStart, eventCount;

    private static final Hashtable texts = new Hashtable();

    public static void register(GameMidlet owner) {
        midlet = owner;
        canvas = new GameEngine();
        // Full screen hides the device's own command bar, and paint draws this canvas's softkey
        // bar in its place.
        canvas.setFullScreenMode(true);
    }

    public static void setVisible(boolean visible) {
        // Under MIDP, passing null asks the device to move the application to the background.
        Display.getDisplay(midlet).setCurrent(visible ? canvas : null);
    }

    /** Loads the framework texts before the first frame. */
    public static void initialize() {
        // Any text of the framework pack loads and caches the whole pack file, so this reads it
        // before it is needed.
        getText(0);
    }

    /** 0 paused, 1 resumed, 2 frame updated: input from before a pause is dropped. */
    public static void setPhase(int phase) {
        if (phase != 2) {
            eventCount = 0;
        }
    }

    public static void endFrame() {
        canvas.repaint();
        // serviceRepaints blocks until paint has run, so the frame is on screen before the next
        // update begins.
        canvas.serviceRepaints();
    }

    public static TimerState getTimer() {
        return timer;
    }

    public static void stopAll() {
        Controller.stopSounds();
    }

    public static void shutdown() {
        Controller.stopSounds();
    }

    public static void suspend() {
        eventCount = 0;
    }

    public static byte[] loadBytes(int id) {
        // An id of -1 opens nothing and returns null.
        return read(open(id, ""));
    }

    public static DataInputStream openStream(int id) {
        byte[] data = loadBytes(id);
        // Null when the resource is missing or cannot be read.
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public static Image getImage(int id) {
        byte[] data = read(open(id, ".png"));
        try {
            // Data that is not a valid image gives null instead of an exception.
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static String loadString(int id) {
        // The pack is the high 16 bits: id 131077 is pack 2, entry 5.
        Integer pack = new Integer(id >> 16);
        Hashtable lines = (Hashtable) texts.get(pack);
        if (lines == null) {
            lines = new Hashtable();
            // The table is stored before it is filled, so a missing or broken pack file is read
            // only once and then answers null for every entry.
            texts.put(pack, lines);
            byte[] data = read(GameEngine.class.getResourceAsStream("/res/" + pack + ".txt"));
            if (data != null) {
                try {
                    // Lines are split on \n only, so a \r before it stays part of the text.
                    String all = new String(data, "UTF-8");
                    int start = 0;
                    while (start < all.length()) {
                        int end = all.indexOf('\n', start);
                        if (end < 0) {
                            end = all.length();
                        }
                        String line = all.substring(start, end);
                        int eq = line.indexOf('=');
                        // eq > 0 skips lines with no key. A key that is not a number throws and
                        // ends the parse, keeping the lines read so far.
                        if (eq > 0) {
                            lines.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
                        }
                        start = end + 1;
                    }
                } catch (Exception e) {
                }
            }
        }
        return (String) lines.get(new Integer(id & 0xFFFF));
    }

    /** Framework text n, or null. */
    public static String getText(int n) {
        return n < 0 ? null : loadString(TEXT_PACK << 16 | n);
    }

    /** Configuration from the descriptor: the property Setting-n, or null. */
    public static String getSetting(int n) {
        return midlet.getAppProperty("Setting-" + n);
    }

    /** Text added to a link label: the setting Suffix-n, or nothing. */
    public static String getSuffix(int n) {
        String suffix = midlet.getAppProperty("Suffix-" + n);
        return suffix == null ? "" : suffix;
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /** The area above the softkey bar. */
    public static int getContentWidth() {
        return canvas.getWidth();
    }

    public static int getContentHeight() {
        return canvas.getHeight() - barHeight();
    }

    /** Adds the next command record; its id is the record's index. */
    public static void registerCommand(byte type, int label, byte side) {
        // Each call grows the records by one, so ids run 0, 1, 2 in registration order.
        int n = commandTypes.length;
        byte[] types = new byte[n + 1];
        int[] labels = new int[n + 1];
        byte[] sides = new byte[n + 1];
        System.arraycopy(commandTypes, 0, types, 0, n);
        System.arraycopy(commandLabels, 0, labels, 0, n);
        System.arraycopy(commandSides, 0, sides, 0, n);
        types[n] = type;
        labels[n] = label;
        sides[n] = side;
        commandTypes = types;
        commandLabels = labels;
        commandSides = sides;
    }

    /** The MIDP Command type of a command: 2 BACK, 4 OK, 7 EXIT. */
    public static int getCommandType(int id) {
        return commandTypes[id];
    }

    public static void requestRepaint() {
        canvas.repaint();
    }

    public static void setSoftkeyFont(BitmapFont defaultFont) {
        softkeyFont = defaultFont;
    }

    /** After a load or unload batch: the long frame does not count as game time. */
    public static void finishLoading() {
        GameMidlet.skipTick = true;
        System.gc();
    }

    /** Shows the first count commands on the softkeys, each on its preferred side while free. */
    static void setSoftkeys(int[] ids, int count) {
        // Both sides are cleared first, so a count of 0 hides them, even with a null array.
        softkeys[0] = softkeys[1] = -1;
        for (int i = 0; i < count; i++) {
            // A negative id is an empty slot, such as a panel side with no command.
            if (ids[i] < 0) {
                continue;
            }
            int side = commandSides[ids[i]] & 1;
            // If the preferred side is taken the command goes to the other side. A third command
            // overwrites that other side.
            softkeys[softkeys[side] == -1 ? side : 1 - side] = ids[i];
        }
    }

    /** Takes the oldest buffered event, {type, code}, or null. */
    static int[] nextEvent() {
        if (eventCount == 0) {
            return null;
        }
        // A pair never straddles the end, because the length and every index are even.
        int[] event = { events[eventStart], events[eventStart + 1] };
        eventStart = (eventStart + 2) % events.length;
        eventCount--;
        return event;
    }

    private static void post(int type, int code) {
        // When 32 pairs are held, new events are dropped until the game takes some.
        if (eventCount * 2 < events.length) {
            // The write position wraps modulo 64: with eventStart 60 and 3 pairs held, the next
            // pair goes at 2.
            int i = (eventStart + eventCount * 2) % events.length;
            events[i] = type;
            events[i + 1] = code;
            eventCount++;
        }
    }

    /** The softkey bar fits the phone's default font, so the content area is the same from the start. */
    private static int barHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    /** All bytes of a stream, or null when there is none. */
    private static byte[] read(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[256];
            int n = 0;
            int read;
            // read returns -1 at the end. It cannot return 0 for lack of room, because the buffer
            // doubles as soon as it fills.
            while ((read = in.read(data, n, data.length - n)) > 0) {
                n += read;
                if (n == data.length) {
                    byte[] grown = new byte[n * 2];
                    System.arraycopy(data, 0, grown, 0, n);
                    data = grown;
                }
            }
            in.close();
            // The copy is trimmed to the bytes read, so callers can rely on its length.
            byte[] exact = new byte[n];
            System.arraycopy(data, 0, exact, 0, n);
            return exact;
        } catch (Exception e) {
            // A read error discards any partial data.
            return null;
        }
    }

    private static InputStream open(int id, String suffix) {
        // The path is /res/pack/entry plus the suffix: id 131077 with ".png" gives /res/2/5.png.
        return id == -1 ? null : GameEngine.class.getResourceAsStream("/res/" + (id >> 16) + "/" + (id & 0xFFFF) + suffix);
    }

    protected void paint(Graphics g) {
        // The MIDlet paints the content first; the bar is then drawn over the bottom strip.
        midlet.paint(g);
        int h = barHeight();
        int y = getHeight() - h;
        // The clip is set afresh so that any clip left by the content does not hide the bar.
        g.setClip(0, y, getWidth(), h);
        g.setColor(0);
        g.fillRect(0, y, getWidth(), h);
        // Without a font only the black bar is drawn, with no labels.
        for (int side = 0; side < 2 && softkeyFont != null; side++) {
            String label = softkeys[side] == -1 ? null : getText(commandLabels[softkeys[side]]);
            if (label != null) {
                softkeyFont.drawString(g, label, side == 0 ? 2 : getWidth() - 2, y + 1, side == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /** Softkeys become commands; the game keys become 50 up, 56 down, 52 left, 54 right, 53 fire. */
    private int toCode(int keyCode) {
        // Digit, star and pound keys keep their codes, so 2, 8, 4, 6 and 5 work exactly like the
        // arrows and fire.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_NUM2;
            case DOWN:
                return KEY_NUM8;
            case LEFT:
                return KEY_NUM4;
            case RIGHT:
                return KEY_NUM6;
            case FIRE:
                return KEY_NUM5;
            default:
                return -1;
        }
    }

    private static int softkeyOf(int keyCode) {
        // The codes -6 and -7 are taken as the left and right softkey.
        return keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
    }

    protected void keyPressed(int keyCode) {
        int side = softkeyOf(keyCode);
        if (side >= 0) {
            if (softkeys[side] != -1) {
                // A softkey with no command does nothing.
                post(3, softkeys[side]);
            }
        } else if (toCode(keyCode) != -1) {
            post(0, toCode(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        // Softkeys post only when pressed, as a command, never as a release or repeat.
        if (softkeyOf(keyCode) < 0 && toCode(keyCode) != -1) {
            post(1, toCode(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        if (softkeyOf(keyCode) < 0 && toCode(keyCode) != -1) {
            post(2, toCode(keyCode));
        }
    }

    /** A tap on the softkey bar is that softkey's command; other taps go to the MIDlet. */
    protected void pointerPressed(int x, int y) {
        if (y >= getHeight() - barHeight()) {
            // The left half of the bar is the left softkey and the right half the right one.
            int side = x < getWidth() / 2 ? 0 : 1;
            if (softkeys[side] != -1) {
                post(3, softkeys[side]);
            }
            return;
        }
        midlet.onPointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        midlet.onPointerDragged(x, y, 2);
    }

    protected void pointerReleased(int x, int y) {
        midlet.onPointerDragged(x, y, 1);
    }
}
