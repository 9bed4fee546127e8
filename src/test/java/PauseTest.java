/*
 * Starts a single race, pauses it with the right softkey, checks that the race clock holds still,
 * then resumes the same race. It then runs the host's pauseApp and startApp, expects the pause
 * page, and quits from there to the main menu with no game state left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause and resume through the page owner: by the race's Pause softkey and by the host's pause; quit to the menu. */
public class PauseTest {

    @Test
    public void pausesAndResumesTheSameRaceAndQuitsToTheMenu() throws Exception {
        Phone.start();
        Phone.singleRace();
        // Waiting for more than 3000 on the clock makes sure the race is really running before it
        // is paused.
        Phone.race("the clock running", () -> Race.raceTime[0] > 3000);

        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor("the pause page", () -> Phone.frame() == 3);
        int time = Race.raceTime[0];
        // Real frames run during the sleep, so an unchanged raceTime shows that the pause page
        // does not advance the race.
        Thread.sleep(300);
        assertEquals("the race stands still", time, Race.raceTime[0]);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the race again", () -> Phone.frame() == PageOwner.GAME && Phone.state() == 4);
        Phone.race("the clock going on", () -> Race.raceTime[0] > time);
        assertEquals("the same race", 4, Phone.state());

        Phone.onUiThread(() -> GameMidlet.instance.pauseApp());
        Thread.sleep(200);
        // The host's pause and resume must bring back the pause page without any key being
        // pressed.
        Phone.onUiThread(() -> GameMidlet.instance.startApp());
        Phone.waitFor("the pause page after the host's pause", () -> Phone.frame() == 3);
        // The pause page's second entry leaves the game for the main menu.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.frame() == PageOwner.MAIN);
        assertEquals("the game is left", -1, Phone.state());
    }
}
