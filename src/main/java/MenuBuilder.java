/*
 * Turns the link setting into a list of URLs and builds the panels that show them. splitLinks cuts
 * setting 5 into entries and completes their query strings. buildMenu keeps only the non-null
 * URLs, makes one panel for each, and adds a page panel and a failure panel. run opens linkUrl and
 * records a failure in openStatus. All state is static and shared, and each buildMenu call
 * replaces the earlier arrays; links and itemPanels stay parallel, both indexed by the same slot.
 */
import javax.microedition.lcdui.Image;

/**
 * Builds the link menu panels and opens links.
 */
public final class MenuBuilder implements Runnable {

    /**
     * Set to -1 when opening {@link #linkUrl} fails.
     */
    static int openStatus;

    /** URL opened by run(). */
    static String linkUrl;

    /** One panel per link. */
    static MenuPanel[] itemPanels;

    public static int currentLink;

    /** The link page's panel (text 174). */
    static MenuPanel pagePanel;

    /** Shown instead of the page panel once a link could not be opened (text 175). */
    static MenuPanel failurePanel;

    /** Non-null links passed to buildMenu. */
    static String[] links;

    /** Icon loaded when there is more than one link. */
    static Image leftIcon;

    /** Icon loaded when there is more than one link. */
    static Image rightIcon;


    /** Number of non-null links. */
    static int linkCount;

    public final void run() {
        // A false result from openUrl sets openStatus to -1, while a success leaves openStatus as
        // it was.
        if(!GameMidlet.openUrl(linkUrl))
            openStatus = -1;
    }

    /**
     * Splits the link setting at "!.!" and adds the query parameters a link lacks.
     */
    public static String[] splitLinks() {
        String setting;
        // Without setting 5 the result is the single entry "none". An empty setting gives an empty
        // array, because the counting loop below never runs.
        if((setting = GameEngine.getSetting(5)) == null)
            return new String[] { "none" };
        int count = 0;
        // Counts the separators plus one, but a trailing separator adds nothing. For example,
        // "a!.!" gives 1 and "!.!a" gives 2.
        for(int start = 0; start < setting.length(); start += "!.!".length())
            if(++count == 0 || (start = setting.indexOf("!.!", start)) == -1)
                break;
        String links[] = new String[count];
        int idx = 0;
        String lng = GameEngine.getText(173);
        for(int n = 0; n < links.length; n++) {
            int end;
            if((end = setting.indexOf("!.!", idx)) == -1)
                end = setting.length();
            // An empty segment becomes "nolink". For "!.!a", entry 0 is "nolink" and entry 1 is
            // "a" with its parameters added.
            if(idx < end) {
                String link = setting.substring(idx, end);
                if("none".equals(link))
                    links[n] = null;
                else if("nolink".equals(link)) {
                    links[n] = "nolink";
                } else {
                    // Each missing key is appended with a leading "&", in the fixed order aid,
                    // clk, car, lng. car takes setting 2, and lng takes text 173, which is read
                    // once before the loop.
                    if(link.indexOf("aid=") == -1)
                        link += "&aid=APP_ID";
                    if(link.indexOf("clk=") == -1)
                        link += "&clk=0";
                    if(link.indexOf("car=") == -1)
                        link += "&car=" + GameEngine.getSetting(2);
                    if(link.indexOf("lng=") == -1)
                        link += "&lng=" + lng;
                    links[n] = link;
                }
            } else {
                links[n] = "nolink";
            }
            // Moves past the separator. The last segment's end is the string length, so no index
            // runs past it.
            idx = end + "!.!".length();
        }
        return links;
    }

    public static void buildMenu(String[] numbers, String[] texts, String[] urls, int w, int h) {
        int index;
        links = urls;
        // Counts the non-null URLs, which decides both the array sizes and whether the arrow icons
        // are needed.
        for(index = linkCount = 0; index < urls.length; index++)
            if(urls[index] != null)
                linkCount++;
        int arrowsWidth = 0;
        // Arrow icons are loaded only for two or more links. arrowsWidth is both icon widths plus
        // 10; for example, two 8-pixel icons give 26.
        if(linkCount > 1) {
            leftIcon = GameEngine.getImage(2424834);
            rightIcon = GameEngine.getImage(2424835);
            arrowsWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        // Replaces the full urls array with a compacted copy that holds only the non-null entries.
        links = new String[linkCount];
        itemPanels = new MenuPanel[linkCount];
        // slot advances only on non-null URLs. For example, urls {a, null, b} fill slots 0 and 1
        // from indices 0 and 2, and they take numbers and texts from those same indices. numbers
        // and texts must therefore be at least as long as urls.
        for(int slot = 0, i = 0; i < urls.length; i++)
            if(urls[i] != null) {
                links[slot] = urls[i];
                String text1 = numbers[i];
                String text2 = null;
                // A null text leaves the second cell null; otherwise suffix 2 is appended to it.
                if(texts[i] != null)
                    text2 = texts[i] + GameEngine.getSuffix(2);
                MenuPanel menuPanel = new MenuPanel();
                menuPanel.setGrid(1, 2, 0);
                menuPanel.setTitle(text1, null, 1);
                menuPanel.setCell(0, 1, text2, null, 0);
                menuPanel.padding[0] = 34;
                menuPanel.padding[1] = 5;
                // Item panels are laid out narrower by arrowsWidth, while the page and failure
                // panels below use the full content width.
                menuPanel.layout(GameEngine.getContentWidth() - arrowsWidth, GameEngine.getContentHeight());
                itemPanels[slot] = menuPanel;
                slot++;
            }

        String menuTitle = GameEngine.getText(45);
        pagePanel = new MenuPanel();
        pagePanel.setGrid(1, 1, 0);
        pagePanel.setTitle(menuTitle, null, 1);
        pagePanel.setCell(0, 1, GameEngine.getText(174), null, 0);
        pagePanel.padding[0] = 1;
        pagePanel.layout(GameEngine.getContentWidth(), GameEngine.getContentHeight());

        // The failure panel matches the page panel except for its body text, 175 instead of 174.
        failurePanel = new MenuPanel();
        failurePanel.setGrid(1, 1, 0);
        failurePanel.setTitle(menuTitle, null, 1);
        failurePanel.setCell(0, 1, GameEngine.getText(175), null, 0);
        failurePanel.padding[0] = 1;
        failurePanel.layout(GameEngine.getContentWidth(), GameEngine.getContentHeight());
    }
}
