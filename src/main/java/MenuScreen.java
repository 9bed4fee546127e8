public final class MenuScreen {

    private static int[][] menuTable;
    private static Object[] menuWidgets;
    private static Object[] menuLayout;
    private static int[] scratchFlags = ObfuscatedUiState.newArrowTimers(4);
    private static int[] slotOrder;
    private static boolean[] slotUsed;
    private static int[] tmpRect = new int[4];
    private static int[] tmpRectB = new int[4];
    private static int[] tmpRectC = new int[4];
    private static boolean altMode;
    private static int slotCount;

    public static void initMenu(boolean d) {
        altMode = d;

        Hud.init();

        if (altMode || Race.mode != 5)
            slotCount = 6;
        else
            slotCount = Race.currentPlayer + 1;

        slotUsed = new boolean[slotCount];
        slotOrder = new int[slotCount];

        for (int i = 0; i < slotCount; ++i) {
            int idx;

            if (altMode) {
                idx = Race.place[i] - 1;
            } else {
                if (Race.mode == 5) {
                    idx = Race.hotSeatRank(i) - 1;
                } else {
                    idx = Race.cupStanding(i) - 1;
                }
            }

            if (slotUsed[idx]) {
                while (slotUsed[idx] && idx < slotUsed.length - 1) ++idx;
            }

            slotOrder[i] = idx;
            slotUsed[idx] = true;
        }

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

        menuTable = ObfuscatedUiState.newGridState(1, 4);

        menuWidgets = ObfuscatedUiState.newGrid(slotCount, 3);
        ObfuscatedUiState.resetRowHeights(menuWidgets, 39);
        ObfuscatedUiState.setSeparators(menuWidgets, 2);

        for (int i = 0; i < slotCount; ++i) {
            ObfuscatedUiState.ensureMinSpan(menuWidgets, i, 0,
                    Screen.getViewWidth() * 12 / 100, 39);
            ObfuscatedUiState.ensureMinSpan(menuWidgets, i, 1,
                    Screen.getViewWidth() * 35 / 100, 39);
            ObfuscatedUiState.ensureMinSpan(menuWidgets, i, 2,
                    Screen.getViewWidth() * 40 / 100, 39);
        }

        ObfuscatedUiState.recomputeOffsets(ObfuscatedUiState.getCellGrid(menuWidgets));
        menuLayout = ObfuscatedUiState.newScrollView(menuWidgets);
        ObfuscatedUiState.attachCursor(menuLayout);

        ObfuscatedUiState.setSpan(menuTable, 0, 0, Screen.getViewWidth());
        ObfuscatedUiState.setSpanAll(menuTable, 1, 0);
        ObfuscatedUiState.setSpan(menuTable, 1, 0,
                Screen.getFontHeight(Hud.remapFont(6)));
        ObfuscatedUiState.setSpan(menuTable, 1, 1, 14);
        ObfuscatedUiState.setSpan(menuTable, 1, 3, Math.max(14, -2));
        ObfuscatedUiState.recomputeOffsets(menuTable);
        ObfuscatedUiState.setSpanLimited(menuTable, 1, 2, Screen.getViewHeight(),
                Screen.getViewHeight() - 1);
        ObfuscatedUiState.getCellRect(menuTable, tmpRect, 0, 2);
        ObfuscatedUiState.layoutGrid(menuLayout, tmpRect);

        ObfuscatedUiState.updateScroll(menuLayout);
        ObfuscatedUiState.syncOrigin(ObfuscatedUiState.getScrollLayout(menuLayout));
    }

    public static void startGame() {
        Controller.addCommand(1);
    }

    public static void scrollMenu(int o, int d) {
        int g = 0;

        if (ObfuscatedUiState.isPressOrRepeat(o)) {
            g = ObfuscatedUiState.keyToDeltaY(d);
            if (g != 0)
                ObfuscatedUiState.moveOrigin(ObfuscatedUiState.getScrollLayout(menuLayout), g * 41);
        }
    }

    public static void handleTouch(int t, int z, int y) {
        if (t == 0) {
            int index;

            if ((index = ObfuscatedUiState.findIndex(menuTable, 1, y)) == 1) {
                if (z < (Screen.getViewWidth() >> 1) + 6 && z > (Screen.getViewWidth() >> 1) - 6)
                    scrollMenu(0, 50);
            } else if (index == 3) {
                if (z < (Screen.getViewWidth() >> 1) + 6 && z > (Screen.getViewWidth() >> 1) - 6)
                    scrollMenu(0, 56);
            } else {
                if ((index = ObfuscatedUiState.hitTest(menuLayout, y)) >= 0) {
                    int[] zRows = ObfuscatedUiState.getCursor(menuLayout);
                    int xc = Screen.getViewWidth() >> 1;

                    if (z > xc - (ObfuscatedUiState.getGridWidth(menuWidgets) >> 1) &&
                        z < xc + (ObfuscatedUiState.getGridWidth(menuWidgets) >> 1)) {
                        ObfuscatedUiState.setIndex(zRows, index);
                        ObfuscatedUiState.updateScroll(menuLayout);
                    }
                }
            }
        }
    }

    public static void resetScroll() {
        ObfuscatedUiState.stepScroll(menuLayout, Screen.getViewHeight() << 7);
        ObfuscatedUiState.decrementTimers(scratchFlags);
    }

    public static void paintMenu() {
        Hud.clearScreen();
        String t = ResourceManager.getString(43);

        if (!altMode) {
            if (Race.mode == 5)
                t = ResourceManager.getString(39);
            else
                t = ResourceManager.getString(45);
        }

        ObfuscatedUiState.getCellRect(menuTable, tmpRect, 0, 0);
        ObfuscatedUiState.drawScrollingText(Hud.remapFont(6), t, tmpRect, 0,
                2, 0x1000, 0x1000, LevelFlow.tapCount);
        ObfuscatedUiState.readViewport(menuLayout, tmpRect);

        if (ObfuscatedUiState.intersectClip(1, tmpRect[1], tmpRect[3])) {
            ObfuscatedUiState.computeViewRect(ObfuscatedUiState.getScrollLayout(menuLayout), tmpRect);
            ObfuscatedUiState.setGridOrigin(menuWidgets, tmpRect[0], tmpRect[1]);

            for (int i = 0; i < slotCount; ++i) {
                int slot = slotOrder[i];
                t = Integer.toString(slot + 1);

                if (!altMode && Race.mode == 5 && Race.playerTimes[i] == 0) continue;

                boolean z = i == 0 && (altMode || Race.mode != 5);

                ObfuscatedUiState.layoutRowRect(menuLayout, tmpRect, slot);
                Hud.drawBoard(tmpRect, !z ? 0x8F : 0x86, true);

                for (int m = 0; m < 3; ++m) {
                    ObfuscatedUiState.layoutCell(menuLayout, tmpRect, slot, m);
                    if (m == 0) {
                        ObfuscatedUiState.drawScrollingText(3, t, tmpRect, 0,
                                0, 0x1999, 0x1000, LevelFlow.tapCount);
                    } else if (m == 1) {
                        byte tier = Race.carDrivers[i];

                        if (!altMode) {
                            if (Race.mode == 5)
                                tier = Race.playerDrivers[i];
                            else if (Race.mode == 4)
                                tier = Race.cupDrivers[i];
                        }

                        int img = 42 + tier * 9;

                        ObfuscatedUiState.readViewport(menuLayout, tmpRectC);
                        System.arraycopy(tmpRect, 0, tmpRectB, 0, 4);
                        ObfuscatedUiState.inflateAxis(tmpRectB, -4, 1);
                        ObfuscatedUiState.pushClip();
                        ObfuscatedUiState.clipRect(tmpRectB);
                        ObfuscatedUiState.drawImageAligned(img, tmpRect, 0, 0, 0x1000, 0x555);
                        ObfuscatedUiState.popClip();
                    } else if (m == 2) {
                        if (altMode) {
                            if (Race.raceTime[i] > 0) {
                                Hud.formatTime(Race.raceTime[i]);
                                if (Race.mode != 4) {
                                    ObfuscatedUiState.drawScrollingChars(1, Hud.timeChars, tmpRect, 0, 0,
                                             0x1000, 0x1000, LevelFlow.tapCount);
                                } else {
                                    int sc = Race.pointsForPlace(slot + 1);
                                    char[] label = Hud.buildLabel(sc);
                                    if (tmpRect[3] > 2 * Screen.getFontHeight(1)) {
                                        ObfuscatedUiState.drawScrollingChars(1, Hud.timeChars, tmpRect, 0, 0,
                                                 0, 0x4CC, LevelFlow.tapCount);
                                        ObfuscatedUiState.drawScrollingChars(1, label, tmpRect, 0, 0,
                                                 0, 0x1B33, LevelFlow.tapCount);
                                    } else {
                                        ObfuscatedUiState.drawScrollingChars(1, label, tmpRect, 0, 0,
                                                 0, 0x1000, LevelFlow.tapCount);
                                    }
                                }
                            }
                        } else if (Race.mode == 5) {
                            if (tmpRect[3] > 2 * Screen.getFontHeight(1)) {
                                ObfuscatedUiState.drawScrollingText(1, ResourceManager.getString(Race.playerDrivers[i] + 4), tmpRect, 0,
                                            0, 0, 0x800, LevelFlow.tapCount);
                            }

                            if (Race.playerTimes[i] != 0) {
                                Hud.formatTime(Race.playerTimes[i]);
                                ObfuscatedUiState.drawScrollingChars(1, Hud.timeChars, tmpRect, 0, 0,
                                            0, 0x1800, LevelFlow.tapCount);
                            }
                        } else {
                            ObfuscatedUiState.drawScrollingChars(1, Hud.buildLabel(Race.cupPoints(i)), tmpRect, 0, 0, 0,
                                    0x1000, LevelFlow.tapCount);
                        }
                    }
                }
            }

            ObfuscatedUiState.popClip();

        }

        int[][] cells = ObfuscatedUiState.getScrollLayout(menuLayout);
        int page = ObfuscatedUiState.computeEdgeMask(cells) & 0xC;

        ObfuscatedUiState.readViewport(menuLayout, tmpRect);
        Hud.drawPieces(tmpRect, page, 0, 117, scratchFlags);
    }
}
