import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress is written to the record store and read back at the next start of a mode; reset progress clears it. */
public class SaveTest {

    @Test
    public void progressRoundTripsThroughTheRecordStoreAndResetClearsIt() throws Exception {
        Phone.start();
        Phone.onUiThread(() -> {
            Campaign.bestTimes[1][2] = 75430;
            Campaign.bestPlaces[1][2] = 2;
            Campaign.cupUnlocked[3] = true;
            Campaign.cupBestStanding[2] = 1;
            StateMachine.saveSaveData();
            Campaign.bestTimes[1][2] = 0;
            Campaign.bestPlaces[1][2] = 0;
            Campaign.cupUnlocked[3] = false;
            Campaign.cupBestStanding[2] = 0;
            StateMachine.enterState(3);
        });
        assertEquals(75430, Campaign.bestTimes[1][2]);
        assertEquals(2, Campaign.bestPlaces[1][2]);
        assertTrue(Campaign.cupUnlocked[3]);
        assertEquals(1, Campaign.cupBestStanding[2]);

        Phone.onUiThread(() -> {
            StateMachine.enterState(1);
            Campaign.bestTimes[1][2] = 1;
            StateMachine.enterState(3);
        });
        assertEquals(0, Campaign.bestTimes[1][2]);
        assertEquals(0, Campaign.cupBestStanding[2]);
        assertTrue(Campaign.cupUnlocked[0] && !Campaign.cupUnlocked[3]);
    }
}
