// Stage intro screen: wrapped title text, an optional status line, and either a
// loading bar or a single text line at the bottom.
public final class TrackIntroScreen {
	/**
	 * One weight per layout row for distributeWeighted: rows 0 and 8 weigh 3, rows 2, 4 and 6
	 * weigh 1, and rows 1, 3, 5 and 7 weigh 0.
	 */
	private static final byte[] layoutWeights = { 3, 0, 1, 0, 1, 0, 1, 0, 3 };

	/**
	 * One column of nine rows: row 1 holds the title, row 3 the status line and row 7 the bar or
	 * bottom text.
	 */
	private static int[][] layout;
	private static Object[] titleView;
	private static String statusText;

	static {
		titleView = Util.newTextView(Hud.remapFont(6));
	}

	/**
	 * Must run before draw. The title is string 12 + track. The status line is the best time, or
	 * "-" when it is 0, in mode 3, the current player's driver name in mode 5, and absent
	 * otherwise.
	 */
	public static void init() {
		layout = Util.newGridState(1, 9);

		Util.clearText(titleView);
		StringBuffer tb = Util.getText(titleView);

		tb.append(ResourceManager.getString(12 + Race.track));

		if (Race.mode == 3) {
			tb = new StringBuffer();

			int time;
			Hud.formatTime(time = Race.bestTimes[Race.areaOf(Race.track)][Race.track % 4]);

			tb.append(ResourceManager.getString(49));
			tb.append(": ");

			if (time == 0) {
				tb.append("-");
			} else {
				tb.append(Hud.timeChars);
			}

			statusText = tb.toString();
		} else if (Race.mode == 5) {
			statusText = ResourceManager.getString(4 + Race.playerDrivers[Race.currentPlayer]);
		} else {
			statusText = null;
		}

		// The wrap width leaves 1/32 of the screen free; a view 240 wide wraps at 233.
		Util.wrapText(titleView, Screen.getViewWidth() - (Screen.getViewWidth() >> 5));

		Util.setSpan(layout, 0, 0, Screen.getViewWidth());
		Util.setSpanAll(layout, 1, 0);
		Util.setSpan(layout, 1, 1, Util.getTextHeight(titleView));
		if (statusText != null) {
			// Row 3 gets a height only when there is a status line.
			Util.setSpan(layout, 1, 3, Screen.getFontHeight(2));
		}

		// Row 7 is 40 high, the same height as the progress bar drawn into it.
		Util.setSpan(layout, 1, 7, 40);
		Util.setSpan(layout, 1, 8, -2);

		Util.distributeWeighted(layout, 1, layoutWeights, Screen.getViewHeight());
	}

	/**
	 * A progress value of 0 or more draws the loading bar, and a negative value shows string 63
	 * instead; the pooled rect is released at the end.
	 */
	public static void draw(int progress) {
		Hud.clearScreen();

		int[] rect = IntArrayPool.acquire();

		String s;

		Util.getCellRect(layout, rect, 0, 1);

		int textFont = Hud.remapFont(6);

		int line = 0;
		// Draws each wrapped line, moving the rect down one font height per line.
		while ((s = Util.getLine(titleView, line)) != null) {
			Util.drawTextAligned(textFont, s, rect, 0, 0, 4096);
			rect[1] += Screen.getFontHeight(textFont);
			line++;
		}

		if (statusText != null) {
			Util.getCellRect(layout, rect, 0, 3);

			Util.drawScrollingText(2, statusText, rect, 0, 0, 4096, 4096, LevelFlow.idleTime);
		}

		Util.getCellRect(layout, rect, 0, 7);

		if (progress >= 0) {
			// The bar is inset horizontally by a sixteenth of the view width.
			Util.inflateAxis(rect, -Screen.getViewWidth() >> 4, 0);

			Hud.drawProgressBar(rect[0], rect[1], rect[2], 40, progress);
		} else {
			Util.drawScrollingText(1, ResourceManager.getString(63), rect, 0, 0, 4096, 4096,
					LevelFlow.idleTime);
		}

		IntArrayPool.release();
	}
}
