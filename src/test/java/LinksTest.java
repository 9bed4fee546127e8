/*
 * Starts the MIDlet from a descriptor that sets links. It checks how the link setting splits, that
 * only the non-null entries become links, how left wraps the chosen link, and that fire asks the
 * host to open that link's address.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The more-games page, built from a descriptor that sets links, and the link it opens. */
public class LinksTest {

    @Test
    public void splitsTheLinkSettingAndOpensTheChosenLink() throws Exception {
        final String[] requested = { null };
        // The emulator reports a platform request as a message, and the listener keeps its text so
        // the test can see which address was asked for.
        Message.addListener((level, title, text, error) -> requested[0] = text);
        Phone.start("src/test/resources/links.jad");
        assertArrayEquals(new String[] { "http://a.example/x?id=1&aid=APP_ID&clk=0&car=42&lng=en", null, "nolink",
                "http://b.example/y?aid=7&lng=de&clk=0&car=42" }, MenuBuilder.splitLinks());

        // Four downs reach the link item, which addItem adds only when the link setting is
        // present.
        Phone.keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the link page", () -> Phone.frame() == PageOwner.LINKS);
        assertEquals("the none marker is left out", 3, MenuBuilder.linkCount);
        Phone.key(Phone.LEFT);
        // Left from link 0 wraps around: (0 - 1 + 3) % 3 = 2, the last of the three links.
        assertEquals(2, MenuBuilder.currentLink);
        Phone.key(Phone.FIRE);
        // The MIDlet marks itself exiting before the request message is checked.
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.instance.exiting);
        Phone.waitFor("the host's browser", () -> requested[0] != null);
        assertEquals("MIDlet requests that the device handle the following URL: http://b.example/y?aid=7&lng=de&clk=0&car=42",
                requested[0]);
    }
}
