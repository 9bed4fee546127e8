import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A single race from its menu item through the setup screens and the race to the results. */
public class SingleRaceTest {

    @Test
    public void racesFiveRivalsToTheResultsAndKeepsTheBestPlaceAndTime() throws Exception {
        Phone.start();
        Phone.singleRace();
        int cars = 0;
        for (int i = 0; i < SpritePool.nodeCount; i++) {
            if (SpritePool.get(i).kind == 17) {
                cars++;
            }
        }
        assertEquals("the player and 5 rivals", 6, cars);

        Phone.race("a lap of every rival", () -> Campaign.slotRank[1] > 0 && Campaign.slotRank[2] > 0
                && Campaign.slotRank[3] > 0 && Campaign.slotRank[4] > 0 && Campaign.slotRank[5] > 0);
        assertTrue("still racing", Campaign.slotIdle[0]);
        Phone.raceUntil(5);
        boolean[] places = new boolean[7];
        for (int car = 0; car < 6; car++) {
            assertTrue("every car ran its 3 laps", Campaign.slotRank[car] >= 3 && !Campaign.slotIdle[car]);
            places[Campaign.slotTierLevel[car]] = true;
        }
        for (int place = 1; place <= 6; place++) {
            assertTrue("place " + place + " taken once", places[place]);
        }
        int track = Campaign.stage % 4;
        assertEquals(Campaign.slotTierLevel[0], Campaign.completionTimes[Campaign.levelBucket][track]);
        assertEquals(Campaign.slotMoney[0], Campaign.bestTimes[Campaign.levelBucket][track]);
        assertTrue(Campaign.slotMoney[0] > 0);
        assertTrue("saved", Controller.loadRecord().length > 0);
    }
}
