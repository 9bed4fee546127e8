/**
 * Builds and draws a standings list. init places each entry in a row by its rank, keeps the
 * drivers of the top three rows for the podium images, and sizes a screen grid and a scrollable
 * list grid from screen and font metrics. scrollList and handleTap move the list or its cursor
 * from keys and taps, updateScreen advances the scroll and the arrow timers each frame, and
 * paintScreen draws the podium, the title and one row per entry. init has to run before the other
 * methods, since they use the grids and slot arrays it creates.
 */
public final class DeckScreen {
    /**
     * Screen grid from newGridState(3, 6); axis 1 holds the vertical spans, and axis 0 holds the
     * three podium column widths.
     */
    private static int[][] layoutState;
    private static Object[] listGrid;
    private static Object[] listView;
    /**
     * Four counters, decremented in updateScreen and handed to drawArrows.
     */
    private static int[] arrowTimers = Util.newArrowTimers(4);
    /**
     * slotOrder[i] is the list row that entry i is drawn in.
     */
    private static int[] slotOrder;
    private static boolean[] slotTaken;
    /**
     * Drivers in rows 0, 1 and 2, used as offsets from podium image 1402.
     */
    private static int firstDriver;
    private static int secondDriver;
    private static int thirdDriver;
    private static int[] tmpRect = new int[4];
    private static int[] iconRect = new int[4];
    private static int slotCount;
    /**
     * True when two lines of font 1 fit in a 39-pixel row: height 19 gives 38, which is true,
     * while 20 gives 40, which is false. Compact rows show the name and the points together in one
     * cell.
     */
    private static boolean compactMode;

    public static void init() {
        Hud.init();
        compactMode = 39 >= Screen.getFontHeight(1) << 1;
        // Mode 5 lists one row per player; every other mode lists six.
        if (Race.mode == 5) {
            slotCount = Race.playerCount;
        } else {
            slotCount = 6;
        }
        slotTaken = new boolean[slotCount];
        slotOrder = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            int pad = 0;
            int slot;
            if (Race.mode == 5) {
                // Ranks are 1-based, so rank 1 becomes row 0.
                slot = Race.hotSeatRank(i) - 1;
            } else {
                slot = Race.cupStanding(i) - 1;
            }
            // A rank already in use moves on to the next free slot.
            if (slotTaken[slot]) {
                // For ranks 1, 2, 2, the entries land in rows 0, 1 and 2. The search stops at the
                // last row, which is then used even when it is already taken.
                for (; slotTaken[slot] && slot < slotTaken.length - 1; slot++) {
                }
            }
            slotOrder[i] = slot;
            slotTaken[slot] = true;
            // The driver comes from playerDrivers in mode 5, from cupDrivers in mode 4, and from
            // carDrivers otherwise.
            byte value = Race.carDrivers[i];
            if (Race.mode == 5) {
                value = Race.playerDrivers[i];
            } else if (Race.mode == 4) {
                value = Race.cupDrivers[i];
            }
            // Only rows 0 to 2 are recorded; with two entries, thirdDriver keeps its earlier
            // value, which paintScreen then skips.
            if (slot + 1 == 1) {
                firstDriver = value;
            } else if (slot + 1 == 2) {
                secondDriver = value;
            } else if (slot + 1 == 3) {
                thirdDriver = value;
            }
        }
        layoutState = Util.newGridState(3, 6);
        // List rows are 39 pixels high, the same height compactMode is tested against.
        Util.resetRowHeights(listGrid = Util.newGrid(slotCount, 3), 39);
        Util.setSeparators(listGrid, 2);
        int[][] cells;
        // Spans 0 and 6 are the 7-pixel outer margins of the list.
        Util.setSpan(cells = Util.getCellGrid(listGrid), 0, 0, 7);
        Util.setSpan(cells, 0, 6, 7);
        Util.attachCursor(listView = Util.newScrollView(listGrid));
        Util.clearColumnWidths(listGrid, 0);
        int[][] cells1;
        // Span 1 holds the rank number, span 3 a 36-pixel icon, and span 5 the text, limited to
        // the view width.
        Util.setSpan(cells1 = Util.getCellGrid(listGrid), 0, 1, Util.maxDigitWidth(3, 1));
        Util.setSpan(cells1, 0, 3, 36);
        int mode = Race.mode == 5 ? 1 : 0;
        int width = 0;
        // Rows that show names (mode 5 or compact) are measured with maxStringWidth; non-compact
        // cup rows are measured by the width of the points text alone.
        if (mode != 0 || compactMode) {
            width = Util.maxStringWidth(1, 4, 8);
        }
        if (mode == 0 && !compactMode) {
            width = Math.max(width, Util.measureText(1, Hud.pointsText, '_'));
        }
        Util.setSpanLimited(cells1, 0, 5, width, Screen.getViewWidth());
        // The weights give extra width only to the odd spans (rank, icon and text), up to 8/10 of
        // the view width.
        Util.distributeWeighted(cells1, 0, new byte[] { 0, 1, 0, 1, 0, 1, 0 }, (Screen.getViewWidth() << 3) / 10);
        Util.setSpanAll(layoutState, 1, 0);
        // Row 0 fits the title font, rows 3 and 5 are 14-pixel arrow bands, row 2 is 126 pixels
        // and row 1 is 31, and row 4 is first set to one list row and then set to the view height.
        Util.setSpan(layoutState, 1, 0, Screen.getFontHeight(Hud.remapFont(6)));
        Util.setSpan(layoutState, 1, 3, 14);
        Util.setSpan(layoutState, 1, 5, 14);
        Util.readRowRect(listGrid, tmpRect, 0);
        Util.setSpanLimited(layoutState, 1, 4, tmpRect[3], Screen.getViewHeight());
        Util.setSpanLimited(layoutState, 1, 2, 126, Screen.getViewHeight());
        Util.setSpanLimited(layoutState, 1, 1, 31, Screen.getViewHeight());
        Util.setSpanLimited(layoutState, 1, 4, Screen.getViewHeight(), Screen.getViewHeight());
        // The podium columns take 2/5, 1/5 and 2/5 of the view width.
        Util.setSpan(layoutState, 0, 0, (Screen.getViewWidth() << 1) / 5);
        Util.setSpan(layoutState, 0, 1, Screen.getViewWidth() / 5);
        Util.setSpan(layoutState, 0, 2, (Screen.getViewWidth() << 1) / 5);
        // The scroll view is placed in row 4 of the screen grid.
        Util.getRowRect(layoutState, tmpRect, 4);
        Util.layoutGrid(listView, tmpRect);
        Util.updateScroll(listView);
        Util.syncOrigin(Util.getScrollLayout(listView));
    }

    public static void scrollList(int action, int keyCode) {
        int delta;
        if (Util.isPressOrRepeat(action) && (delta = Util.keyToDeltaY(keyCode)) != 0) {
            // Each key press or repeat with a vertical direction moves the list 41 pixels per unit
            // of delta.
            Util.moveOrigin(Util.getScrollLayout(listView), delta * 41);
        }
    }

    /**
     * Only action 0 is handled. A tap within 6 pixels either side of the centre in row 3 or row 5
     * scrolls as if key code 50 or 56 had been pressed. A tap in those rows away from the centre
     * does nothing, and a tap elsewhere on a list row within the list's centred width moves the
     * cursor there.
     */
    public static void handleTap(int action, int x, int y) {
        if (action == 0) {
            int cell;
            if ((cell = Util.findIndex(layoutState, 1, y)) == 3) {
                if (x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6) {
                    scrollList(0, 50);
                    return;
                }
            } else if (cell == 5) {
                if (x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6) {
                    scrollList(0, 56);
                    return;
                }
            } else {
                int index;
                if ((index = Util.hitTest(listView, y)) >= 0) {
                    int[] rows = Util.getCursor(listView);
                    int half = Screen.getViewWidth() >> 1;
                    if (x > half - (Util.getGridWidth(listGrid) >> 1) && x < half + (Util.getGridWidth(listGrid) >> 1)) {
                        Util.setIndex(rows, index);
                        Util.updateScroll(listView);
                    }
                }
            }
        }
    }

    public static void updateScreen() {
        // The scroll is stepped with 128 times the view height.
        Util.stepScroll(listView, Screen.getViewHeight() << 7);
        Util.decrementTimers(arrowTimers);
    }

    public static void paintScreen() {
        Hud.clearScreen();
        int mode;
        // Title string 41 is used in mode 5, and 46 otherwise.
        String title = ResourceManager.getString((mode = Race.mode == 5 ? 1 : 0) != 0 ? 41 : 46);
        Util.getSpanRect(layoutState, tmpRect, 0, 1, 3, 2);
        // The podium is drawn only when its area meets the clip, and popClip runs only in that
        // case. The first place is drawn in the middle column, the second on the left and the
        // third on the right.
        if (Util.intersectClipRect(tmpRect)) {
            Util.getCellRect(layoutState, tmpRect, 1, 1);
            Util.drawImageAligned(1410, tmpRect, 0, 42, 4096, 0);
            Util.drawImageAligned(1402 + firstDriver, tmpRect, 0, 0, 4096, 0);
            Util.getCellRect(layoutState, tmpRect, 0, 2);
            Util.drawImageAligned(1425, tmpRect, 0, 42, 4096, 0);
            Util.drawImageAligned(1402 + secondDriver, tmpRect, 0, 0, 4096, 0);
            Util.getCellRect(layoutState, tmpRect, 2, 2);
            Util.drawImageAligned(1424, tmpRect, 0, 42, 4096, 0);
            // The third podium driver is drawn only when there are more than two rows.
            if (slotCount > 2) {
                Util.drawImageAligned(1402 + thirdDriver, tmpRect, 0, 0, 4096, 0);
            }
            Util.popClip();
        }
        Util.getRowRect(layoutState, tmpRect, 0);
        Util.drawScrollingText(Hud.remapFont(6), title, tmpRect, 0, 2, 4096, 0, LevelFlow.idleTime);
        int[][] cells;
        Util.computeViewRect(cells = Util.getScrollLayout(listView), tmpRect);
        Util.setGridOrigin(listGrid, tmpRect[0], tmpRect[1]);
        Util.readViewport(listView, tmpRect);
        Util.pushClip();
        Util.applyClip(tmpRect);
        for (int index = 0; index < slotCount; index++) {
            int slot;
            int number = (slot = slotOrder[index]) + 1;
            // In cup modes, entry 0 is drawn with border 134; every other row uses 143.
            int focused = mode == 0 && index == 0 ? 1 : 0;
            Util.layoutRowRect(listView, tmpRect, slot);
            Screen.setColor(214171);
            Screen.fillRect(tmpRect[0] + 3, tmpRect[1] + 4, tmpRect[2] - 6, tmpRect[3] - 8);
            int border = 143;
            if (focused != 0) {
                border = 134;
            }
            Hud.drawBoard(tmpRect, border, true);
            Util.layoutCell(listView, tmpRect, slot, 0);
            Util.drawScrollingText(3, Integer.toString(number), tmpRect, 0, 0, 4096, 4096, LevelFlow.idleTime);
            Util.layoutCell(listView, tmpRect, slot, 1);
            // Each driver has a block of 9 image ids starting at 42, so driver 2 uses image 60.
            int imageId = 42 + Race.carDrivers[index] * 9;
            if (mode != 0) {
                imageId = 42 + Race.playerDrivers[index] * 9;
            }
            System.arraycopy(tmpRect, 0, iconRect, 0, 4);
            // The icon is clipped 4 pixels narrower along axis 1, so the image cannot spill past
            // its cell.
            Util.inflateAxis(iconRect, -4, 1);
            Util.pushClip();
            Util.clipRect(iconRect);
            Util.drawImageAligned(imageId, tmpRect, 0, 0, 4096, 1365);
            Util.popClip();
            Util.layoutCell(listView, tmpRect, slot, 2);
            if (mode != 0) {
                Util.drawScrollingText(1, ResourceManager.getString(4 + Race.playerDrivers[index]), tmpRect, 0, 0, 0, 4096, LevelFlow.idleTime);
            } else {
                char[] label = Hud.formatPoints(Race.cupPoints(index));
                // Compact rows draw the name at anchor 2048 and the points at 6144 in the same
                // cell; other rows draw the points alone at 4096.
                if (compactMode) {
                    Util.drawScrollingText(1, ResourceManager.getString(4 + Race.carDrivers[index]), tmpRect, 0, 0, 0, 2048, LevelFlow.idleTime);
                    Util.drawScrollingChars(1, label, tmpRect, 0, 0, 0, 6144, LevelFlow.idleTime);
                } else {
                    Util.drawScrollingChars(1, label, tmpRect, 0, 0, 0, 4096, LevelFlow.idleTime);
                }
            }
        }
        Util.popClip();
        // Only two bits of the edge mask are kept and passed to drawArrows.
        int flags = Util.computeEdgeMask(cells) & 0xC;
        Util.readViewport(listView, tmpRect);
        Hud.drawArrows(tmpRect, flags, 0, 117, arrowTimers);
    }
}
