/*
 * Drives one race from the menu to the results. It counts pooled sprites of kind 17 to expect six
 * cars, and races until every rival has begun a lap. It then runs to state 5 and checks the laps,
 * the places, and that the player's result became the stored best.
 */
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

        Phone.race("a lap of every rival", () -> Race.lap[1] > 0 && Race.lap[2] > 0
                && Race.lap[3] > 0 && Race.lap[4] > 0 && Race.lap[5] > 0);
        assertTrue("still racing", Race.racing[0]);
        Phone.raceUntil(5);
        // Slot 0 is unused, so places 1 to 6 index it directly; a duplicated place leaves some
        // slot false.
        boolean[] places = new boolean[7];
        for (int car = 0; car < 6; car++) {
            assertTrue("every car ran its 3 laps", Race.lap[car] >= 3 && !Race.racing[car]);
            places[Race.place[car]] = true;
        }
        for (int place = 1; place <= 6; place++) {
            assertTrue("place " + place + " taken once", places[place]);
        }
        // The bests keep four track slots per area, so the track is folded by modulo 4; for
        // example, track 6 uses slot 2.
        int track = Race.track % 4;
        assertEquals(Race.place[0], Race.bestPlaces[Race.area][track]);
        assertEquals(Race.raceTime[0], Race.bestTimes[Race.area][track]);
        assertTrue(Race.raceTime[0] > 0);
        // A non-empty record shows the result was written out, not only kept in memory.
        assertTrue("saved", Controller.loadRecord().length > 0);
    }
}
