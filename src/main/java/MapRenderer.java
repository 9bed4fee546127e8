/**
 * Builds per-cell overlay data for the loaded track and draws the ground tiles and object sprites.
 * loadLevel fills two static grids, tileTypes (plain surface overrides) and tileCodes (overlay
 * codes), by testing each cell's two surface layers and rotated neighbours through matchRoad and
 * isOpenTile, which locate cells with setOffsetPos. drawTile reads both grids, so loadLevel must
 * run before any drawing. addSpritesAt queues object sprites into ring buffers bucketed by tile
 * column, and flushSprites drains them as rows are reached. Every helper reuses the shared tmpPos
 * scratch array, so its contents hold only until the next call.
 */
public final class MapRenderer {

    /**
     * Unit vectors for the four directions; setOffsetPos rotates a local (u, v) offset by dir
     * quarter turns, so dir 0 maps it to (+u, +v) and dir 1 to (-v, +u).
     */
    private static final int[][] DIRECTION_OFFSETS = new int[][] {
        {1, 0},
        {0, 1},
        {-1, 0},
        {0, -1}
    };

    /**
     * Sprite anchor offsets in pixels within a 48x24 tile, indexed by the tile flag plus 2 per
     * object slot; the second slot reads flag + 2, which stays inside these four rows only when
     * the flag is 0 or 1.
     */
    private static final int[][] SPRITE_OFFSETS =
        new int[][] { {16, 8}, {32, 8}, {32, 16}, {16, 16} };

    /**
     * One byte per cell: 0 means draw both surface layers, otherwise the value packed by
     * setTileType.
     */
    private static byte[][] tileTypes;
    /**
     * One byte per cell: 0 is unclaimed, 1 is claimed with no overlay, and larger codes select
     * overlay frame level value 2 plus code - 2; isOpenTile treats any nonzero code as taken.
     */
    private static byte[][] tileCodes;
    /**
     * Holds setOffsetPos results and the four-int sprite entries (y, x, code, frame); read it
     * right after the call that fills it.
     */
    private static final int[] tmpPos = new int[4];

    /**
     * Number of sprite column buckets; tile column tx uses bucket floorMod(tx, layerCount).
     */
    private static int layerCount;
    private static int[][] spriteLists;
    private static int spriteCount;
    private static int currentLevel;
    private static int[] levelTiles;

    /**
     * Rebuilds both grids at the current Track size, so Track must already hold the level, and
     * sizes the sprite buckets to the view width.
     */
    public static void loadLevel(int level) {
        currentLevel = level;
        levelTiles = GameData.tileImages[level];
        int h = Track.height;
        int w = Track.width;
        tileTypes = new byte[h][w];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int t = Track.getPlainSurface(x, y);
                // Negative plain-surface values leave the cell at 0, so drawTile draws it from its
                // two layers.
                if (t >= 0) setTileType(x, y, t);
            }
        }

        tileCodes = new byte[h][w];
        // Raster order matters: codes written for earlier cells make isOpenTile reject those cells
        // when later cells test them as neighbours.
        for (int pass = 0; pass < 1; ++pass) {
            for (int y = 0; y < Track.height; ++y) {
                for (int x = 0; x < Track.width; ++x) {
                    int h0 = Track.getHeightLevel(x, y, 0);
                    // Both layers of the cell must be unclaimed, flat and level with h0; with dir
                    // 0, level 0 selects layer 0 and level 2 selects layer 1 for a flag of 0 or 1.
                    if (!isOpenTile(x, y, 0, 0, 0, 0, 0, h0)) continue;
                    if (!isOpenTile(x, y, 0, 0, 0, 2, 0, h0)) continue;

                    // First pattern: neither layer is road. The four rotations are tried in order
                    // and the first whose neighbours fit stores d + 2, a code from 2 to 5; the
                    // continue after the loop skips the second pattern even when no rotation fits.
                    if (matchRoad(x, y, 0, 0, 0, 0, 0, 1)
                            && matchRoad(x, y, 0, 0, 0, 2, 0, 1)) {
                        for (int d = 0; d < 4; ++d) {
                            if (!matchRoad(x, y, d, 0, -1, 2, 0, 0)) continue;
                            if (!matchRoad(x, y, d, -1, 0, 1, 0, 0)) continue;
                            if (!isOpenTile(x, y, d, -1, 0, 1, 0, h0)) continue;
                            if (!isOpenTile(x, y, d, 0, -1, 2, 0, h0)) continue;
                            // With pass 0 these extra neighbour checks apply.
                            if (pass != 1) {
                                if (!matchRoad(x, y, d, 1, -1, 2, 0, 0)) continue;
                                if (!matchRoad(x, y, d, 1, 0, 0, 0, 1)) continue;
                                if (!matchRoad(x, y, d, -1, 1, 1, 0, 0)) continue;
                                if (!matchRoad(x, y, d, 0, 1, 3, 0, 1)) continue;
                            }

                            tileCodes[y][x] = (byte) (d + 2);
                            break;
                        }
                        continue;
                    }

                    // Second pattern: exactly one layer is road. side is 0 when layer 0 is road,
                    // else 1; ph flips it and ps swaps the u and v axes, giving four tries, and d
                    // = side * 2 + flag picks the rotation.
                    if (matchRoad(x, y, 0, 0, 0, 0, 0, 0)
                            ^ matchRoad(x, y, 0, 0, 0, 2, 0, 0)) {
                        int flag = Track.getFlag(x, y);
                        for (int ph = 0; ph < 2; ++ph) {
                            for (int ps = 0; ps < 2; ++ps) {
                                int side = (matchRoad(x, y, 0, 0, 0, 0, 0, 0) ? 0 : 1)
                                    ^ ph;
                                int d = (side << 1) + flag;
                                if (!isOpenTile(x, y, d, 1, 0, 0, ps, h0)) continue;
                                if (!isOpenTile(x, y, d, 1, 0, 2, ps, h0)) continue;
                                if (!matchRoad(x, y, d, 1, 0, 0, ps, ph ^ 1)) continue;
                                if (!matchRoad(x, y, d, 1, -1, 2, ps, ph)) continue;
                                setOffsetPos(tmpPos, x, y, d, -1, -1, ps);
                                // The diagonal neighbour's flag must have the same parity as d.
                                if (((Track.getFlag(tmpPos[0], tmpPos[1]) ^ d) & 1) != 0) continue;
                                if (ph != 0
                                        && !matchRoad(x, y, d, 1, 0, 2, ps, 0)) continue;
                                if (pass != 1) {
                                    if (!matchRoad(x, y, d, -1, 1, 0, ps, ph)) continue;
                                    if (!matchRoad(x, y, d, -1, 1, 1, ps, ph ^ 1)) continue;
                                    if (!matchRoad(x, y, d, 2, -1, 2, ps, ph)) continue;
                                    if (!matchRoad(x, y, d, 2, 0, 0, ps, ph ^ 1)) continue;
                                }

                                // (side ^ 1) ^ ph cancels ph, leaving layer 1 when layer 0 is road
                                // and layer 0 otherwise; that surface is written to this cell and,
                                // for ph 1, to the (1, 0) neighbour already bounds-checked by
                                // isOpenTile.
                                int m = Track.getSurface(x, y,
                                        (side ^ 1) ^ ph);
                                setTileType(x, y, m);
                                if (ph == 1) {
                                    setOffsetPos(tmpPos, x, y, d, 1, 0, ps);
                                    setTileType(tmpPos[0], tmpPos[1], m);
                                }
                                // (d & 1) ^ ps picks the layout. When 0, paired codes go here and
                                // on the (1, 0) neighbour, e.g. d 0, ps 0, ph 0 gives 18 here and
                                // 19 there; otherwise d + 10 + 4 * ph goes to offset 1 ^ (d >> 1)
                                // and 1 to offset d >> 1, e.g. d 1, ps 0, ph 0 gives 11 on the
                                // neighbour and 1 here.
                                if ((d & 1 ^ ps) == 0) {
                                    tileCodes[y][x] = (byte) (18
                                            + (d << 1) + (d >> 1 ^ ps) + (ph << 3));
                                    setOffsetPos(tmpPos, x, y, d, 1, 0, ps);
                                    tileCodes[tmpPos[1]][tmpPos[0]] = (byte)
                                        (18 + (d << 1) + (d >> 1 ^ 1 ^ ps)
                                                + (ph << 3));
                                } else {
                                    setOffsetPos(tmpPos, x, y, d, 1 ^ d >> 1, 0, ps);
                                    tileCodes[tmpPos[1]][tmpPos[0]] = (byte)
                                        (d + 10 + (ph << 2));
                                    setOffsetPos(tmpPos, x, y, d, d >> 1, 0, ps);
                                    tileCodes[tmpPos[1]][tmpPos[0]] = 1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Buckets cover ceil(width / 48) visible columns plus one, e.g. a 240-pixel view gives 239
        // / 48 + 2 = 6.
        layerCount = (Screen.getViewWidth() - 1) / 48 + 2;
        // Buckets are reallocated only when too few exist; spriteCount is reset only here and in
        // clearSprites.
        if (spriteLists == null || spriteLists.length < layerCount) {
            spriteLists = new int[layerCount][];
            for (int i = 0; i < layerCount; ++i)
                spriteLists[i] = Util.newRing(4);
            spriteCount = 0;
        }
    }

    /**
     * Tests the surface at offset (u, v) rotated by dir from (x, y); the layer comes from di =
     * (level + dir) & 3 and the target's flag, e.g. flag 0 and di 2 give ((0 ^ 1) & 2) ^ 1 = 1.
     * Because == binds tighter than ^, the road test is inverted when expectOffRoad is 1.
     */
    private static boolean matchRoad(
        int x, int y,
        int dir, int u, int v,
        int level, int swap,
        int expectOffRoad
    ) {
        setOffsetPos(tmpPos, x, y, dir, u, v, swap);
        int di = (level + dir) & 3;
        int r = di;
        int uu = Track.getFlag(tmpPos[0], tmpPos[1]);
        uu ^= 1;
        uu &= di;
        di = r >> 1;
        uu ^= di;
        int upper = Track.getSurfaceOrDefault(tmpPos[0], tmpPos[1], uu);
        return Track.isRoadSurface(upper) ^ expectOffRoad == 1;
    }

    /**
     * True only when the offset cell is inside the track, still has code 0, and its layer, chosen
     * as in matchRoad, has slope shape 0 at expectedHeight.
     */
    private static boolean isOpenTile(
        int x, int y,
        int dir, int u, int v,
        int level, int swap,
        int expectedHeight
    ) {
        setOffsetPos(tmpPos, x, y, dir, u, v, swap);
        // Bounds are checked first so tileCodes is never indexed off the grid.
        if (!Track.inBounds(tmpPos[0], tmpPos[1])
                || tileCodes[tmpPos[1]][tmpPos[0]] != 0) return false;
        int di = (level + dir) & 3;
        int r = di;
        int uu = Track.getFlag(tmpPos[0], tmpPos[1]);
        uu ^= 1;
        uu &= di;
        di = r >> 1;
        uu ^= di;
        if (Track.getSlopeShape(tmpPos[0], tmpPos[1], uu) == 0
                && Track.getHeightLevel(tmpPos[0], tmpPos[1], uu)
                        == expectedHeight) return true;
        return false;
    }

    /**
     * Adds 1 so a stored 0 still means unset; values 0 to 15 round-trip through the byte, e.g. 3
     * becomes 49 and drawTile decodes (49 - 1) >> 4 = 3 with low nibble 0.
     */
    private static void setTileType(int x, int y, int value) {
        tileTypes[y][x] = (byte) ((value << 4) + 1);
    }

    /**
     * swap 1 exchanges u and v before rotating; e.g. dir 1, u 1, v 0 yields (x, y + 1).
     */
    private static void setOffsetPos(int[] dst, int x, int y, int dir, int u, int v, int swap) {
        int d = u;
        int e = v;
        if (swap == 1) {
            int tmp = d;
            d = e;
            e = tmp;
        }
        int[] offset = DIRECTION_OFFSETS[dir];
        dst[0] = x + offset[0] * d - offset[1] * e;
        dst[1] = y + offset[0] * e + offset[1] * d;
    }

    /**
     * Draws at pixel x * 48 with baseline y * 24 + 24, raised 12 pixels per height level, then any
     * overlay code on top.
     */
    public static void drawTile(int offsetX, int offsetY, int x, int y) {
        // Unset cells draw both layers; layer 1 reads flag + 2, so its image sits two ids after
        // layer 0's within the same mode block.
        if ((tileTypes[y][x] & 0xFF) == 0) {
            int px0 = x * 48;
            int py0 = y * 24 + 24;
            int flag = Track.getFlag(x, y);
            for (int layer = 0; layer < 2; ++layer) {
                int h = Track.getSlopeShape(x, y, layer);
                int mode = Track.getSurface(x, y, layer);
                int height = Track.getHeightLevel(x, y, layer) * 12;
                // levelTiles holds four entries per surface mode; entry 0 is the top image base,
                // offset by flag and by 4 per slope shape.
                int tileId = levelTiles[mode << 2] + flag + (h << 2);
                Util.tileImage(tileId, px0,
                        py0 - Screen.getImageHeight(tileId) - height);
                // Layer 0 compares with layer 1 of the same cell, layer 1 with layer 0 of the row
                // below less one level; e.g. layer 0 at level 2 over layer 1 at level 1 leaves a
                // 24 - 12 = 12 pixel side column.
                int neighborHeight =
                        Track.getHeightLevel(x, y + layer, layer ^ 1)
                                - layer;
                int diff = height - neighborHeight * 12;
                if (diff > 0) {
                    int row = levelTiles[(mode << 2) + 1] +
                            Util.min(flag, 2);
                    Util.tileColumn(row, px0, py0 - height, diff);
                }
                flag += 2;
            }
        } else {
            int px0 = x * 48;
            int py0 = y * 24 + 24;
            int height = Track.getHeightLevel(x, y, 0) * 12;
            // Packed cells draw one plain image: the surface from the high nibble plus the low
            // nibble, which setTileType leaves 0.
            int id = GameData.getPlainTileImage(currentLevel,
                    (tileTypes[y][x] & 0xFF) - 1 >> 4) +
                    ((tileTypes[y][x] & 0xFF) - 1 &
                            15);
            Util.tileImage(id, px0,
                    py0 - Screen.getImageHeight(id) - height);
            int neighborHeight =
                    Track.getHeightLevel(x, y + 1, 0) - 1;
            int diff = height - neighborHeight * 12;
            if (diff > 0) {
                int mode = Track.getSurface(x, y, 0);
                // The side column uses entry 1 of the mode block with fixed variant 2.
                int row = levelTiles[(mode << 2) + 1] + 2;
                Util.tileColumn(row, px0, py0 - height, diff);
            }
        }
        int px0 = x * 48;
        int py0 = y * 24 + 24;
        int code = tileCodes[y][x] & 0xFF;
        // Codes 0 and 1 draw no overlay; code 2 maps to level value 2 itself.
        if (code > 1) {
            int height = Track.getHeightLevel(x, y, 0) * 12;
            int frame = GameData.getLevelValue(currentLevel, 2) + code - 2;
            Util.tileImage(frame, px0,
                    py0 - Screen.getImageHeight(frame) - height);
        }
    }

    /**
     * Fills a cell off the track with entry 2 of the default surface's block, at no height.
     */
    public static void drawOutsideTile(int offsetX, int offsetY, int x, int y) {
        int id = levelTiles[(Track.defaultSurface << 2) + 2];
        Util.tileImage(id, x * 48,
                y * 24 + 24 - Screen.getImageHeight(id));
    }

    /**
     * Queues objects from up to two slots on (tx, ty) into column tx's bucket, then flushes that
     * bucket against this row's baseline py; tallOnly keeps only objects whose parameter 3 is at
     * least 1.
     */
    public static void addSpritesAt(int offsetX, int offsetY, int tx, int ty, boolean tallOnly) {
        if (!Track.inBounds(tx, ty)) return;
        int flag = Track.getFlag(tx, ty);
        int px = offsetX + tx * 48;
        int py = offsetY + ty * 24 + 24;
        int layer = Util.floorMod(tx, layerCount);
        for (int slot = 0; slot < 2; ++slot) {
            int code = Track.getObjectCode(tx, ty, slot);
            if (code > 0) {
                // a skipped slot leaves the flag unchanged for the next slot
                if (code == 15) continue;
                if (tallOnly && GameData.getObjectParam(currentLevel,
                        code, 3) < 1) continue;

                int height = Track.getHeightLevel(tx, ty, slot) * 12;
                int frame = GameData.getObjectParam(currentLevel, code, 0);
                // Sprites are centred on the slot anchor; y is the image's bottom edge: baseline
                // plus anchor, minus one 24-pixel row, minus 12 per height level, plus 12 per unit
                // of parameter 2, since flushSprites subtracts the image height.
                int spriteX = px + SPRITE_OFFSETS[flag][0]
                        - (Screen.getImageWidth(frame) >> 1);
                int spriteY = py + SPRITE_OFFSETS[flag][1] - 24 - height
                        + GameData.getObjectParam(currentLevel, code, 2) * 12;

                // Entry layout is y, x, code, frame; flushSprites draws from fields 0, 1 and 3.
                tmpPos[0] = spriteY;
                tmpPos[1] = spriteX;
                tmpPos[2] = code;
                tmpPos[3] = frame;

                // spriteCount rises only when pushRing reports success.
                if (Util.pushRing(spriteLists[layer], tmpPos)) ++spriteCount;
            }
            flag += 2;
        }

        flushSprites(py, tx);
    }

    /**
     * Pops from bucket floorMod(bucket, layerCount) while peekHead, passed Integer.MAX_VALUE,
     * yields a value below maxY, drawing each sprite with its bottom at the stored y.
     */
    public static void flushSprites(int maxY, int bucket) {
        int layer = Util.floorMod(bucket, layerCount);
        while (Util.peekHead(spriteLists[layer], Integer.MAX_VALUE) < maxY) {
            Util.popRing(spriteLists[layer], tmpPos);
            --spriteCount;

            int y = tmpPos[0];
            int x = tmpPos[1];
            int id = tmpPos[3];
            int dy = y - Screen.getImageHeight(id);
            Util.tileImage(id, x, dy);
        }
    }

    /**
     * Empties every bucket and zeroes the count; the buckets come from loadLevel, so it must run
     * first.
     */
    public static void clearSprites() {
        for (int i = 0; i < layerCount; ++i) {
            Util.clearRing(spriteLists[i]);
        }
        spriteCount = 0;
    }

    public static boolean hasSprites() {
        if (spriteCount <= 0) return false;
        return true;
    }

}
