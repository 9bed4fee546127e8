import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs DCLap in MicroEmulator's headless device as the host starts it, from
 * DCLap.jad, and drives it with the phone's keys. One MIDlet runs per JVM
 * (surefire forks a JVM per test class).
 */
final class Phone {
    /**
     * Keypad codes 50 to 56 are the MIDP digit keys 2, 4, 5, 6 and 8.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;

    static void start() throws Exception {
        start("DCLap.jad");
    }

    static void start(String descriptor) throws Exception {
        // The system class loader makes Race, StateMachine and the rest the same classes the tests
        // read.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", descriptor, "DCLap" });
        waitFor("the main menu", () -> frame() == PageOwner.MAIN && panel() != null);
    }

    /** The game state on top of StateMachine's stack; -1 for none or while a state is still to be entered. */
    static int state() throws Exception {
        int size = (Integer) field(null, StateMachine.class, "stackSize");
        int pending = (Integer) field(null, StateMachine.class, "pendingState");
        // pendingState 0 or above, or any resource still loading, also counts as no state yet.
        return size == 0 || pending >= 0 || ResourceManager.getPendingCount() > 0 ? -1 : StateMachine.peekState(0);
    }

    static void waitForState(int state) throws Exception {
        waitFor("game state " + state, () -> state() == state);
    }

    /** From the main menu into a single race on the first track: driver, track, stage intro, race. */
    static void singleRace() throws Exception {
        for (int state : new int[] { 6, 2, 3, 4 }) {
            key(FIRE);
            waitForState(state);
        }
    }

    /** Runs the game frame for ms of game time at once on the UI thread, as PageOwner runs it each frame. */
    static void play(final int ms) throws Exception {
        final PageLoader page = (PageLoader) field(GameMidlet.instance, "currentPage");
        onUiThread(() -> page.stepAction(page.owner.getKeyAction(PageOwner.GAME, ms)));
    }

    /** Runs code on the UI thread, between two frames of the game, and waits for it. */
    static void onUiThread(final Runnable code) throws Exception {
        final boolean[] done = { false };
        // The lambda sets done[0] because it cannot assign a local variable.
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            code.run();
            done[0] = true;
        });
        waitFor("the UI thread", () -> done[0]);
    }

    /** Races until the given state shows; the player's car drives itself, and hint pages are paged through. */
    static void raceUntil(int state) throws Exception {
        race("state " + state, () -> state() == state);
    }

    static void race(String what, Condition until) throws Exception {
        // ms grows by 1000 on every pass, including passes that only sleep or press FIRE. The
        // limit is therefore 601 passes, not 10 minutes of play.
        for (int ms = 0; !until.holds(); ms += 1000) {
            if (ms > 600000) {
                throw new AssertionError("no " + what + " after 10 minutes of racing");
            }
            // State 16 is a hint page, and FIRE pages on.
            if (state() == 16) {
                key(FIRE);
            } else if (state() == 4) {
                // Refilled to 1 << 30 (1073741824) before every second of play, so the car keeps
                // driving itself.
                Race.autopilotTimer[0] = 1 << 30;
                play(1000);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** The page frame shown, -1 while a page loads. */
    static int frame() throws Exception {
        PageLoader page = (PageLoader) field(GameMidlet.instance, "currentPage");
        // While the loader still shows progress, no frame counts as shown yet.
        return page == null || page.hasProgress ? -1 : page.currentFrame;
    }

    static MenuPanel panel() throws Exception {
        PageLoader page = (PageLoader) field(GameMidlet.instance, "currentPage");
        return page == null ? null : page.currentPanel;
    }

    /** Presses and releases a key on the UI thread, then waits until the game has taken it. */
    static void key(final int keyCode) throws Exception {
        final GameEngine canvas = (GameEngine) Display.getDisplay(GameMidlet.instance).getCurrent();
        // Press and release run in one UI-thread call, so both reach the game between the same two
        // frames.
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
        // eventCount 0 means the game has taken every queued key.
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
        // Throws after about 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
        // Returns 60 ms after the condition first holds, not at once. Every key and check that
        // follows depends on that timing.
        Thread.sleep(60);
    }

    static Object field(Object owner, String name) throws Exception {
        // The field must be declared on the owner's own class; getDeclaredField does not search
        // superclasses. The owner must not be null.
        return field(owner, owner.getClass(), name);
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
