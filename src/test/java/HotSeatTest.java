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
        assertTrue(Campaign.slotTier[0] < 8 && Campaign.slotTier[1] < 8 && Campaign.slotTier[0] != Campaign.slotTier[1]);
        Phone.key(Phone.FIRE);
        int stage = Campaign.stage;
        for (int player = 0; player < 2; player++) {
            Phone.waitForState(3);
            assertEquals(player, Campaign.selectedSlot);
            assertEquals(stage, Campaign.stage);
            Phone.key(Phone.FIRE);
            Phone.raceUntil(5);
            assertEquals(Campaign.slotMoney[0], Campaign.slotScore[player]);
            Phone.key(Phone.FIRE);
            Phone.waitForState(15);
            Phone.key(Phone.FIRE);
        }
        Phone.waitForState(12);
        assertEquals(Campaign.slotScore[0] <= Campaign.slotScore[1], Campaign.getScoreRank(0) == 1);
        assertEquals(Campaign.slotScore[1] <= Campaign.slotScore[0], Campaign.getScoreRank(1) == 1);
    }
}
