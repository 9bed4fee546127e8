import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hot-seat: two players race the same track in turn, then the final standings rank their times. */
public class HotSeatTest {

    @Test
    public void twoPlayersRaceInTurnAndAreRankedByTime() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        Phone.waitForState(13);
        Phone.key(Phone.FIRE);
        Phone.waitForState(14);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.keys(Phone.RIGHT, 2);
        assertTrue(Campaign.playerDrivers[0] < 8 && Campaign.playerDrivers[1] < 8 && Campaign.playerDrivers[0] != Campaign.playerDrivers[1]);
        Phone.key(Phone.FIRE);
        int stage = Campaign.track;
        for (int player = 0; player < 2; player++) {
            Phone.waitForState(3);
            assertEquals(player, Campaign.currentPlayer);
            assertEquals(stage, Campaign.track);
            Phone.key(Phone.FIRE);
            Phone.raceUntil(5);
            assertEquals(Campaign.raceTime[0], Campaign.playerTimes[player]);
            Phone.key(Phone.FIRE);
            Phone.waitForState(15);
            Phone.key(Phone.FIRE);
        }
        Phone.waitForState(12);
        assertEquals(Campaign.playerTimes[0] <= Campaign.playerTimes[1], Campaign.hotSeatRank(0) == 1);
        assertEquals(Campaign.playerTimes[1] <= Campaign.playerTimes[0], Campaign.hotSeatRank(1) == 1);
    }
}
