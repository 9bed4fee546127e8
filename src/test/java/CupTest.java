/*
 * Drives a full cup through the emulated phone's keys, from the main menu through states 7, 8 and
 * 9. After each of the four races it checks that the cup's track order was kept and that the
 * places the cup stored match the race's places. It then checks the unlock and best-standing rules
 * against the final standing, that the cup has ended and that a record was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A cup: its four races with the standings between and after, and the next cup opened by its rules. */
public class CupTest {

    @Test
    public void runsFourRacesWithStandingsAndOpensTheNextCupByItsRules() throws Exception {
        Phone.start();
        // Down then fire picks the main menu's second item, which leads into the cup.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(7);
        Phone.key(Phone.FIRE);
        Phone.waitForState(8);
        Phone.key(Phone.FIRE);
        Phone.waitForState(9);
        assertEquals(0, Race.cup);
        for (int race = 0; race < 4; race++) {
            // cupTracks[0] is the first cup's track list, taken in race order.
            assertEquals(Race.cupTracks[0][race], Race.track);
            Phone.key(Phone.FIRE);
            Phone.waitForState(3);
            Phone.key(Phone.FIRE);
            Phone.raceUntil(5);
            for (int car = 0; car < 6; car++) {
                assertEquals(Race.place[car], Race.cupResults[car][race]);
            }
            Phone.key(Phone.FIRE);
            Phone.waitForState(11);
            Phone.key(Phone.FIRE);
            // After the fourth race the flow moves on to state 12 instead of back to 9.
            Phone.waitForState(race < 3 ? 9 : 12);
        }
        int rank = Race.cupStanding(0);
        assertEquals("a place in the top three opens the next cup", rank <= 3, Race.cupUnlocked[1]);
        // A standing outside the top three keeps nothing, so 0 stands for no best standing.
        assertEquals(rank <= 3 ? rank : 0, Race.cupBestStanding[0]);

        Phone.key(Phone.FIRE);
        Phone.waitFor("the cup menu, or its news of the next cup", () -> Phone.state() == 8 || Phone.state() == 16);
        assertEquals("the cup is over", -1, Race.cup);
        // Finishing the cup writes a record that Controller.loadRecord can read back non-empty.
        assertTrue(Controller.loadRecord().length > 0);
    }
}
