/*
 * A static drawing layer over LCDUI: every drawing call goes to currentGraphics, so setMainTarget
 * or setTarget must run first. Image ids below 1444 can carry an offset and size record, loaded
 * once in init from resource int array 0, that shifts where the image is drawn and what size is
 * reported. The clip rectangle is mirrored in the clip array, which lets the getters report it and
 * lets clipRect intersect with it. createOffscreen and releaseOffscreen hand out and free
 * offscreen buffer ids.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing layer over the main screen and offscreen images. Image ids below
// OFFSCREEN_BASE name static images, ids from OFFSCREEN_BASE up name offscreen
// buffers; target 0 selects the main screen.
public final class Screen {
	/**
	 * An offscreen id is its array slot plus this base.
	 */
	private static final int OFFSCREEN_BASE = 1444;

	private static Image[] staticImages;
	/**
	 * Null entries are free slots for createOffscreen; init allocates a single slot.
	 */
	private static Image[] offscreenImages;
	private static Graphics[] offscreenGraphics;
	private static BitmapFont[] fonts;

	private static Graphics mainGraphics;
	private static int mainWidth;
	private static int mainHeight;

	private static Graphics currentGraphics;
	private static int viewWidth;
	private static int viewHeight;

	// Lookup table of per-image draw offset (x, y) and size (width, height).
	private static int[] offsetMap;
	/**
	 * Shared scratch for the lookup record, overwritten by each lookup and during init.
	 */
	private static int[] offsetRect;
	/**
	 * Current clip as x, y, width and height.
	 */
	private static int[] clip = new int[4];
	private static Image placeholderImage;

	/**
	 * Id 0 selects the main screen, otherwise the offscreen buffer with that id; either way the
	 * clip resets to the full view.
	 */
	public static void setTarget(int id) {
		if (id == 0) {
			currentGraphics = mainGraphics;
			viewWidth = mainWidth;
			viewHeight = mainHeight;
		} else {
			Image image = offscreenImages[id - OFFSCREEN_BASE];
			currentGraphics = offscreenGraphics[id - OFFSCREEN_BASE];
			viewWidth = image.getWidth();
			viewHeight = image.getHeight();
		}

		clip[0] = 0;
		clip[1] = 0;
		clip[2] = viewWidth;
		clip[3] = viewHeight;

		applyClip();
	}

	public static int getViewWidth() {
		return viewWidth;
	}

	public static int getViewHeight() {
		return viewHeight;
	}

	public static void setColor(int color) {
		currentGraphics.setColor(color);
	}

	public static void fillRect(int x, int y, int width, int height) {
		currentGraphics.fillRect(x, y, width, height);
	}

	/**
	 * A record's width wins over the real image width.
	 */
	public static int getImageWidth(int id) {
		if (id < OFFSCREEN_BASE && Util.lookupKey(offsetMap, id, offsetRect)) {
			return offsetRect[2];
		}

		return getImage(id).getWidth();
	}

	public static int getImageHeight(int id) {
		if (id < OFFSCREEN_BASE && Util.lookupKey(offsetMap, id, offsetRect)) {
			return offsetRect[3];
		}

		return getImage(id).getHeight();
	}

	public static void drawImage(int id, int x, int y) {
		// The recorded offset shifts the draw position; ids without a record draw at x, y
		// unchanged.
		if (id < OFFSCREEN_BASE && Util.lookupKey(offsetMap, id, offsetRect)) {
			x += offsetRect[0];
			y += offsetRect[1];
		}

		Image img = getImage(id);

		currentGraphics.drawImage(img, x, y, 0);
	}

	/**
	 * Takes the first free slot and returns its id, base included.
	 */
	public static int createOffscreen(int width, int height) {
		int id = 0;
		while (offscreenImages[id] != null) {
			id++;
		}

		offscreenImages[id] = Image.createImage(width, height);
		offscreenGraphics[id] = offscreenImages[id].getGraphics();

		return id + OFFSCREEN_BASE;
	}

	/**
	 * Ids below the base are ignored.
	 */
	public static void releaseOffscreen(int id) {
		if (id >= OFFSCREEN_BASE) {
			offscreenImages[id - OFFSCREEN_BASE] = null;
			offscreenGraphics[id - OFFSCREEN_BASE] = null;
		}
	}

	public static int getFontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static int getCharWidth(int font, char ch) {
		return fonts[font].charWidth(ch);
	}

	// Always measures with font 1, whatever font is passed.
	public static int getCharsWidth(int font, char[] ch, int offset, int length) {
		BitmapFont f = fonts[1];

		int res = 0;

		// Walks ch[offset..offset+length-1] backwards, summing character widths.
		for (int i = offset + length; i-- > offset;) {
			res += f.charWidth(ch[i]);
		}

		return res;
	}

	public static int getStringWidth(int font, String str) {
		return fonts[font].stringWidth(str);
	}

	public static void drawChar(int font, char ch, int x, int y) {
		fonts[font].drawChar(currentGraphics, ch, x, y, 20);
	}

	/**
	 * Draws left to right, advancing x by each character's width.
	 */
	public static void drawChars(int font, char[] ch, int offset, int length, int x, int y) {
		BitmapFont f = fonts[font];

		for (int i = 0; i < length; i++) {
			char c = ch[i + offset];
			f.drawChar(currentGraphics, c, x, y, 20);
			x += f.charWidth(c);
		}
	}

	public static void drawString(int font, String str, int x, int y) {
		fonts[font].drawString(currentGraphics, str, x, y, 20);
	}

	public static int getClipX() {
		return clip[0];
	}

	public static int getClipY() {
		return clip[1];
	}

	public static int getClipWidth() {
		return clip[2];
	}

	public static int getClipHeight() {
		return clip[3];
	}

	/**
	 * Replaces the clip outright, unlike clipRect, which only narrows it.
	 */
	public static void setClip(int x, int y, int width, int height) {
		clip[0] = x;
		clip[1] = y;
		clip[2] = width;
		clip[3] = height;

		currentGraphics.setClip(x, y, width, height);
	}

	private static void applyClip() {
		currentGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Intersects the clip with the given rectangle one axis at a time, y then x. Clip x 0, width
	 * 100 against x 20, width 50 first trims the end by 30 to width 70, then moves the start by 20
	 * to x 20, width 50.
	 */
	public static void clipRect(int x, int y, int width, int height) {
		for (int i = 2; i-- > 0;) {
			int newCoord = i == 0 ? x : y;
			int newDimension = i == 0 ? width : height;

			int oldEnd = clip[i] + clip[2 + i];
			int newEnd = newCoord + newDimension;

			int difference;

			if ((difference = oldEnd - newEnd) > 0) {
				clip[i + 2] -= difference;
			}

			if ((difference = newCoord - clip[i]) > 0) {
				clip[i] += difference;
				clip[i + 2] -= difference;
			}
		}

		applyClip();
	}

	private static Image getImage(int id) {

		if (id >= OFFSCREEN_BASE) {
			return offscreenImages[id - OFFSCREEN_BASE];
		}

		return staticImages[id];
	}

	/**
	 * Runs only once, because later calls return as soon as staticImages is set.
	 */
	public static void init(int width, int height) {
		if (staticImages != null) {
			return;
		}

		staticImages = new Image[1445];

		viewWidth = width;
		viewHeight = height;

		offscreenImages = new Image[1];
		offscreenGraphics = new Graphics[1];

		fonts = new BitmapFont[7];

		offsetRect = new int[4];

		// Records of five values: image id, then x, y, width and height.
		int[] arr = ResourceManager.getIntArray(0);
		offsetMap = Util.newHashTable(4, arr.length / 5 << 2);
		int j = 0;
		while (j < arr.length) {
			int key = arr[j++];
			for (int k = 0; k < 4; k++) {
				// Each value is narrowed to a signed 16-bit number before it is stored.
				offsetRect[k] = (short) arr[j++];
			}
			Util.insertKey(offsetMap, key, offsetRect);
		}

		// A 4×4 magenta image that setStaticImage stores in place of a null image.
		placeholderImage = Image.createImage(4, 4);
		Graphics g = placeholderImage.getGraphics();
		g.setColor(0xff00ff);
		g.fillRect(0, 0, 4, 4);
	}

	public static void setStaticImage(int id, Image img) {
		if (img == null) {
			img = placeholderImage;
		}

		staticImages[id] = img;
	}

	public static void clearStaticImage(int id) {
		staticImages[id] = null;
	}

	public static void setFont(int id, BitmapFont font) {
		fonts[id] = font;
	}

	/**
	 * Also switches drawing to the main screen.
	 */
	public static void setMainTarget(Graphics main, int width, int height) {
		mainGraphics = main;
		mainWidth = width;
		mainHeight = height;

		setTarget(0);
	}

	public static BitmapFont getFont(int id) {
		return fonts[id];
	}
}
