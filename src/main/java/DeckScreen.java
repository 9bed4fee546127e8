public final class DeckScreen {
    private static int[][] gridIndex;
    private static int[][] cursorState;
    private static Object[] slotObjects;
    private static Object[] slotBounds;
    private static int[] slotFlags = Util.newArrowTimers(4);
    private static int[] slotOrder;
    private static boolean[] slotTaken;
    private static int slot1Type;
    private static int slot2Type;
    private static int slot3Type;
    private static int[] tmpRect = new int[4];
    private static int[] iconRect = new int[4];
    private static int slotCount;
    private static boolean compactMode;

    public static void init() {
        Hud.init();
        compactMode = 39 >= Screen.getFontHeight(1) << 1;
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
                slot = Race.hotSeatRank(i) - 1;
            } else {
                slot = Race.cupStanding(i) - 1;
            }
            // A rank already in use moves on to the next free slot.
            if (slotTaken[slot]) {
                for (; slotTaken[slot] && slot < slotTaken.length - 1; slot++) {
                }
            }
            slotOrder[i] = slot;
            slotTaken[slot] = true;
            byte value = Race.carDrivers[i];
            if (Race.mode == 5) {
                value = Race.playerDrivers[i];
            } else if (Race.mode == 4) {
                value = Race.cupDrivers[i];
            }
            if (slot + 1 == 1) {
                slot1Type = value;
            } else if (slot + 1 == 2) {
                slot2Type = value;
            } else if (slot + 1 == 3) {
                slot3Type = value;
            }
        }
        Util.setSpanAll(gridIndex = Util.newGridState(3, 3), 0, 12);
        Util.setSpanAll(gridIndex, 1, 13);
        Util.recomputeOffsets(gridIndex);
        cursorState = Util.newGridState(3, 6);
        Util.resetRowHeights(slotObjects = Util.newGrid(slotCount, 3), 39);
        Util.setSeparators(slotObjects, 2);
        int[][] cells;
        Util.setSpan(cells = Util.getCellGrid(slotObjects), 0, 0, 7);
        Util.setSpan(cells, 0, 6, 7);
        Util.attachCursor(slotBounds = Util.newScrollView(slotObjects));
        Util.clearColumnWidths(slotObjects, 0);
        int[][] cells1;
        Util.setSpan(cells1 = Util.getCellGrid(slotObjects), 0, 1, Util.maxDigitWidth(3, 1));
        Util.setSpan(cells1, 0, 3, 36);
        int mode = Race.mode == 5 ? 1 : 0;
        int width = 0;
        if (mode != 0 || compactMode) {
            width = Util.maxStringWidth(1, 4, 8);
        }
        if (mode == 0 && !compactMode) {
            width = Math.max(width, Util.measureText(1, Hud.pointsText, '_'));
        }
        Util.setSpanLimited(cells1, 0, 5, width, Screen.getViewWidth());
        Util.distributeWeighted(cells1, 0, new byte[] { 0, 1, 0, 1, 0, 1, 0 }, (Screen.getViewWidth() << 3) / 10);
        Util.setSpanAll(cursorState, 1, 0);
        Util.setSpan(cursorState, 1, 0, Screen.getFontHeight(Hud.remapFont(6)));
        Util.setSpan(cursorState, 1, 3, 14);
        Util.setSpan(cursorState, 1, 5, Math.max(14, -2));
        Util.readRowRect(slotObjects, tmpRect, 0);
        Util.setSpanLimited(cursorState, 1, 4, tmpRect[3], Screen.getViewHeight());
        Util.setSpanLimited(cursorState, 1, 2, 126, Screen.getViewHeight());
        Util.setSpanLimited(cursorState, 1, 1, 31, Screen.getViewHeight());
        Util.setSpanLimited(cursorState, 1, 4, Screen.getViewHeight(), Screen.getViewHeight());
        Util.setSpan(cursorState, 0, 0, (Screen.getViewWidth() << 1) / 5);
        Util.setSpan(cursorState, 0, 1, Screen.getViewWidth() / 5);
        Util.setSpan(cursorState, 0, 2, (Screen.getViewWidth() << 1) / 5);
        Util.getRowRect(cursorState, tmpRect, 4);
        Util.layoutGrid(slotBounds, tmpRect);
        Util.updateScroll(slotBounds);
        Util.syncOrigin(Util.getScrollLayout(slotBounds));
    }

    public static void applyChoice(int key, int value) {
        int delta;
        if (Util.isPressOrRepeat(key) && (delta = Util.keyToDeltaY(value)) != 0) {
            Util.moveOrigin(Util.getScrollLayout(slotBounds), delta * 41);
        }
    }

    public static void handleTap(int mode, int x, int y) {
        if ((mode == 0 ? 1 : 0) != 0) {
            int cell;
            if ((cell = Util.findIndex(cursorState, 1, y)) == 3) {
                if (x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6) {
                    applyChoice(0, 50);
                    return;
                }
            } else if (cell == 5) {
                if (x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6) {
                    applyChoice(0, 56);
                    return;
                }
            } else {
                int index;
                if ((index = Util.hitTest(slotBounds, y)) >= 0) {
                    int[] rows = Util.getCursor(slotBounds);
                    int half = Screen.getViewWidth() >> 1;
                    if (x > half - (Util.getGridWidth(slotObjects) >> 1) && x < half + (Util.getGridWidth(slotObjects) >> 1)) {
                        Util.setIndex(rows, index);
                        Util.updateScroll(slotBounds);
                    }
                }
            }
        }
    }

    public static void resetSlots() {
        Util.stepScroll(slotBounds, Screen.getViewHeight() << 7);
        Util.decrementTimers(slotFlags);
    }

    public static void paintScreen() {
        Hud.clearScreen();
        int mode;
        String title = ResourceManager.getString((mode = Race.mode == 5 ? 1 : 0) != 0 ? 41 : 46);
        Util.getSpanRect(cursorState, tmpRect, 0, 1, 3, 2);
        if (Util.intersectClipRect(tmpRect)) {
            Util.getCellRect(cursorState, tmpRect, 1, 1);
            Util.drawImageAligned(1410, tmpRect, 0, 42, 4096, 0);
            Util.drawImageAligned(1402 + slot1Type, tmpRect, 0, 0, 4096, 0);
            Util.getCellRect(cursorState, tmpRect, 0, 2);
            Util.drawImageAligned(1425, tmpRect, 0, 42, 4096, 0);
            Util.drawImageAligned(1402 + slot2Type, tmpRect, 0, 0, 4096, 0);
            Util.getCellRect(cursorState, tmpRect, 2, 2);
            Util.drawImageAligned(1424, tmpRect, 0, 42, 4096, 0);
            if (slotCount > 2) {
                Util.drawImageAligned(1402 + slot3Type, tmpRect, 0, 0, 4096, 0);
            }
            Util.popClip();
        }
        Util.getRowRect(cursorState, tmpRect, 0);
        Util.drawScrollingText(Hud.remapFont(6), title, tmpRect, 0, 2, 4096, 0, LevelFlow.idleTime);
        int[][] cells;
        Util.computeViewRect(cells = Util.getScrollLayout(slotBounds), tmpRect);
        Util.setGridOrigin(slotObjects, tmpRect[0], tmpRect[1]);
        Util.readViewport(slotBounds, tmpRect);
        Util.pushClip();
        Util.applyClip(tmpRect);
        for (int index = 0; index < slotCount; index++) {
            int slot;
            int number = (slot = slotOrder[index]) + 1;
            int focused = mode == 0 && index == 0 ? 1 : 0;
            Util.layoutRowRect(slotBounds, tmpRect, slot);
            Screen.setColor(214171);
            Screen.fillRect(tmpRect[0] + 3, tmpRect[1] + 4, tmpRect[2] - 6, tmpRect[3] - 8);
            int border = 143;
            if (focused != 0) {
                border = 134;
            }
            Hud.drawBoard(tmpRect, border, true);
            Util.layoutCell(slotBounds, tmpRect, slot, 0);
            Util.drawScrollingText(3, Integer.toString(number), tmpRect, 0, 0, 4096, 4096, LevelFlow.idleTime);
            Util.layoutCell(slotBounds, tmpRect, slot, 1);
            int x = 42 + Race.carDrivers[index] * 9;
            if (mode != 0) {
                x = 42 + Race.playerDrivers[index] * 9;
            }
            System.arraycopy(tmpRect, 0, iconRect, 0, 4);
            Util.inflateAxis(iconRect, -4, 1);
            Util.pushClip();
            Util.clipRect(iconRect);
            Util.drawImageAligned(x, tmpRect, 0, 0, 4096, 1365);
            Util.popClip();
            Util.layoutCell(slotBounds, tmpRect, slot, 2);
            if (mode != 0) {
                Util.drawScrollingText(1, ResourceManager.getString(4 + Race.playerDrivers[index]), tmpRect, 0, 0, 0, 4096, LevelFlow.idleTime);
            } else {
                char[] label = Hud.formatPoints(Race.cupPoints(index));
                if (compactMode) {
                    Util.drawScrollingText(1, ResourceManager.getString(4 + Race.carDrivers[index]), tmpRect, 0, 0, 0, 2048, LevelFlow.idleTime);
                    Util.drawScrollingChars(1, label, tmpRect, 0, 0, 0, 6144, LevelFlow.idleTime);
                } else {
                    Util.drawScrollingChars(1, label, tmpRect, 0, 0, 0, 4096, LevelFlow.idleTime);
                }
            }
        }
        Util.popClip();
        int flags = Util.computeEdgeMask(cells) & 0xC;
        Util.readViewport(slotBounds, tmpRect);
        Hud.drawArrows(tmpRect, flags, 0, 117, slotFlags);
    }
}
