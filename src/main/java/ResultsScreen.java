/**
 * Shows race results, or cup or hot-seat standings, as a scrolling list of rows with rank, driver
 * image and time or points. initMenu computes slotOrder, the zero-based row each driver index
 * occupies, then builds the page layout and the list grid; paintMenu draws driver i into row
 * slotOrder[i]. scrollMenu and handleTouch move the list, while updateMenu advances scrolling and
 * the arrow timers. raceResult chooses between results and standings for the whole screen, so
 * initMenu must run before the other methods.
 */
public final class ResultsScreen {

    private static int[][] layoutState;
    private static Object[] listGrid;
    private static Object[] listView;
    private static int[] arrowTimers = Util.newArrowTimers(4);
    private static int[] slotOrder;
    private static boolean[] slotUsed;
    private static int[] tmpRect = new int[4];
    private static int[] tmpRectB = new int[4];
    private static boolean raceResult;
    private static int slotCount;

    public static void initMenu(boolean d) {
        raceResult = d;

        Hud.init();

        // Hot-seat standings (mode 5) list players up to currentPlayer; every other view lists six
        // drivers.
        if (raceResult || Race.mode != 5)
            slotCount = 6;
        else
            slotCount = Race.currentPlayer + 1;

        slotUsed = new boolean[slotCount];
        slotOrder = new int[slotCount];

        for (int i = 0; i < slotCount; ++i) {
            int idx;

            // idx is the driver's zero-based rank from race places, hot-seat ranking or cup
            // standing.
            if (raceResult) {
                idx = Race.place[i] - 1;
            } else {
                if (Race.mode == 5) {
                    idx = Race.hotSeatRank(i) - 1;
                } else {
                    idx = Race.cupStanding(i) - 1;
                }
            }

            // A rank already taken moves to the next free one, stopping at the last row.
            if (slotUsed[idx]) {
                while (slotUsed[idx] && idx < slotUsed.length - 1) ++idx;
            }

            slotOrder[i] = idx;
            slotUsed[idx] = true;
        }

        // In cup mode (4), driver 0 ranked first with no cup points swaps rows with whoever is
        // ranked last.
        if (slotOrder[0] == 0 && Race.cupPoints(0) == 0 && Race.mode == 4) {
            int s = -1;

            for (int i = 0; i < 6; ++i) {
                if (slotOrder[i] == 5) {
                    s = i;
                    break;
                }
            }

            if (s >= 0) {
                slotOrder[0] = 5;
                slotOrder[s] = 0;
            }
        }

        // One column and four rows: title, upper arrow band, list, lower arrow band.
        layoutState = Util.newGridState(1, 4);

        // Rows are 39 pixels with 2-pixel separators, so one scroll step is 41 pixels; columns get
        // at least 12, 35 and 40 percent of the view width, e.g. 28, 84 and 96 on a 240-pixel
        // view.
        listGrid = Util.newGrid(slotCount, 3);
        Util.resetRowHeights(listGrid, 39);
        Util.setSeparators(listGrid, 2);

        for (int i = 0; i < slotCount; ++i) {
            Util.ensureMinSpan(listGrid, i, 0,
                    Screen.getViewWidth() * 12 / 100, 39);
            Util.ensureMinSpan(listGrid, i, 1,
                    Screen.getViewWidth() * 35 / 100, 39);
            Util.ensureMinSpan(listGrid, i, 2,
                    Screen.getViewWidth() * 40 / 100, 39);
        }

        Util.recomputeOffsets(Util.getCellGrid(listGrid));
        listView = Util.newScrollView(listGrid);
        Util.attachCursor(listView);

        // The title row takes the height of remapped font 6 and both arrow bands 14 pixels; the
        // list row is then sized from the view height and the list view is laid into its cell.
        Util.setSpan(layoutState, 0, 0, Screen.getViewWidth());
        Util.setSpanAll(layoutState, 1, 0);
        Util.setSpan(layoutState, 1, 0,
                Screen.getFontHeight(Hud.remapFont(6)));
        Util.setSpan(layoutState, 1, 1, 14);
        Util.setSpan(layoutState, 1, 3, 14);
        Util.recomputeOffsets(layoutState);
        Util.setSpanLimited(layoutState, 1, 2, Screen.getViewHeight(),
                Screen.getViewHeight() - 1);
        Util.getCellRect(layoutState, tmpRect, 0, 2);
        Util.layoutGrid(listView, tmpRect);

        Util.updateScroll(listView);
        Util.syncOrigin(Util.getScrollLayout(listView));
    }

    public static void addCommands() {
        Controller.addCommand(1);
    }

    /**
     * Only presses and repeats move the list, by keyToDeltaY rows of 41 pixels.
     */
    public static void scrollMenu(int o, int d) {
        int g = 0;

        if (Util.isPressOrRepeat(o)) {
            g = Util.keyToDeltaY(d);
            if (g != 0)
                Util.moveOrigin(Util.getScrollLayout(listView), g * 41);
        }
    }

    public static void handleTouch(int t, int x, int y) {
        if (t == 0) {
            int index;

            // A tap within 6 pixels of centre in an arrow band is sent to scrollMenu as key code
            // 50 or 56; elsewhere, a tap on a list row inside the grid's centred width moves the
            // cursor there.
            if ((index = Util.findIndex(layoutState, 1, y)) == 1) {
                if (x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6)
                    scrollMenu(0, 50);
            } else if (index == 3) {
                if (x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6)
                    scrollMenu(0, 56);
            } else {
                if ((index = Util.hitTest(listView, y)) >= 0) {
                    int[] zRows = Util.getCursor(listView);
                    int xc = Screen.getViewWidth() >> 1;

                    if (x > xc - (Util.getGridWidth(listGrid) >> 1) &&
                        x < xc + (Util.getGridWidth(listGrid) >> 1)) {
                        Util.setIndex(zRows, index);
                        Util.updateScroll(listView);
                    }
                }
            }
        }
    }

    public static void updateMenu() {
        Util.stepScroll(listView, Screen.getViewHeight() << 7);
        Util.decrementTimers(arrowTimers);
    }

    public static void paintMenu() {
        Hud.clearScreen();
        // String 43 titles race results, 39 hot-seat standings and 45 cup standings.
        String t = ResourceManager.getString(43);

        if (!raceResult) {
            if (Race.mode == 5)
                t = ResourceManager.getString(39);
            else
                t = ResourceManager.getString(45);
        }

        Util.getCellRect(layoutState, tmpRect, 0, 0);
        Util.drawScrollingText(Hud.remapFont(6), t, tmpRect, 0,
                2, 0x1000, 0x1000, LevelFlow.idleTime);
        Util.readViewport(listView, tmpRect);

        if (Util.intersectClip(1, tmpRect[1], tmpRect[3])) {
            Util.computeViewRect(Util.getScrollLayout(listView), tmpRect);
            Util.setGridOrigin(listGrid, tmpRect[0], tmpRect[1]);

            for (int i = 0; i < slotCount; ++i) {
                int slot = slotOrder[i];
                // The row label is the rank, slot + 1, not the driver index.
                t = Integer.toString(slot + 1);

                // Hot-seat players with no recorded time are left out.
                if (!raceResult && Race.mode == 5 && Race.playerTimes[i] == 0) continue;

                // Driver 0's row uses board style 0x86 instead of 0x8F, except in hot-seat
                // standings.
                boolean z = i == 0 && (raceResult || Race.mode != 5);

                Util.layoutRowRect(listView, tmpRect, slot);
                Hud.drawBoard(tmpRect, !z ? 0x8F : 0x86, true);

                for (int m = 0; m < 3; ++m) {
                    Util.layoutCell(listView, tmpRect, slot, m);
                    if (m == 0) {
                        Util.drawScrollingText(3, t, tmpRect, 0,
                                0, 0x1999, 0x1000, LevelFlow.idleTime);
                    } else if (m == 1) {
                        byte tier = Race.carDrivers[i];

                        if (!raceResult) {
                            if (Race.mode == 5)
                                tier = Race.playerDrivers[i];
                            else if (Race.mode == 4)
                                tier = Race.cupDrivers[i];
                        }

                        // Driver images start at 42, nine ids apart per tier, e.g. tier 2 gives
                        // 60; the copied rect is inset by 4 on axis 1 to clip the image inside the
                        // row.
                        int img = 42 + tier * 9;

                        System.arraycopy(tmpRect, 0, tmpRectB, 0, 4);
                        Util.inflateAxis(tmpRectB, -4, 1);
                        Util.pushClip();
                        Util.clipRect(tmpRectB);
                        Util.drawImageAligned(img, tmpRect, 0, 0, 0x1000, 0x555);
                        Util.popClip();
                    } else if (m == 2) {
                        // Race rows without a positive time stay empty; in cup mode the time and
                        // the points for this rank stack only when the cell fits two lines of font
                        // 1, otherwise just the points show.
                        if (raceResult) {
                            if (Race.raceTime[i] > 0) {
                                Hud.formatTime(Race.raceTime[i]);
                                if (Race.mode != 4) {
                                    Util.drawScrollingChars(1, Hud.timeChars, tmpRect, 0, 0,
                                             0x1000, 0x1000, LevelFlow.idleTime);
                                } else {
                                    int sc = Race.pointsForPlace(slot + 1);
                                    char[] label = Hud.formatPoints(sc);
                                    if (tmpRect[3] > 2 * Screen.getFontHeight(1)) {
                                        Util.drawScrollingChars(1, Hud.timeChars, tmpRect, 0, 0,
                                                 0, 0x4CC, LevelFlow.idleTime);
                                        Util.drawScrollingChars(1, label, tmpRect, 0, 0,
                                                 0, 0x1B33, LevelFlow.idleTime);
                                    } else {
                                        Util.drawScrollingChars(1, label, tmpRect, 0, 0,
                                                 0, 0x1000, LevelFlow.idleTime);
                                    }
                                }
                            }
                        } else if (Race.mode == 5) {
                            // Hot-seat rows show the name string playerDrivers + 4 when two lines
                            // fit, then the time if one was recorded.
                            if (tmpRect[3] > 2 * Screen.getFontHeight(1)) {
                                Util.drawScrollingText(1, ResourceManager.getString(Race.playerDrivers[i] + 4), tmpRect, 0,
                                            0, 0, 0x800, LevelFlow.idleTime);
                            }

                            if (Race.playerTimes[i] != 0) {
                                Hud.formatTime(Race.playerTimes[i]);
                                Util.drawScrollingChars(1, Hud.timeChars, tmpRect, 0, 0,
                                            0, 0x1800, LevelFlow.idleTime);
                            }
                        } else {
                            // Cup standings show each driver's total cup points.
                            Util.drawScrollingChars(1, Hud.formatPoints(Race.cupPoints(i)), tmpRect, 0, 0, 0,
                                    0x1000, LevelFlow.idleTime);
                        }
                    }
                }
            }

            Util.popClip();

        }

        int[][] cells = Util.getScrollLayout(listView);
        // & 0xC keeps only bits 2 and 3 of the edge mask for the arrows.
        int arrows = Util.computeEdgeMask(cells) & 0xC;

        Util.readViewport(listView, tmpRect);
        Hud.drawArrows(tmpRect, arrows, 0, 117, arrowTimers);
    }
}
