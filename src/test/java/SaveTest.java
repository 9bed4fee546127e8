/*
 * Checks that progress survives a save and a later reload, and that a reset wipes it. The values
 * are changed on the UI thread, saved, then zeroed before state 3 is entered, so the asserts can
 * only pass if state 3 restores them from the stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress is written to the record store and read back at the next start of a mode; reset progress clears it. */
public class SaveTest {

    @Test
    public void progressRoundTripsThroughTheRecordStoreAndResetClearsIt() throws Exception {
        Phone.start();
        Phone.onUiThread(() -> {
            Race.bestTimes[1][2] = 75430;
            Race.bestPlaces[1][2] = 2;
            Race.cupUnlocked[3] = true;
            Race.cupBestStanding[2] = 1;
            StateMachine.saveProgress();
            Race.bestTimes[1][2] = 0;
            Race.bestPlaces[1][2] = 0;
            Race.cupUnlocked[3] = false;
            Race.cupBestStanding[2] = 0;
            StateMachine.enterState(3);
        });
        assertEquals(75430, Race.bestTimes[1][2]);
        assertEquals(2, Race.bestPlaces[1][2]);
        assertTrue(Race.cupUnlocked[3]);
        assertEquals(1, Race.cupBestStanding[2]);

        // Entering state 1 clears progress. The value written afterwards must not survive state 3,
        // which shows the defaults are reloaded: no times and only the first cup unlocked.
        Phone.onUiThread(() -> {
            StateMachine.enterState(1);
            Race.bestTimes[1][2] = 1;
            StateMachine.enterState(3);
        });
        assertEquals(0, Race.bestTimes[1][2]);
        assertEquals(0, Race.cupBestStanding[2]);
        assertTrue(Race.cupUnlocked[0] && !Race.cupUnlocked[3]);
    }
}
