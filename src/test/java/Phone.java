import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs DCLap in MicroEmulator's headless device as the host starts it, from
 * DCLap.jad, and drives it with the phone's keys. One MIDlet runs per JVM
 * (surefire forks a JVM per test class).
 */
final class Phone {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;

    static void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "DCLap.jad", "DCLap" });
        waitFor("the main menu", () -> frame() == PathHelper.MAIN && panel() != null);
    }

    /** The page frame shown, -1 while a page loads. */
    static int frame() throws Exception {
        PageLoader page = (PageLoader) field(GameMidlet.instance, "currentPath");
        return page == null || page.hasProgress ? -1 : page.currentIndex;
    }

    static GameState panel() throws Exception {
        PageLoader page = (PageLoader) field(GameMidlet.instance, "currentPath");
        return page == null ? null : page.focusNode;
    }

    /** Presses and releases a key on the UI thread, then waits until the game has taken it. */
    static void key(final int keyCode) throws Exception {
        final GameEngine canvas = (GameEngine) Display.getDisplay(GameMidlet.instance).getCurrent();
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
        waitFor("the key " + keyCode + " taken", () -> (Integer) field(null, GameEngine.class, "eventCount") == 0);
    }

    static void keys(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
        Thread.sleep(60);
    }

    static Object field(Object owner, String name) throws Exception {
        return field(owner, owner.getClass(), name);
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
