/*
 * Checks the edge rules of the menus against one emulator that all the tests share. These cover
 * Back with an empty page stack, a jump from a loader that has shown no page, a tap on the title
 * of a scrolled menu, the navigation mask of a cursor with a disabled choice, and text wrapped
 * into a width of one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the menus rest on: page jumps and Back, taps, the choice arrows and wrapped text. */
public class MenuRulesTest {
    /**
     * One MIDlet runs per JVM, so start boots it only on first use and later tests reuse the
     * running menus.
     */
    private static boolean started;

    private static void start() throws Exception {
        if (!started) {
            Phone.start();
            started = true;
        }
    }

    @Test
    public void backWithNothingToGoBackToAndAJumpBeforeAnyPageShowsLeaveTheMenusWorking() throws Exception {
        start();
        final PageLoader page = (PageLoader) Phone.field(GameMidlet.instance, "currentPage");
        // Slot 7 of the main menu's actions is used as the action that jumps to the help page,
        // frame 1.
        final int help = Phone.panel().actions[7];
        // -3 is Back, the code linkAction also returns for a Back command; with nothing stacked,
        // the depth must stay 0.
        Phone.onUiThread(() -> page.stepAction(-3));
        assertEquals("nothing to go back to", 0, page.stackDepth);
        Phone.onUiThread(() -> page.stepAction(help));
        Phone.waitFor("the help page", () -> Phone.frame() == 1);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor("back on the main menu", () -> Phone.frame() == PageOwner.MAIN);

        // A loader that has never shown a page must still record the jump as pending frame 1.
        final PageLoader fresh = new PageLoader(65536, page.owner);
        Phone.onUiThread(() -> fresh.stepAction(help));
        assertEquals("the jump to help from no page", 1, fresh.pendingFrame);
    }

    @Test
    public void aTapOnTheTitleChoosesNoRowScrolledUnderIt() throws Exception {
        start();
        final MenuPanel menu = Phone.panel();
        Phone.keys(Phone.DOWN, 8);
        assertEquals("Exit, the menu scrolled", 8, menu.focusIndex);
        // y lies 2 pixels above the bottom of row 0, the title, so the tap lands on the title
        // while rows are scrolled beneath it.
        final int y = ((int[]) Phone.field(menu, "rowTop"))[0] + ((int[]) Phone.field(menu, "rowHeight"))[0] - 2;
        Phone.onUiThread(() -> {
            menu.onPointerPressed(20, y);
            menu.onPointerDragged(20, y, 1);
        });
        assertEquals(8, menu.focusIndex);
        // The tap must leave focus on Exit and give no action for key 0.
        assertNull(menu.handleKey(0));
    }

    @Test
    public void anArrowShowsForAnEnabledLastChoice() {
        int[] cursor = Util.newCursor(3);
        Util.setEnabled(cursor, 1, false);
        assertEquals("no way back, a way on past the disabled one", 10, Util.getNavMask(cursor));
    }

    /**
     * The timeout fails the test instead of hanging it if wrapping into a width narrower than one
     * character never ends.
     */
    @Test(timeout = 20000)
    public void textWrapsIntoAWidthNarrowerThanOneCharacter() throws Exception {
        start();
        Object[] view = Util.newTextView(1);
        Util.getText(view).append("DC Lap");
        Util.wrapText(view, 1);
        assertEquals("D", Util.getLine(view, 0));
        assertEquals("p", Util.getLine(view, 4));
    }
}
