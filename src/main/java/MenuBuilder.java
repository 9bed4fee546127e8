import javax.microedition.lcdui.Image;

/**
 * Builds the link menu panels and opens links.
 */
public final class MenuBuilder implements Runnable {

    static GameState mainPanel;

    /**
     * Set to -1 when opening {@link #linkUrl} fails.
     */
    static int selectedIndex;

    static int pendingAction;

    static int menuState;
    
    /** URL opened by run(). */
    static String linkUrl;

    /** One panel per link. */
    static GameState[] itemPanels;

    public static int scrollOffset;

    /** Panel built with text 174. */
    static GameState leftPanel;

    /** Panel built with text 175. */
    static GameState rightPanel;

    /** Non-null links passed to buildMenu. */
    static String[] links;

    /** Icon loaded when there is more than one link. */
    static Image leftIcon;

    /** Icon loaded when there is more than one link. */
    static Image rightIcon;

    /** Set to 34 by buildMenu. */
    static int menuHeight;

    static int[][] layoutGrid;

    /** Number of non-null links. */
    static int linkCount;

    public final void run() {
        if(!GameMidlet.openUrl(linkUrl))
            selectedIndex = -1;
    }

    /**
     * Splits the link setting at "!.!" and adds the query parameters a link lacks.
     */
    public static String[] splitLinks() {
        String packet;
        if((packet = GameEngine.getSetting(5)) == null)
            return new String[] { "none" };
        int delimiter = 0;
        for(int start = 0; start < packet.length(); start += "!.!".length())
            if(++delimiter == 0 || (start = packet.indexOf("!.!", start)) == -1)
                break;
        String links[] = new String[delimiter];
        int idx = 0;
        String lng = GameEngine.getText(173);
        for(int kondom = 0; kondom < links.length; kondom++) {
            int end;
            if((end = packet.indexOf("!.!", idx)) == -1)
                end = packet.length();
            if(idx < end) {
                String link = packet.substring(idx, end);
                if("none".equals(link))
                    links[kondom] = null;
                else if("nolink".equals(link)) {
                    links[kondom] = "nolink";
                } else {
                    if(link.indexOf("aid=") == -1)
                        link += "&aid=APP_ID";
                    if(link.indexOf("clk=") == -1)
                        link += "&clk=0";
                    if(link.indexOf("car=") == -1)
                        link += "&car=" + GameEngine.getSetting(2);
                    if(link.indexOf("lng=") == -1)
                        link += "&lng=" + lng;
                    links[kondom] = link;
                }
            } else {
                links[kondom] = "nolink";
            }
            idx = end + "!.!".length();
        }
        return links;
    }

    public static void buildMenu(String[] leftNum, String[] leftTxt, String[] offlineESN, int w, int h) {
        int menuWidth;
        links = offlineESN;
        for(menuWidth = linkCount = 0; menuWidth < offlineESN.length; menuWidth++)
            if(offlineESN[menuWidth] != null)
                linkCount++;
        menuHeight = 34;
        int ads = 0;
        if(linkCount > 1) {
            leftIcon = GameEngine.getImage(2424834);
            rightIcon = GameEngine.getImage(2424835);
            ads = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        links = new String[linkCount];
        itemPanels = new GameState[linkCount];
        for(int yes = 0, i = 0; i < offlineESN.length; i++)
            if(offlineESN[i] != null) {
                links[yes] = offlineESN[i];
                String text1 = null;
                if(leftNum[i] != null)
                    text1 = leftNum[i];
                String text2 = null;
                if(leftTxt[i] != null)
                    text2 = leftTxt[i] + GameEngine.getSuffix(2);
                GameState menuPanel = new GameState();
                menuPanel.setGrid(1, 2, 0);
                menuPanel.setTitle(text1, null, 1);
                menuPanel.setCell(0, 1, text2, null, 0);
                menuPanel.padding[0] = 34;
                menuPanel.padding[1] = 5;
                menuPanel.layout(GameEngine.getContentWidth() - ads, GameEngine.getContentHeight());
                itemPanels[yes] = menuPanel;
                yes++;
            }

        String menuTitle = GameEngine.getText(45);
        leftPanel = new GameState();
        leftPanel.setGrid(1, 1, 0);
        leftPanel.setTitle(menuTitle, null, 1);
        leftPanel.setCell(0, 1, GameEngine.getText(174), null, 0);
        leftPanel.padding[0] = 1;
        leftPanel.layout(GameEngine.getContentWidth(), GameEngine.getContentHeight());

        rightPanel = new GameState();
        rightPanel.setGrid(1, 1, 0);
        rightPanel.setTitle(menuTitle, null, 1);
        rightPanel.setCell(0, 1, GameEngine.getText(175), null, 0);
        rightPanel.padding[0] = 1;
        rightPanel.layout(GameEngine.getContentWidth(), GameEngine.getContentHeight());
    }
}
