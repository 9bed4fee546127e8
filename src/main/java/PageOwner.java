import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owner of the pages in page data 65536: builds and paints the menu panels,
 * carries out the page actions and hosts the game frame, which runs StateMachine.
 */
public final class PageOwner {
    /** Frames of the page data, and the group of the game frame and the pause page. */
    static final int MAIN = 0, GAME = 5, LINKS = 6, GAME_GROUP = 1;
    /** Actions of the page data. */
    static final int TO_MAIN = 0, RACE = 4, CUP = 5, HOT_SEAT = 6, RESUME = 7, TO_PAUSE = 8, EXIT = 9, RESET = 10, TO_LINKS = 11;
    /** StateMachine.enterState code of the actions RACE, CUP, HOT_SEAT and RESUME. */
    private static final int[] ENTER_CODES = { 3, 4, 5, 10 };
    /** Softkeys of the link page: Select, Back. */
    private static final int[] LINK_SOFTKEYS = { 0, 5 };

    private final DCLap midlet;
    /**
     * -1 until the first frame change, so onPause does nothing before that.
     */
    private int frame = -1;
    private int enterCode;
    private int gameTime;
    private MenuPanel soundPanel;
    private int soundRow;

    public PageOwner(DCLap midlet) {
        this.midlet = midlet;
    }

    static boolean isSameGroup(byte a, byte b) {
        return a == b;
    }

    /** Entering the game's group loads the resources every game state keeps, one batch a step. */
    static int getGroupStepCount(byte group) {
        // One step per pending batch plus one: 3 pending batches give 4 steps.
        return group == GAME_GROUP ? ResourceManager.getPendingCount() + 1 : 0;
    }

    /** The game frame takes one step: entering the game. */
    static int getFrameStepCount(int frame) {
        return frame == GAME ? 1 : 0;
    }

    /** Every panel may be entered directly. */
    static boolean isPreloadable(int element) {
        return true;
    }

    /** Softkeys are hidden while a page loads. */
    static void setLoading(boolean loading) {
        if (loading) {
            // Only hiding happens here; the softkeys come back through notifyNode or
            // onFrameChanged.
            GameEngine.setSoftkeys(null, 0);
        }
    }

    /** Back returns to the main menu from the pages it opens. */
    static boolean allowsStack(int frame) {
        return frame == MAIN;
    }

    static void drawProgress(Graphics g, int percent) {
        int w = GameEngine.getContentWidth();
        int h = GameEngine.getContentHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x3060c0);
        g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
        // A negative percent draws no fill. At 50 percent on a 176-pixel-wide area the fill is 50
        // * (132 - 3) / 100 = 64 pixels.
        g.fillRect(w / 8 + 2, h / 2 - 2, Math.max(0, percent) * (w * 3 / 4 - 3) / 100, 5);
    }

    static void initPanel(MenuPanel panel, byte columns, byte rows, byte gap) {
        panel.setGrid(columns, rows, gap);
    }

    /** Style 0: a menu with centred items; 1: a text page. */
    static void setPanelStyle(MenuPanel panel, byte style) {
        panel.style = style;
    }

    static void setHeader(MenuPanel panel, String title, Image icon, byte align) {
        panel.setTitle(title, icon, align);
    }

    /** Nothing in this game blocks saving. */
    static boolean isSaveBlocked() {
        return false;
    }

    static boolean isTouchEnabled() {
        // The current displayable must be a Canvas, or the cast throws.
        return ((Canvas) Display.getDisplay(GameMidlet.instance).getCurrent()).hasPointerEvents();
    }

    /** Per frame: the game frame takes the input and runs the game in 20 ms ticks. */
    int getKeyAction(int frame, int dt) {
        if (frame == MAIN && soundPanel != null) {
            // The sound choice is read on every main frame, so soundOn follows it at once; option
            // 0 is On.
            Controller.soundOn = soundPanel.values[soundRow] == 0;
        }
        if (frame == LINKS) {
            return linkAction();
        }
        if (frame != GAME) {
            return -1;
        }
        // Quit is checked before pause, so a frame with both requests returns to the main menu.
        if (Controller.quitRequested) {
            Controller.quitRequested = false;
            return TO_MAIN;
        }
        if (Controller.pauseRequested) {
            Controller.pauseRequested = false;
            return TO_PAUSE;
        }
        int[] event;
        while ((event = GameEngine.nextEvent()) != null) {
            // All buffered input is handed over before the ticks run, in the order it arrived.
            StateMachine.handleInput(event[0], 0, event[1]);
        }
        // Time under 20 ms carries over: a 50 ms frame runs 2 ticks and keeps 10.
        for (gameTime += dt; gameTime >= 20; gameTime -= 20) {
            // A tick either loads a pending batch or updates the game, so the game does not run
            // until all its resources are loaded.
            if (ResourceManager.getPendingCount() > 0) {
                ResourceManager.advanceStep();
            } else {
                StateMachine.update();
            }
        }
        return -1;
    }

    void onFrameChanged(int prev, int cur, MenuPanel panel) {
        frame = cur;
        if (cur == GAME) {
            // The game's own softkeys return after a menu has replaced them.
            Controller.showCommands(Controller.commandCount);
        } else if (cur == LINKS) {
            buildLinks();
        }
    }

    /** The link page: one panel per link from the link setting, numbered, with the link's address as its text. */
    private static void buildLinks() {
        String[] links = MenuBuilder.splitLinks();
        String[] numbers = new String[links.length];
        String[] texts = new String[links.length];
        int count = 0;
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                // Null links get no number and no text; the others are numbered from 1.
                numbers[i] = String.valueOf(++count);
                String text = links[i];
                int start = text.indexOf("://");
                int end = text.indexOf('?');
                // The text runs from after "://" to before "?", or to the ends of the string when
                // either is absent.
                texts[i] = text.substring(start < 0 ? 0 : start + 3, end < 0 ? text.length() : end);
            }
        }
        MenuBuilder.buildMenu(numbers, texts, links, GameEngine.getContentWidth(), GameEngine.getContentHeight());
        // Each time the page is built it starts at the first link with no open status.
        MenuBuilder.currentLink = 0;
        MenuBuilder.openStatus = 0;
        GameEngine.setSoftkeys(LINK_SOFTKEYS, 2);
    }

    /** Left and right pick a link, fire or Select opens it, Back returns. */
    private static int linkAction() {
        int[] event;
        while ((event = GameEngine.nextEvent()) != null) {
            int code = event[1];
            if (event[0] == 3 && GameEngine.getCommandType(code) == 2) {
                // Back returns -3 at once; any events after it stay buffered.
                return -3;
            }
            if (event[0] == 0 && (code == 52 || code == 54) && MenuBuilder.linkCount > 0) {
                // Left and right wrap around: with 3 links, left from link 0 gives link 2.
                MenuBuilder.currentLink = (MenuBuilder.currentLink + (code == 52 ? -1 : 1) + MenuBuilder.linkCount) % MenuBuilder.linkCount;
            } else if ((event[0] == 0 && code == 53 || event[0] == 3 && GameEngine.getCommandType(code) == 4) && MenuBuilder.linkCount > 0) {
                MenuBuilder.linkUrl = MenuBuilder.links[MenuBuilder.currentLink];
                // A link equal to "nolink" is not opened.
                if (!"nolink".equals(MenuBuilder.linkUrl)) {
                    // The link is opened on a new thread, apart from the frame loop.
                    new Thread(new MenuBuilder()).start();
                }
            }
        }
        return -1;
    }

    /** The page's panel, or its failure panel once a link could not be opened, above the chosen link's panel. */
    private static void paintLinks(Graphics g) {
        // An openStatus of -1 shows the failure panel in place of the page panel.
        MenuPanel top = MenuBuilder.openStatus == -1 ? MenuBuilder.failurePanel : MenuBuilder.pagePanel;
        top.paint(g);
        if (MenuBuilder.linkCount == 0) {
            return;
        }
        int y = top.contentHeight;
        int x = 0;
        // The arrows appear only with more than one link, and the link panel then shifts right by
        // the arrow's width plus 5.
        if (MenuBuilder.linkCount > 1) {
            x = MenuBuilder.leftIcon.getWidth() + 5;
            int h = GameEngine.getContentHeight();
            g.setClip(0, 0, GameEngine.getContentWidth(), h);
            g.drawImage(MenuBuilder.leftIcon, 2, y + 20, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MenuBuilder.rightIcon, GameEngine.getContentWidth() - 2, y + 20, Graphics.TOP | Graphics.RIGHT);
        }
        // The link panel paints at its own origin; the offset is undone afterwards.
        g.translate(x, y);
        MenuBuilder.itemPanels[MenuBuilder.currentLink].paint(g);
        g.translate(-x, -y);
    }

    /** There are no conditional frames. */
    boolean checkCondition(int frame) {
        return false;
    }

    void paintFrame(int frame, Graphics g) {
        int w = GameEngine.getContentWidth();
        int h = GameEngine.getContentHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (frame == GAME) {
            Screen.setMainTarget(g, w, h);
            // While batches are pending, the frame shows loading progress instead of the game.
            if (ResourceManager.getPendingCount() > 0) {
                ResourceManager.notifyProgress();
            } else {
                StateMachine.paintCurrentState();
            }
        } else if (frame == LINKS) {
            paintLinks(g);
        }
    }

    void paintNode(int frame, Graphics g, MenuPanel panel) {
        panel.paint(g);
    }

    void pointerPressed(int frame, int x, int y) {
        if (frame == GAME) {
            StateMachine.handlePointer(0, x, y);
        }
    }

    /** type 2 dragged, 1 released, as StateMachine.handlePointer takes them. */
    void pointerDragged(int frame, int x, int y, int type) {
        if (frame == GAME) {
            StateMachine.handlePointer(type, x, y);
        }
    }

    /** Leaving a group leaves the game and marks the resources every game state keeps. */
    void releaseGroup(int group) {
        StateMachine.reset();
    }

    void loadGroupStep(byte group, int step) {
        ResourceManager.advanceStep();
    }

    void loadFrameStep(int frame, int step) {
        // The code set by the last action picks the game state. Game time restarts so the loading
        // frame does not count.
        StateMachine.enterState(enterCode);
        gameTime = 0;
    }

    /** A panel shows its softkeys once it is laid out. */
    void notifyNode(int element, MenuPanel panel, int phase) {
        if (phase == 3) {
            GameEngine.setSoftkeys(panel.softkeys, 2);
        }
    }

    void notifyPanel(int element, MenuPanel panel, int phase) {
    }

    String getText(int element, int textId, int item) {
        return GameEngine.getText(textId);
    }

    /** kind 0: an item running action; kind 1: text. The link page's item shows only when links are set. */
    void addItem(int element, MenuPanel panel, int item, int kind, String text, Image[] images, int action) {
        // Without Setting-5 the row stays an empty text row, which takes no height.
        if (action == TO_LINKS && GameEngine.getSetting(5) == null) {
            return;
        }
        // Menus centre their items; text pages align them left.
        panel.setCell(0, item + 1, text, images == null ? null : images[0], panel.style == 0 ? 1 : 0);
        panel.kinds[item + 1] = (byte) (kind == 0 ? MenuPanel.ITEM : MenuPanel.TEXT);
        panel.actions[item + 1] = action;
    }

    /** The one choice of the page data is the sound: On, Off. */
    void addChoiceItem(int element, MenuPanel panel, int item, String text, Image[] images, String[] options, Image[] optionImages, short value) {
        panel.setCell(0, item + 1, text, images == null ? null : images[0], panel.style == 0 ? 1 : 0);
        panel.kinds[item + 1] = MenuPanel.CHOICE;
        panel.options[item + 1] = options;
        // The value shown follows soundOn, not the value passed in.
        panel.values[item + 1] = Controller.soundOn ? 0 : 1;
        // The last choice added is the one read back on every main frame.
        soundPanel = panel;
        soundRow = item + 1;
    }

    void setSoftkey(MenuPanel panel, byte command, int side) {
        panel.softkeys[side] = command;
    }

    void finishPanel(MenuPanel panel) {
        panel.layout(GameEngine.getContentWidth(), GameEngine.getContentHeight());
    }

    /** Actions without a frame of their own, and the code the game frame enters with. */
    void onAction(int action) {
        if (action >= RACE && action <= RESUME) {
            // RACE to RESUME map in order onto ENTER_CODES: CUP, action 5, enters with code 4.
            enterCode = ENTER_CODES[action - RACE];
        } else if (action == EXIT) {
            midlet.exiting = true;
        } else if (action == RESET) {
            // RESET enters state 1 at once, outside the game frame.
            StateMachine.enterState(1);
        }
    }

    /** Back from an interruption: a game in progress shows the pause page. */
    void onPause() {
        if (frame == GAME) {
            // Only a game in progress asks for the pause page; other frames are left as they are.
            Controller.pause();
        }
    }

    /** The frame timer's limit ends the game. */
    void onTimeLimit() {
        Controller.quit();
    }
}
