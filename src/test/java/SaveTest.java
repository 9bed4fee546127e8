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
            Campaign.completionTimes[1][2] = 2;
            Campaign.levelUnlocked[3] = true;
            Campaign.levelBestScore[2] = 1;
            StateMachine.saveSaveData();
            Campaign.bestTimes[1][2] = 0;
            Campaign.completionTimes[1][2] = 0;
            Campaign.levelUnlocked[3] = false;
            Campaign.levelBestScore[2] = 0;
            StateMachine.enterState(3);
        });
        assertEquals(75430, Campaign.bestTimes[1][2]);
        assertEquals(2, Campaign.completionTimes[1][2]);
        assertTrue(Campaign.levelUnlocked[3]);
        assertEquals(1, Campaign.levelBestScore[2]);

        Phone.onUiThread(() -> {
            StateMachine.enterState(1);
            Campaign.bestTimes[1][2] = 1;
            StateMachine.enterState(3);
        });
        assertEquals(0, Campaign.bestTimes[1][2]);
        assertEquals(0, Campaign.levelBestScore[2]);
        assertTrue(Campaign.levelUnlocked[0] && !Campaign.levelUnlocked[3]);
    }
}
