/*
 * Holds a grid of text and image cells, lays it out into rows of varying height and draws it
 * scrolled under a fixed title row, driving focus and choice values from buffered key events and
 * pointer taps. setGrid must run before setCell, setTitle and prepare, and layout, which prepare
 * runs, must come before paint, handleKey or the pointer calls, since they read the row positions
 * it builds. Fonts and minimum row heights are static and shared by every panel. handleKey hands
 * chosen items and softkey commands back to the caller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu panel: a title row and a grid of cells below it. A row is a menu item
 * (fire or the OK softkey runs its action), a choice (left and right change its
 * value) or text, which is wrapped to the panel's width.
 */
public final class MenuPanel {
    static BitmapFont largeFont, smallFont, textFont;
    static Label primaryLabel, secondaryLabel;
    /**
     * Minimum heights of non-empty body rows: text rows use textRowHeight, item and choice rows
     * itemRowHeight; the title row has no minimum.
     */
    static int itemRowHeight, textRowHeight;

    static final byte ITEM = 0, TEXT = 1, CHOICE = 2;

    /** Horizontal margin and vertical gap, in pixels. */
    int[] padding = { 4, 0 };
    /** 0 a menu, 1 a text page. */
    int style;
    /**
     * Counts body rows from zero; every use adds 1 to get the row index into kinds, actions and
     * values.
     */
    int focusIndex;
    /** Left and right softkey commands, -1 for none. */
    final int[] softkeys = { -1, -1 };

    private int columns;
    /** Cells, row by row; row 0 is the title. */
    private String[] texts;
    private Image[] images;
    private int[] aligns;
    /**
     * Per-row arrays of length rows + 1, indexed by row, so entry 0 belongs to the title;
     * values[row] indexes options[row].
     */
    byte[] kinds;
    int[] actions;
    String[][] options;
    int[] values;

    private int width, height, scroll;
    /** The height the rows take. */
    int contentHeight;
    /**
     * Wrapped lines per cell, null for a cell with neither text nor image, which paint then skips.
     */
    private String[][] lines;
    private int[] rowTop, rowHeight;
    private int pressedRow = -1;
    /**
     * A result from a pointer release, held until the next handleKey returns it.
     */
    private int[] pointerResult;

    void setGrid(int cols, int rows, int gap) {
        columns = cols;
        // One extra row for the title, so 3 columns and 4 rows give 15 cells, and cell (col, row)
        // is row * 3 + col.
        int cells = (rows + 1) * cols;
        texts = new String[cells];
        images = new Image[cells];
        aligns = new int[cells];
        kinds = new byte[rows + 1];
        actions = new int[rows + 1];
        options = new String[rows + 1][];
        values = new int[rows + 1];
        padding[1] = gap;
        for (int row = 0; row <= rows; row++) {
            kinds[row] = TEXT;
            actions[row] = -1;
        }
    }

    void setTitle(String text, Image image, int align) {
        setCell(0, 0, text, image, align);
    }

    /** align: 0 left, 1 centre, 2 right. */
    void setCell(int col, int row, String text, Image image, int align) {
        int cell = row * columns + col;
        texts[cell] = text;
        images[cell] = image;
        aligns[cell] = align;
    }

    void setFocus(int index) {
        focusIndex = index;
    }

    /** Lays the panel out for the content area and scrolls its focus into view. */
    void prepare() {
        layout(GameEngine.getContentWidth(), GameEngine.getContentHeight());
        // A focus already on a selectable row is kept; otherwise the loop stops at the first
        // selectable row, and a panel with none keeps its focus.
        for (int row = 1; row < kinds.length && !isSelectable(focusIndex + 1); row++) {
            if (isSelectable(row)) {
                setFocus(row - 1);
            }
        }
        scroll = 0;
        scrollToFocus();
    }

    void dispose() {
        texts = null;
        images = null;
        lines = null;
    }

    void layout(int w, int h) {
        width = w;
        height = h;
        int rows = kinds.length;
        lines = new String[rows * columns][];
        rowTop = new int[rows];
        rowHeight = new int[rows];
        // Empty rows get height 0 and no gap, so they take no space. Example with gap 2 and a
        // one-line title in a 10-pixel font: row 0 sits at 2 with height 14, and row 1 starts at
        // 18.
        int y = padding[1];
        for (int row = 0; row < rows; row++) {
            BitmapFont font = fontOf(row);
            int rowH = 0;
            for (int col = 0; col < columns; col++) {
                int cell = row * columns + col;
                if (texts[cell] != null || images[cell] != null) {
                    // 4 pixels narrower than the cell, matching the 2-pixel inset that paint uses
                    // on each side.
                    lines[cell] = wrap(font, texts[cell] == null ? "" : texts[cell], cellWidth() - 4);
                    int imageH = images[cell] == null ? 0 : images[cell].getHeight();
                    rowH = Math.max(rowH, Math.max(lines[cell].length * font.getHeight(), imageH) + 4);
                }
            }
            if (rowH > 0 && row > 0) {
                rowH = Math.max(rowH, kinds[row] == TEXT ? textRowHeight : itemRowHeight);
            }
            rowTop[row] = y;
            rowHeight[row] = rowH;
            y += rowH + (rowH > 0 ? padding[1] : 0);
        }
        contentHeight = y;
    }

    /** Takes buffered input: {1, action} for a chosen item, {0, command} for a softkey, else null. */
    int[] handleKey(int dt) {
        if (pointerResult != null) {
            int[] result = pointerResult;
            pointerResult = null;
            return result;
        }
        int[] event;
        // Drains events until one yields a result; events after it stay buffered for the next
        // call. A choice row makes choose return null, which also ends the loop early.
        while ((event = GameEngine.nextEvent()) != null) {
            int type = event[0];
            int code = event[1];
            // Type 3 is a softkey command; an OK-type command acts like fire on a selectable
            // focus.
            if (type == 3) {
                if (GameEngine.getCommandType(code) == 4 && isSelectable(focusIndex + 1)) {
                    return choose();
                }
                return new int[] { 0, code };
            }
            if (type == 1) {
                continue;
            }
            // Up, down, left and right act on press and repeat; fire acts only on press, so
            // holding it does not repeat a choice.
            if (code == 50 || code == 56) {
                move(code == 50 ? -1 : 1);
            } else if ((code == 52 || code == 54) && kinds[focusIndex + 1] == CHOICE) {
                change(code == 52 ? -1 : 1);
            } else if (code == 53 && type == 0 && isSelectable(focusIndex + 1)) {
                return choose();
            }
        }
        return null;
    }

    void onPointerPressed(int x, int y) {
        pressedRow = rowAt(y);
        if (pressedRow > 0 && isSelectable(pressedRow)) {
            setFocus(pressedRow - 1);
            GameEngine.requestRepaint();
        }
    }

    /** type 2 dragged, 1 released: a release on the pressed item chooses it. */
    void onPointerDragged(int x, int y, int type) {
        if (type == 1 && pressedRow > 0 && pressedRow == rowAt(y) && isSelectable(pressedRow)) {
            pointerResult = choose();
        }
    }

    void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        // Walks rows 1 up to the last and then row 0, so the unscrolled title and its background
        // are drawn last, over any rows scrolled under it.
        for (int i = 1; i <= kinds.length; i++) {
            int row = i % kinds.length;
            int top = rowTop[row] - (row == 0 ? 0 : scroll);
            if (rowHeight[row] == 0 || top + rowHeight[row] < 0 || top > height) {
                continue;
            }
            if (row == 0) {
                g.setColor(0x203060);
                g.fillRect(0, 0, width, rowTop[0] + rowHeight[0] + padding[1]);
            } else if (row == focusIndex + 1 && isSelectable(row)) {
                g.setColor(0x3060c0);
                g.fillRect(padding[0], top, width - 2 * padding[0], rowHeight[row]);
            }
            BitmapFont font = fontOf(row);
            for (int col = 0; col < columns; col++) {
                int cell = row * columns + col;
                if (lines[cell] == null) {
                    continue;
                }
                int x = padding[0] + col * cellWidth() + 2;
                if (images[cell] != null) {
                    g.drawImage(images[cell], x, top + 2, Graphics.TOP | Graphics.LEFT);
                    x += images[cell].getWidth() + 2;
                }
                int anchor = aligns[cell] == 1 ? Graphics.HCENTER : aligns[cell] == 2 ? Graphics.RIGHT : Graphics.LEFT;
                // Centred text anchors at the cell middle and right-aligned text 2 pixels inside
                // the cell's right edge, both ignoring the image; only left-aligned text starts
                // after it.
                int ax = aligns[cell] == 1 ? padding[0] + col * cellWidth() + cellWidth() / 2 : aligns[cell] == 2 ? padding[0] + (col + 1) * cellWidth() - 2 : x;
                for (int n = 0; n < lines[cell].length; n++) {
                    String line = lines[cell][n];
                    if (n == 0 && kinds[row] == CHOICE) {
                        line += ": < " + options[row][values[row]] + " >";
                    }
                    font.drawString(g, line, ax, top + 2 + n * font.getHeight(), Graphics.TOP | anchor);
                }
            }
        }
    }

    private BitmapFont fontOf(int row) {
        return row == 0 ? largeFont : kinds[row] == TEXT ? textFont : smallFont;
    }

    private int cellWidth() {
        // Example: width 176, margin 4 and 2 columns give cells 84 pixels wide.
        return (width - 2 * padding[0]) / columns;
    }

    private boolean isSelectable(int row) {
        return row > 0 && row < kinds.length && kinds[row] != TEXT;
    }

    private int[] choose() {
        if (kinds[focusIndex + 1] == CHOICE) {
            change(1);
            return null;
        }
        return new int[] { 1, actions[focusIndex + 1] };
    }

    private void change(int step) {
        int row = focusIndex + 1;
        // Adding the option count keeps a step of -1 from going negative: with 3 options, value 0
        // steps back to (0 - 1 + 3) % 3 = 2.
        values[row] = (values[row] + step + options[row].length) % options[row].length;
        GameEngine.requestRepaint();
    }

    /** Moves the focus to the next selectable row; a panel without any scrolls its text. */
    private void move(int step) {
        // Scans from the neighbouring row in the step direction, skipping text rows and stopping
        // before the title.
        for (int row = focusIndex + 1 + step; row > 0 && row < kinds.length; row += step) {
            if (isSelectable(row)) {
                setFocus(row - 1);
                scrollToFocus();
                return;
            }
        }
        if (!isSelectable(focusIndex + 1)) {
            // Scrolls two text lines per key, clamped to [0, contentHeight - height]; when the
            // content fits, the max makes that 0.
            scroll = Math.max(0, Math.min(scroll + step * textFont.getHeight() * 2, contentHeight - height));
        }
    }

    private void scrollToFocus() {
        int row = focusIndex + 1;
        if (!isSelectable(row)) {
            return;
        }
        // Rows above this line are hidden under the title, so a focused row is scrolled to sit
        // just below it or, if it runs past the bottom, to end at the panel height.
        int visibleTop = rowTop[0] + rowHeight[0] + padding[1];
        if (rowTop[row] - scroll < visibleTop) {
            scroll = rowTop[row] - visibleTop;
        } else if (rowTop[row] + rowHeight[row] - scroll > height) {
            scroll = rowTop[row] + rowHeight[row] - height;
        }
    }

    private int rowAt(int y) {
        if (y < rowTop[0] + rowHeight[0] + padding[1]) {
            return -1; // the title is drawn over the rows scrolled under it
        }
        for (int row = 1; row < kinds.length; row++) {
            int top = rowTop[row] - scroll;
            if (rowHeight[row] > 0 && y >= top && y < top + rowHeight[row]) {
                return row;
            }
        }
        return -1;
    }

    /** Splits text into lines no wider than width; the two characters \n break a line. */
    private static String[] wrap(BitmapFont font, String text, int width) {
        Vector out = new Vector();
        int start = 0;
        // Uses <= so empty text still yields one empty line, and a break at the very end adds a
        // trailing empty line.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            String para = text.substring(start, end);
            while (font.stringWidth(para) > width) {
                int cut = para.length();
                // Moves the cut back to a space whose preceding text fits; the line ends before
                // that space and the rest starts after it. Example: if only "one two" fits, "one
                // two three" becomes "one two" then "three".
                while (cut > 0 && (para.charAt(cut - 1) != ' ' || font.stringWidth(para.substring(0, cut - 1)) > width)) {
                    cut--;
                }
                // A paragraph with no usable space stays whole even though it is wider than the
                // cell.
                if (cut == 0) {
                    break;
                }
                out.addElement(para.substring(0, cut - 1));
                para = para.substring(cut);
            }
            out.addElement(para);
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
