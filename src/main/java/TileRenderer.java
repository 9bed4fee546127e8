/**
 * Keeps the map's tiles in an offscreen buffer sized to the view, rounded up to whole 48x24 tiles
 * plus a spare column and row, and draws the map in two passes each frame. drawBackground repaints
 * only the tile columns and rows that scrolled into view since its last call, then stamps copies
 * of the buffer over the screen. drawForeground paints actors in sort-Y order and, between them,
 * redraws map sprites row by row over the cells that markDirty flagged in tileMarks. init must run
 * before any drawing and again whenever the view size changes, and it forces a full repaint on the
 * next drawBackground. All state is static and shared by these calls.
 */
public final class TileRenderer {

    private static int bufferHandle;
    /**
     * Tile coordinates of the view's top-left tile, as computed by the latest drawBackground.
     */
    private static int tileOriginX;
    private static int tileOriginY;
    private static int tileCols;
    private static int tileRows;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Half-open tile ranges still to repaint. They are zeroed after each drawBackground, so equal
     * bounds mean there is nothing to repaint on that axis.
     */
    private static int dirtyTop;
    private static int dirtyBottom;
    private static int dirtyLeft;
    private static int dirtyRight;
    private static boolean fullRedraw;
    /**
     * One flag per screen tile, with one extra row and column, where 1 means an image was drawn
     * over that cell this frame.
     */
    private static byte[][] tileMarks;
    /**
     * Screen position of the origin tile's top-left corner; for x this always lies in -47..0.
     */
    private static int viewPixelX;
    private static int viewPixelY;
    /**
     * Holds min column, min row, max column and max row of the marked cells found by drawRow.
     */
    private static int[] markedBounds = new int[4];

    public static void init() {
        // For a 480x240 view, 479/48+2 = 11 columns and 239/24+2 = 11 rows, giving a 528x264
        // buffer.
        int cols = (Screen.getViewWidth() - 1) / 48 + 2;
        int rows = (Screen.getViewHeight() - 1) / 24 + 2;
        // The buffer and mark grid are only reallocated when the tile grid size changes.
        if (cols != tileCols || rows != tileRows) {
            release();
            tileCols = cols;
            tileRows = rows;
            bufferWidth = tileCols * 48;
            bufferHeight = tileRows * 24;
            bufferHandle = Screen.createOffscreen(bufferWidth, bufferHeight);
            tileMarks = new byte[tileRows + 1][tileCols + 1];
        }
        fullRedraw = true;
    }

    public static void release() {
        if (bufferHandle > 0) {
            Screen.releaseOffscreen(bufferHandle);
            bufferHandle = 0;
            // Zeroing the grid size makes the next init see a change and allocate a new buffer.
            tileCols = 0;
            tileRows = 0;
        }
    }

    // Repaints the tiles of the given tile rectangle into the offscreen buffer,
    // including sprites of the rows above that reach down into it.
    private static void redrawRegion(int top, int bottom, int left, int right) {
        // Queues sprites two columns to each side and seven rows above the region, so sprites
        // based just outside it that overlap it are drawn too.
        int x0 = Util.max(0, left - 2);
        int x1 = Util.min(Track.width, right + 2);
        int y0 = Util.max(0, top - 7);
        int y1 = Util.min(Track.height, top);
        for (; y0 < y1; y0++) {
            for (int x = x0; x < x1; x++) {
                MapRenderer.addSpritesAt(0, 0, x, y0, false);
            }
        }
        // Draws 13 rows past the bottom; the clip set by the caller keeps the drawing inside the
        // region.
        for (int y = top; y < bottom + 13; y++) {
            for (int x = left; x < right; x++) {
                if (Track.inBounds(x, y)) {
                    MapRenderer.drawTile(0, 0, x, y);
                } else {
                    MapRenderer.drawOutsideTile(0, 0, x, y);
                }
            }
            if (y >= 0 && y < Track.height) {
                for (int x = x0; x < x1; x++) {
                    MapRenderer.addSpritesAt(0, 0, x, y, false);
                }
            }
        }
        int y = bottom + 13;
        // Flushes any sprites still queued, one row at a time below the last drawn row, with py at
        // the bottom edge of row y.
        while (MapRenderer.hasSprites()) {
            int py = y * 24 + 24;
            for (int x = x0; x < x1; x++) {
                MapRenderer.flushSprites(py, x);
            }
            y++;
        }
    }

    public static void drawBackground(int viewX, int viewY) {
        // For viewX = -100, floorDiv(100, 48) = 2, so tile column 2 is at the left edge.
        int tx = Util.floorDiv(-viewX, 48);
        int ty = Util.floorDiv(-viewY, 24);
        if (fullRedraw) {
            dirtyLeft = tx;
            dirtyTop = ty;
            dirtyRight = tx + tileCols;
            dirtyBottom = ty + tileRows;
            fullRedraw = false;
        } else {
            int dx;
            // A positive dx means the view moved left, so the dx new columns appear on the left. A
            // negative dx puts them on the right: with 11 columns and dx = -1, the range is tx+10
            // to tx+11.
            if ((dx = TileRenderer.tileOriginX - tx) > 0) {
                dirtyLeft = tx;
                dirtyRight = tx + dx;
            } else if (dx < 0) {
                dirtyLeft = tx + tileCols + dx;
                dirtyRight = tx + tileCols;
            }
            int dy;
            if ((dy = tileOriginY - ty) > 0) {
                dirtyTop = ty;
                dirtyBottom = ty + dy;
            } else if (dy < 0) {
                dirtyTop = ty + tileRows + dy;
                dirtyBottom = ty + tileRows;
            }
        }
        TileRenderer.tileOriginX = tx;
        tileOriginY = ty;
        // Since tx*48 <= -viewX < tx*48+48, viewX = -100 gives 96-100 = -4.
        viewPixelX = TileRenderer.tileOriginX * 48 + viewX;
        viewPixelY = tileOriginY * 24 + viewY;
        Screen.setTarget(bufferHandle);
        int dx;
        // dx is reused here as a flag recording whether the column strip was repainted.
        if ((dx = dirtyLeft != dirtyRight ? 1 : 0) != 0) {
            Screen.setClip(dirtyLeft * 48, tileOriginY * 24, (dirtyRight - dirtyLeft) * 48,
                    tileRows * 24);
            redrawRegion(tileOriginY, tileOriginY + tileRows, dirtyLeft, dirtyRight);
        }
        if (dirtyTop != dirtyBottom) {
            int ox = TileRenderer.tileOriginX;
            int ex = TileRenderer.tileOriginX + tileCols;
            // When columns were already repainted at full height, the row strip skips them, so the
            // corner where both strips meet is drawn only once.
            if (dx != 0) {
                if (dirtyLeft == ox) {
                    ox = dirtyRight;
                } else {
                    ex = dirtyLeft;
                }
            }
            Screen.setClip(ox * 48, dirtyTop * 24, (ex - ox) * 48, (dirtyBottom - dirtyTop) * 24);
            redrawRegion(dirtyTop, dirtyBottom, ox, ex);
        }
        Screen.setClip(0, 0, Screen.getViewWidth(), Screen.getViewHeight());
        dirtyLeft = 0;
        dirtyTop = 0;
        dirtyRight = 0;
        dirtyBottom = 0;
        Screen.setTarget(0);
        // Tile the wrapped offscreen buffer over the whole screen.
        int minTx = Util.floorDiv(-viewX, bufferWidth);
        int minTy = Util.floorDiv(-viewY, bufferHeight);
        // With viewX = -600, a 528-wide buffer and a 480-wide view, copies go at x = -72 (tile 1)
        // and x = 456 (tile 2).
        int maxTx = Util.floorDiv(Screen.getViewWidth() - viewX, bufferWidth);
        int maxTy = Util.floorDiv(Screen.getViewHeight() - viewY, bufferHeight);
        int rowOff = minTy * bufferHeight + viewY;
        for (int ty2 = minTy; ty2 <= maxTy; ty2++) {
            int colOff = minTx * bufferWidth + viewX;
            for (int tx2 = minTx; tx2 <= maxTx; tx2++) {
                Screen.drawImage(bufferHandle, colOff, rowOff);
                colOff += bufferWidth;
            }
            rowOff += bufferHeight;
        }
    }

    public static void drawForeground(int viewX, int viewY) {
        // Clears last frame's marks so only images drawn in this pass mark cells.
        int length = tileMarks.length;
        while (--length >= 0) {
            Util.zeroBytes(tileMarks[length], 0);
        }
        // Ground actors are painted first, before any row redraw, so every map sprite drawn later
        // lies above them.
        for (Actor actor = SpritePool.groundList.next; actor != SpritePool.groundList; actor = actor.next) {
            SpriteDraw.paintActor(actor, viewX, viewY);
        }
        SpritePool.sortByY();
        int startRow = Util.max(0, -tileOriginY);
        for (Actor actor = SpritePool.sortedList.next; actor != SpritePool.sortedList; actor = actor.next) {
            // The actor's world row is its sortY shifted right by 13; subtracting tileOriginY
            // makes it relative to the screen grid.
            int row = actor.sortY >> 13;
            int limit = row - tileOriginY;
            // Rows above the actor's row are redrawn before it is painted; startRow only grows, so
            // each row is drawn once.
            for (; startRow < limit; startRow++) {
                TileRenderer.drawRow(startRow);
            }
            SpriteDraw.paintActor(actor, viewX, viewY);
        }
        // Finishes the rows below the last actor, 13 rows past the grid, matching the reach that
        // drawRow scans upward.
        int endRow = tileRows + 1 + 13;
        for (; startRow < endRow; startRow++) {
            drawRow(startRow);
        }
        MapRenderer.clearSprites();
    }

    // Redraws the map sprites of one row over the tiles marked by markDirty in the rows above it.
    private static void drawRow(int row) {
        int maxRow = tileRows + 1;
        // Only marks in the 13 rows above this row are scanned, clamped to the mark grid.
        int startRow = Util.max(0, row - 13);
        int colCount = tileCols + 1;
        int endRow = Util.min(maxRow, row);
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int r = startRow; r < endRow; r++) {
            byte[] rowData = tileMarks[r];
            for (int c = 0; c < colCount; c++) {
                if (rowData[c] == 1) {
                    if (c < minX) {
                        minX = c;
                    }
                    if (c > maxX) {
                        maxX = c;
                    }
                    if (r < minY) {
                        minY = r;
                    }
                    if (r > maxY) {
                        maxY = r;
                    }
                }
            }
        }
        int hasAny;
        if (minX != Integer.MAX_VALUE) {
            markedBounds[0] = minX;
            markedBounds[1] = minY;
            markedBounds[2] = maxX;
            markedBounds[3] = maxY;
            hasAny = 1;
        } else {
            hasAny = 0;
        }
        if (hasAny == 0) {
            return;
        }
        // The marked column span becomes world columns, widened by two on each side and clamped to
        // the track.
        int x0 = Util.max(0, tileOriginX + TileRenderer.markedBounds[0] - 2);
        int x1 = Util.min(Track.width, tileOriginX + TileRenderer.markedBounds[2] + 2);
        if (row <= maxRow) {
            // offX reduces to viewX and offY to viewY, since viewPixelX was built as tileOriginX *
            // 48 + viewX.
            int offX = viewPixelX - tileOriginX * 48;
            int offY = viewPixelY - tileOriginY * 24;
            for (; x0 < x1; x0++) {
                MapRenderer.addSpritesAt(offX, offY, x0, tileOriginY + row, true);
            }
        } else {
            // Rows past the grid have no tiles of their own, so only sprites already queued are
            // flushed, at the row's bottom edge.
            int py = row * 24 + 24;
            for (int x = x0; x < x1; x++) {
                MapRenderer.flushSprites(py, x);
            }
        }
    }

    // Marks the screen tiles covered by the image drawn at (px, py); false if it covers none.
    public static boolean markDirty(int image, int px, int py) {
        int w = Screen.getImageWidth(image);
        // Columns count from the origin tile's left edge. With viewPixelX = -4, px = 10 and width
        // 60, dx = 14, giving columns 0 to (73/48)+1 = 2, so cells 0 and 1 are marked.
        int dx = px - viewPixelX;
        int c0 = Util.max(0, dx / 48);
        int c1 = Util.min(tileCols, (dx + w - 1) / 48 + 1);
        // An empty column or row span means the image lies fully outside the grid, and nothing is
        // marked.
        if (c0 >= c1) {
            return false;
        }
        int h = Screen.getImageHeight(image);
        int dy = py - viewPixelY;
        int r0 = Util.max(0, dy / 24);
        int r1 = Util.min(tileRows, (dy + h - 1) / 24 + 1);
        if (r0 >= r1) {
            return false;
        }
        for (int r = r0; r < r1; r++) {
            byte[] rowData = tileMarks[r];
            for (int c = c0; c < c1; c++) {
                rowData[c] = 1;
            }
        }
        return true;
    }
}
