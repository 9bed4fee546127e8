/**
 * Drives a family of selection screens keyed by a state number: a carousel of cards across the
 * top, a list of up to 13 option rows below it and, in some states, a scrollable description text.
 * setupScreen picks the shown rows, card size and title, builds the list grid and then lays out an
 * eight-row vertical grid. It must run before the key, pointer, update and render methods, which
 * all read the static fields it fills. Key and pointer input move cursors kept in Race, and most
 * pointer taps become synthetic key presses so both share handleKey. applyAction writes the chosen
 * values into Race and pushes the next state.
 */
public final class DisplayLayout {

  /**
   * One column by eight rows: 0 title, 1 subtitle, 2 carousel, 3 and 5 tap strips above the list
   * and the message, 4 list, 6 message, 7 bottom strip.
   */
  private static int[][] layoutState;

  /**
   * Thirteen-row, one-column grid whose rows are the option slots; listView scrolls it and owns
   * the row cursor.
   */
  private static Object[] listGrid;
  private static Object[] listView;

  /**
   * Indices 0 and 1 flash for negative and positive horizontal steps, 2 and 3 for vertical ones,
   * matching the bit masks 3 and 0xc passed to Hud.drawArrows.
   */
  private static int[] arrowTimers = Util.newArrowTimers(4);
  /**
   * Scratch rectangles as {x, y, width, height}, shared by layout and render, so their contents
   * last only until the next getCellRect.
   */
  private static int[] rect = new int[4];
  private static int[] tempRect = new int[4];

  /**
   * Created only when hasMessage is set in setupScreen; every other use is guarded by hasMessage.
   */
  private static Object[] messageBox;
  private static int[][] messageLayout;

  private static int marginX;

  private static int marginY;

  /**
   * True in states 6, 7 and 14, where cards are driver portraits rather than rounds.
   */
  private static boolean driverCarousel;

  /**
   * True in states 6, 7 and 8; vertical keys then scroll the text instead of moving the row focus.
   */
  private static boolean hasMessage;

  private static int cellWidth;

  private static int cellHeight;

  private static String titleText;

  /**
   * Which of the 13 list rows are shown and focusable; cleared and rebuilt on every setupScreen.
   */
  private static boolean[] slotFilled = new boolean[13];
  /**
   * Number of distinct cards; card positions are wrapped into 0..carouselSize-1 when drawn.
   */
  private static int carouselSize;
  private static int maxLabelWidth;
  private static String statusText;
  /**
   * Font 1 height but never under 35, e.g. a 14-pixel font still gives 35-pixel rows.
   */
  private static int rowHeight;
  private static int filledCount;

  public static void setupScreen(int aState) {
    Hud.init();
    hasMessage = false;
    driverCarousel = false;
    for(int i = 0; i < 13; ++i) {
      slotFilled[i] = false;
    }
    switch(aState) {
      case 7:
      case 14:
        cellWidth = 92;
        cellHeight = 75;
        driverCarousel = true;
        if(aState == 14) {
          carouselSize = 9;
          // Hot-seat: slots from the current player count up to the sixth get driver value 8,
          // which render labels with string 62 and countPlayers skips.
          for(int i = Race.playerCount; i < 6; ++i) {
            Race.playerDrivers[i] = 8;
          }
          titleText = ResourceManager.getString(54);
          Util.jumpTo(Race.driverCursor, Race.playerDrivers[0]);
          // Rows 7 to 12 are the six player slots; row r edits Race.playerDrivers[r - 7].
          for(int slot = 0; slot < 6; ++slot) {
            slotFilled[slot + 7] = true;
          }
          break;
        }
        // State 7 reaches here and is set up like state 6: only the driver row 5 shows, while the
        // hidden engine class cursor is still reset to 1.
        carouselSize = 8;
        titleText = ResourceManager.getString(53);
        Util.jumpTo(Race.driverCursor, 0);
        hasMessage = true;
        slotFilled[5] = true;
        Util.jumpTo(slotArray(2), 1);
        break;
      case 6:
        cellWidth = 92;
        cellHeight = 75;
        driverCarousel = true;
        carouselSize = 8;
        titleText = ResourceManager.getString(53);
        Util.jumpTo(Race.driverCursor, 0);
        hasMessage = true;
        slotFilled[5] = true;
        Util.jumpTo(slotArray(2), 1);
        break;
      case 2:
      case 8:
      case 13:
        cellWidth = 160;
        cellHeight = 120;
        if(aState == 2) {
          titleText = ResourceManager.getString(55);
          slotFilled[0] = true;
          slotFilled[2] = true;
          carouselSize = 3;
        } else if(aState == 8) {
          titleText = ResourceManager.getString(56);
          slotFilled[1] = true;
          hasMessage = true;
          carouselSize = 9;
        } else {
          titleText = ResourceManager.getString(55);
          slotFilled[0] = true;
          carouselSize = 3;
        }
        break;
      case 9:
        // Cup intro: rows 3, 4 and 6 are menu entries with no value cursor; the subtitle joins the
        // track name, a label and the lap count.
        titleText = ResourceManager.getString(27 + Race.cup);
        slotFilled[3] = true;
        slotFilled[4] = true;
        slotFilled[6] = true;
        cellHeight = 90;
        StringBuffer buffer;
        Util.replaceAll(buffer = new StringBuffer("%0 - %1 %2"), "%0", ResourceManager.getString(12 + Race.track));
        Util.replaceAll(buffer, "%1", ResourceManager.getString(48));
        Util.replaceAllInt(buffer, "%2", Race.lapCount());
        statusText = buffer.toString();
    }
    int[][] cellGrid;
    // Spans on axis 1 start at zero so hidden rows take no space.
    Util.setSpanAll(cellGrid = Util.getCellGrid(listGrid = Util.newGrid(13, 1)), 1, 0);
    Util.attachCursor(listView = Util.newScrollView(listGrid));
    int[] rowData = Util.getCursor(listView);
    rowHeight = Util.max(Screen.getFontHeight(1), 35);
    int placed = 0;
    for(int slot = 0; slot < 13; ++slot) {
      if(slotFilled[slot]) {
        Util.setRowHeight(listGrid, slot, rowHeight);
        // Every shown row after the first gets a span of 2 at index slot << 1 of the cell grid,
        // e.g. slot 9 uses index 18; the first shown row gets none.
        if(placed != 0) {
          Util.setSpan(cellGrid, 1, slot << 1, 2);
        }
        placed = 1;
      }
      // Disabling hidden rows on the row cursor is what keeps focus on shown rows.
      Util.setEnabled(rowData, slot, slotFilled[slot]);
    }
    Util.stepWrapped(rowData, -1, 1);
    // Widest label in the string ranges starting at 4, 12 and 27, the bases render adds to driver,
    // track and cup values.
    maxLabelWidth = Util.max(Util.max(Util.maxStringWidth(1, 4, 8), Util.maxStringWidth(1, 12, 12)), Util.maxStringWidth(1, 27, 3));
    Util.recomputeOffsets(cellGrid);
    layoutState = Util.newGridState(1, 8);
    if(hasMessage) {
      messageBox = Util.newTextView(2);
      messageLayout = Util.newLayoutState();
      // The message must be filled before layoutScreen measures its height.
      updateMessage(aState);
    }
    // In hot-seat the focused slot's driver cursor must be positioned and other players' drivers
    // disabled before the first frame.
    if(aState == 14) {
      refreshSlots(aState);
    }
    layoutScreen(aState);
  }

  /**
   * Rebuilds the soft commands: an optional first one and a second that defaults to 5. handleKey
   * reads event type 3 with codes 0, 1 or 19 as activation and 8 as clearing a player slot.
   */
  public static void addCommands(int aState) {
    Controller.clearCommands();
    int firstCommand = -1;
    int secondCommand = 5;
    switch(aState) {
      case 6:
      case 7:
        firstCommand = 0;
        break;
      case 9:
        firstCommand = 0;
        secondCommand = 13;
        break;
      case 13:
        firstCommand = 0;
        break;
      case 14:
        // Command 19 is offered only with at least two chosen drivers; command 8 replaces 5 while
        // the focused slot holds a driver (index below 8).
        if(countPlayers() >= 2) {
          firstCommand = 19;
        }
        if(Util.getIndex(Race.playerDriverCursor) < 8) {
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

  /**
   * Sizes the layout rows for the current view. Example: a 240x320 view gives marginX 15 and
   * marginY 5, so 75-pixel cards ask for 75 + 6 + 5 + 2 = 88 pixels.
   */
  private static void layoutScreen(int aState) {
    marginX = Screen.getViewWidth() >> 4;
    marginY = Screen.getViewHeight() >> 6;
    filledCount = 0;
    for(int i = 0; i < 13; ++i) {
      if(slotFilled[i]) {
        filledCount++;
      }
    }
    Util.setSpan(layoutState, 0, 0, Screen.getViewWidth());
    Util.setSpanAll(layoutState, 1, 0);
    Util.setSpan(layoutState, 1, 0, Screen.getFontHeight(Hud.remapFont(6)));
    int subtitleHeight = aState == 9 ? Screen.getFontHeight(Hud.remapFont(1)) : 0;
    Util.setSpan(layoutState, 1, 1, subtitleHeight);
    Util.setSpan(layoutState, 1, 4, rowHeight);
    // 14-pixel strips go around the list when more than one row is shown, otherwise around the
    // message if there is one.
    if(filledCount > 1) {
      Util.setSpan(layoutState, 1, 3, 14);
      Util.setSpan(layoutState, 1, 7, 14);
    } else if(hasMessage) {
      Util.setSpan(layoutState, 1, 5, 14);
      Util.setSpan(layoutState, 1, 7, 14);
    } else {
      Util.setSpan(layoutState, 1, 7, -2);
    }
    int carouselHeight = cellHeight + 6 + marginY + 2;
    Util.setSpanLimited(layoutState, 1, 2, carouselHeight, Screen.getViewHeight());
    if(hasMessage) {
      Util.setSpanLimited(layoutState, 1, 6, Util.getTextHeight(messageBox), Screen.getViewHeight());
      // A text area shorter than one font 2 line drops the message and its strip; otherwise spare
      // height is split evenly between carousel and message.
      if(Util.getRowHeight(layoutState, 6) < Screen.getFontHeight(2)) {
        Util.setSpan(layoutState, 1, 6, 0);
        Util.setSpan(layoutState, 1, 5, 0);
        Util.setSpan(layoutState, 1, 7, -2);
      } else {
        Util.distributeWeighted(layoutState, 1, new byte[] { 0, 0, 1, 0, 0, 0, 1, 0 }, Screen.getViewHeight());
      }
    } else if(Util.getRowHeight(layoutState, 2) < carouselHeight) {
      Util.setSpan(layoutState, 1, 1, 0);
    }
    // Asked again because rows above may have shrunk; then the list grows toward its full height
    // and leftover space goes to carousel and bottom strip.
    Util.setSpanLimited(layoutState, 1, 2, carouselHeight, Screen.getViewHeight());
    Util.growTrack(layoutState, 1, 4, Util.getGridHeight(listGrid), Screen.getViewHeight());
    Util.distributeWeighted(layoutState, 1, new byte[] { 0, 0, 1, 0, 0, 0, 0, 1 }, Screen.getViewHeight());
    // Widest label plus 36 pixels, yet leaving 26 pixels of view: labels 100 wide on a 240 view
    // give 136, labels 200 wide give 214.
    Util.setFirstColumnWidth(listGrid, Util.min(maxLabelWidth + 26 + 10, Screen.getViewWidth() - 26));
    Util.recomputeOffsets(Util.getCellGrid(listGrid));
    Util.getCellRect(layoutState, rect, 0, 4);
    Util.layoutGrid(listView, rect);
    Util.updateScroll(listView);
    Util.syncOrigin(Util.getScrollLayout(listView));
    // The message is rewrapped for the new width before its viewport is set to row 6.
    if(hasMessage) {
      refreshMessage();
      Util.getCellRect(layoutState, rect, 0, 6);
      Util.setViewport(messageLayout, rect);
    }
  }

  /**
   * Event type 0 is a press and 3 a command; isPressOrRepeat decides which events move cursors.
   * Activation is key 53 on press or commands 0, 1 or 19.
   */
  public static void handleKey(int aState, int eventType, int keyCode) {
    boolean pressed = eventType == 0;
    boolean confirmed = eventType == 3 && (keyCode == 1 || keyCode == 0 || keyCode == 19);
    boolean activate = pressed && keyCode == 53 || confirmed;
    if(Util.isPressOrRepeat(eventType)) {
      int[] rowData = Util.getCursor(listView);
      int delta;
      if((delta = Util.keyToDeltaY(keyCode)) != 0) {
        // Scrolls by one font 1 line per step instead of moving the row focus.
        if(hasMessage) {
          Util.moveOrigin(messageLayout, delta * Screen.getFontHeight(1));
        } else if(Util.moveFocus(rowData, delta)) {
          // Timer index is delta + 5 >> 1, so -1 gives 2 and +1 gives 3; horizontal timers stop
          // because the focused row changed.
          Util.startArrowTimer(arrowTimers, delta + 5 >> 1);
          Util.stopArrowTimer(arrowTimers, 0);
          Util.stopArrowTimer(arrowTimers, 1);
          commitSelection(aState);
        }
      }
      int[] values;
      int row;
      int step;
      // Only rows with a value cursor react; rows 3, 4 and 6 have none.
      if((step = Util.keyToDeltaX(keyCode)) != 0 && (values = slotArray(row = Util.getIndex(rowData))) != null) {
        Util.moveFocus(values, step);
        // The area follows the track as track / 4, e.g. track 6 selects area 1.
        if(row == 0) {
          Util.setIndex(Race.areaCursor, Util.getIndex(Race.trackCursor) / 4);
        }
        // Timer index is step + 1 >> 1, so -1 gives 0 and +1 gives 1.
        Util.startArrowTimer(arrowTimers, step + 1 >> 1);
        if(hasMessage) {
          updateMessage(aState);
        }
        // The focused row is one of 7..12 here, so the driver is stored in that player's slot.
        if(aState == 14) {
          Race.playerDrivers[row - 7] = (byte)Util.getIndex(Race.playerDriverCursor);
          addCommands(aState);
        }
      }
    }
    // Command 8, offered only in state 14, empties the focused player slot.
    if(eventType == 3 && keyCode == 8) {
      Util.jumpTo(Race.playerDriverCursor, 8);
      int selected = Util.getSelectedIndex(listView);
      Race.playerDrivers[selected - 7] = 8;
      addCommands(aState);
    } else {
      if(activate) {
        applyAction(aState);
      } else if(Controller.isDebugMode() && pressed && keyCode == 35) {
        int index = Util.getIndex(Race.areaCursor);
        if(aState == 2 || aState == 13) {
          Race.areaUnlocked[index] = true;
        } else if(aState == 8) {
          Race.cupUnlocked[Util.getIndex(Race.cupCursor)] = true;
        }
      }
    }
  }

  /**
   * Runs after the focused row changes: scrolls it into view and, in hot-seat, reloads that slot's
   * driver cursor.
   */
  private static void commitSelection(int aState) {
    Util.updateScroll(listView);
    if(aState == 14) {
      refreshSlots(aState);
    }
  }

  /**
   * One cursor serves all six player rows, so it is pointed at the focused slot's driver and
   * drivers held by other slots are disabled; value 8 is never disabled, so any number of slots
   * may stay empty. The focused row must be 7..12.
   */
  private static void refreshSlots(int aState) {
    int current = Util.getSelectedIndex(listView) - 7;
    Util.enableAll(Race.playerDriverCursor);
    Util.jumpTo(Race.playerDriverCursor, Race.playerDrivers[current]);
    for(int slot = 0; slot < 6; ++slot) {
      if(slot != current) {
        byte tier;
        if((tier = Race.playerDrivers[slot]) < 8) {
          Util.setEnabled(Race.playerDriverCursor, tier, false);
        }
      }
    }
    addCommands(aState);
  }

  /**
   * Sound 2 plays when a state is pushed, sound 1 otherwise, e.g. on a locked pick or with too few
   * players.
   */
  private static void applyAction(int aState) {
    int nextState = -1;
    int selected = Util.getSelectedIndex(listView);
    switch(aState) {
      case 2:
      case 8:
      case 13:
        int choice;
        // Row 1 holds the area or cup; a locked pick only sets Game.lockedPicked and stays here.
        if(!isUnlocked(aState, choice = Util.getIndex(slotArray(1)))) {
          Game.lockedPicked = true;
        } else {
          // A cup starts at race 0: track, area and engine class come from the cup tables,
          // progress is saved, then state 9 shows the intro.
          if(aState == 8) {
            Race.cup = choice;
            Race.cupRace = 0;
            Race.area = Race.areaOf(Race.track = Race.cupTracks[Race.cup][Race.cupRace]);
            Race.engineClass = Race.cupEngineClasses[Race.cup][Race.cupRace];
            StateMachine.saveProgress();
            nextState = 9;
          } else {
            // Single race: state 2 goes on to 3, state 13 to hot-seat setup 14.
            Race.area = choice;
            Race.track = Util.getIndex(slotArray(0));
            Race.engineClass = Util.getIndex(Race.engineClassCursor);
            if(aState == 2) {
              nextState = 3;
            } else {
              nextState = 14;
            }
          }
        }
        break;
      case 6:
        Race.carDrivers[0] = (byte)Util.getIndex(slotArray(5));
        nextState = 2;
        Race.pickRivalDrivers();
        break;
      case 7:
        Race.carDrivers[0] = (byte)Util.getIndex(slotArray(5));
        Race.cupDrivers[0] = Race.carDrivers[0];
        Race.pickRivalDrivers();
        // In mode 4 the whole field from pickRivalDrivers becomes the cup line-up.
        if(Race.mode == 4) {
          for(int slot = 0; slot < 6; ++slot) {
            Race.cupDrivers[slot] = Race.carDrivers[slot];
          }
        }
        nextState = 8;
        break;
      case 9:
        // The area is re-derived from the track whichever row was chosen.
        if(selected == 4) {
          nextState = 10;
        } else if(selected == 3) {
          nextState = 3;
        } else if(selected == 6) {
          Game.confirmingQuit = true;
          Game.showScript(ResourceManager.getString(92), 154);
        }
        Race.area = Race.areaOf(Race.track);
        break;
      case 14:
        if(countPlayers() >= 2) {
          // move the chosen drivers to the front of the list
          int count = 0;
          // E.g. {8, 2, 8, 5, 8, 8} becomes {2, 5, 8, -1, 8, 8} with count 2; a moved entry leaves
          // -1 behind.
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

  private static int countPlayers() {
    int count = 0;
    for(int slot = 0; slot < 6; ++slot) {
      if(Race.playerDrivers[slot] < 8) {
        count++;
      }
    }
    return count;
  }

  /**
   * Only presses are handled; rows come from layoutState by y, horizontal tests are relative to
   * the view centre.
   */
  public static void handlePointer(int aState, int eventType, int x, int y) {
    boolean pressed = eventType == 0;
    if(pressed) {
      int row;
      // A tap within 6 pixels of centre acts as key 50 in rows 3 and 5 and as key 56 in row 7.
      if((row = Util.findIndex(layoutState, 1, y)) == 3 || row == 5) {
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
        } else if(row == 2 && Util.abs(x - (Screen.getViewWidth() >> 1)) < Util.getGridWidth(listGrid) >> 2) {
          if(PageOwner.isTouchEnabled() && (aState == 6 || aState == 7)) {
            Controller.onCarouselTap();
            return;
          }
        } else {
          int index;
          if((index = Util.hitTest(listView, y)) >= 0) {
            int[] rowData;
            if(Util.getIndex(rowData = Util.getCursor(listView)) == index) {
              int centerX = Screen.getViewWidth() >> 1;
              // On the focused row, a tap inside the list width activates if the row has no value
              // cursor or is the only shown row, and on the state 2 track row.
              if((slotArray(index) == null || filledCount == 1) && Util.abs(x - centerX) < Util.getGridWidth(listGrid) >> 1) {
                applyAction(aState);
                return;
              }
              if(aState == 2 && index == 0 && Util.abs(x - centerX) < Util.getGridWidth(listGrid) >> 1) {
                applyAction(aState);
                return;
              }
              // 13-pixel bands just outside the list edges step the value; a 200-wide list on a
              // 240 view puts the left band at x 8..19.
              if(x < centerX - (Util.getGridWidth(listGrid) >> 1) && x > centerX - (Util.getGridWidth(listGrid) >> 1) - 13) {
                handleKey(aState, 0, 52);
                return;
              }
              if(x > centerX + (Util.getGridWidth(listGrid) >> 1) && x < centerX + (Util.getGridWidth(listGrid) >> 1) + 13) {
                handleKey(aState, 0, 54);
                return;
              }
            } else {
              // Tapping another row inside the list width moves focus there.
              int centerX = Screen.getViewWidth() >> 1;
              if(x > centerX - (Util.getGridWidth(listGrid) >> 1) && x < centerX + (Util.getGridWidth(listGrid) >> 1)) {
                Util.jumpTo(rowData, index);
                commitSelection(aState);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Per frame; the cup and area cursors animate every frame because the carousel may draw from
   * them.
   */
  public static void updateScreen() {
    Util.stepScroll(listView, Screen.getViewHeight() << 7);
    Util.decrementTimers(arrowTimers);
    int selected;
    if(slotArray(selected = Util.getSelectedIndex(listView)) != null) {
      Util.animateCursor(slotArray(selected));
    }
    Util.animateCursor(Race.cupCursor);
    Util.animateCursor(Race.areaCursor);
    if(hasMessage) {
      Util.scrollStep(messageLayout, 512, 8192);
    }
  }

  /**
   * State 8 shows text 96 + cup index; others text 73 + driver index with a touch hint.
   */
  private static void updateMessage(int aState) {
    if(aState == 8) {
      setMessage(96 + Util.getIndex(Race.cupCursor), false);
    } else {
      setMessage(73 + Util.getIndex(Race.driverCursor), true);
    }
  }

  private static void setMessage(int textId, boolean withHint) {
    Util.clearText(messageBox);
    StringBuffer buffer;
    (buffer = Util.getText(messageBox)).append(ResourceManager.getString(textId));
    if(withHint && PageOwner.isTouchEnabled()) {
      buffer.append('\n');
      buffer.append(ResourceManager.getString(81));
    }
    // Two-character backslash-n sequences in the strings become real line breaks.
    Util.replaceAll(buffer, "\\n", "\n");
    refreshMessage();
  }

  private static void refreshMessage() {
    // Seven eighths of the width, e.g. 240 gives 210; scroll bounds follow the wrapped size.
    Util.wrapText(messageBox, Screen.getViewWidth() - (Screen.getViewWidth() / 8));
    Util.setScrollLimit(messageLayout, Util.getTextWidth(messageBox), Util.getTextHeight(messageBox));
  }

  public static void render(int aState) {
    if(aState == 9) {
      // The round is drawn full-screen, centred vertically on the carousel row.
      Util.getCellRect(layoutState, rect, 0, 2);
      int centerY = rect[1] + (rect[3] >> 1);
      rect[0] = 0;
      rect[1] = 0;
      rect[2] = Screen.getViewWidth();
      rect[3] = Screen.getViewHeight();
      byte slotValue = Race.cupTracks[Race.cup][Race.cupRace];
      Hud.drawRound(Race.cup, rect, centerY);
      Hud.drawMedals(Race.cup, rect, centerY, LevelFlow.idleTime, Race.cupResults[0], slotValue);
      Util.getCellRect(layoutState, rect, 0, 1);
      if(rect[3] > 0) {
        Util.drawScrollingText(1, statusText, rect, 0, 0, 4096, 8192, LevelFlow.idleTime);
      }
    } else {
      Hud.clearScreen();
      int[] counts;
      if(aState == 14) {
        counts = Race.playerDriverCursor;
      } else if(driverCarousel) {
        counts = Race.driverCursor;
      } else if(Race.mode == 4) {
        counts = Race.cupCursor;
      } else {
        counts = Race.areaCursor;
      }
      // Fixed point with card i centred at i << 13, so 8192 is one card; step is the pixel
      // distance between card centres.
      int position = Util.getSmoothPosition(counts);
      Util.getCellRect(layoutState, rect, 0, 2);
      int step = cellWidth + marginX;
      int span = (Screen.getViewWidth() + cellWidth >> 1) + 3;
      boolean wrap = Util.isWrapping(counts);
      int first = Util.firstVisible(counts, step, span, wrap);
      int last = Util.lastVisible(counts, step, span, wrap);
      int x = (Screen.getViewWidth() >> 1) + first * step - Util.fromFixed(position * step);
      if(driverCarousel || !driverCarousel) {
        while(first <= last) {
          // first and last may pass the ends when wrapping; floorMod maps them back to a card.
          int item = Util.floorMod(first, carouselSize);
          Util.getCellRect(layoutState, rect, 0, 2);
          int padding = 6 + marginY + 2;
          int height = Util.min(rect[3] - padding, cellHeight);
          rect[0] = x - (cellWidth >> 1);
          rect[2] = cellWidth;
          rect[1] += rect[3] - (height + padding) >> 1;
          rect[1] += marginY + 3;
          rect[3] = height;
          // 8192 at centre, 0 a card away: position 20480 gives card 2 a focus of 4096.
          int focus = Util.max(8192 - Util.abs(position - (item << 13)), 0);
          System.arraycopy(rect, 0, tempRect, 0, 4);
          tempRect[1] += tempRect[3] + 3 - 29 + 2;
          Util.inflateAxis(tempRect, 3, 0);
          Hud.drawBar(tempRect, 1427);
          // The bar above was drawn first, so only the card rises by focus times marginY.
          rect[1] -= Util.fromFixed(focus * marginY);
          Util.pushClip();
          Util.applyClip(rect);
          if(driverCarousel) {
            int color;
            if(Util.isEnabled(counts, item)) {
              // focus >> 5 is a 0..256 blend weight; disabled drivers get a fixed color.
              color = Util.blendColor(214171, 3853297, focus >> 5);
            } else {
              color = 8947848;
            }
            Screen.setColor(color);
            Util.fillScreen();
            // Driver 8 is the empty slot and has no portrait.
            if(item != 8) {
              Screen.drawImage(1402 + item, rect[0], rect[1] - 10);
            }
          } else {
            int current = Util.getIndex(counts);
            Hud.drawRound(item, rect, rect[3] >> 1);
            if(aState != 8 && item == current) {
              int[] times = Race.bestPlaces[current];
              // The track's place within its area, 0..3.
              int frame = Util.getIndex(Race.trackCursor) % 4;
              Hud.drawMedals(item, rect, rect[3] >> 1, LevelFlow.idleTime, times, frame);
            }
            int sprite = 0;
            if(!isUnlocked(aState, item)) {
              sprite = 1426;
            } else {
              int best;
              if(aState == 8 && (best = Race.cupBestStanding[item]) > 0) {
                // Best standing 1 maps to sprite 1436.
                sprite = 1436 + best - 1;
              }
            }
            if(sprite > 0) {
              Util.drawImageAligned(sprite, rect, 0, 0, 7680, 512);
            }
          }
          Util.popClip();
          System.arraycopy(rect, 0, tempRect, 0, 4);
          Util.inflateRect(tempRect, 3);
          Hud.drawBoard(tempRect, 125, false);
          first++;
          x += step;
        }
      }
    }
    Util.getCellRect(layoutState, rect, 0, 0);
    Util.drawScrollingText(Hud.remapFont(6), titleText, rect, 0, 0, 4096, 0, LevelFlow.idleTime);
    Util.pushClip();
    Util.readViewport(listView, rect);
    Util.applyClip(rect);
    int selected = Util.getSelectedIndex(listView);
    for(int slot = 0; slot < 13; ++slot) {
      if(slotFilled[slot]) {
        Util.layoutCell(listView, rect, slot, 0);
        Hud.drawSelection(rect, slot == selected);
        int[] values;
        if(slot == selected && (values = slotArray(slot)) != null) {
          int mask = Util.getNavMask(values) & 3;
          Hud.drawArrows(rect, mask, 0, 117, arrowTimers);
        }
        int value;
        // Player rows read the stored slot value, since one cursor serves all six rows.
        if(aState == 14) {
          value = Race.playerDrivers[slot - 7];
        } else {
          int[] slotValues;
          if((slotValues = slotArray(slot)) != null) {
            value = Util.getIndex(slotValues);
          } else {
            value = 0;
          }
        }
        // text id of the label: base id of the row plus the selected value
        int base;
        int labelId;
        // E.g. row 0 with track 3 gives string 15; a player row holding 8 shows string 62.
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
        Util.inflateAxis(rect, -5, 0);
        Util.drawScrollingText(1, ResourceManager.getString(labelId), rect, 0, 0, 4096, 4096, LevelFlow.idleTime);
      }
    }
    Util.popClip();
    Util.getCellRect(layoutState, rect, 0, 6);
    if(hasMessage) {
      Util.computeViewRect(messageLayout, rect);
      if(rect[3] > 0) {
        Util.pushClip();
        int[] clip = Util.getViewport(messageLayout);
        Util.applyClip(clip);
        Util.drawLines(messageBox, rect[0], rect[1]);
        Util.popClip();
      }
    }
    int arrows;
    // Vertical arrows follow the message edges when a message exists, else the list's navigation
    // mask, keeping bits 0xc.
    if(hasMessage) {
      Util.getCellRect(layoutState, rect, 0, 6);
      if(rect[3] > 0) {
        arrows = Util.computeEdgeMask(messageLayout) & 0xc;
      } else {
        arrows = 0;
      }
    } else {
      arrows = Util.getNavMask(Util.getCursor(listView)) & 0xc;
      Util.getCellRect(layoutState, rect, 0, 4);
    }
    Hud.drawArrows(rect, arrows, 1, 117, arrowTimers);
  }

  /**
   * State 8 reads the cup table, every other state the area table.
   */
  private static boolean isUnlocked(int aState, int index) {
    return(aState == 8 ? Race.cupUnlocked : Race.areaUnlocked) [index];
  }

  /**
   * Maps a list row to the Race cursor its horizontal keys change; null rows get no arrows and
   * label value 0.
   */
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
