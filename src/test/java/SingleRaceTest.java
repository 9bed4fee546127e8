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

        Phone.race("a lap of every rival", () -> Campaign.lap[1] > 0 && Campaign.lap[2] > 0
                && Campaign.lap[3] > 0 && Campaign.lap[4] > 0 && Campaign.lap[5] > 0);
        assertTrue("still racing", Campaign.racing[0]);
        Phone.raceUntil(5);
        boolean[] places = new boolean[7];
        for (int car = 0; car < 6; car++) {
            assertTrue("every car ran its 3 laps", Campaign.lap[car] >= 3 && !Campaign.racing[car]);
            places[Campaign.place[car]] = true;
        }
        for (int place = 1; place <= 6; place++) {
            assertTrue("place " + place + " taken once", places[place]);
        }
        int track = Campaign.track % 4;
        assertEquals(Campaign.place[0], Campaign.bestPlaces[Campaign.area][track]);
        assertEquals(Campaign.raceTime[0], Campaign.bestTimes[Campaign.area][track]);
        assertTrue(Campaign.raceTime[0] > 0);
        assertTrue("saved", Controller.loadRecord().length > 0);
    }
}
