/*
 * Renders text in one of two modes chosen by the constructor: from a glyph atlas image with
 * per-glyph metrics read from a stream, or, when the image is null, through a system Font with an
 * optional one-pixel outline in a shadow colour. In atlas mode each glyph record gets an array
 * index and is registered in charMap, an open-addressing hash table. stringWidth, charWidth,
 * drawString and drawChar all resolve characters through glyphIndex. Drawing narrows the clip to
 * one glyph cell, draws the whole atlas shifted so that glyph lands in the cell, and restores the
 * caller's clip at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private int charSpacing;

	private int ascent;
	private int descent;

	private short[] glyphX;
	private short[] glyphY;
	private byte[] advance;
	private byte[] glyphHeight;
	private byte[] glyphTop;

	private int[] charMap;

	private Font font;
	private int color;
	private int shadowColor;
	boolean hasShadow;

	Image image;

	public BitmapFont(Image image, DataInputStream buf, Font font, int textColor, int shadowColor) throws IOException {
		if (image != null) {
			this.image = image;

			int i = 1;
			int count = buf.readShort();

			charSpacing = buf.readByte();
			ascent = buf.readByte();
			descent = buf.readByte();

			// Finds the smallest power of two not below count*4/3, so the table always keeps free
			// zero slots. For example, count 100 gives 133, so i becomes 256; count 0 leaves i at
			// 1. The power of two is required because slots wrap with & (length - 1).
			for (; i < (count << 2) / 3; i <<= 1) {
				;
			}

			charMap = new int[i];

			glyphX = new short[count];
			glyphY = new short[count];
			advance = new byte[count];
			glyphHeight = new byte[count];
			glyphTop = new byte[count];

			// Records come in runs: a length byte and a start char, with each record in the run
			// mapped to the next char. count is decremented per record, so the arrays fill from
			// the end down to index 0.
			while (count > 0) {
				int len = buf.read();
				char c = buf.readChar();

				while (len-- > 0) {
					count--;

					// The x offset is read as an unsigned byte (0..255), while y is a signed
					// short.
					glyphX[count] = (short) (buf.readByte() & 0xFF);
					glyphY[count] = buf.readShort();
					advance[count] = buf.readByte();
					glyphHeight[count] = buf.readByte();
					glyphTop[count] = buf.readByte();

					mapChar(c++, (short) count);
				}
			}
		} else {
			this.font = font;

			color = textColor;
			this.shadowColor = shadowColor;
			// A shadow colour of -1 disables the outline.
			hasShadow = shadowColor != -1;
		}
	}

	/**
	 * Unknown characters fall back to the space glyph, and callers index the arrays directly with
	 * the result, so the font data is expected to contain a space.
	 */
	private int glyphIndex(char c) {
		int i;
		if ((i = lookupChar(c)) == -1)
			i = lookupChar(' ');
		return i;
	}

	public final int stringWidth(String str) {
		int width = 0;

		if (image != null) {
			for (int i = 0; i < str.length(); i++) {
				int i2 = glyphIndex(str.charAt(i));
				width += advance[i2] + charSpacing;
			}

			// A negative spacing is subtracted once so the overlap after the last char is not
			// counted. Advances 5 and 6 with spacing -1 give 4 + 5 = 9, then 10.
			if (charSpacing < 0)
				width -= charSpacing;
			return width;
		}

		// The outline draws one pixel beyond each side, hence the extra 2.
		return font.stringWidth(str) + (hasShadow ? 2 : 0);
	}

	public final int charWidth(char c) {
		if (image != null) {
			int index = glyphIndex(c);
			return advance[index] + charSpacing;
		}
		return font.charWidth(c);
	}

	public final int getHeight() {
		if (image != null)
			return ascent + descent;
		return font.getHeight() + (hasShadow ? 2 : 0);
	}

	public final void drawString(Graphics g, String str, int x, int y, int anchor) {
		if (image != null) {
			// Uses the MIDP Graphics anchor bits. Without TOP (16) or BOTTOM (32), y is taken as
			// the baseline. VCENTER (2) returns without drawing anything.
			if ((anchor & 1) != 0) {
				x -= stringWidth(str) >> 1;
			} else if ((anchor & 8) != 0) {
				x -= stringWidth(str);
			}

			if ((anchor & 16) != 0) {
				y += ascent;
			} else if ((anchor & 32) != 0) {
				y -= descent;
			}

			if ((anchor & 2) != 0) {
				return;
			}
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int i = 0;
			while (i < str.length()) {
				char c = str.charAt(i);
				int charIndex = glyphIndex(c);
				int charAdvance = advance[charIndex];

				if (c != ' ') {
					int top = glyphTop[charIndex];
					int height = glyphHeight[charIndex];
					// Intersects the current clip with the glyph cell, from x to x + advance and
					// from y - top to y - top + height. Math.max in setClip keeps the width and
					// height at zero or more when the two do not overlap.
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					int clipXStart = Math.max(clipX, x);
					int clipYStart = Math.max(clipY, y - top);
					int clipXEnd = Math.min(clipRight, x + charAdvance);
					int clipYEnd = Math.min(clipBottom, y - top + height);

					g.setClip(clipXStart, clipYStart, Math.max(clipXStart, clipXEnd) - clipXStart,
							Math.max(clipYStart, clipYEnd) - clipYStart);
					// Anchor 20 is TOP|LEFT. The atlas is shifted by the glyph's atlas position,
					// so the glyph's pixels fall inside the cell clipped above.
					g.drawImage(image, x - glyphX[charIndex], y - glyphY[charIndex] - top, 20);
				}

				i++;
				// Spaces are not drawn but still move x by their advance plus the spacing.
				x += charAdvance + charSpacing;
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			g.setFont(font);

			int baseColor = g.getColor();

			if (hasShadow) {
				// Shifts the text one pixel inward on the anchored side, so the outline stays
				// inside the width and height that include the +2. It then draws four copies
				// offset by one pixel in the shadow colour, draws the text colour on top, and
				// restores the caller's colour.
				if ((anchor & 4) != 0) {
					x++;
				} else if ((anchor & 8) != 0) {
					x--;
				}

				if ((anchor & 16) != 0) {
					y++;
				} else if ((anchor & 32) != 0) {
					y--;
				}

				g.setColor(shadowColor);

				g.drawString(str, x, y - 1, anchor);
				g.drawString(str, x - 1, y, anchor);
				g.drawString(str, x + 1, y, anchor);
				g.drawString(str, x, y + 1, anchor);
			}
			g.setColor(color);
			g.drawString(str, x, y, anchor);

			g.setColor(baseColor);
		}
	}

	public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
		if (image != null) {
			// In atlas mode the anchor is ignored and y is always treated as the top of the line.
			y += ascent;

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			int charIndex = glyphIndex(c);
			int charAdvance = advance[charIndex];
			if (c != ' ') {
				int glyphYOffset = glyphTop[charIndex];
				int glyphHeight = this.glyphHeight[charIndex];
				int clipRight = clipX + clipWidth;
				int clipBottom = clipY + clipHeight;
				int clipXStart = Math.max(clipX, x);
				int clipYStart = Math.max(clipY, y - glyphYOffset);
				int clipXEnd = Math.min(clipRight, x + charAdvance);
				int clipYEnd = Math.min(clipBottom, y - glyphYOffset + glyphHeight);

				g.setClip(clipXStart, clipYStart, Math.max(clipXStart, clipXEnd) - clipXStart,
						Math.max(clipYStart, clipYEnd) - clipYStart);
				g.drawImage(image, x - glyphX[charIndex], y - glyphY[charIndex] - glyphYOffset, 20);
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			g.setFont(font);

			int baseColor = g.getColor();

			if (hasShadow) {
				// Always draws with TOP|LEFT whatever the anchor, moving one pixel right and down
				// to make room for the outline.
				x++;
				y++;
				g.setColor(shadowColor);
				g.drawChar(c, x, y - 1, 20);
				g.drawChar(c, x - 1, y, 20);
				g.drawChar(c, x + 1, y, 20);
				g.drawChar(c, x, y + 1, 20);
			}
			g.setColor(color);
			g.drawChar(c, x, y, 20);
			g.setColor(baseColor);
		}
	}

	/**
	 * Uses linear probing from the hashed slot, where a zero entry means the slot is empty. Each
	 * entry packs the char into the high 16 bits and the index into the low 16. If no empty slot
	 * is found after length probes, nothing is stored.
	 */
	private void mapChar(char ch, short index) {
		int slot = hashChar(ch);

		for (int i = 0; i < charMap.length; i++) {
			if (charMap[slot & charMap.length - 1] == 0) {
				charMap[slot & charMap.length - 1] = ch << 16 | index & 0xFFFF;
				return;
			}
			slot++;
		}
	}

	/**
	 * Probes until the stored char matches, an empty slot is reached, or every slot has been
	 * checked, and returns -1 when the char is not found.
	 */
	private int lookupChar(char ch) {
		int slot = hashChar(ch);
		int entry;
		for (int i = 0; i < charMap.length
				&& (entry = charMap[slot & charMap.length - 1]) != 0; i++, slot++) {
			if (entry >>> 16 == ch) {
				return entry & 0xFFFF;
			}
		}
		return -1;
	}

	/**
	 * The product can overflow to a negative int, but callers mask it with length - 1, which
	 * always yields an index from 0 to length - 1.
	 */
	private static int hashChar(char ch) {
		return (ch + 4660) * (ch + 17185);
	}
}
