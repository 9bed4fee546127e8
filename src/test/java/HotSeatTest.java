/*
 * Plays a two-player hot-seat game through the keys, from the main menu's third item through
 * states 13 and 14. Each player must drive the same track in turn, and his time is taken from car
 * 0's race clock. The final ranks must follow the two times.
 */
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
        // Right, down and right twice change the two players' drivers; the assertion asks only
        // that the two drivers differ and are both below 8.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.keys(Phone.RIGHT, 2);
        assertTrue(Race.playerDrivers[0] < 8 && Race.playerDrivers[1] < 8 && Race.playerDrivers[0] != Race.playerDrivers[1]);
        Phone.key(Phone.FIRE);
        int stage = Race.track;
        for (int player = 0; player < 2; player++) {
            Phone.waitForState(3);
            assertEquals(player, Race.currentPlayer);
            assertEquals(stage, Race.track);
            Phone.key(Phone.FIRE);
            Phone.raceUntil(5);
            // Each turn is driven in car 0, so the player's stored time is car 0's race time.
            assertEquals(Race.raceTime[0], Race.playerTimes[player]);
            Phone.key(Phone.FIRE);
            Phone.waitForState(15);
            Phone.key(Phone.FIRE);
        }
        Phone.waitForState(12);
        // Each check uses <=, so equal times give both players rank 1.
        assertEquals(Race.playerTimes[0] <= Race.playerTimes[1], Race.hotSeatRank(0) == 1);
        assertEquals(Race.playerTimes[1] <= Race.playerTimes[0], Race.hotSeatRank(1) == 1);
    }
}
