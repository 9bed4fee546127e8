import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game layer's device: softkey commands, pause and quit requests, the save
 * record, random numbers and sounds.
 */
public final class Controller {
    /** Sound resources are entries of this pack; none ships, so nothing is heard. */
    private static final int SOUND_PACK = 40;
    private static final String STORE_NAME = "DCLap";

    /** Command ids of the game screens' softkeys. */
    static int[] commands = new int[4];
    static int commandCount;

    /** Set by the game, taken by the page owner. */
    static boolean pauseRequested, quitRequested;

    static boolean soundOn = true;
    private static Player player;
    private static final Random random = new Random();

    public static void init() {
        Util.resetFlags();
        ResourceManager.init();
        Screen.init(GameEngine.getContentWidth(), GameEngine.getContentHeight());
    }

    public static void addCommand(int id) {
        if (commandCount == commands.length) {
            int[] grown = new int[commandCount * 2];
            System.arraycopy(commands, 0, grown, 0, commandCount);
            commands = grown;
        }
        commands[commandCount++] = id;
        // The softkeys are refreshed on every addition, so they always show the whole current
        // list.
        showCommands(commandCount);
    }

    public static void clearCommands() {
        commandCount = 0;
        showCommands(0);
    }

    /** Shows the first count commands as softkeys; 0 hides them while loading. */
    public static void showCommands(int count) {
        GameEngine.setSoftkeys(commands, count);
    }

    public static void pause() {
        pauseRequested = true;
    }

    public static void quit() {
        quitRequested = true;
    }

    /** A one-shot sound; without interrupt it does not cut a sound that still plays. */
    public static void playSound(int id, boolean interrupt) {
        // A null player after stopSounds or a failed start lets any sound play. Looping music
        // stays STARTED, so a sound without interrupt is not heard over it.
        if (interrupt || player == null || player.getState() != Player.STARTED) {
            play(id, 1);
        }
    }

    /** Starts looping music. */
    public static void playMusic(int id) {
        play(id, -1);
    }

    public static void stopSounds() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    private static void play(int id, int loops) {
        if (!soundOn) {
            return;
        }
        // The id is pack << 16 | entry. With SOUND_PACK 40 and id 3 that is 2621443, the resource
        // /res/40/3.
        InputStream in = GameEngine.openStream(SOUND_PACK << 16 | id);
        if (in == null) {
            return;
        }
        // The old player is closed only once the new data exists, so a missing sound leaves the
        // current one playing.
        stopSounds();
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // With player null, the next playSound starts whatever interrupt says.
            player = null;
        }
    }

    public static byte[] loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The save is always record 1, the first one added. Null means there is no save or the
            // store could not be read.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds record 1; every later save overwrites it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean isStorageUnavailable() {
        try {
            // Opening with create true makes the store when needed, so only a failure counts as
            // unavailable.
            RecordStore.openRecordStore(STORE_NAME, true).closeRecordStore();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** Cheat keys are on when the descriptor sets Debug: on. */
    public static boolean isDebugMode() {
        return "on".equals(GameMidlet.instance.getAppProperty("Debug"));
    }

    /** A uniform random number in [0, n). */
    public static int nextRandom(int n) {
        // n must be positive, or Random.nextInt throws.
        return random.nextInt(n);
    }

    /** Data that cannot be read ends the game. */
    public static void handleIoError() {
        GameMidlet.instance.exiting = true;
    }

    /** A tap on the centre of a carousel confirms it, as the fire key does. */
    public static void onCarouselTap() {
        // Type 0 is a press, and 53 is the code GameEngine gives the fire key.
        StateMachine.handleInput(0, 0, 53);
    }
}
