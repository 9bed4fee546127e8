/**
 * Loads a tile map from a resource and answers terrain queries in fixed-point world coordinates,
 * where a tile spans 8192 units (shift 13). Each tile is split diagonally into two triangular
 * halves; bit 0 of its flag byte picks the diagonal, and nibble index 0 (low) or 1 (high) of the
 * slope, height, surface and object bytes holds each half's data. load must run first, because
 * every other method reads the static layers, width and height. Height interpolation, normals,
 * surface-based grip and drag, boost directions, object contacts and the starting grid are all
 * derived from these layers and the checkpoint list.
 */
public final class Track {
	private static int[] scratchDelta = new int[3];
	private static int[] scratchOffset = new int[3];

	private static final int cellSize = 8192;
	private static final int blockShift = 13;
	private static final int blockSize = 8192;

	/**
	 * Each entry is a triangle centroid at thirds of a tile, indexed by (half << 1) + flag. For
	 * example, flag 1 with half 0 is the triangle y < x, whose centroid is {5461, 2730}.
	 */
	private static int[][] cellOffsets = {
		{ 2730, 2730 }, { 5461, 2730 },
		{ 5461, 5461 }, { 2730, 5461 } };
	private static final int gradientStep = 8192 / 10;

	private static byte[] slopeLayer;
	private static byte[] heightLayer;
	private static byte[] surfaceLayer;
	private static byte[] objectLayer;
	private static byte[] flagLayer;

	public static int width;
	public static int height;
	public static int checkpointCount;
	public static int[][][] checkpoints = new int[16][2][2];
	public static int waypointCount;
	public static int[][] waypoints = new int[64][2];

	private static int[] gradientX = new int[3];
	private static int[] gradientY = new int[3];
	public static byte defaultSurface = 3;

	/**
	 * A mask keeps the other half's nibble, so index 0 clears the low nibble and index 1 clears
	 * the high one.
	 */
	private static final int[] nibbleMask = {0xF0, 0x0F};
	private static final int[] nibbleShift = {0, 4};

	public static void load(int index) {
		Object[] reader = StateMachine.scratchBuffer;

		Util.resetBuffer(reader);
		byte[] loadedData = ResourceManager.getBytes(index + 2);
		Util.writeBytes(reader, loadedData, 0, loadedData.length);
		Util.rewind(reader);
		checkpointCount = 0;
		waypointCount = 0;
		for (int s = 0; s < 16; s++) {
			Util.clearArray(checkpoints[s][0], 0);
			Util.clearArray(checkpoints[s][1], 0);
		}

		for (int p = 0; p < 64; p++)
			Util.clearArray(waypoints[p], 0);

		int size;
		// size is reused further down for the byte count of the packed flag planes.
		if ((size = Util.readByte(reader)) == 6) // 6: dimensions stored as powers of two
		{
			width = 1 << Util.readByte(reader);
			height = 1 << Util.readByte(reader);
		} else {
			width = Util.readByte(reader) & 0xff;
			height = Util.readByte(reader) & 0xff;
		}
		int area = width * height;
		slopeLayer = new byte[height * width];
		heightLayer = new byte[width * (height + 1)];
		surfaceLayer = new byte[width * (height + 1)];
		flagLayer = new byte[height * width];
		objectLayer = new byte[height * width];

		readRunLength(slopeLayer, reader, area);
		readRunLength(heightLayer, reader, area);
		readRunLength(surfaceLayer, reader, area);
		readRunLength(objectLayer, reader, area);

		byte[] flagBytes;
		// Flags are packed eight per byte, so the byte count is ceil(area / 8). For example, a
		// 10x10 map gives (99 >> 3) + 1 = 13 bytes. The two planes are ORed into bits 0 and 1 of
		// flagLayer, which starts zeroed because the array is new.
		readRunLength(flagBytes = new byte[(size = ((width * height) - 1 >> 3) + 1)], reader, size);
		copyBits(flagBytes, flagLayer, 0, area);

		readRunLength(flagBytes, reader, size);
		copyBits(flagBytes, flagLayer, 1, area);

		// The counts come from the data and must stay within the 16 checkpoints and 64 waypoints
		// the arrays hold.
		checkpointCount = Util.readByte(reader);
		for (int i = 0; i < checkpointCount; i++) {
			checkpoints[i][0][0] = Util.readInt(reader);
			checkpoints[i][0][1] = Util.readInt(reader);
			checkpoints[i][1][0] = Util.readInt(reader);
			checkpoints[i][1][1] = Util.readInt(reader);
		}

		waypointCount = Util.readByte(reader);
		for (int i = 0; i < waypointCount; i++) {
			waypoints[i][0] = Util.readInt(reader);
			waypoints[i][1] = Util.readInt(reader);
		}
	}

	public static boolean inBounds(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return false;
		return true;
	}

	public static int getFlag(int x, int y) {
		if (inBounds(x, y))
			return flagLayer[y * width + x] & 1;
		return 0;
	}

	private static int readNibble(byte[] data, int x, int y, int index) {
		return data[y * width + x] >> nibbleShift[index] & 0xF;
	}

	protected static int getHeightLevel(int x, int y, int index) {
		return readNibble(heightLayer, x, y, index);
	}

	protected static int getSlopeShape(int x, int y, int index) {
		return readNibble(slopeLayer, x, y, index);
	}

	protected static int getSurface(int x, int y, int index) {
		return readNibble(surfaceLayer, x, y, index);
	}

	protected static int getSurfaceOrDefault(int x, int y, int index) {
		if (inBounds(x, y))
			return readNibble(surfaceLayer, x, y, index);
		return defaultSurface;
	}

	protected static int getObjectCode(int x, int y, int index) {
		return readNibble(objectLayer, x, y, index);
	}

	public static int findMarker(int[] out, int arg, int start) {
		// Scans half-tiles from start, where i >> 1 is the tile index and i & 1 is the half.
		// Object code 15 is a marker; its centroid is written to out and i is returned, so passing
		// i + 1 continues the scan.
		for (int i = start, e = ((height * width) << 1); i < e; i++) {
			int x;
			int y;
			if (getObjectCode(x = (i >> 1) % width, y = (i >> 1) / width, i & 1) == 15) {
				int idx;
				idx = ((i & 1) << 1) + getFlag(x, y);
				out[0] = (x << blockShift) | cellOffsets[idx][0];
				out[1] = (y << blockShift) | cellOffsets[idx][1];
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adds a slope term of 0..2 to the half's height level. Shapes below 7 use their own bit
	 * number bit as the corner raise. Higher shapes give bit or 2 - bit depending on their parity.
	 * Tiles outside the map count as 0.
	 */
	private static int cornerHeight(int x, int y, int layer, int bit) {
		if (!inBounds(x, y))
			return 0;
		return getHeightLevel(x, y, layer)
				+ ((x = getSlopeShape(x, y, layer)) < 7 ? x >> bit & 1 : (x & 1) == 0 ? bit : 2 - bit);
	}

	/**
	 * Picks the triangle as getSurfaceAt does, then mirrors the local coordinates so that
	 * interpolation runs from the corner used for v2. The plane is v2 plus the edge differences
	 * weighted by y and x, then scaled by 2/7. For example, a flat level 7 gives (7 << 13) * 2 / 7
	 * = 16384. Points off the map return 0.
	 */
	public static int interpolateHeight(int x, int y) {
		int tileX;
		int tileY;
		if (!inBounds(tileX = x >> blockShift, tileY = y >> blockShift))
			return 0;
		x &= blockSize - 1;
		y &= blockSize - 1;

		int flag;
		int layer;
		if ((flag = getFlag(tileX, tileY)) == 0)
			layer = x + y >> blockShift;
		else
			layer = blockSize - x + y >> blockShift;
		if (layer == 1) {
			x = blockSize - x;
			y = blockSize - y;
		}
		if (flag == 1)
			x = blockSize - x;

		int dir;
		int edgeWeight;
		// For flag 0 the y edge uses corner bit 0 and the x edge uses bit 2; flag 1 swaps them.
		dir = flag == 0 ? 1 : -1;
		edgeWeight = cornerHeight(tileX, tileY, layer, 1 - dir);
		int v2;
		v2 = cornerHeight(tileX, tileY, layer, 1);
		return ((v2 << blockShift) //
				+ (edgeWeight - v2) * y //
				+ (cornerHeight(tileX, tileY, layer, dir + 1) - v2) * x << 1) / 7;
	}

	public static void computeNormal(int[] out, int x, int y) {
		int z = interpolateHeight(x, y);

		// Takes finite differences a tenth of a tile away along x and y, scales both tangents, and
		// crosses them. A normal with negative z is flipped so that it always points up.
		gradientX[0] = gradientStep;
		gradientX[1] = 0;
		gradientX[2] = interpolateHeight(x + gradientStep, y) - z;

		gradientY[0] = 0;
		gradientY[1] = gradientStep;
		gradientY[2] = interpolateHeight(x, y + gradientStep) - z;

		Util.scaleVec3(gradientX, cellSize * 10);
		Util.scaleVec3(gradientY, cellSize * 10);
		Util.crossVec3(out, gradientX, gradientY);

		if (out[2] < 0)
			Util.scaleVec3(out, -8192);
	}

	/**
	 * Half 0 is x + y < 8192 when flag is 0, or y < x when flag is 1. Positions off the map return
	 * defaultSurface.
	 */
	protected static int getSurfaceAt(int x, int y) {
		int tileX;
		int tileY;
		if (!inBounds(tileX = x >> blockShift, tileY = y >> blockShift))
			return defaultSurface;
		x &= blockSize - 1;
		y &= blockSize - 1;

		int layer;
		if (getFlag(tileX, tileY) == 0)
			layer = x + y >> blockShift;
		else
			layer = blockSize - x + y >> blockShift;
		return readNibble(surfaceLayer, tileX, tileY, layer);
	}

	public static int getGrip(int i, int x, int y) {
		return GameData.gripTable[i][getSurfaceAt(x, y)];
	}

	public static int getDrag(int i, int x, int y) {
		return GameData.dragTable[i][getSurfaceAt(x, y)];
	}

	public static int getPlainSurface(int x, int y) {
		if (!inBounds(x, y))
			return -1;
		// A tile counts as plain only with no slope, the same surface and height in both halves,
		// and flag bit 1 clear.
		if (slopeLayer[y * width + x] != 0 || readNibble(surfaceLayer, x, y, 0) != readNibble(surfaceLayer, x, y, 1)
				|| readNibble(heightLayer, x, y, 0) != readNibble(heightLayer, x, y, 1) || (inBounds(x, y)
						? flagLayer[y * width + x] >> 1 & 1
						: 0) != 0)
			return -1;
		return readNibble(surfaceLayer, x, y, 0);
	}

	public static boolean getBoostDirection(int[] out, int x, int y) {
		int tileX;
		int tileY;
		if (!inBounds(tileX = x >> blockShift, tileY = y >> blockShift))
			return false;
		int dir;
		// The mask test passes only for surfaces 12 to 15, giving dir 0 to 3. On non-plain tiles
		// the diagonal signs are dir 0 (-,-), 1 (+,-), 2 (+,+) and 3 (-,+).
		if (((dir = getSurfaceAt(x, y) - 12) & 0xFFFFFFFC) != 0)
			return false;
		if (getPlainSurface(tileX, tileY) >= 0) {
			out[0] = Util.sinQuarter(dir) << blockShift;
			out[1] = -Util.cosQuarter(dir) << blockShift;
		} else {
			out[0] = 5792 * ((dir + 1 & 2) - 1);
			out[1] = 5792 * ((dir & 2) - 1);
		}
		return true;
	}

	/**
	 * Unpacks bits least significant first, ORing each one into position bit of successive dst
	 * bytes.
	 */
	private static void copyBits(byte[] src, byte[] dst, int bit, int totalBits) {
		int index = 0;
		for (int srcIndex = 0; totalBits > 0;) {
			byte b = src[srcIndex++];
			for (int i = 0; i < 8 && totalBits > 0; i++) {
				dst[index++] |= (b >> i & 1) << bit;
				totalBits--;
			}
		}
	}

	/**
	 * Each header has a low bit that flags a run and a remaining count. A run repeats the next
	 * byte count times; otherwise the count itself is the single literal value. For example,
	 * header 7 is three copies of the next byte, and header 10 is the byte 5. With a null dest the
	 * data is only skipped.
	 */
	private static void readRunLength(byte[] dest, Object[] reader, int size) {
		int index = 0;
		while (index < size) {
			int header = Util.readPackedInt(reader);
			int isRun = header & 1;
			int count = header >> 1;
			if (isRun == 1) {
				byte b = Util.readByte(reader);
				if (dest == null) {
					index += count;
				} else {
					while (count-- > 0)
						dest[index++] = b;
				}
			} else if (dest == null) {
				index++;
			} else {
				dest[index++] = (byte) count;
			}
		}
	}

	public static void collectContacts(int level, Actor actor) {
		int radius = actor.radius << 5;
		// Adds 40960, five tiles, to the search reach, and clamps the tile box to the map.
		int outerRadius = radius + 40960;
		int[] pos = actor.position;
		int minX = Util.max(0, pos[0] - outerRadius >> blockShift);
		int minY = Util.max(0, pos[1] - outerRadius >> blockShift);
		int maxX = Util.min(width - 1, pos[0] + outerRadius >> blockShift);
		int maxY = Util.min(height - 1, pos[1] + outerRadius >> blockShift);
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				int c = 2;
				while (--c >= 0) {
					int code;
					if ((code = getObjectCode(x, y, c)) > 0) {
						int reach = GameData.getObjectParam(level, code, 4) << 5;
						// Builds the cellOffsets index from the diagonal flag and the half.
						int centroid = getFlag(x, y) | c << 1;
						int range = radius + reach;
						int centroidX = (x << blockShift) + cellOffsets[centroid][0];
						int centroidY = (y << blockShift) + cellOffsets[centroid][1];
						if (Geometry.isNear(centroidX, centroidY, pos[0], pos[1], range)) {
							// t = reach / range, so the contact point moves from the actor toward
							// the object centroid by that fraction of their distance. The second
							// vector runs from that point back to the actor.
							int t = Util.divFixed(reach, range);
							int rest = 8192 - t;
							int px = Util.mulFixed(t, centroidX) + Util.mulFixed(rest, pos[0]);
							int py = Util.mulFixed(t, centroidY) + Util.mulFixed(rest, pos[1]);
							ContactList.add(px, py, pos[0] - px, pos[1] - py);
						}

					}
				}
			}
		}
	}

	public static void getStartPosition(int[] out, int slot) {
		int x0 = checkpoints[0][0][0];
		int y0 = checkpoints[0][0][1];
		int x1 = checkpoints[0][1][0];
		int y1 = checkpoints[0][1][1];
		scratchDelta[0] = x1 - x0;
		scratchDelta[1] = y1 - y0;
		x1 = x0 + (scratchDelta[0] >> 1);
		y1 = y0 + (scratchDelta[1] >> 1);

		// Odd slots take the +offset side and even slots the -offset side of the line midpoint.
		int rl = 1;
		if ((slot & 1) == 0)
			rl = -1;

		scratchOffset[0] = scratchDelta[0];
		scratchOffset[1] = scratchDelta[1];
		Util.normalizeVec(scratchOffset);
		// The offset runs along the checkpoint 0 segment, scaled to 6553 (0.8 of a tile). Each
		// slot steps a further 6144 (0.75 of a tile) along the negated perpendicular, so slot 3
		// lies three steps back on the + side.
		Util.scaleInPlace(scratchOffset, 8192 * 8 / 10);
		Util.rotateRight(scratchDelta);
		Util.scaleInPlace(scratchDelta, -8192);
		Util.normalizeVec(scratchDelta);
		Util.scaleInPlace(scratchDelta, 8192 * 6 / 8);

		out[0] = x1 + scratchDelta[0] * slot + rl * scratchOffset[0];
		out[1] = y1 + scratchDelta[1] * slot + rl * scratchOffset[1];
	}

	public static void getStartDirection(int[] out) {
		int ax = checkpoints[0][0][0];
		int ay = checkpoints[0][0][1];
		int bx = checkpoints[0][1][0];
		int by = checkpoints[0][1][1];
		scratchDelta[0] = bx - ax;
		scratchDelta[1] = by - ay;

		Util.rotateRight(scratchDelta);
		Util.normalizeVec(scratchDelta);

		out[0] = scratchDelta[0];
		out[1] = scratchDelta[1];
	}

	public static boolean isRoadSurface(int surface) {
		if (surface != 1 && surface != 4) {
			// or surface in range 12..15
			int i = surface - 12;
			i &= 0xFFFFFFFC;
			if (i != 0)
				return false;
		}
		return true;
	}

	/**
	 * Zeroes each object nibble whose parameter 0 for this level is 0.
	 */
	public static void clearUndefinedObjects(int level) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				for (int c = 0; c < 2; c++) {
					int nibble;
					if ((nibble = readNibble(objectLayer, x, y, c)) > 0
							&& GameData.getObjectParam(level, nibble, 0) == 0)
						objectLayer[y * width + x] = (byte) (objectLayer[y * width + x] & nibbleMask[c]);
				}
			}
		}
	}
}
