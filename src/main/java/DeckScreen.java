public final class DeckScreen {
    private static int[][] gridIndex;
    private static int[][] cursorState;
    private static Object[] slotObjects;
    private static Object[] slotBounds;
    private static int[] slotFlags = ObfuscatedUiState.newArrowTimers(4);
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
        ObfuscatedUiState.setSpanAll(gridIndex = ObfuscatedUiState.newGridState(3, 3), 0, 12);
        ObfuscatedUiState.setSpanAll(gridIndex, 1, 13);
        ObfuscatedUiState.recomputeOffsets(gridIndex);
        cursorState = ObfuscatedUiState.newGridState(3, 6);
        ObfuscatedUiState.resetRowHeights(slotObjects = ObfuscatedUiState.newGrid(slotCount, 3), 39);
        ObfuscatedUiState.setSeparators(slotObjects, 2);
        int[][] cells;
        ObfuscatedUiState.setSpan(cells = ObfuscatedUiState.getCellGrid(slotObjects), 0, 0, 7);
        ObfuscatedUiState.setSpan(cells, 0, 6, 7);
        ObfuscatedUiState.attachCursor(slotBounds = ObfuscatedUiState.newScrollView(slotObjects));
        ObfuscatedUiState.clearColumnWidths(slotObjects, 0);
        int[][] cells1;
        ObfuscatedUiState.setSpan(cells1 = ObfuscatedUiState.getCellGrid(slotObjects), 0, 1, ObfuscatedUiState.maxDigitWidth(3, 1));
        ObfuscatedUiState.setSpan(cells1, 0, 3, 36);
        int mode = Race.mode == 5 ? 1 : 0;
        int width = 0;
        if (mode != 0 || compactMode) {
            width = ObfuscatedUiState.maxStringWidth(1, 4, 8);
        }
        if (mode == 0 && !compactMode) {
            width = Math.max(width, ObfuscatedUiState.measureText(1, Hud.statusText, '_'));
        }
        ObfuscatedUiState.setSpanLimited(cells1, 0, 5, width, Screen.getViewWidth());
        ObfuscatedUiState.distributeWeighted(cells1, 0, new byte[] { 0, 1, 0, 1, 0, 1, 0 }, (Screen.getViewWidth() << 3) / 10);
        ObfuscatedUiState.setSpanAll(cursorState, 1, 0);
        ObfuscatedUiState.setSpan(cursorState, 1, 0, Screen.getFontHeight(Hud.remapFont(6)));
        ObfuscatedUiState.setSpan(cursorState, 1, 3, 14);
        ObfuscatedUiState.setSpan(cursorState, 1, 5, Math.max(14, -2));
        ObfuscatedUiState.readRowRect(slotObjects, tmpRect, 0);
        ObfuscatedUiState.setSpanLimited(cursorState, 1, 4, tmpRect[3], Screen.getViewHeight());
        ObfuscatedUiState.setSpanLimited(cursorState, 1, 2, 126, Screen.getViewHeight());
        ObfuscatedUiState.setSpanLimited(cursorState, 1, 1, 31, Screen.getViewHeight());
        ObfuscatedUiState.setSpanLimited(cursorState, 1, 4, Screen.getViewHeight(), Screen.getViewHeight());
        ObfuscatedUiState.setSpan(cursorState, 0, 0, (Screen.getViewWidth() << 1) / 5);
        ObfuscatedUiState.setSpan(cursorState, 0, 1, Screen.getViewWidth() / 5);
        ObfuscatedUiState.setSpan(cursorState, 0, 2, (Screen.getViewWidth() << 1) / 5);
        ObfuscatedUiState.getRowRect(cursorState, tmpRect, 4);
        ObfuscatedUiState.layoutGrid(slotBounds, tmpRect);
        ObfuscatedUiState.updateScroll(slotBounds);
        ObfuscatedUiState.syncOrigin(ObfuscatedUiState.getScrollLayout(slotBounds));
    }

    public static void applyChoice(int key, int value) {
        int delta;
        if (ObfuscatedUiState.isPressOrRepeat(key) && (delta = ObfuscatedUiState.keyToDeltaY(value)) != 0) {
            ObfuscatedUiState.moveOrigin(ObfuscatedUiState.getScrollLayout(slotBounds), delta * 41);
        }
    }

    public static void handleTap(int mode, int x, int y) {
        if ((mode == 0 ? 1 : 0) != 0) {
            int cell;
            if ((cell = ObfuscatedUiState.findIndex(cursorState, 1, y)) == 3) {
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
                if ((index = ObfuscatedUiState.hitTest(slotBounds, y)) >= 0) {
                    int[] rows = ObfuscatedUiState.getCursor(slotBounds);
                    int half = Screen.getViewWidth() >> 1;
                    if (x > half - (ObfuscatedUiState.getGridWidth(slotObjects) >> 1) && x < half + (ObfuscatedUiState.getGridWidth(slotObjects) >> 1)) {
                        ObfuscatedUiState.setIndex(rows, index);
                        ObfuscatedUiState.updateScroll(slotBounds);
                    }
                }
            }
        }
    }

    public static void resetSlots() {
        ObfuscatedUiState.stepScroll(slotBounds, Screen.getViewHeight() << 7);
        ObfuscatedUiState.decrementTimers(slotFlags);
    }

    public static void paintScreen() {
        Hud.clearScreen();
        int mode;
        String title = ResourceManager.getString((mode = Race.mode == 5 ? 1 : 0) != 0 ? 41 : 46);
        ObfuscatedUiState.getSpanRect(cursorState, tmpRect, 0, 1, 3, 2);
        if (ObfuscatedUiState.intersectClipRect(tmpRect)) {
            ObfuscatedUiState.getCellRect(cursorState, tmpRect, 1, 1);
            ObfuscatedUiState.drawImageAligned(1410, tmpRect, 0, 42, 4096, 0);
            ObfuscatedUiState.drawImageAligned(1402 + slot1Type, tmpRect, 0, 0, 4096, 0);
            ObfuscatedUiState.getCellRect(cursorState, tmpRect, 0, 2);
            ObfuscatedUiState.drawImageAligned(1425, tmpRect, 0, 42, 4096, 0);
            ObfuscatedUiState.drawImageAligned(1402 + slot2Type, tmpRect, 0, 0, 4096, 0);
            ObfuscatedUiState.getCellRect(cursorState, tmpRect, 2, 2);
            ObfuscatedUiState.drawImageAligned(1424, tmpRect, 0, 42, 4096, 0);
            if (slotCount > 2) {
                ObfuscatedUiState.drawImageAligned(1402 + slot3Type, tmpRect, 0, 0, 4096, 0);
            }
            ObfuscatedUiState.popClip();
        }
        ObfuscatedUiState.getRowRect(cursorState, tmpRect, 0);
        ObfuscatedUiState.drawScrollingText(Hud.remapFont(6), title, tmpRect, 0, 2, 4096, 0, LevelFlow.tapCount);
        int[][] cells;
        ObfuscatedUiState.computeViewRect(cells = ObfuscatedUiState.getScrollLayout(slotBounds), tmpRect);
        ObfuscatedUiState.setGridOrigin(slotObjects, tmpRect[0], tmpRect[1]);
        ObfuscatedUiState.readViewport(slotBounds, tmpRect);
        ObfuscatedUiState.pushClip();
        ObfuscatedUiState.applyClip(tmpRect);
        for (int index = 0; index < slotCount; index++) {
            int slot;
            int number = (slot = slotOrder[index]) + 1;
            int focused = mode == 0 && index == 0 ? 1 : 0;
            ObfuscatedUiState.layoutRowRect(slotBounds, tmpRect, slot);
            Screen.setColor(214171);
            Screen.fillRect(tmpRect[0] + 3, tmpRect[1] + 4, tmpRect[2] - 6, tmpRect[3] - 8);
            int border = 143;
            if (focused != 0) {
                border = 134;
            }
            Hud.drawBoard(tmpRect, border, true);
            ObfuscatedUiState.layoutCell(slotBounds, tmpRect, slot, 0);
            ObfuscatedUiState.drawScrollingText(3, Integer.toString(number), tmpRect, 0, 0, 4096, 4096, LevelFlow.tapCount);
            ObfuscatedUiState.layoutCell(slotBounds, tmpRect, slot, 1);
            int x = 42 + Race.carDrivers[index] * 9;
            if (mode != 0) {
                x = 42 + Race.playerDrivers[index] * 9;
            }
            System.arraycopy(tmpRect, 0, iconRect, 0, 4);
            ObfuscatedUiState.inflateAxis(iconRect, -4, 1);
            ObfuscatedUiState.pushClip();
            ObfuscatedUiState.clipRect(iconRect);
            ObfuscatedUiState.drawImageAligned(x, tmpRect, 0, 0, 4096, 1365);
            ObfuscatedUiState.popClip();
            ObfuscatedUiState.layoutCell(slotBounds, tmpRect, slot, 2);
            if (mode != 0) {
                ObfuscatedUiState.drawScrollingText(1, ResourceManager.getString(4 + Race.playerDrivers[index]), tmpRect, 0, 0, 0, 4096, LevelFlow.tapCount);
            } else {
                char[] label = Hud.buildLabel(Race.cupPoints(index));
                if (compactMode) {
                    ObfuscatedUiState.drawScrollingText(1, ResourceManager.getString(4 + Race.carDrivers[index]), tmpRect, 0, 0, 0, 2048, LevelFlow.tapCount);
                    ObfuscatedUiState.drawScrollingChars(1, label, tmpRect, 0, 0, 0, 6144, LevelFlow.tapCount);
                } else {
                    ObfuscatedUiState.drawScrollingChars(1, label, tmpRect, 0, 0, 0, 4096, LevelFlow.tapCount);
                }
            }
        }
        ObfuscatedUiState.popClip();
        int flags = ObfuscatedUiState.computeEdgeMask(cells) & 0xC;
        ObfuscatedUiState.readViewport(slotBounds, tmpRect);
        Hud.drawPieces(tmpRect, flags, 0, 117, slotFlags);
    }
}
