public final class Util {

  /* ── Icon of the display panel: [imageId, width, height] ───────────────── */

  private static int[] iconMetrics = new int[3];

  /* ── Layout geometry scratch: int[x, y, w, h] ──────────────────────────── */

  private static int[] tmpRect = new int[4];

  /** Second scratch rect [x, y, w, h]. */
  private static int[] scratchRect = new int[4];

  /* ── Animation state ───────────────────────────────────────────────────── */

  /** Arrow timers: set to 10 when a scroll key is handled, counted down each frame. */
  private static int[] arrowTimers = new int[4];

  /* ── List hit-test scratch ─────────────────────────────────────────────── */

  private static int[] hitRect = new int[4];

  /* ── Screen clip stack ─────────────────────────────────────────────────── */

  private static int clipDepth;

  /** Clip stack: each entry is [x, y, width, height]. */
  private static int[][] clipStack = new int[8][4];

  /** Sine of the four quarter turns. */
  private static final int[] sinTable = {0, 1, 0, -1};

  /* ── Per-type resource flags ───────────────────────────────────────────── */

  /** Bit sets of the resources in use, one per type. */
  private static int[][] usedFlags = new int[6][];

  /** Bit sets of the loaded resources, parallel to usedFlags. */
  private static int[][] loadedFlags = new int[6][];

  /* ── Per-type constants ────────────────────────────────────────────────── */

  /** Maximum number of loads per type in one call of loadUsed. */
  private static final int[] stepLimits = {1, 100, 10, 10, 1, 1};

  /** Slot count per type. */
  private static final int[] capacities = {20, 120, 1444, 19, 7, 3};

  /** Allocates a four-element int array; the argument is ignored. */
  public static int[] newArrowTimers(int size) {
    return new int[4];
  }

  /** Decrements every positive element of the array by one. */
  public static void decrementTimers(int[] arr) {
    int i = arr.length;
    while (i-- > 0) {
      if (arr[i] > 0) {
        arr[i]--;
      }
    }
  }

  /** Set the element at the given index to 10. */
  public static void startArrowTimer(int[] arr, int index) {
    arr[index] = 10;
  }

  /** Set the element at the given index to 0. */
  public static void stopArrowTimer(int[] arr, int index) {
    arr[index] = 0;
  }

  /** Returns true if the element at the given index is greater than 0. */
  public static boolean isArrowTimerRunning(int[] arr, int index) {
    return arr[index] > 0;
  }

  /**
   * Builds a 3x3 frame grid with 17-pixel borders. Content is inset 6 pixels, plus Hud.scale on
   * each side horizontally. The text is wrapped to that width, and a column of padding, icon,
   * padding, text and padding sets the scroll extent.
   */
  private static void layoutDisplay(Object[] state) {
    int[] rect = (int[]) state[1];
    int[][] gridLayout = (int[][]) state[2];
    setSpan(gridLayout, 0, 0, 17);
    setSpan(gridLayout, 0, 2, 17);
    setSpan(gridLayout, 1, 0, 17);
    setSpan(gridLayout, 1, 2, 17);
    setSpan(gridLayout, 0, 1, rect[2] - 34);
    setSpan(gridLayout, 1, 1, rect[3] - 34);
    setOrigin(gridLayout, rect[0], rect[1]);
    recomputeOffsets(gridLayout);
    int[] innerRect = tmpRect;
    innerRect[0] = rect[0] + 6;
    innerRect[1] = rect[1] + 6;
    innerRect[2] = rect[2] - 12;
    innerRect[3] = rect[3] - 12;
    int panelScale = Hud.scale;
    scratchRect[0] = innerRect[0] + panelScale;
    scratchRect[1] = innerRect[1];
    scratchRect[2] = innerRect[2] - (panelScale << 1);
    scratchRect[3] = innerRect[3];
    int contentW = scratchRect[2];
    int contentH = scratchRect[3];
    wrapText((Object[]) state[0], contentW);
    int textHeight = getTextHeight((Object[]) state[0]);

    int[][] verticalSplitLayout = (int[][]) state[4];
    int[][] menuLayout = (int[][]) state[3];
    setViewport(menuLayout, scratchRect);
    int panelPadding = Hud.scale;
    setSpan(verticalSplitLayout, 0, 0, contentW);
    setSpan(verticalSplitLayout, 1, 0, panelPadding);
    setSpan(verticalSplitLayout, 1, 1, iconMetrics[2]);
    setSpan(verticalSplitLayout, 1, 2, panelPadding);
    setSpan(verticalSplitLayout, 1, 3, textHeight);
    setSpan(verticalSplitLayout, 1, 4, panelPadding);
    // Leftover height is shared evenly between the icon row and the text row.
    byte[] rowWeights = {0, 2, 0, 2, 0};
    distributeWeighted(verticalSplitLayout, 1, rowWeights, contentH);
    recomputeOffsets(verticalSplitLayout);
    // [1][3] is the grid's total height, not row 3.
    int menuH = verticalSplitLayout[1][3];
    setScrollLimit(menuLayout, contentW, menuH);
  }

  private static void copyRectAndLayout(Object[] state, int[] rect) {
    System.arraycopy(rect, 0, state[1], 0, 4);
    layoutDisplay(state);
  }

  /**
   * Create a display panel showing an icon above a wrapped text.
   *
   * @param text   text to display
   * @param rect   bounds rect [x, y, w, h]
   * @param iconId icon image ID
   * @return [0] text view, [1] rect, [2] frame grid, [3] scroll layout, [4] content grid
   */
  public static Object[] createDisplay(String text, int[] rect, int iconId) {
    Object[] state = new Object[5];
    // The icon metrics are static and shared, so drawDisplay always draws the icon of the display
    // created last.
    iconMetrics[0] = iconId;
    iconMetrics[1] = Screen.getImageWidth(iconId);
    iconMetrics[2] = Screen.getImageHeight(iconId);
    Object[] textView = newTextView(2);
    state[0] = textView;
    state[1] = new int[4];
    state[2] = newGridState(3, 3);
    state[3] = newLayoutState();
    state[4] = newGridState(1, 5);
    // Lays out once before the text is added and twice after it. setViewport and setScrollLimit
    // reset the scroll position each time.
    copyRectAndLayout(state, rect);
    ((StringBuffer) textView[1]).append(text);
    layoutDisplay(state);
    copyRectAndLayout(state, rect);
    return state;
  }

  /**
   * For event types 0 and 2, scrolls the display by one line in the direction of the key
   * and starts the matching arrow timer.
   */
  public static void scrollByKey(Object[] display, int action, int keyCode) {
    if (isPressOrRepeat(action)) {
      moveOrigin((int[][]) display[3], keyToDeltaY(keyCode) * Screen.getFontHeight(2));
      int delta = keyToDeltaY(keyCode);
      if (delta != 0) {
        // (delta + 5) >> 1 gives 2 for up and 3 for down, matching the order of the vertical bits
        // of computeEdgeMask.
        arrowTimers[delta + 5 >> 1] = 10;
      }
    }
  }

  public static void drawDisplay(Object[] state) {
    int[] rect = (int[]) state[1];
    Screen.setColor(158141);
    int[] rectCopy = tmpRect;
    System.arraycopy(rect, 0, rectCopy, 0, 4);
    inflateRect(rectCopy, -3);
    fillRect(rectCopy);
    Hud.drawBoard(rect, 125, false);
    int[][] localVerticalLayout = (int[][]) state[4];
    int[][] localNotificationLayout = (int[][]) state[3];
    // Icon and text are clipped to the scroll viewport, and the full screen clip is restored
    // afterwards.
    int[] notificationClip = localNotificationLayout[3];
    Screen.setClip(notificationClip[0], notificationClip[1], notificationClip[2], notificationClip[3]);
    computeViewRect(localNotificationLayout, tmpRect);
    setOrigin(localVerticalLayout, tmpRect[0], tmpRect[1]);
    getCellRect(localVerticalLayout, scratchRect, 0, 1);
    // Horizontal centring uses the stored icon width, while vertical centring reads the image
    // height again.
    Screen.drawImage(iconMetrics[0], scratchRect[0] + (scratchRect[2] - iconMetrics[1] >> 1), scratchRect[1] + (scratchRect[3] - Screen.getImageHeight(iconMetrics[0]) >> 1));
    Object[] textView = (Object[]) state[0];
    getCellRect(localVerticalLayout, scratchRect, 0, 3);
    Hud.drawList(2, textView, scratchRect, 4096, 16777215, 0);
    Screen.setClip(0, 0, Screen.getViewWidth(), Screen.getViewHeight());
    int[][] notificationLayout = (int[][]) state[3];
    int contentH = getTextHeight((Object[]) state[0]) + iconMetrics[2];
    // Arrows appear only when icon and text are taller than the viewport; & 12 keeps the vertical
    // directions.
    if (contentH > notificationLayout[3][3]) {
      int[][] menu = (int[][]) state[3];
      int edgeSide = computeEdgeMask(menu) & 12;
      int[] paintRect = tmpRect;
      System.arraycopy(rect, 0, paintRect, 0, 4);
      inflateRect(paintRect, -3);
      Hud.drawArrowsFlush(paintRect, edgeSide, arrowTimers);
    }
  }

  /** Advances the display's scrolling and counts down the arrow timers. */
  public static void tickDisplay(Object[] display) {
    scrollStep((int[][]) display[3], 512, 8192);
    decrementTimers(arrowTimers);
  }

  /** Returns the scroll layout of a list view. */
  public static int[][] getScrollLayout(Object[] view) {
    return (int[][]) view[1];
  }

  /**
   * Hit-test a y coordinate against the rows of a list view.
   *
   * @return the row index, or -1 if the coordinate is outside the viewport or on a separator
   */
  public static int hitTest(Object[] view, int y) {
    int[][] layout = (int[][]) view[1];
    int[] viewport = layout[3];
    // A coordinate outside the viewport hits nothing, even where a scrolled row lies.
    if (y >= viewport[1] && y < viewport[1] + viewport[3]) {
      computeViewRect(layout, hitRect);
      Object[] grid = (Object[]) view[0];
      setGridOrigin(grid, hitRect[0], hitRect[1]);
      int idx = findIndex((int[][]) grid[3], 1, y);
      // Tracks alternate separator, row, separator: odd index 2r + 1 is row r, and even indices
      // are separators. -1 % 2 is -1, hence the separate negative test.
      if (idx % 2 == 0 | idx < 0) return -1;
      return idx >> 1;
    }
    return -1;
  }

  /** Returns the cursor of a list view. */
  public static int[] getCursor(Object[] view) {
    return (int[]) view[2];
  }

  /** Scrolls a list view so that the selected row is centred, within the scroll bounds. */
  public static void updateScroll(Object[] view) {
    Object[] grid = (Object[]) view[0];
    // With no rows there is nothing to centre on.
    if (((int[]) grid[0])[0] <= 0) return;
    setGridOrigin(grid, 0, 0);
    readRowRect(grid, hitRect, ((int[]) view[2])[1]);
    int[] rect = hitRect;
    int cx = rect[0] + (rect[2] >> 1);
    int cy = rect[1] + (rect[3] >> 1);
    int[][] layout = (int[][]) view[1];
    // Precedence gives (cx - width / 2) << 13, a fixed-point offset that is then clamped to the
    // scroll bounds.
    layout[1][0] = cx - (layout[3][2] >> 1) << 13;
    layout[1][1] = cy - (layout[3][3] >> 1) << 13;
    clampVec(layout[1], layout[2]);
  }

  /**
   * Create a list view: [0] = grid, [1] = scroll layout, [2] = cursor (unset), [3] = unused.
   */
  public static Object[] newScrollView(Object[] grid) {
    Object[] result = new Object[4];
    result[0] = grid;
    result[1] = newLayoutState();
    return result;
  }

  /** Attach a cursor sized to the grid's row count to the list view. */
  public static Object[] attachCursor(Object[] view) {
    int count = ((int[]) ((Object[]) view[0])[0])[0];
    view[2] = newCursor(count);
    return view;
  }

  /** Copy the viewport rect of a list view into the destination rect. */
  public static void readViewport(Object[] view, int[] rect) {
    System.arraycopy(((int[][]) view[1])[3], 0, rect, 0, 4);
  }

  /** Get the on-screen rect of the cell at the given row and column. */
  public static void layoutCell(Object[] view, int[] rect, int row, int col) {
    computeViewRect((int[][]) view[1], hitRect);
    Object[] grid = (Object[]) view[0];
    setGridOrigin(grid, hitRect[0], hitRect[1]);
    int[][] gridState = (int[][]) grid[3];
    getCellRect(gridState, rect, (col << 1) + 1, (row << 1) + 1);
  }

  /** Get the on-screen rect of the given row. */
  public static void layoutRowRect(Object[] view, int[] rect, int row) {
    computeViewRect((int[][]) view[1], hitRect);
    Object[] grid = (Object[]) view[0];
    setGridOrigin(grid, hitRect[0], hitRect[1]);
    readRowRect(grid, rect, row);
  }

  /**
   * Lay out a list view inside the given rect: sets the viewport, distributes the weighted
   * rows and columns and updates the scroll extent.
   */
  public static void layoutGrid(Object[] view, int[] rect) {
    int[][] layout = (int[][]) view[1];
    setViewport(layout, rect);
    Object[] grid = (Object[]) view[0];
    int cellW = rect[2];
    int cellH = rect[3];
    int[][] gridState = (int[][]) grid[3];
    // A null weight array leaves that axis's spans as they were set.
    int[] rowWeights = (int[]) grid[1];
    if (rowWeights != null) {
      distributeByWeights(gridState, 1, cellH, rowWeights);
    }
    int[] colWeights = (int[]) grid[2];
    if (colWeights != null) {
      distributeByWeights(gridState, 0, cellW, colWeights);
    }
    recomputeOffsets(gridState);
    int w = getGridWidth(grid);
    int h = getGridHeight(grid);
    setScrollLimit(layout, w, h);
  }

  /** Advance the scrolling of a list view; returns false when it is at rest. */
  public static boolean stepScroll(Object[] view, int step) {
    int[][] layout = (int[][]) view[1];
    return scrollStep(layout, 512, step);
  }

  /**
   * Get the selected row of a list view.
   *
   * @return selected index, or -1 if the view has no cursor
   */
  public static int getSelectedIndex(Object[] view) {
    int[] sel = (int[]) view[2];
    if (sel == null) return -1;
    return sel[1];
  }

  /** Returns the grid state of a grid. */
  public static int[][] getCellGrid(Object[] grid) {
    return (int[][]) grid[3];
  }

  /** Set the origin of a grid. */
  public static void setGridOrigin(Object[] grid, int x, int y) {
    setOrigin((int[][]) grid[3], x, y);
  }

  /** Row count of a grid. */
  private static int getRows(Object[] grid) {
    return ((int[]) grid[0])[0];
  }

  /** Get the rect of the given row of a grid. */
  public static void readRowRect(Object[] grid, int[] rect, int row) {
    getRowRect((int[][]) grid[3], rect, (row << 1) + 1);
  }

  /**
   * Create a grid with separator tracks between the cells.
   *
   * @return [0] = {rows, columns, separator, 0}, [1] = row weights, [2] = column weights, [3] = grid state
   */
  public static Object[] newGrid(int rows, int columns) {
    Object[] grid = new Object[4];
    int[] packed = new int[] { rows, columns, 0, 0 };
    grid[0] = packed;
    // Each axis has 2n + 1 tracks so that every cell sits between two separators.
    int cols = (columns << 1) + 1;
    int cells = (rows << 1) + 1;
    grid[3] = newGridState(cols, cells);
    return grid;
  }

  /** Set every row of the grid to a height of 39. */
  public static void resetRowHeights(Object[] grid, int ignored) {
    int rc = getRows(grid);
    int[][] gridState = (int[][]) grid[3];
    while (rc-- > 0) {
      setSpan(gridState, 1, (rc << 1) + 1, 39);
    }
  }

  /** Column count of a grid. */
  private static int getColumns(Object[] grid) {
    return ((int[]) grid[0])[1];
  }

  /** Set all separator tracks of the grid to 2. */
  public static void setSeparators(Object[] grid, int ignored) {
    ((int[]) grid[0])[2] = 2;
    int[][] gridState = (int[][]) grid[3];
    int numRows = getRows(grid);
    int numCols = getColumns(grid);
    // Separators are the even indices 0 to 2n, which gives n + 1 of them per axis.
    for (int j = 0; j <= numRows; j++) {
      setSpan(gridState, 1, j << 1, 2);
    }
    for (int i = 0; i <= numCols; i++) {
      setSpan(gridState, 0, i << 1, 2);
    }
    recomputeOffsets(gridState);
  }

  /** Set every column of the grid to a width of 0. */
  public static void clearColumnWidths(Object[] grid, int ignored) {
    int c = getColumns(grid);
    int[][] gridState = (int[][]) grid[3];
    while (c-- > 0) {
      setSpan(gridState, 0, (c << 1) + 1, 0);
    }
  }

  public static int getGridWidth(Object[] grid) {
    return ((int[][]) grid[3])[1][2];
  }

  public static int getGridHeight(Object[] grid) {
    return ((int[][]) grid[3])[1][3];
  }

  public static void setRowHeight(Object[] grid, int row, int height) {
    int[][] gridState = (int[][]) grid[3];
    setSpan(gridState, 1, (row << 1) + 1, height);
  }

  /** Set the width of the first column. */
  public static void setFirstColumnWidth(Object[] grid, int width) {
    setSpan((int[][]) grid[3], 0, 1, width);
  }

  /**
   * Grow the given column to at least minW and the given row to at least 39,
   * without recomputing offsets.
   */
  public static void ensureMinSpan(Object[] grid, int row, int col, int minW, int minH) {
    int[][] rGrid = (int[][]) grid[3];
    int rowIdx = (row << 1) + 1;
    int colIdx = (col << 1) + 1;
    if (rGrid[2][colIdx] < minW) {
      rGrid[2][colIdx] = minW;
    }
    // minH is not used; the row always grows to at least 39.
    if (rGrid[3][rowIdx] < 39) {
      rGrid[3][rowIdx] = 39;
    }
  }

  /**
   * Create a ring buffer of 16 entries of 4 ints; the argument is ignored.
   *
   * @return [0] = read index, [1] = write index, [2] = entry size, [3] = entry count, data from [4]
   */
  public static int[] newRing(int ignored) {
    // 68 = 4 header ints + 16 entries of 4 ints.
    int[] result = new int[68];
    result[2] = 4;
    result[3] = 16;
    return result;
  }

  /** Empty the ring buffer. */
  public static void clearRing(int[] ring) {
    // Empty means the read index equals the write index.
    ring[0] = ring[1];
  }

  /** Remove the oldest entry of the ring buffer into buf; false if it is empty. */
  public static boolean popRing(int[] ring, int[] buf) {
    if (ring[0] != ring[1]) {
      System.arraycopy(ring, 4 + ring[0] * ring[2], buf, 0, ring[2]);
      ring[0] = (ring[0] + 1) % ring[3];
      return true;
    }
    return false;
  }

  /** Add an entry to the ring buffer; false if it is full. */
  public static boolean pushRing(int[] ring, int[] buf) {
    int nextRe = (ring[1] + 1) % ring[3];
    // One entry always stays free so that full and empty can be told apart; at most 15 of the 16
    // entries hold data.
    if (ring[0] != nextRe) {
      System.arraycopy(buf, 0, ring, 4 + ring[1] * ring[2], ring[2]);
      ring[1] = nextRe;
      return true;
    }
    return false;
  }

  /** First int of the oldest entry, or fallback if the ring buffer is empty. */
  public static int peekHead(int[] ring, int fallback) {
    if (ring[0] != ring[1]) {
      return ring[4 + ring[0] * ring[2]];
    }
    return fallback;
  }

  /** Set a bit in a bit set. */
  private static void setBit(int[] flags, int index) {
    // Word 0 holds the bit count, so bit i lives in word (i >> 5) + 1. Bit 37 is bit 5 of word 2.
    flags[(index >> 5) + 1] |= 1 << (index & 31);
  }

  /** Read a bit of a bit set. */
  private static int getBit(int[] flags, int index) {
    return flags[(index >> 5) + 1] >> (index & 31) & 1;
  }

  /** Clear a bit in a bit set. */
  private static void clearBit(int[] flags, int index) {
    flags[(index >> 5) + 1] &= ~(1 << (index & 31));
  }

  /** Allocate a bit set; [0] holds the bit count, the words follow. */
  private static int[] newBitSet(int total) {
    int[] flags = new int[((total - 1 >> 5) + 1) + 1];
    flags[0] = total;
    return flags;
  }

  /**
   * Create a new byte buffer.
   *
   * @return Object[] { int[] {position, limit}, byte[] data }
   */
  public static Object[] newByteBuffer() {
    // Position/limit and data are separate elements so that ensureCapacity can replace the array.
    return new Object[] { new int[] { 0, 4 }, new byte[4] };
  }

  /** Set the read/write position. */
  public static void setPosition(Object[] buffer, int value) {
    ((int[]) buffer[0])[0] = value;
  }

  /** Set the limit. */
  private static void setLimit(Object[] buffer, int value) {
    ((int[]) buffer[0])[1] = value;
  }

  /** Reset the buffer for writing (position = 0, limit = data length). */
  public static void resetBuffer(Object[] buffer) {
    setPosition(buffer, 0);
    setLimit(buffer, ((byte[]) buffer[1]).length);
  }

  private static int getPosition(Object[] buffer) {
    return ((int[]) buffer[0])[0];
  }

  private static int getLimit(Object[] buffer) {
    return ((int[]) buffer[0])[1];
  }

  /** Raise the limit to minCapacity, growing the data array when needed. */
  private static void ensureCapacity(Object[] buffer, int minCapacity) {
    if (minCapacity > getLimit(buffer)) {
      int curLength = ((byte[]) buffer[1]).length;
      if (minCapacity > curLength) {
        int newLength = curLength;
        // Doubles until strictly larger than needed: length 4 with minCapacity 10 gives 16. An
        // array of length 0 would never grow.
        while (newLength <= minCapacity) {
          newLength <<= 1;
        }
        byte[] newData = new byte[newLength];
        System.arraycopy(buffer[1], 0, newData, 0, curLength);
        buffer[1] = newData;
      }
      ((int[]) buffer[0])[1] = minCapacity;
    }
  }

  /** Write len bytes from the start of bytes; off is not used. */
  public static void writeBytes(Object[] buffer, byte[] bytes, int off, int len) {
    int idx = getPosition(buffer);
    ensureCapacity(buffer, idx + len);
    System.arraycopy(bytes, 0, buffer[1], idx, len);
    setPosition(buffer, idx + len);
  }

  /** Prepare the written data for reading (limit = position, position = 0). */
  public static void rewind(Object[] buffer) {
    setLimit(buffer, getPosition(buffer));
    setPosition(buffer, 0);
  }

  /** Return the current position and advance it by one. */
  private static int advancePosition(Object[] buffer) {
    int pos = ((int[]) buffer[0])[0]++;
    // Reading also raises the limit and grows the array, so reads past the written data return
    // zero bytes instead of throwing.
    ensureCapacity(buffer, pos + 1);
    return pos;
  }

  public static byte readByte(Object[] buffer) {
    int idx = advancePosition(buffer);
    return ((byte[]) buffer[1])[idx];
  }

  /** Read a big-endian 4-byte int. */
  public static int readInt(Object[] buffer) {
    // The first byte is not masked, so its sign fills the top of the result.
    return readByte(buffer) << 24
         | (readByte(buffer) & 255) << 16
         | (readByte(buffer) & 255) << 8
         | readByte(buffer) & 255;
  }

  public static void writeByte(Object[] buffer, int b) {
    int idx = advancePosition(buffer);
    ((byte[]) buffer[1])[idx] = (byte) b;
  }

  /** Write a big-endian 4-byte int. */
  public static void writeInt(Object[] buffer, int src) {
    writeByte(buffer, src >> 24);
    writeByte(buffer, src >> 16);
    writeByte(buffer, src >> 8);
    writeByte(buffer, src);
  }

  /** Bytes left to read (limit - position). */
  public static int remaining(Object[] buffer) {
    return getLimit(buffer) - getPosition(buffer);
  }

  /** Read len bytes into the start of dst; off is not used. */
  public static void readBytes(Object[] buffer, byte[] dst, int off, int len) {
    System.arraycopy(buffer[1], getPosition(buffer), dst, 0, len);
    setPosition(buffer, getPosition(buffer) + len);
  }

  /**
   * Read a variable-length int: the leading one bits of the first byte (at most 3)
   * give the log2 of the total byte count.
   */
  public static final int readPackedInt(Object[] buffer) {
    // First byte 0xxxxxxx means one byte, 10xxxxxx two, 110xxxxx four, and 111xxxxx eight, of
    // which only the low 32 bits stay. Bytes 0x81 0x23 give (1 << 8) | 0x23 = 291.
    byte head = readByte(buffer);
    int shift = 0;
    while (shift < 3 && (head & 128 >> shift) != 0) {
      shift++;
    }
    // Precedence gives head & (255 >> shift), which drops the length bits.
    int value = head & 255 >> shift;
    int remaining = 1 << shift;
    while (--remaining > 0) {
      value = value << 8 | 255 & readByte(buffer);
    }
    return value;
  }

  /**
   * Create a new grid layout state.
   *
   * @return [0]={columns, rows}, [1]={originX, originY, totalW, totalH}, [2]=column widths,
   *         [3]=row heights, [4]=column offsets, [5]=row offsets
   */
  public static int[][] newGridState(int numberOfColumns, int numberOfRows) {
    int[][] state = new int[6][];
    state[0] = new int[] { numberOfColumns, numberOfRows };
    state[1] = new int[4];
    state[2] = new int[numberOfColumns];
    state[3] = new int[numberOfRows];
    state[4] = new int[numberOfColumns];
    state[5] = new int[numberOfRows];
    return state;
  }

  /** Get the rect of the cell at the given column and row. */
  public static void getCellRect(int[][] grid, int[] rect, int col, int row) {
    int[] origin = grid[1];
    rect[0] = origin[0] + grid[4][col];
    rect[1] = origin[1] + grid[5][row];
    rect[2] = grid[2][col];
    rect[3] = grid[3][row];
  }

  /** Recompute offset arrays and total extent for both axes. */
  public static void recomputeOffsets(int[][] grid) {
    // Offsets are running sums of spans; each axis needs at least one track.
    for (int ax = 0; ax < 2; ax++) {
      int cellCount = grid[0][ax];
      grid[ax + 4][0] = 0;
      for (int i = 1; i < cellCount; i++) {
        grid[ax + 4][i] = grid[ax + 4][i - 1] + grid[ax + 2][i - 1];
      }
      grid[1][ax + 2] = grid[ax + 4][cellCount - 1] + grid[ax + 2][cellCount - 1];
    }
  }

  /** Set a span value at the given index and recompute offsets. */
  public static void setSpan(int[][] grid, int axis, int cellIdx, int value) {
    grid[axis + 2][cellIdx] = value;
    recomputeOffsets(grid);
  }

  /** Set all spans for an axis to a uniform value and recompute offsets. */
  public static void setSpanAll(int[][] grid, int axis, int value) {
    int n = grid[0][axis];
    for (int i = 0; i < n; i++) {
      grid[axis + 2][i] = value;
    }
    recomputeOffsets(grid);
  }

  /**
   * Add the space left up to the given total to the spans of the axis. Positive weights
   * share the space in proportion; a negative weight adds its magnitude as a fixed amount.
   */
  public static void distributeWeighted(int[][] grid, int axis, byte[] weights, int value) {
    int n = grid[0][axis];
    int totalWeight = 0;
    int totalSize = 0;
    for (int i = 0; i < n; i++) {
      totalWeight += weights[i];
      totalSize += grid[axis + 2][i];
    }
    int available = value - totalSize;
    // Nothing is added when the spans already reach the total.
    if (available <= 0) return;
    for (int i = 0; i < n; i++) {
      int extra;
      if (weights[i] > 0) {
        // Dividing by the weight still unassigned sends the rounding remainder to the last
        // weighted entry: 10 over weights 1, 1, 1 gives 3, 3 and 4.
        extra = available * weights[i] / totalWeight;
        totalWeight -= weights[i];
      } else {
        extra = -weights[i];
      }
      grid[axis + 2][i] += extra;
      available -= extra;
    }
    recomputeOffsets(grid);
  }

  /**
   * Find the row containing the given y coordinate.
   *
   * @return row index, or -1 if the coordinate lies above the first row or past the last row
   */
  public static int findIndex(int[][] grid, int axis, int coord) {
    // Walks row heights from the origin y whatever the axis. A coordinate above the origin leaves
    // the index at -1.
    int index = -1;
    int pos = grid[1][1];
    int count = grid[0][1];
    for (; coord >= pos; pos += grid[3][index]) {
      if (++index >= count) {
        return -1;
      }
    }
    return index;
  }

  /** Set the origin of the grid. */
  public static void setOrigin(int[][] grid, int px, int py) {
    grid[1][0] = px;
    grid[1][1] = py;
  }

  /** Get the full-width rect of the given row. */
  public static void getRowRect(int[][] grid, int[] rect, int idx) {
    int[] origin = grid[1];
    rect[0] = origin[0];
    rect[1] = origin[1] + grid[5][idx];
    rect[2] = origin[2];
    rect[3] = grid[3][idx];
  }

  /**
   * Get the rect covering colSpan columns and two rows starting at the given cell.
   */
  public static void getSpanRect(int[][] grid, int[] rect, int col, int row, int colSpan, int rowSpan) {
    rect[0] = grid[1][0] + grid[4][col];
    rect[1] = grid[1][1] + grid[5][row];
    rect[2] = grid[2][col];
    for (int i = 1; i < colSpan; i++) {
      rect[2] += grid[2][col + i];
    }
    rect[3] = grid[3][row];
    for (int i = 1; i < 2; i++) {
      rect[3] += grid[3][row + i];
    }
  }

  /**
   * Set a span, then shrink it so that the axis total does not exceed maxTotal.
   */
  public static void setSpanLimited(int[][] grid, int axis, int cellIdx, int value, int maxTotal) {
    grid[axis + 2][cellIdx] = value;
    recomputeOffsets(grid);
    int total = grid[1][axis + 2];
    if (total > maxTotal) {
      // The cell shrinks by the excess and may become negative.
      grid[axis + 2][cellIdx] = value + maxTotal - total;
      recomputeOffsets(grid);
    }
  }

  /**
   * Share the target size among the entries with a positive weight, after subtracting
   * the spans of the entries with weight 0.
   */
  private static void distributeByWeights(int[][] grid, int axis, int target, int[] counts) {
    int n = grid[0][axis];
    int totalPriority = 0;
    int remainingTarget = target;
    for (int i = 0; i < n; i++) {
      // Weight-0 entries keep their spans, and those spans come off the target first.
      if (counts[i] == 0) {
        remainingTarget -= grid[axis + 2][i];
      } else {
        totalPriority += counts[i];
      }
    }
    for (int i = 0; i < n; i++) {
      if (counts[i] > 0) {
        int share = remainingTarget * counts[i] / totalPriority;
        totalPriority -= counts[i];
        remainingTarget -= share;
        grid[axis + 2][i] = share;
      }
    }
    recomputeOffsets(grid);
  }

  /** Height of the given row. */
  public static int getRowHeight(int[][] grid, int row) {
    return grid[3][row];
  }

  /**
   * Grow row 4 to at least the given height; when maxTotal is positive the total height
   * is kept within it. The axis and index arguments are not used.
   */
  public static void growTrack(int[][] grid, int axis, int index, int height, int maxTotal) {
    int oldV = grid[3][4];
    if (oldV >= height) return;
    int regionSize = grid[1][3];
    // The limit is compared with the total height after growth, and the row is cut to fit.
    if (maxTotal > 0 && regionSize - oldV + height > maxTotal) {
      height = maxTotal - regionSize + oldV;
    }
    grid[3][4] = height;
    recomputeOffsets(grid);
  }

  /** Grow a column to at least the given width; negative widths are ignored. */
  public static void setMinSize(int[][] grid, int col, int width) {
    if (width < 0) return;
    if (grid[2][col] < width) {
      grid[2][col] = width;
    }
  }

  /** Start slot of a key in the hash table. */
  private static int hashSlot(int[] table, int key) {
    int bits = table[2];
    // Returns the slot index times the slot size, plus the 4 header ints. With 64 slots (bits 6)
    // and key 5, (20 + (1 << 4)) & 63 = 36, which is int 36 * 5 + 4 = 184.
    return ((key << 2) + ((key & 3) << bits - 2) & (1 << bits) - 1) * table[1] + 4;
  }

  /**
   * Copy the values stored for the key into dest.
   *
   * @return false if the key is not in the table
   */
  public static boolean lookupKey(int[] table, int key, int[] dest) {
    int length = table.length;
    int stride = table[1];
    int slotIdx = hashSlot(table, key);
    // Key 0 marks an empty slot, so keys must be nonzero. Probing moves one slot at a time and
    // wraps to the first slot.
    while (table[slotIdx] != key) {
      if (table[slotIdx] == 0) return false;
      if ((slotIdx += stride) >= length) slotIdx = 4;
    }
    System.arraycopy(table, slotIdx + 1, dest, 0, table[0]);
    return true;
  }

  /**
   * Create a hash table of keys with four values each, sized from the expected entry count.
   *
   * @return [0] = values per key, [1] = slot size, [2] = log2 of slot count, [3] = slot count, slots from [4]
   */
  public static int[] newHashTable(int ignored, int capacity) {
    // Computes log = floor(log2(capacity - 1)) by testing shifts of 16, 8, 4, 2 and 1 bits. The
    // table gets 2^(log + 3) slots: capacity 10 gives log 3 and 64 slots, capacity 2 gives 8, and
    // capacity 1 gives 4.
    int n = capacity - 1;
    int log;
    if (n != 0) {
      int k = 4;
      int bits = 0;
      while (true) {
        int shift = 1 << k;
        if (n >= 1 << shift) {
          n >>= shift;
          bits |= 1;
        }
        if (--k < 0) {
          log = bits;
          break;
        }
        bits <<= 1;
      }
    } else {
      log = -1;
    }
    int mask = log + 3;
    int size = 1 << mask;
    int[] tbl = new int[4 + size * 5];
    tbl[0] = 4;
    tbl[1] = 5;
    tbl[2] = mask;
    tbl[3] = size;
    return tbl;
  }

  /** Insert a key with its values into the first free slot. */
  public static void insertKey(int[] table, int key, int[] src) {
    int length = table.length;
    int stride = table[1];
    int slotIdx = hashSlot(table, key);
    // There is no duplicate check: inserting a key again fills another slot, and lookup returns
    // the first one. In a full table this loop never ends.
    while (table[slotIdx] != 0) {
      if ((slotIdx += stride) >= length) slotIdx = 4;
    }
    table[slotIdx] = key;
    System.arraycopy(src, 0, table, slotIdx + 1, table[0]);
  }

  /** Number of entries in a growable list { int[] {count}, Object[] items }. */
  private static int getListSize(Object[] list) {
    return ((int[]) list[0])[0];
  }

  /** Move the scroll position vertically by delta pixels, clamped to the scroll bounds. */
  public static void moveOrigin(int[][] layout, int delta) {
    // Only the target moves; scrollStep brings the current offset after it.
    layout[1][1] += toFixed(delta);
    clampVec(layout[1], layout[2]);
  }

  /** Get the viewport rect of a scroll layout. */
  public static int[] getViewport(int[][] layout) {
    return layout[3];
  }

  /**
   * Compute the rect of the scrolled content: viewport position minus the current
   * scroll offset, and the content extent.
   */
  public static int[] computeViewRect(int[][] layout, int[] rect) {
    // Offsets are 13-bit fixed point, while the viewport and extent are in pixels.
    rect[0] = layout[3][0] - fromFixed(layout[0][0]);
    rect[1] = layout[3][1] - fromFixed(layout[0][1]);
    rect[2] = layout[4][0];
    rect[3] = layout[4][1];
    return rect;
  }

  /**
   * Create a new scroll layout.
   *
   * @return [0] = current offset, [1] = target offset, [2] = scroll bounds [minX, minY, rangeX, rangeY],
   *         [3] = viewport [x, y, w, h], [4] = content extent
   */
  public static int[][] newLayoutState() {
    int[][] state = new int[5][];
    state[0] = new int[2];
    state[1] = new int[2];
    state[2] = new int[4];
    state[3] = new int[4];
    state[4] = new int[2];
    return state;
  }

  /**
   * Compute in which directions the layout can still scroll.
   *
   * @return bit 0/1 = towards lower/higher x, bit 2/3 = towards lower/higher y
   */
  public static int computeEdgeMask(int[][] layout) {
    int mask = 0;
    for (int ax = 0; ax < 2; ax++) {
      int origin = layout[1][ax];
      int minOrg = layout[2][ax];
      if (origin > minOrg) {
        mask |= 1 << (ax << 1);
      }
      if (origin < minOrg + layout[2][ax + 2]) {
        mask |= 2 << (ax << 1);
      }
    }
    return mask;
  }

  /** Jump the current offset to the target offset. */
  public static void syncOrigin(int[][] layout) {
    layout[0][0] = layout[1][0];
    layout[0][1] = layout[1][1];
  }

  /** Recompute the scroll bounds and reset the offset to the start of the range. */
  private static void recomputeRanges(int[][] layout) {
    for (int ax = 0; ax < 2; ax++) {
      // Content smaller than the viewport is centred: content 100 in a viewport of 160 gives a
      // minimum of -30 pixels and a range of 0.
      int extent = layout[4][ax] - layout[3][ax + 2];
      if (extent < 0) {
        layout[2][ax] = extent >> 1;
        layout[2][ax + 2] = 0;
      } else {
        layout[2][ax] = 0;
        layout[2][ax + 2] = extent;
      }
      layout[2][ax] <<= 13;
      layout[2][ax + 2] <<= 13;
      // Both the target and the current offset return to the minimum, so any scroll position is
      // lost on every viewport or extent change.
      layout[1][ax] = layout[2][ax];
    }
    syncOrigin(layout);
  }

  /** Set the viewport rect and recompute the scroll bounds. */
  public static void setViewport(int[][] layout, int[] rect) {
    System.arraycopy(rect, 0, layout[3], 0, 4);
    recomputeRanges(layout);
  }

  /** Set the content extent and recompute the scroll bounds. */
  public static void setScrollLimit(int[][] layout, int w, int h) {
    layout[4][0] = w;
    layout[4][1] = h;
    recomputeRanges(layout);
  }

  /**
   * Move the current offset towards the target offset; the speed argument is not used.
   *
   * @return false if already at the target
   */
  public static boolean scrollStep(int[][] layout, int speed, int step) {
    // The speed argument is not used; 512 (1/16) is always the base fraction.
    if (layout[0][0] == layout[1][0] && layout[0][1] == layout[1][1]) return false;
    moveTowards(layout[0], layout[1], 512, step);
    return true;
  }

  /** Set the cursor index and jump its smooth position there. */
  public static void jumpTo(int[] cursor, int index) {
    cursor[1] = index;
    cursor[2] = index << 13;
  }

  /** Get the current cursor index. */
  public static int getIndex(int[] cursor) {
    return cursor[1];
  }

  /**
   * Create a new cursor.
   *
   * @return [0] = length, [1] = index, [2] = smooth position, [3] = disabled mask, [4] = flags
   */
  public static int[] newCursor(int length) {
    int[] result = new int[5];
    result[0] = length;
    return result;
  }

  /** Whether the cursor wraps around. */
  public static boolean isWrapping(int[] cursor) {
    return (cursor[4] & 1) != 0;
  }

  /**
   * Step from the given index in the given direction, skipping disabled entries and
   * wrapping if enabled.
   *
   * @return true if the cursor moved
   */
  public static boolean stepWrapped(int[] cursor, int from, int d) {
    boolean moved = false;
    if (d != 0) {
      int max = cursor[0];
      int disabledMask = cursor[3];
      boolean wrap = isWrapping(cursor);
      int next = from;
      do {
        next += d;
        // Without wrapping, stepping past either end returns false and leaves the cursor
        // unchanged.
        if (wrap) {
          if (next < 0) {
            next += max;
            // On a wrap the smooth position moves by the same number of entries. The animation
            // then continues from the matching place instead of sweeping across the list.
            cursor[2] += max << 13;
          } else if (next >= max) {
            next -= max;
            cursor[2] -= max << 13;
          }
        } else if (next < 0 || next >= max) {
          return false;
        }
      } while ((disabledMask & 1 << next) != 0);
      cursor[1] = next;
      moved = true;
    }
    return moved;
  }

  /** Move the cursor in the given direction; true if it moved. */
  public static boolean moveFocus(int[] cursor, int direction) {
    return stepWrapped(cursor, cursor[1], direction);
  }

  /** Directly set the cursor index. */
  public static void setIndex(int[] cursor, int index) {
    cursor[1] = index;
  }

  /** Enable or disable the entry at the given index. */
  public static void setEnabled(int[] cursor, int bit, boolean value) {
    if (value) {
      cursor[3] &= ~(1 << bit);
    } else {
      cursor[3] |= 1 << bit;
    }
  }

  /** Enable all entries. */
  public static void enableAll(int[] cursor) {
    cursor[3] = 0;
  }

  /**
   * Get the directions in which the cursor can move.
   *
   * @return 5 if an enabled entry lies before the cursor, 10 if one lies after it, 15 when wrapping
   */
  public static int getNavMask(int[] cursor) {
    // 5 and 10 follow the bit layout of computeEdgeMask: 5 sets both "lower" bits and 10 both
    // "higher" bits.
    if (isWrapping(cursor)) return 15;
    int v = cursor[1];
    int mask = cursor[3];
    if (mask == 0) {
      int prevAvail = 0;
      if (v > 0) {
        prevAvail = 5;
      }
      int nextAvail = 0;
      if (v < cursor[0] - 1) {
        nextAvail = 10;
      }
      return prevAvail | nextAvail;
    }
    boolean prevAvail = false;
    int i = v;
    while (--i >= 0) {
      if ((mask & 1 << i) == 0) {
        prevAvail = true;
        break;
      }
    }
    boolean nextAvail = false;
    i = cursor[1];
    int max = cursor[0];
    while (++i < max) {
      if ((mask & 1 << i) == 0) {
        nextAvail = true;
        break;
      }
    }
    int result = 0;
    if (prevAvail) {
      result = 5;
    }
    if (nextAvail) {
      result = result | 10;
    }
    return result;
  }

  /** Get the smooth cursor position (13-bit fixed point). */
  public static int getSmoothPosition(int[] cursor) {
    return cursor[2];
  }

  /**
   * First entry visible in a view of entries of the given size, scrolled to the smooth position.
   *
   * @param unclamped if false the result is not below 0
   */
  public static int firstVisible(int[] cursor, int entrySize, int margin, boolean unclamped) {
    // Smooth position times entry size is the scroll offset in pixels. Position 28672 (3.5) with
    // size 20 gives 70, and margin 10 gives floorDiv(60, 20) = 3.
    int index = floorDiv((cursor[2] * entrySize >> 13) - margin, entrySize);
    if (unclamped) return index;
    return max(index, 0);
  }

  /**
   * Last entry visible in a view of entries of the given size, scrolled to the smooth position.
   *
   * @param unclamped if false the result is not past the last entry
   */
  public static int lastVisible(int[] cursor, int entrySize, int extent, boolean unclamped) {
    int index = floorDiv((cursor[2] * entrySize >> 13) + extent, entrySize);
    if (unclamped) return index;
    return min(index, cursor[0] - 1);
  }

  /** Whether the entry at the given index is enabled. */
  public static boolean isEnabled(int[] cursor, int bit) {
    return (cursor[3] & 1 << bit) == 0;
  }

  /** Move the smooth cursor position a step towards the cursor index. */
  public static void animateCursor(int[] cursor) {
    int current = cursor[2];
    int target = toFixed(cursor[1]);
    int diff = target - current;
    int sign = signum(diff);
    int distance = sign * diff;
    // Steps a sixteenth of the distance plus 512 (1/16 entry), and snaps to the target once a step
    // covers the rest.
    int step = mulFixed(512, distance) + 512;
    cursor[2] = step >= distance ? target : current + sign * step;
  }

  /** Create a new wrapping cursor of the given length. */
  public static int[] newWrappingCursor(int n) {
    int[] result = new int[5];
    result[0] = n;
    result[4] |= 1;
    return result;
  }

  /** Fill an int array with zeroes; the count is not used. */
  public static void clearArray(int[] arr, int count) {
    int i = arr.length;
    while (i-- > 0) {
      arr[i] = 0;
    }
  }

  /** Fill a byte array with zeroes; the count is not used. */
  public static void zeroBytes(byte[] arr, int count) {
    int i = arr.length;
    while (i-- > 0) {
      arr[i] = 0;
    }
  }

  /** X offset that centres the text in the given width; the last argument is not used. */
  public static int centerX(String label, int fontId, int bw, int v1) {
    int strW = Screen.getStringWidth(fontId, label);
    // (bw - strW) << 12 >> 13 halves the difference, rounding down: 100 - 40 gives 30.
    return bw - strW << 12 >> 13;
  }

  /** Y offset that aligns a text line in the given height by a 13-bit fraction. */
  private static int alignOffset(int fontId, int bh, int fraction) {
    return (bh - Screen.getFontHeight(fontId)) * fraction >> 13;
  }

  /**
   * Draw text horizontally centred in the rect, or centred across the screen and shifted by (x, y) when
   * the rect is null. The last argument is not used.
   */
  public static void drawTextAligned(int fontId, String text, int[] rect, int x, int y, int ignored) {
    int bw;
    int bh;
    if (rect == null) {
      bw = Screen.getViewWidth();
      bh = Screen.getViewHeight();
    } else {
      x = rect[0];
      y = rect[1];
      bw = rect[2];
      bh = rect[3];
    }
    // Fraction 0 aligns the text to the top of the box. With a rect, x and y are replaced by its
    // position.
    Screen.drawString(fontId, text, x + centerX(text, fontId, bw, 4096), y + alignOffset(fontId, bh, 0));
  }

  /** Save the current clip on the clip stack and return the entry. */
  public static int[] pushClip() {
    int[] array = clipStack[clipDepth++];
    array[0] = Screen.getClipX();
    array[1] = Screen.getClipY();
    array[2] = Screen.getClipWidth();
    array[3] = Screen.getClipHeight();
    return array;
  }

  public static void applyClip(int[] clip) {
    Screen.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  /**
   * Save the clip and narrow it on one axis to [start, start + length).
   *
   * @param axis 0 = x, 1 = y
   * @return false (and nothing saved) if the result is empty
   */
  public static boolean intersectClip(int axis, int start, int length) {
    int[] parent = pushClip();
    // The narrowed clip is built in the entry above the saved one without raising the depth, and
    // popClip restores the saved parent. With eight entries, at most seven narrowings can nest.
    int[] clip = clipStack[clipDepth];
    System.arraycopy(parent, 0, clip, 0, 4);
    int cut = clip[axis] + clip[axis + 2] - (start + length);
    if (cut > 0) {
      clip[axis + 2] -= cut;
    }
    cut = start - clip[axis];
    if (cut > 0) {
      clip[axis] += cut;
      clip[axis + 2] -= cut;
    }
    // On an empty result the saved entry is dropped again, so call popClip only after this returns
    // true.
    if (clip[axis + 2] <= 0) {
      clipDepth--;
      return false;
    }
    applyClip(clip);
    return true;
  }

  /** Restore the last saved clip. */
  public static void popClip() {
    applyClip(clipStack[--clipDepth]);
  }

  /**
   * Draw text in a rect; text wider than the rect scrolls back and forth over time.
   * The fourth argument is not used.
   */
  public static void drawScrollingText(int fontId, String text, int[] rect, int ignored, int offsetY, int alignX, int alignY, int time) {
    int bw = rect[2];
    int bh = rect[3];
    int cx = rect[0];
    int cy = offsetY + rect[1] + alignOffset(fontId, bh, alignY);
    int tw = Screen.getStringWidth(fontId, text);
    if (tw > bw) {
      if (intersectClip(0, cx, bw)) {
        // One cycle lasts 2 * scrollRange. The text rests 1000 at the start, scrolls for
        // scrollRange - 1000, rests 1000 at the end, then scrolls back. An overflow of 120 on a
        // 240-wide view gives scrollRange 2500 and a 5000 cycle.
        int scrollRange = 1000 + 3000 * (tw - bw) / Screen.getViewWidth();
        int drawClock = time % (scrollRange << 1);
        if (drawClock > scrollRange) {
          // Mirrors the second half, so the rest at the end and the scroll back follow the forward
          // pass.
          drawClock = (scrollRange << 1) + 1000 - drawClock;
        }
        if (drawClock > 1000) {
          if (drawClock > scrollRange) {
            drawClock = scrollRange;
          }
          cx -= (tw - bw) * (drawClock - 1000) / (scrollRange - 1000);
        }
        Screen.drawString(fontId, text, cx, cy);
        popClip();
      }
    } else {
      Screen.drawString(fontId, text, cx + ((bw - tw) * alignX >> 13), cy);
    }
  }

  /**
   * Draw an image aligned by 13-bit fractions inside the rect offset by (x, y), or on
   * the screen when the rect is null.
   */
  public static void drawImageAligned(int id, int[] rect, int x, int y, int alignX, int alignY) {
    int width;
    int height;
    if (rect == null) {
      width = Screen.getViewWidth();
      height = Screen.getViewHeight();
    } else {
      x += rect[0];
      y += rect[1];
      width = rect[2];
      height = rect[3];
    }
    Screen.drawImage(id, x + ((width - Screen.getImageWidth(id)) * alignX >> 13), y + ((height - Screen.getImageHeight(id)) * alignY >> 13));
  }

  /**
   * Save the clip and narrow it to the given rect.
   *
   * @return false (and nothing saved) if the result is empty
   */
  public static boolean intersectClipRect(int[] rect) {
    int x = rect[0];
    int y = rect[1];
    int w = rect[2];
    int h = rect[3];
    int[] parent = pushClip();
    int[] clip = clipStack[clipDepth];
    System.arraycopy(parent, 0, clip, 0, 4);
    for (int i = 0; i < 2; i++) {
      int start = i == 0 ? x : y;
      int length = i == 0 ? w : h;
      int diff = clip[i] + clip[i + 2] - (start + length);
      if (diff > 0) {
        clip[i + 2] -= diff;
      }
      diff = start - clip[i];
      if (diff > 0) {
        clip[i] += diff;
        clip[i + 2] -= diff;
      }
      // Returns at the first axis that comes out empty, leaving the clip unchanged.
      if (clip[i + 2] <= 0) {
        clipDepth--;
        return false;
      }
    }
    applyClip(clip);
    return true;
  }

  public static void clipRect(int[] rect) {
    Screen.clipRect(rect[0], rect[1], rect[2], rect[3]);
  }

  /**
   * Draw chars in font 1 without leading spaces; text wider than the rect scrolls back and
   * forth over time. The font and offset arguments are not used.
   */
  public static void drawScrollingChars(int fontId, char[] text, int[] rect, int offsetX, int offsetY, int alignX, int alignY, int time) {
    int bw = rect[2];
    int bh = rect[3];
    int cx = rect[0];
    int cy = rect[1];
    int startIdx = 0;
    while (text[startIdx] == ' ') {
      startIdx++;
    }
    int len = text.length - startIdx;
    cy += alignOffset(1, bh, alignY);
    int tw = Screen.getCharsWidth(1, text, startIdx, len);
    if (tw > bw) {
      if (intersectClip(0, cx, bw)) {
        int scrollRange = 1000 + 3000 * (tw - bw) / Screen.getViewWidth();
        int drawClock = time % (scrollRange << 1);
        if (drawClock > scrollRange) {
          drawClock = (scrollRange << 1) + 1000 - drawClock;
        }
        if (drawClock > 1000) {
          if (drawClock > scrollRange) {
            drawClock = scrollRange;
          }
          cx -= (tw - bw) * (drawClock - 1000) / (scrollRange - 1000);
        }
        Screen.drawChars(1, text, startIdx, len, cx, cy);
        popClip();
      }
    } else {
      Screen.drawChars(1, text, startIdx, len, cx + ((bw - tw) * alignX >> 13), cy);
    }
  }

  /**
   * Blend two RGB colours.
   *
   * @param weight weight of the second colour (0–256)
   */
  public static int blendColor(int rgb1, int rgb2, int weight) {
    int inverse = 256 - weight;
    // Red and blue share one multiply and green gets another. With weight at most 256, each
    // channel's weighted sum stays in its own 16-bit lane before the shift by 8.
    int rb = (rgb1 & 16711935) * inverse + (rgb2 & 16711935) * weight;
    int g = (rgb1 & 65280) * inverse + (rgb2 & 65280) * weight;
    return (rb & -16711936 | g & 16711680) >> 8;
  }

  /** Fill the entire screen with the current colour. */
  public static void fillScreen() {
    Screen.fillRect(0, 0, Screen.getViewWidth(), Screen.getViewHeight());
  }

  /** Fill a rect [x, y, w, h] with the current colour. */
  public static void fillRect(int[] rect) {
    Screen.fillRect(rect[0], rect[1], rect[2], rect[3]);
  }

  /** Draw an image at (x, y) repeated in steps of the screen size within the current clip. */
  public static void tileImage(int id, int x, int y) {
    int viewW = Screen.getViewWidth();
    int viewH = Screen.getViewHeight();
    int iw = Screen.getImageWidth(id);
    int ih = Screen.getImageHeight(id);
    int clipX = Screen.getClipX();
    int clipY = Screen.getClipY();
    int clipWidth = Screen.getClipWidth();
    int clipHeight = Screen.getClipHeight();
    int minX = min(x, clipX);
    int minY = min(y, clipY);
    int startX = floorMod(minX, viewW) - minX;
    int dy = floorMod(minY, viewH) - minY;
    int endX = -min(x + iw, clipX + clipWidth);
    int endY = -min(y + ih, clipY + clipHeight);
    while (dy > endY) {
      int dx = startX;
      while (dx > endX) {
        Screen.setClip(clipX + dx, clipY + dy, clipWidth, clipHeight);
        Screen.drawImage(id, x + dx, y + dy);
        dx -= viewW;
      }
      dy -= viewH;
    }
    Screen.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /** Tile an image down a vertical strip starting at y with the given height. */
  public static void tileColumn(int id, int x, int y, int height) {
    int ih = Screen.getImageHeight(id);
    if (intersectClip(1, y, height)) {
      int end = y + height;
      while (y < end) {
        tileImage(id, x, y);
        y += ih;
      }
      popClip();
    }
  }

  /** Tile an image over the rect [x, y, w, h]. */
  public static void tileRect(int id, int[] rect) {
    int iw = Screen.getImageWidth(id);
    int ih = Screen.getImageHeight(id);
    if (intersectClipRect(rect)) {
      int bottom = rect[1] + rect[3];
      int right = rect[0] + rect[2];
      for (int y = rect[1]; y < bottom; y += ih) {
        for (int x = rect[0]; x < right; x += iw) {
          Screen.drawImage(id, x, y);
        }
      }
      popClip();
    }
  }

  /** Draw the cursor image (116) anchored at the given position. */
  public static void drawCursor(int x, int y) {
    // Anchors the image at half its width and 10649 / 8192 (about 1.3) image heights above the
    // point.
    Screen.drawImage(116, x - (4096 * Screen.getImageWidth(116) >> 13), y - (10649 * Screen.getImageHeight(116) >> 13));
  }

  /** True for event types 0 and 2. */
  public static boolean isPressOrRepeat(int k) {
    if (k == 0 || k == 2) return true;
    return false;
  }

  /** -1 for key code 50, 1 for key code 56, 0 otherwise. */
  public static int keyToDeltaY(int k) {
    if (k == 50) return -1;
    if (k == 56) return 1;
    return 0;
  }

  /** -1 for key code 52, 1 for key code 54, 0 otherwise. */
  public static int keyToDeltaX(int k) {
    if (k == 52) return -1;
    if (k == 54) return 1;
    return 0;
  }

  /** Clamp x to [min, max]. */
  public static final int clampInt(int x, int min, int max) {
    if (x < min) return min;
    if (x > max) return max;
    return x;
  }

  public static final int abs(int x) {
    if (x < 0) return -x;
    return x;
  }

  public static final int min(int a, int b) {
    if (a < b) return a;
    return b;
  }

  public static final int max(int a, int b) {
    if (a > b) return a;
    return b;
  }

  public static final int signum(int x) {
    if (x == 0) return 0;
    if (x < 0) return -1;
    return 1;
  }

  /** Integer division rounding towards negative infinity (for positive b). */
  public static int floorDiv(int a, int b) {
    // Only correct for positive b: -1 / 20 becomes -20 / 20 = -1.
    if (a < 0) a -= (b - 1);
    return a / b;
  }

  public static final int floorMod(int a, int b) {
    int q = a % b;
    if (q < 0) {
      q += b;
    }
    return q;
  }

  /** Sine of the given number of quarter turns (0, 1, 0 or -1). */
  public static int sinQuarter(int quarters) {
    return sinTable[quarters & 3];
  }

  /** Cosine of the given number of quarter turns (1, 0, -1 or 0). */
  public static int cosQuarter(int quarters) {
    return sinTable[quarters + 1 & 3];
  }

  /**
   * Fill a vertical gradient from the top colour to the bottom colour in two-pixel bands.
   * The third argument is not used.
   */
  public static void drawGradient(int topCol, int bottomCol, int ignored, int w, int h) {
    int step = 0;
    while (step < h - 2) {
      // The weight (step << 8) / h runs from 0 to just under 256 down the 2-pixel bands. The last
      // band, from the loop end to h, takes the bottom colour.
      Screen.setColor(blendColor(topCol, bottomCol, (step << 8) / h));
      Screen.fillRect(0, step, w, 2);
      step += 2;
    }
    Screen.setColor(bottomCol);
    Screen.fillRect(0, step, w, h - step);
  }

  /** Index of a randomly picked set bit of the mask, chosen by Controller.nextRandom(count). */
  public static int pickRandomSetBit(int mask, int count) {
    // The scan has no upper bound, so the random value must be below the number of set bits in the
    // mask.
    int remaining = Controller.nextRandom(count);
    int i = 0;
    while (true) {
      if ((mask & 1 << i++) != 0) {
        if (remaining-- <= 0) {
          return i - 1;
        }
      }
    }
  }

  /** Width of the widest digit in the given font, multiplied by the count. */
  public static int maxDigitWidth(int fontId, int count) {
    int mw = 0;
    for (int i = 0; i < 10; i++) {
      int w = Screen.getCharWidth(fontId, (char) (48 + i));
      if (w > mw) {
        mw = w;
      }
    }
    return mw * count;
  }

  /** Width in font 1 of the widest of count resource strings; the first argument is not used. */
  public static int maxStringWidth(int ignored, int firstId, int count) {
    int mw = 0;
    for (int i = 0; i < count; i++) {
      int w = Screen.getStringWidth(1, ResourceManager.getString(firstId + i));
      if (w > mw) {
        mw = w;
      }
    }
    return mw;
  }

  /**
   * Width of the string in font 1, where every '_' counts as the widest digit.
   * The font and char arguments are not used.
   */
  public static int measureText(int fontId, String str, char placeholder) {
    int len = str.length();
    int underscores = 0;
    int x = 0;
    while (--len >= 0) {
      char cc = str.charAt(len);
      if (cc == '_') {
        underscores++;
      } else {
        x += Screen.getCharWidth(1, cc);
      }
    }
    return x + maxDigitWidth(1, underscores);
  }

  /** Mark every resource that the given owner refers to as used. */
  public static void markUsedBy(int owner) {
    for (int type = 0; type < 6; type++) {
      if (!ResourceManager.isManagedType(type)) continue;
      int id = 0;
      // Ids must stay below the type's capacity. Id 0 is never marked, because the loop stops at
      // 0.
      while ((id = ResourceManager.getNextIndex(owner, type, id)) > 0) {
        setBit(usedFlags[type], id);
      }
    }
  }

  /** Number of load steps needed for the used resources that are not loaded yet. */
  public static int countPending() {
    int result = 0;
    for (int i = 0; i < 6; i++) {
      if (!ResourceManager.isManagedType(i)) continue;
      int[] used = usedFlags[i];
      int[] loaded = loadedFlags[i];
      int count = used[0];
      int needCount = 0;
      for (int j = 0; j < count; j++) {
        if (getBit(used, j) == 1 && getBit(loaded, j) == 0) {
          needCount++;
        }
      }
      if (needCount > 0) {
        // Counts one step per stepLimits[type] loads, rounded up: 250 pending of type 1 (limit
        // 100) count as 3.
        result += (needCount - 1) / stepLimits[i] + 1;
      }
    }
    return result;
  }

  /** Unload the loaded resources that are no longer used. */
  public static void unloadUnused() {
    for (int type = 0; type < 6; type++) {
      if (!ResourceManager.isManagedType(type)) continue;
      int[] used = usedFlags[type];
      int[] loaded = loadedFlags[type];
      int count = capacities[type];
      for (int j = 0; j < count; j++) {
        // Must run before loadUsed, which clears the used bits it takes. Run afterwards, every
        // loaded resource would look unused and be unloaded.
        if (getBit(used, j) == 0 && getBit(loaded, j) == 1) {
          clearBit(loaded, j);
          ResourceManager.unloadResource(type, j);
        }
      }
    }
  }

  /** Mark a resource as used. */
  public static void markUsed(int type, int index) {
    if (!ResourceManager.isManagedType(type)) return;
    setBit(usedFlags[type], index);
  }

  /** Clear all used flags. */
  public static void clearUsed() {
    for (int type = 0; type < 6; type++) {
      int[] used = usedFlags[type];
      int n = used[0];
      int words = (n - 1 >> 5) + 1;
      for (int i = 1; i <= words; i++) {
        used[i] = 0;
      }
    }
  }

  /**
   * Take used flags in index order and load those resources that are not loaded yet,
   * at most stepLimits[type] per type. The used flags taken are cleared.
   */
  public static void loadUsed() {
    for (int type = 0; type < 6; type++) {
      if (!ResourceManager.isManagedType(type)) continue;
      int[] used = usedFlags[type];
      int[] loaded = loadedFlags[type];
      int bits = used[0];
      int words = (bits - 1 >> 5) + 1;
      int totalBits = 0;
      for (int i = 1; i <= words; i++) {
        int w = used[i];
        int cnt = 0;
        while (w != 0) {
          if ((w & 1) != 0) cnt++;
          w >>>= 1;
        }
        totalBits += cnt;
      }
      if (totalBits <= 0) continue;
      int budget = stepLimits[type];
      while (budget > 0) {
        int[] flags = used;
        int n = flags[0];
        int nWords = (n - 1 >> 5) + 1;
        int index = -1;
        // Takes the lowest set used bit each round.
        for (int wi = 0; wi < nWords; wi++) {
          if (flags[wi + 1] == 0) continue;
          int wb = wi << 5;
          int word = flags[wi + 1];
          int bitPos;
          int bitIndex = 0;
          while (true) {
            if (word == 0) {
              bitPos = -1;
              break;
            }
            if ((word & 1) != 0) {
              bitPos = bitIndex;
              break;
            }
            word >>>= 1;
            bitIndex++;
          }
          index = wb | bitPos;
          break;
        }
        if (index < 0) break;
        // The used bit is cleared even when the resource is already loaded; only new loads spend
        // the budget.
        clearBit(used, index);
        if (getBit(loaded, index) == 0) {
          setBit(loaded, index);
          ResourceManager.loadResource(type, index);
          budget--;
        }
      }
    }
  }

  /** Allocate all resource flags. */
  public static void resetFlags() {
    for (int i = 0; i < 6; i++) {
      // Must run before any other flag method, because the arrays start out null.
      usedFlags[i] = newBitSet(capacities[i]);
      loadedFlags[i] = newBitSet(capacities[i]);
    }
  }

  /**
   * Replace every occurrence of {@code search} inside {@code buf} with {@code rpl},
   * searching again from the beginning after each replacement.
   */
  public static void replaceAll(StringBuffer buf, String search, String rpl) {
    // Restarts from the beginning after each replacement, so rpl must not contain search and
    // search must not be empty, or the loop never ends.
    while (true) {
      int s = -1;
      StringBuffer haystack = buf;
      String needle = search;
      int hL = haystack.length();
      int sL = needle.length();
      int limit = hL - sL + 1;
      int i = 0;
      while (i < limit) {
        boolean match = true;
        for (int j = 0; j < sL; j++) {
          if (haystack.charAt(i + j) != needle.charAt(j)) {
            match = false;
            break;
          }
        }
        if (match) {
          s = i;
          break;
        }
        i++;
      }
      if (s < 0) break;
      buf.delete(s, s + search.length());
      buf.insert(s, rpl);
    }
  }

  public static void replaceAllInt(StringBuffer a, String b, int c) {
    replaceAll(a, b, Integer.toString(c));
  }

  /**
   * Write the decimal digits of the value into the placeholder positions of the pattern,
   * from the right, and fill the remaining placeholders with the fill char.
   */
  public static void fillDigits(char[] cArr, String pattern, char placeholder, int value, char fill) {
    // Digits fill placeholders from the right: pattern "___" with 42 and fill ' ' gives " 42".
    // Value 0 writes a single '0', and digits beyond the placeholders are dropped.
    int index = pattern.length() - 1;
    while (index >= 0) {
      if (pattern.charAt(index) == placeholder) {
        cArr[index] = (char) (48 + (value % 10));
        value /= 10;
        if (value == 0) {
          index--;
          break;
        }
      }
      index--;
    }
    while (index >= 0) {
      if (pattern.charAt(index) == placeholder) {
        cArr[index] = fill;
      }
      index--;
    }
  }

  /** Grow a rect by the given amount on both sides of one axis. */
  public static void inflateAxis(int[] r, int amount, int axis) {
    r[axis] -= amount;
    r[axis + 2] += amount << 1;
  }

  /** Grow a rect by the given amount on all sides. */
  public static void inflateRect(int[] r, int v) {
    r[0] -= v;
    r[1] -= v;
    r[2] += v << 1;
    r[3] += v << 1;
  }

  /** Position a rect so that it is centred in an area areaW wide and areaH high. */
  public static void centerRectIn(int[] r, int areaW, int areaH) {
    // Uses half the spare width and height, rounded down, as in centerX.
    r[0] = areaW - r[2] << 12 >> 13;
    r[1] = areaH - r[3] << 12 >> 13;
  }

  public static void copyPoint(int[] r, int[] v1) {
    r[0] = v1[0];
    r[1] = v1[1];
  }

  /** Normalise a 2-D fixed-point vector. */
  public static void normalizePoint(int[] point) {
    int len = sqrtFixed(mulFixed(point[0], point[0]) + mulFixed(point[1], point[1]));
    point[0] = divFixed(point[0], len);
    point[1] = divFixed(point[1], len);
  }

  public static void scalePoint(int[] point, int scalar) {
    point[0] = mulFixed(point[0], scalar);
    point[1] = mulFixed(point[1], scalar);
  }

  public static void addPoint(int[] v1, int[] r) {
    v1[0] += r[0];
    v1[1] += r[1];
  }

  /** Dot product of two 2-D fixed-point vectors. */
  public static int dotPoint(int[] a, int[] b) {
    return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
  }

  public static void subPoint(int[] a, int[] b) {
    a[0] -= b[0];
    a[1] -= b[1];
  }

  /** Rotate a 2-D vector: (x, y) becomes (-y, x). */
  public static void perpendicular(int[] pt) {
    int v1 = pt[1];
    pt[1] = pt[0];
    pt[0] = -v1;
  }

  /** Dot product of two 2-D fixed-point vectors. */
  public static int dotProduct(int[] a, int[] b) {
    return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
  }

  public static int vectorLength(int[] r) {
    int dx = mulFixed(r[0], r[0]);
    int dy = mulFixed(r[1], r[1]);
    return sqrtFixed(dx + dy);
  }

  /** Rotate a 2-D vector: (x, y) becomes (y, -x). */
  public static void rotateRight(int[] pt) {
    int v1 = pt[1];
    pt[1] = -pt[0];
    pt[0] = v1;
  }

  /** Normalise a 2-D fixed-point vector. */
  public static void normalizeVec(int[] pt) {
    int len = vectorLength(pt);
    pt[0] = divFixed(pt[0], len);
    pt[1] = divFixed(pt[1], len);
  }

  /** Rotate a 2-D vector clockwise by a fixed-point angle. */
  public static void rotateVec(int[] vec, int angle) {
    int x = mulFixed(cosFixed(angle), vec[0]) + mulFixed(sinFixed(angle), vec[1]);
    int y = -mulFixed(sinFixed(angle), vec[0]) + mulFixed(cosFixed(angle), vec[1]);
    vec[0] = x;
    vec[1] = y;
  }

  /** out = a - b. */
  public static void subVec(int[] out, int[] a, int[] b) {
    out[0] = a[0] - b[0];
    out[1] = a[1] - b[1];
  }

  /** out = vec * scalar. */
  public static void scaleVec(int[] out, int[] vec, int scalar) {
    out[0] = mulFixed(vec[0], scalar);
    out[1] = mulFixed(vec[1], scalar);
  }

  /** Project a onto b: out = b * (dot(a, b) / dot(b, b)). */
  public static void projectVec(int[] out, int[] a, int[] b) {
    int dot_ab = dotProduct(a, b);
    scaleVec(out, b, divFixed(dot_ab, mulFixed(b[0], b[0]) + mulFixed(b[1], b[1])));
  }

  public static void scaleInPlace(int[] a, int b) {
    a[0] = mulFixed(a[0], b);
    a[1] = mulFixed(a[1], b);
  }

  public static void addInPlace(int[] a, int[] b) {
    a[0] += b[0];
    a[1] += b[1];
  }

  public static void subInPlace(int[] a, int[] b) {
    a[0] -= b[0];
    a[1] -= b[1];
  }

  public static int vec3Length(int[] v) {
    int dx = mulFixed(v[0], v[0]);
    int dy = mulFixed(v[1], v[1]);
    int dz = mulFixed(v[2], v[2]);
    return sqrtFixed(dx + dy + dz);
  }

  public static void scaleVec3(int[] v, int s) {
    v[0] = mulFixed(v[0], s);
    v[1] = mulFixed(v[1], s);
    v[2] = mulFixed(v[2], s);
  }

  public static void addVec3(int[] a, int[] b) {
    a[0] += b[0];
    a[1] += b[1];
    a[2] += b[2];
  }

  public static void normalizeVec3(int[] v) {
    int len = vec3Length(v);
    v[0] = divFixed(v[0], len);
    v[1] = divFixed(v[1], len);
    v[2] = divFixed(v[2], len);
  }

  public static int dotVec3(int[] a, int[] b) {
    int dx = mulFixed(a[0], b[0]);
    int dy = mulFixed(a[1], b[1]);
    int dz = mulFixed(a[2], b[2]);
    return dx + dy + dz;
  }

  public static void scaleVec3To(int[] dst, int[] src, int s) {
    dst[0] = mulFixed(src[0], s);
    dst[1] = mulFixed(src[1], s);
    dst[2] = mulFixed(src[2], s);
  }

  public static void subVec3(int[] a, int[] b) {
    a[0] -= b[0];
    a[1] -= b[1];
    a[2] -= b[2];
  }

  public static void crossVec3(int[] out, int[] a, int[] b) {
    out[0] = mulFixed(a[1], b[2]) - mulFixed(a[2], b[1]);
    out[1] = mulFixed(a[2], b[0]) - mulFixed(a[0], b[2]);
    out[2] = mulFixed(a[0], b[1]) - mulFixed(a[1], b[0]);
  }

  /**
   * Clamp a 2-D position to the bounds [minX, minY, rangeX, rangeY].
   */
  private static void clampVec(int[] pos, int[] bounds) {
    // Bounds are in the same fixed point as the offsets.
    for (int i = 0; i < 2; i++) {
      int min = bounds[i];
      if (pos[i] < min) {
        pos[i] = min;
      } else {
        int max = min + bounds[i + 2];
        if (pos[i] > max) {
          pos[i] = max;
        }
      }
    }
  }

  /**
   * Move current towards target by the fraction base + speed / (largest distance),
   * snapping to the target once the fraction reaches 1.
   */
  public static final void moveTowards(int[] current, int[] target, int base, int speed) {
    int size = current.length;
    int maxDist = 0;
    for (int i = 0; i < size; i++) {
      int dist = abs(target[i] - current[i]);
      if (dist > maxDist) {
        maxDist = dist;
      }
    }
    // The fraction is 1/16 plus speed / distance. With a distance of 81920 and speed 8192, that is
    // 512 + 819 = 1331 of the remaining gap. With speed 8192 the move snaps once the distance is
    // at most 8738.
    int factor = base + divFixed(speed, maxDist);
    if (factor >= 8192) {
      for (int i = 0; i < size; i++) {
        current[i] = target[i];
      }
    } else {
      for (int i = 0; i < size; i++) {
        current[i] += mulFixed(factor, target[i] - current[i]);
      }
    }
  }

  /**
   * Create a text view.
   *
   * @return [0] = {fontId, lineCount, maxWidth, height}, [1] = StringBuffer, [2] = lines, [3] = line widths
   */
  public static Object[] newTextView(int fontId) {
    int[] info = new int[] { fontId, 0, 0, 0 };
    StringBuffer buf = new StringBuffer();
    return new Object[] { info, buf, null, null };
  }

  /** Clear the text buffer. */
  public static void clearText(Object[] view) {
    StringBuffer buf = (StringBuffer) view[1];
    buf.delete(0, buf.length());
  }

  public static StringBuffer getText(Object[] view) {
    return (StringBuffer) view[1];
  }

  /**
   * Get a wrapped line.
   *
   * @return the line, or null if the index is past the last line
   */
  public static String getLine(Object[] view, int line) {
    // view[2] is set by wrapText, which must run first.
    String[] lines = (String[]) view[2];
    if (line >= lines.length) {
      return null;
    }
    return lines[line];
  }

  /**
   * Break the text into lines no wider than wrapWidth, preferring the last space, and
   * compute the line widths, the widest line and the total height.
   */
  public static void wrapText(Object[] view, int wrapWidth) {
    int fontId = ((int[]) view[0])[0];
    String str = ((StringBuffer) view[1]).toString();
    Object[] lines = new Object[] { new int[1], new Object[8] };
    int len = str.length();
    int pos = 0;
    while (pos < len) {
      int width = 0;
      int lastSpace = 0;
      int b = pos;
      while (b < len) {
        char cc = str.charAt(b);
        if (cc == '\n') break;
        if (cc == ' ') {
          lastSpace = b;
        }
        width += Screen.getCharWidth(fontId, cc);
        // b > pos keeps at least one character per line, even one wider than wrapWidth; the
        // overflowing character starts the next line.
        if (width > wrapWidth && b > pos) {
          if (lastSpace > 0) {
            // Breaks before the last space. A space at index 0 of the text is never used as a
            // break.
            b = lastSpace;
          }
          break;
        }
        b++;
      }
      String line = str.substring(pos, b);
      // The line list doubles from 8 entries when full.
      if (getListSize(lines) == ((Object[]) lines[1]).length) {
        Object[] grown = new Object[getListSize(lines) << 1];
        System.arraycopy(lines[1], 0, grown, 0, getListSize(lines));
        lines[1] = grown;
      }
      ((Object[]) lines[1])[getListSize(lines)] = line;
      ((int[]) lines[0])[0]++;
      pos = b;
      // Spaces and newlines after a break are skipped, so consecutive newlines produce no empty
      // lines.
      while (pos < len) {
        char cc2 = str.charAt(pos);
        if (cc2 == ' ' || cc2 == '\n') {
          pos++;
        } else {
          break;
        }
      }
    }
    String[] wrappedLines = new String[getListSize(lines)];
    for (int i = 0; i < wrappedLines.length; i++) {
      wrappedLines[i] = (String) ((Object[]) lines[1])[i];
    }
    int[] widths = new int[wrappedLines.length];
    view[2] = wrappedLines;
    view[3] = widths;
    ((int[]) view[0])[1] = wrappedLines.length;
    ((int[]) view[0])[3] = wrappedLines.length * Screen.getFontHeight(fontId);
    int maxWidth = 0;
    for (int i = 0; i < wrappedLines.length; i++) {
      int width = Screen.getStringWidth(fontId, wrappedLines[i]);
      widths[i] = width;
      if (maxWidth < width) {
        maxWidth = width;
      }
    }
    ((int[]) view[0])[2] = maxWidth;
  }

  /** Total height of the wrapped text. */
  public static int getTextHeight(Object[] view) {
    return ((int[]) view[0])[3];
  }

  /** Draw every line, the first at (x, y). */
  public static void drawLines(Object[] view, int x, int y) {
    int fontId = ((int[]) view[0])[0];
    String[] linesToDraw = (String[]) view[2];
    int lh = Screen.getFontHeight(fontId);
    for (int i = 0; i < linesToDraw.length; i++) {
      Screen.drawString(fontId, linesToDraw[i], x, y);
      y += lh;
    }
  }

  /** Width of the widest wrapped line. */
  public static int getTextWidth(Object[] view) {
    return ((int[]) view[0])[2];
  }

  public static int getLineHeight(Object[] view) {
    return Screen.getFontHeight(((int[]) view[0])[0]);
  }

  /* ── 13-bit fixed point (8192 = 1.0) ───────────────────────────────────── */

  public static final int mulFixed(int a, int b) {
    // The long product avoids overflow before the shift, and the result is cut to int.
    return (int) ((long) a * b >> 13);
  }

  /** Fixed-point division; division by zero gives the largest value of the dividend's sign. */
  public static final int divFixed(int a, int b) {
    if (b == 0) {
      return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }
    // a << 13 fits an int while |a| < 262144 (2^18); larger dividends go through long.
    if (a >= 0 ? a < 262144 : a > -262144) {
      return (a << 13) / b;
    }
    return (int) (((long) a << 13) / b);
  }

  /** Square root by eight Newton steps. */
  public static final int sqrtFixed(int val) {
    int iterations = 8;
    // Starts from (val + 1.0) / 2. For val 0 the guess halves every step and ends at 16, so a zero
    // vector stays zero when normalised.
    int guess = val + 8192 >> 1;
    while (--iterations >= 0) {
      guess = guess + divFixed(val, guess) >> 1;
    }
    return guess;
  }

  /** Arc sine approximation. */
  private static int asinFixed(int x) {
    boolean negative = false;
    if (x < 0) {
      negative = true;
      x = -x;
    }
    int sqrtVal = sqrtFixed(8192 - x);
    // Polynomial times sqrt(1 - x); x must lie within -8192 to 8192.
    int poly = mulFixed(mulFixed(mulFixed(-154, x) + 608, x) - 1737, x) + 12867;
    int result = 12867 - mulFixed(sqrtVal, poly);
    if (negative) {
      result = -result;
    }
    return result;
  }

  /** Arc cosine approximation. */
  public static final int acosFixed(int x) {
    return 12867 - asinFixed(x);
  }

  /** Convert from fixed point, truncating towards zero. */
  public static final int fromFixed(int val) {
    if (val < 0) {
      // Negating around the shift makes -1 give 0, where a plain >> would give -1.
      return -(-val >> 13);
    }
    return val >> 13;
  }

  /** Sine approximation; angles in fixed-point radians. */
  public static final int sinFixed(int arg) {
    int sign = 1;
    // 51470, 25735 and 12867 act as a full, half and quarter turn. The angle is folded into 0 to
    // 12867 with a sign before the polynomial.
    arg %= 51470;
    if (arg < 0) {
      arg += 51470;
    }
    if (arg > 12867 && arg <= 25735) {
      arg = 25735 - arg;
    } else if (arg > 25735 && arg <= 25735 + 12867) {
      arg -= 25735;
      sign = -1;
    } else if (arg > 25735 + 12867) {
      arg = 51470 - arg;
      sign = -1;
    }
    int sq = mulFixed(arg, arg);
    // Odd polynomial x - (1360 / 8192) x³ + (62 / 8192) x⁵; 1360 / 8192 is about 1/6.
    return sign * mulFixed(mulFixed(mulFixed(62, sq) - 1360, sq) + 8192, arg);
  }

  /** Cosine through the sine approximation. */
  private static int cosFixed(int a) {
    return sinFixed(12867 - a);
  }

  /** Convert an int to fixed point. */
  public static final int toFixed(int v) {
    if (v < 0) {
      return -(-v << 13);
    }
    return v << 13;
  }

  public static final int atan2Fixed(int y, int x) {
    // The axes are handled first so that divFixed never divides by zero. Results lie between
    // -25735 and 25735.
    if (y == 0) {
      if (x >= 0) {
        return 0;
      }
      if (x < 0) {
        return 25735;
      }
    } else if (x == 0) {
      if (y > 0) {
        return 12867;
      }
      return -12867;
    }
    // asin(s / sqrt(1 + s²)) gives the first-quadrant angle of slope s, and the signs of x and y
    // then pick the quadrant.
    int slope = divFixed(y, x);
    if (slope < 0) {
      slope = -slope;
    }
    int angle = asinFixed(divFixed(slope, sqrtFixed(8192 + mulFixed(slope, slope))));
    if (x > 0) {
      if (y > 0) {
        return angle;
      }
      return -angle;
    }
    if (y > 0) {
      return 25735 - angle;
    }
    return angle - 25735;
  }

}
