public final class DisplayLayout {

  private static int[][] gridBuffer;
  private static int[][] layoutState;

  private static Object[] slotObjects;
  private static Object[] slotRefs;

  private static int[] scratch = ObfuscatedUiState.newArrowTimers(4);
  private static int[] rect = new int[4];
  private static int[] tempRect = new int[4];

  private static Object[] messageBox;
  private static int[][] messageLayout;

  private static int marginX;

  private static int marginY;

  private static boolean compactMode;

  private static boolean hasMessage;

  private static int cellWidth;

  private static int cellHeight;

  private static String titleText;

  private static boolean[] slotFilled = new boolean[13];
  private static int levelLimit;
  private static int maxSpan;
  private static String statusText;
  private static int barLength;
  private static int filledCount;

  public static void setupScreen(int aState) {
    Hud.init();
    hasMessage = false;
    compactMode = false;
    for(int i = 0; i < 13; ++i) {
      slotFilled[i] = false;
    }
    switch(aState) {
      case 7: // '\007'
      case 14: // '\016'
        cellWidth = 92;
        cellHeight = 75;
        compactMode = true;
        if(aState == 14) {
          levelLimit = 9;
          for(int i = Race.playerCount; i < 6; ++i) {
            Race.playerDrivers[i] = 8;
          }
          titleText = ResourceManager.getString(54);
          ObfuscatedUiState.jumpTo(Race.driverCursor, Race.playerDrivers[0]);
          for(int slot = 0; slot < 6; ++slot) {
            slotFilled[slot + 7] = true;
          }
          break;
        }
        levelLimit = 8;
        titleText = ResourceManager.getString(53);
        ObfuscatedUiState.jumpTo(Race.driverCursor, 0);
        hasMessage = true;
        slotFilled[5] = true;
        ObfuscatedUiState.jumpTo(slotArray(2), 1);
        break;
      case 6: // '\006'
        cellWidth = 92;
        cellHeight = 75;
        compactMode = true;
        levelLimit = 8;
        titleText = ResourceManager.getString(53);
        ObfuscatedUiState.jumpTo(Race.driverCursor, 0);
        hasMessage = true;
        slotFilled[5] = true;
        ObfuscatedUiState.jumpTo(slotArray(2), 1);
        break;
      case 2: // '\002'
      case 8: // '\b'
      case 13: // '\r'
        cellWidth = 160;
        cellHeight = 120;
        if(aState == 2) {
          titleText = ResourceManager.getString(55);
          slotFilled[0] = true;
          slotFilled[2] = true;
          levelLimit = 3;
        } else if(aState == 8) {
          titleText = ResourceManager.getString(56);
          slotFilled[1] = true;
          hasMessage = true;
          levelLimit = 9;
        } else {
          titleText = ResourceManager.getString(55);
          slotFilled[0] = true;
          levelLimit = 3;
        }
        break;
      case 9: // '\t'
        titleText = ResourceManager.getString(27 + Race.cup);
        slotFilled[3] = true;
        slotFilled[4] = true;
        slotFilled[6] = true;
        cellHeight = 90;
        StringBuffer buffer;
        ObfuscatedUiState.replaceAll(buffer = new StringBuffer("%0 - %1 %2"), "%0", ResourceManager.getString(12 + Race.track));
        ObfuscatedUiState.replaceAll(buffer, "%1", ResourceManager.getString(48));
        ObfuscatedUiState.replaceAllInt(buffer, "%2", Race.lapCount());
        statusText = buffer.toString();
    }
    ObfuscatedUiState.setSpanAll(gridBuffer = ObfuscatedUiState.newGridState(3, 3), 0, 12);
    ObfuscatedUiState.setSpanAll(gridBuffer, 1, 12);
    ObfuscatedUiState.recomputeOffsets(gridBuffer);
    int[][] cellGrid;
    ObfuscatedUiState.setSpanAll(cellGrid = ObfuscatedUiState.getCellGrid(slotObjects = ObfuscatedUiState.newGrid(13, 1)), 1, 0);
    ObfuscatedUiState.attachCursor(slotRefs = ObfuscatedUiState.newScrollView(slotObjects));
    int[] rowData = ObfuscatedUiState.getCursor(slotRefs);
    barLength = ObfuscatedUiState.max(Screen.getFontHeight(1), 35);
    int placed = 0;
    for(int slot = 0; slot < 13; ++slot) {
      if(slotFilled[slot]) {
        ObfuscatedUiState.setRowHeight(slotObjects, slot, barLength);
        if(placed != 0) {
          ObfuscatedUiState.setSpan(cellGrid, 1, slot << 1, 2);
        }
        placed = 1;
      }
      ObfuscatedUiState.setEnabled(rowData, slot, slotFilled[slot]);
    }
    ObfuscatedUiState.stepWrapped(rowData, -1, 1);
    maxSpan = ObfuscatedUiState.max(maxSpan = ObfuscatedUiState.max(maxSpan = ObfuscatedUiState.maxStringWidth(1, 4, 8), ObfuscatedUiState.maxStringWidth(1, 12, 12)), ObfuscatedUiState.maxStringWidth(1, 27, 3));
    ObfuscatedUiState.recomputeOffsets(cellGrid);
    layoutState = ObfuscatedUiState.newGridState(1, 8);
    if(hasMessage) {
      messageBox = ObfuscatedUiState.newTextView(2);
      messageLayout = ObfuscatedUiState.newLayoutState();
      updateMessage(aState);
    }
    if(aState == 14) {
      refreshSlots(aState);
    }
    layoutScreen(aState);
  }

  public static void advanceMenu(int aState) {
    Controller.clearCommands();
    int firstCommand = -1;
    int secondCommand = 5;
    switch(aState) {
      case 6: // '\006'
      case 7: // '\007'
        firstCommand = 0;
        break;
      case 9: // '\t'
        firstCommand = 0;
        secondCommand = 13;
        break;
      case 13: // '\r'
        firstCommand = 0;
        break;
      case 14: // '\016'
        if(countPlaced() >= 2) {
          firstCommand = 19;
        }
        if(ObfuscatedUiState.getIndex(Race.playerDriverCursor) < 8) {
          secondCommand = 8;
        }
        break;
      default:
        firstCommand = 19;
    }
    if(firstCommand >= 0) {
      Controller.addCommand(firstCommand);
    }
    Controller.addCommand(secondCommand);
  }

  private static void layoutScreen(int aState) {
    marginX = Screen.getViewWidth() >> 4;
    marginY = Screen.getViewHeight() >> 6;
    filledCount = 0;
    for(int i = 0; i < 13; ++i) {
      if(slotFilled[i]) {
        filledCount++;
      }
    }
    ObfuscatedUiState.setSpan(layoutState, 0, 0, Screen.getViewWidth());
    ObfuscatedUiState.setSpanAll(layoutState, 1, 0);
    ObfuscatedUiState.setSpan(layoutState, 1, 0, Screen.getFontHeight(Hud.remapFont(6)));
    int subtitleHeight = aState == 9 ? Screen.getFontHeight(Hud.remapFont(1)) : 0;
    ObfuscatedUiState.setSpan(layoutState, 1, 1, subtitleHeight);
    ObfuscatedUiState.setSpan(layoutState, 1, 4, barLength);
    if(filledCount > 1) {
      ObfuscatedUiState.setSpan(layoutState, 1, 3, 14);
      ObfuscatedUiState.setSpan(layoutState, 1, 7, ObfuscatedUiState.max(14, -2));
    } else if(hasMessage) {
      ObfuscatedUiState.setSpan(layoutState, 1, 5, 14);
      ObfuscatedUiState.setSpan(layoutState, 1, 7, ObfuscatedUiState.max(14, -2));
    } else {
      ObfuscatedUiState.setSpan(layoutState, 1, 7, -2);
    }
    int carouselHeight = compactMode && !compactMode ? 0 : cellHeight + 6 + marginY + 2;
    ObfuscatedUiState.setSpanLimited(layoutState, 1, 2, carouselHeight, Screen.getViewHeight());
    if(hasMessage) {
      ObfuscatedUiState.setSpanLimited(layoutState, 1, 6, ObfuscatedUiState.getTextHeight(messageBox), Screen.getViewHeight());
      if(ObfuscatedUiState.getRowHeight(layoutState, 6) < Screen.getFontHeight(2)) {
        ObfuscatedUiState.setSpan(layoutState, 1, 6, 0);
        ObfuscatedUiState.setSpan(layoutState, 1, 5, 0);
        ObfuscatedUiState.setSpan(layoutState, 1, 7, -2);
      } else {
        ObfuscatedUiState.distributeWeighted(layoutState, 1, new byte[] { 0, 0, 1, 0, 0, 0, 1, 0 }, Screen.getViewHeight());
      }
    } else if(ObfuscatedUiState.getRowHeight(layoutState, 2) < carouselHeight) {
      ObfuscatedUiState.setSpan(layoutState, 1, 1, 0);
    }
    ObfuscatedUiState.setSpanLimited(layoutState, 1, 2, carouselHeight, Screen.getViewHeight());
    ObfuscatedUiState.growTrack(layoutState, 1, 4, ObfuscatedUiState.getGridHeight(slotObjects), Screen.getViewHeight());
    ObfuscatedUiState.distributeWeighted(layoutState, 1, new byte[] { 0, 0, 1, 0, 0, 0, 0, 1 }, Screen.getViewHeight());
    ObfuscatedUiState.setFirstColumnWidth(slotObjects, ObfuscatedUiState.min(maxSpan + 26 + 10, Screen.getViewWidth() - 26));
    ObfuscatedUiState.recomputeOffsets(ObfuscatedUiState.getCellGrid(slotObjects));
    ObfuscatedUiState.getCellRect(layoutState, rect, 0, 4);
    ObfuscatedUiState.layoutGrid(slotRefs, rect);
    ObfuscatedUiState.updateScroll(slotRefs);
    ObfuscatedUiState.syncOrigin(ObfuscatedUiState.getScrollLayout(slotRefs));
    if(hasMessage) {
      refreshMessage();
      ObfuscatedUiState.getCellRect(layoutState, rect, 0, 6);
      ObfuscatedUiState.setViewport(messageLayout, rect);
    }
  }

  public static void handleKey(int aState, int eventType, int keyCode) {
    boolean pressed = eventType == 0;
    boolean confirmed = eventType == 3 && (keyCode == 1 || keyCode == 0 || keyCode == 19);
    boolean activate = pressed && keyCode == 53 || confirmed;
    if(ObfuscatedUiState.isPressOrRepeat(eventType)) {
      int[] rowData = ObfuscatedUiState.getCursor(slotRefs);
      int delta;
      if((delta = ObfuscatedUiState.keyToDeltaY(keyCode)) != 0) {
        if(hasMessage) {
          ObfuscatedUiState.moveOrigin(messageLayout, ObfuscatedUiState.keyToDeltaY(keyCode) * Screen.getFontHeight(1));
        } else if(ObfuscatedUiState.moveFocus(rowData, delta)) {
          ObfuscatedUiState.startArrowTimer(scratch, delta + 5 >> 1);
          ObfuscatedUiState.stopArrowTimer(scratch, 0);
          ObfuscatedUiState.stopArrowTimer(scratch, 1);
          commitSelection(aState);
        }
      }
      int[] values;
      int row;
      int step;
      if((step = ObfuscatedUiState.keyToDeltaX(keyCode)) != 0 && (values = slotArray(row = ObfuscatedUiState.getIndex(rowData))) != null) {
        ObfuscatedUiState.moveFocus(values, step);
        if(row == 0) {
          ObfuscatedUiState.setIndex(Race.areaCursor, ObfuscatedUiState.getIndex(Race.trackCursor) / 4);
        }
        ObfuscatedUiState.startArrowTimer(scratch, step + 1 >> 1);
        if(hasMessage) {
          updateMessage(aState);
        }
        if(aState == 14) {
          Race.playerDrivers[row - 7] = (byte)ObfuscatedUiState.getIndex(Race.playerDriverCursor);
          advanceMenu(aState);
        }
      }
    }
    if(eventType == 3 && keyCode == 8) {
      ObfuscatedUiState.jumpTo(Race.playerDriverCursor, 8);
      int selected = ObfuscatedUiState.getSelectedIndex(slotRefs);
      Race.playerDrivers[selected - 7] = 8;
      advanceMenu(aState);
    } else {
      if(activate) {
        applyAction(aState);
      } else if(Controller.isDebugMode() && pressed && keyCode == 35) {
        int index = ObfuscatedUiState.getIndex(Race.areaCursor);
        if(aState == 2 || aState == 13) {
          Race.areaUnlocked[index] = true;
        } else if(aState == 8) {
          Race.cupUnlocked[ObfuscatedUiState.getIndex(Race.cupCursor)] = true;
        }
      }
    }
  }

  private static void commitSelection(int aState) {
    ObfuscatedUiState.updateScroll(slotRefs);
    if(aState == 14) {
      refreshSlots(aState);
    }
  }

  private static void refreshSlots(int aState) {
    int current = ObfuscatedUiState.getSelectedIndex(slotRefs) - 7;
    ObfuscatedUiState.enableAll(Race.playerDriverCursor);
    ObfuscatedUiState.jumpTo(Race.playerDriverCursor, Race.playerDrivers[current]);
    for(int slot = 0; slot < 6; ++slot) {
      if(slot != current) {
        byte tier;
        if((tier = Race.playerDrivers[slot]) < 8) {
          ObfuscatedUiState.setEnabled(Race.playerDriverCursor, tier, false);
        }
      }
    }
    advanceMenu(aState);
  }

  private static void applyAction(int aState) {
    int nextState = -1;
    int selected = ObfuscatedUiState.getSelectedIndex(slotRefs);
    switch(aState) {
      case 2: // '\002'
      case 8: // '\b'
      case 13: // '\r'
        int choice;
        if(!isFlagged(aState, choice = ObfuscatedUiState.getIndex(slotArray(1)))) {
          Game.dialogOpen = true;
        } else {
          if(aState == 8) {
            Race.cup = choice;
            Race.cupRace = 0;
            Race.area = Race.areaOf(Race.track = Race.cupTracks[Race.cup][Race.cupRace]);
            Race.engineClass = Race.cupEngineClasses[Race.cup][Race.cupRace];
            StateMachine.saveSaveData();
            nextState = 9;
          } else {
            Race.area = choice;
            Race.track = ObfuscatedUiState.getIndex(slotArray(0));
            Race.engineClass = ObfuscatedUiState.getIndex(Race.engineClassCursor);
            if(aState == 2) {
              nextState = 3;
            } else {
              nextState = 14;
            }
          }
        }
        break;
      case 6: // '\006'
        Race.carDrivers[0] = (byte)ObfuscatedUiState.getIndex(slotArray(5));
        nextState = 2;
        Race.pickRivalDrivers();
        break;
      case 7: // '\007'
        Race.carDrivers[0] = (byte)ObfuscatedUiState.getIndex(slotArray(5));
        Race.cupDrivers[0] = Race.carDrivers[0];
        Race.pickRivalDrivers();
        if(Race.mode == 4) {
          for(int slot = 0; slot < 6; ++slot) {
            Race.cupDrivers[slot] = Race.carDrivers[slot];
          }
        }
        nextState = 8;
        break;
      case 9: // '\t'
        if(selected == 4) {
          nextState = 10;
        } else if(selected == 3) {
          nextState = 3;
        } else if(selected == 6) {
          Game.hintsShown = true;
          Game.showScript(ResourceManager.getString(92), 154);
        }
        Race.area = Race.areaOf(Race.track);
        break;
      case 14: // '\016'
        if(countPlaced() >= 2) {
          // compact the placed tiers to the front of the list
          int count = 0;
          for(int slot = 0; slot < 6; ++slot) {
            if(Race.playerDrivers[slot] < 8) {
              if(count < slot) {
                Race.playerDrivers[count] = Race.playerDrivers[slot];
                Race.playerDrivers[slot] = -1;
              }
              count++;
            }
          }
          Race.startHotSeat(count);
          nextState = 3;
        }
    }
    if(nextState >= 0) {
      Controller.playSound(2, false);
      StateMachine.pushState(nextState);
    } else {
      Controller.playSound(1, true);
    }
  }

  private static int countPlaced() {
    int count = 0;
    for(int slot = 0; slot < 6; ++slot) {
      if(Race.playerDrivers[slot] < 8) {
        count++;
      }
    }
    return count;
  }

  public static void handlePointer(int aState, int eventType, int x, int y) {
    boolean pressed = eventType == 0;
    if(pressed) {
      int row;
      if((row = ObfuscatedUiState.findIndex(layoutState, 1, y)) == 3 || row == 5) {
        if(x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6) {
          handleKey(aState, 0, 50);
          return;
        }
      } else {
        if(row == 7) {
          if(x < (Screen.getViewWidth() >> 1) + 6 && x > (Screen.getViewWidth() >> 1) - 6) {
            handleKey(aState, 0, 56);
            return;
          }
        } else if(row == 2 && ObfuscatedUiState.abs(x - (Screen.getViewWidth() >> 1)) < ObfuscatedUiState.getGridWidth(slotObjects) >> 2) {
          if(PathHelper.isTouchEnabled() && (aState == 6 || aState == 7)) {
            Controller.onCarouselTap();
            return;
          }
        } else {
          int index;
          if((index = ObfuscatedUiState.hitTest(slotRefs, y)) >= 0) {
            int[] rowData;
            if(ObfuscatedUiState.getIndex(rowData = ObfuscatedUiState.getCursor(slotRefs)) == index) {
              int centerX = Screen.getViewWidth() >> 1;
              if((slotArray(index) == null || filledCount == 1) && ObfuscatedUiState.abs(x - centerX) < ObfuscatedUiState.getGridWidth(slotObjects) >> 1) {
                applyAction(aState);
                return;
              }
              if(aState == 2 && index == 0 && ObfuscatedUiState.abs(x - centerX) < ObfuscatedUiState.getGridWidth(slotObjects) >> 1) {
                applyAction(aState);
                return;
              }
              if(x < centerX - (ObfuscatedUiState.getGridWidth(slotObjects) >> 1) && x > centerX - (ObfuscatedUiState.getGridWidth(slotObjects) >> 1) - 13) {
                handleKey(aState, 0, 52);
                return;
              }
              if(x > centerX + (ObfuscatedUiState.getGridWidth(slotObjects) >> 1) && x < centerX + (ObfuscatedUiState.getGridWidth(slotObjects) >> 1) + 13) {
                handleKey(aState, 0, 54);
                return;
              }
            } else {
              int centerX = Screen.getViewWidth() >> 1;
              if(x > centerX - (ObfuscatedUiState.getGridWidth(slotObjects) >> 1) && x < centerX + (ObfuscatedUiState.getGridWidth(slotObjects) >> 1)) {
                ObfuscatedUiState.jumpTo(rowData, index);
                commitSelection(aState);
              }
            }
          }
        }
      }
    }
  }

  public static void resetPositions() {
    ObfuscatedUiState.stepScroll(slotRefs, Screen.getViewHeight() << 7);
    ObfuscatedUiState.decrementTimers(scratch);
    int selected;
    if(slotArray(selected = ObfuscatedUiState.getSelectedIndex(slotRefs)) != null) {
      ObfuscatedUiState.animateCursor(slotArray(selected));
    }
    ObfuscatedUiState.animateCursor(Race.cupCursor);
    ObfuscatedUiState.animateCursor(Race.areaCursor);
    if(hasMessage) {
      ObfuscatedUiState.scrollStep(messageLayout, 512, 8192);
    }
  }

  private static void updateMessage(int aState) {
    if(aState == 8) {
      appendMessage(96 + ObfuscatedUiState.getIndex(Race.cupCursor), false);
    } else {
      appendMessage(73 + ObfuscatedUiState.getIndex(Race.driverCursor), true);
    }
  }

  private static void appendMessage(int textId, boolean withHint) {
    ObfuscatedUiState.clearText(messageBox);
    StringBuffer buffer;
    (buffer = ObfuscatedUiState.getText(messageBox)).append(ResourceManager.getString(textId));
    if(withHint && PathHelper.isTouchEnabled()) {
      buffer.append('\n');
      buffer.append(ResourceManager.getString(81));
    }
    ObfuscatedUiState.replaceAll(buffer, "\\n", "\n");
    refreshMessage();
  }

  private static void refreshMessage() {
    ObfuscatedUiState.wrapText(messageBox, Screen.getViewWidth() - (Screen.getViewWidth() / 8));
    ObfuscatedUiState.setScrollLimit(messageLayout, ObfuscatedUiState.getTextWidth(messageBox), ObfuscatedUiState.getTextHeight(messageBox));
  }

  public static void render(int aState) {
    if(aState == 9) {
      ObfuscatedUiState.getCellRect(layoutState, rect, 0, 2);
      int centerY = rect[1] + (rect[3] >> 1);
      rect[0] = 0;
      rect[1] = 0;
      rect[2] = Screen.getViewWidth();
      rect[3] = Screen.getViewHeight();
      byte slotValue = Race.cupTracks[Race.cup][Race.cupRace];
      Hud.drawRound(Race.cup, rect, centerY);
      Hud.drawPlayers(Race.cup, rect, centerY, LevelFlow.tapCount, Race.cupResults[0], slotValue);
      ObfuscatedUiState.getCellRect(layoutState, rect, 0, 1);
      if(rect[3] > 0) {
        ObfuscatedUiState.drawScrollingText(1, statusText, rect, 0, 0, 4096, 8192, LevelFlow.tapCount);
      }
    } else {
      Hud.clearScreen();
      int state = aState;
      int[] counts;
      if(aState == 14) {
        counts = Race.playerDriverCursor;
      } else if(compactMode) {
        counts = Race.driverCursor;
      } else if(Race.mode == 4) {
        counts = Race.cupCursor;
      } else {
        counts = Race.areaCursor;
      }
      int position = ObfuscatedUiState.getSmoothPosition(counts);
      ObfuscatedUiState.getCellRect(layoutState, rect, 0, 2);
      int step = cellWidth + marginX;
      int span = (Screen.getViewWidth() + cellWidth >> 1) + 3;
      boolean wrap = ObfuscatedUiState.isWrapping(counts);
      int first = ObfuscatedUiState.firstVisible(counts, step, span, wrap);
      int last = ObfuscatedUiState.lastVisible(counts, step, span, wrap);
      int x = (Screen.getViewWidth() >> 1) + first * step - ObfuscatedUiState.fromFixed(position * step);
      if(compactMode || !compactMode) {
        while(first <= last) {
          int item = ObfuscatedUiState.floorMod(first, levelLimit);
          ObfuscatedUiState.getCellRect(layoutState, rect, 0, 2);
          int padding = 6 + marginY + 2;
          int height = ObfuscatedUiState.min(rect[3] - padding, cellHeight);
          rect[0] = x - (cellWidth >> 1);
          rect[2] = cellWidth;
          rect[1] += rect[3] - (height + padding) >> 1;
          rect[1] += marginY + 3;
          rect[3] = height;
          int focus = ObfuscatedUiState.max(8192 - ObfuscatedUiState.abs(position - (item << 13)), 0);
          System.arraycopy(rect, 0, tempRect, 0, 4);
          tempRect[1] += tempRect[3] + 3 - 29 + 2;
          ObfuscatedUiState.inflateAxis(tempRect, 3, 0);
          Hud.drawBar(tempRect, 1427);
          rect[1] -= ObfuscatedUiState.fromFixed(focus * marginY);
          ObfuscatedUiState.pushClip();
          ObfuscatedUiState.applyClip(rect);
          if(compactMode) {
            int color;
            if(ObfuscatedUiState.isEnabled(counts, item)) {
              color = ObfuscatedUiState.blendColor(214171, 3853297, focus >> 5);
            } else {
              color = 8947848;
            }
            Screen.setColor(color);
            ObfuscatedUiState.fillScreen();
            if(item != 8) {
              Screen.drawImage(1402 + item, rect[0], rect[1] - 10);
            }
          } else {
            int current = ObfuscatedUiState.getIndex(counts);
            int drawn = item;
            Hud.drawRound(drawn, rect, rect[3] >> 1);
            if(state != 8 && drawn == current) {
              int[] times = Race.bestPlaces[current];
              int frame = ObfuscatedUiState.getIndex(Race.trackCursor) % 4;
              Hud.drawPlayers(drawn, rect, rect[3] >> 1, LevelFlow.tapCount, times, frame);
            }
            int sprite = 0;
            if(!isFlagged(state, item)) {
              sprite = 1426;
            } else {
              int best;
              if(state == 8 && (best = Race.cupBestStanding[item]) > 0) {
                sprite = 1436 + best - 1;
              }
            }
            if(sprite > 0) {
              ObfuscatedUiState.drawImageAligned(sprite, rect, 0, 0, 7680, 512);
            }
          }
          ObfuscatedUiState.popClip();
          System.arraycopy(rect, 0, tempRect, 0, 4);
          ObfuscatedUiState.inflateRect(tempRect, 3);
          Hud.drawBoard(tempRect, 125, false);
          first++;
          x += step;
        }
      }
    }
    ObfuscatedUiState.getCellRect(layoutState, rect, 0, 0);
    ObfuscatedUiState.drawScrollingText(Hud.remapFont(6), titleText, rect, 0, 0, 4096, 0, LevelFlow.tapCount);
    ObfuscatedUiState.pushClip();
    ObfuscatedUiState.readViewport(slotRefs, rect);
    ObfuscatedUiState.applyClip(rect);
    int selected = ObfuscatedUiState.getSelectedIndex(slotRefs);
    for(int slot = 0; slot < 13; ++slot) {
      if(slotFilled[slot]) {
        ObfuscatedUiState.layoutCell(slotRefs, rect, slot, 0);
        Hud.drawSelection(rect, slot == selected);
        int[] values;
        if(slot == selected && (values = slotArray(slot)) != null) {
          int mask = ObfuscatedUiState.getNavMask(values) & 3;
          Hud.drawPieces(rect, mask, 0, 117, scratch);
        }
        int value;
        if(aState == 14) {
          value = Race.playerDrivers[slot - 7];
        } else {
          int[] slotValues;
          if((slotValues = slotArray(slot)) != null) {
            value = ObfuscatedUiState.getIndex(slotValues);
          } else {
            value = 0;
          }
        }
        // text id of the label: base id of the row plus the selected value
        int base;
        int labelId;
        switch(slot) {
          case 0:
            base = 12;
            labelId = base + value;
            break;
          case 1:
            base = 27;
            labelId = base + value;
            break;
          case 2:
            base = 1;
            labelId = base + value;
            break;
          case 3:
            base = 42;
            labelId = base + value;
            break;
          case 4:
            base = 45;
            labelId = base + value;
            break;
          case 5:
            base = 4;
            labelId = base + value;
            break;
          case 6:
            base = 47;
            labelId = base + value;
            break;
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
            if(value == 8) {
              labelId = 62;
            } else {
              base = 4;
              labelId = base + value;
            }
            break;
          default:
            labelId = 0;
        }
        int textId = labelId;
        ObfuscatedUiState.inflateAxis(rect, -5, 0);
        ObfuscatedUiState.drawScrollingText(1, ResourceManager.getString(textId), rect, 0, 0, 4096, 4096, LevelFlow.tapCount);
      }
    }
    ObfuscatedUiState.popClip();
    ObfuscatedUiState.getCellRect(layoutState, rect, 0, 6);
    if(hasMessage) {
      ObfuscatedUiState.computeViewRect(messageLayout, rect);
      if(rect[3] > 0) {
        ObfuscatedUiState.pushClip();
        int[] clip = ObfuscatedUiState.getViewport(messageLayout);
        Object object = null;
        ObfuscatedUiState.applyClip(clip);
        ObfuscatedUiState.drawLines(messageBox, rect[0], rect[1]);
        ObfuscatedUiState.popClip();
      }
    }
    int arrows;
    if(hasMessage) {
      ObfuscatedUiState.getCellRect(layoutState, rect, 0, 6);
      if(rect[3] > 0) {
        arrows = ObfuscatedUiState.computeEdgeMask(messageLayout) & 0xc;
      } else {
        arrows = 0;
      }
    } else {
      arrows = ObfuscatedUiState.getNavMask(ObfuscatedUiState.getCursor(slotRefs)) & 0xc;
      ObfuscatedUiState.getCellRect(layoutState, rect, 0, 4);
    }
    Hud.drawPieces(rect, arrows, 1, 117, scratch);
  }

  private static boolean isFlagged(int aState, int index) {
    return(aState == 8 ? Race.cupUnlocked : Race.areaUnlocked) [index];
  }

  private static int[] slotArray(int slot) {
    switch(slot) {
      case 0:
        return Race.trackCursor;
      case 1:
        if(Race.mode == 4) {
          return Race.cupCursor;
        }
        return Race.areaCursor;
      case 2:
        return Race.engineClassCursor;
      case 5:
        return Race.driverCursor;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        return Race.playerDriverCursor;
      case 3:
      case 4:
      case 6:
      default:
        return null;
    }
	}
}
