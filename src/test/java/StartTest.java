/*
 * Starts the game and walks the main menu with key presses. DOWN and RIGHT switch sound off, FIRE
 * on item 6 opens the help page and the right softkey returns, and two more DOWNs then FIRE end
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start through DCLap as MicroEmulator runs it: loading, the main menu and its pages. */
public class StartTest {

    @Test
    public void startsToTheMainMenuWhosePagesWork() throws Exception {
        Phone.start();
        MenuPanel menu = Phone.panel();
        assertEquals(0, menu.focusIndex);
        // Reaching the menu also means the fonts have been loaded.
        assertTrue(Screen.getFont(1) != null && Screen.getFont(6) != null);

        Phone.keys(Phone.DOWN, 3);
        assertEquals("the sound choice", 3, menu.focusIndex);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("sound off", () -> !Controller.soundOn);

        Phone.key(Phone.DOWN);
        // The single DOWN moves focus from 3 to 5.
        assertEquals("the hidden link item is skipped", 5, menu.focusIndex);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the help page", () -> Phone.frame() == 1);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor("back on the main menu", () -> Phone.frame() == PageOwner.MAIN);
        // Coming back from help keeps focus on the item that opened it.
        assertEquals(6, Phone.panel().focusIndex);

        assertFalse(GameMidlet.instance.exiting);
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.instance.exiting);
    }
}
