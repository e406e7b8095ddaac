/*
 * Draws and measures text with five bitmap fonts whose glyphs are stored as lists of small filled
 * rectangles in one byte buffer, which the constructor loads from a resource. Each font's table
 * begins with two bytes per character code from 32, giving an offset to a glyph record. A record
 * holds the rectangle count, a byte with left bearing and width nibbles, then two bytes per
 * rectangle. Flag 4 selects proportional widths; flag 0x20 centres the text and 0x40 right-aligns
 * it, both through the measuring code.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FontLib {
	/**
	 * Advance of the space character in proportional mode, indexed by font number 0 to 4.
	 */
	private static byte[] spaceWidths = { 3, 8, 5, 6, 4 };
	/**
	 * Fixed advance per character for each font when flag 4 is not set.
	 */
	private static byte[] widths = { 4, 15, 7, 8, 5 };
	private static byte[] heights = { 6, 15, 9, 13, 7 };
	// Start of each font's glyph table inside the font library
	private static short[] fontOffsets;
	/**
	 * Holds the glyph tables of all five fonts; fontOffsets index into it.
	 */
	private byte[] glyphData = new byte[6600];

	static {
		byte[] heights2 = { 6, 15, 7, 10, 7 };
		fontOffsets = new short[] { 0, 832, 3082, 4318, 5736 };
	}

	/**
	 * Loads the binary glyph data of all fonts from the font library resource.
	 */
	public FontLib() {
		try {
			InputStream in = getClass().getResourceAsStream("/data/fontlib.bin");
			DataInputStream data = new DataInputStream(in);
			// If reading fails, the exception is only logged and the buffer keeps whatever bytes
			// were already read.
			data.readFully(glyphData, 0, 6600 );
			data.close();
		} catch (Exception e) {
			System.out.println("Unable to read font library.");
			e.printStackTrace();
		}
	}

	public final int substringWidth(String str, int offset, int count, int font, int flags) {
		return substringWidth(str.toCharArray(), offset, count, font, flags);
	}

	private int measureChars(char[] chars, int font, int flags) {
		return substringWidth(chars, 0, chars.length, font, flags);
	}

	public final int substringWidth(char[] chars, int offset, int count, int font, int flags) {
		int len = 0;
		// Flag 4 means proportional widths taken from each glyph record.
		if ((flags & 4) != 0) {
			for (int i = offset; i < offset + count; i++) {
				char c = chars[i];
				if (c >= 32) { // space
					c -= 32;
					int glyph = fontOffsets[font] + c * 2;
					// An empty entry above code 96 falls back 64 bytes, that is 32 codes, so 'a'
					// uses the entry of 'A'.
					if (glyphData[glyph] == 0 && c > 64) {
						glyph -= 64;
					}
					if (glyphData[glyph] != 0) {
						// The entry bytes form an offset hi*128+lo from the font start, for
						// example 2 and 5 give 261. The record's second byte has the glyph width
						// in its low nibble.
						int charPtr = fontOffsets[font] + (glyphData[glyph] << 7) + glyphData[glyph + 1];
						if (c != 0) {
							len += (glyphData[charPtr + 1] & 0x0F) + 1;
						} else {
							len += spaceWidths[font] + 1;
						}
					}
				}
			}
		} else {
			// Monospaced, for example three characters in font 0 give 3*(4+1)=15.
			len = count * (widths[font] + 1);
		}
		return len;
	}

	public final int stringWidth(String s, int font, int flags) {
		return measureChars(s.toCharArray(), font, flags);
	}

	public final int drawString(Graphics g, char[] chars, int startX, int startY, int font, int flags) {
		int charWidth = 0;
		int render = ((flags & 4) != 0) ? 4 : 0;

		// Shift the start position for centered or right-aligned text
		if ((flags & 0x20) != 0) { // Center
			// A measured width of 30 moves the start 15 pixels left.
			startX -= measureChars(chars, font, flags) / 2;
		}
		if ((flags & 0x40) != 0) { // Right
			startX -= measureChars(chars, font, flags);
		}

		int count = chars.length;
		for (int index = 0; index < count; index++) {
			char chr = chars[index];
			if (chr < 32) {
				charWidth = 0;
			} else {
				chr -= 32;
				if (chr == 0) {
					charWidth = spaceWidths[font];
				} else { // not space, draw the glyph's rectangles
					int glyph = fontOffsets[font] + chr * 2;
					if (glyphData[glyph] == 0 && chr > 64) {
						glyph -= 64;
					}
					if (glyphData[glyph] != 0) {
						int charPtr = fontOffsets[font] + (glyphData[glyph] << 7) + glyphData[glyph + 1];
						int sx = 0;
						if ((render & 4) != 0) {
							// The high nibble is a left bearing subtracted from every rectangle's
							// x.
							sx = (glyphData[charPtr + 1] >> 4) & 0xF;
							charWidth = glyphData[charPtr + 1] & 0xF;
						} else {
							charWidth = widths[font];
						}
						for (int i = 0; i < glyphData[charPtr]; i++) {
							int rect = charPtr + 2 + i * 2;
							// Each rectangle byte pairs an offset in the high nibble with a size
							// in the low nibble.
							int rw = glyphData[rect] & 0xF;
							int rh = glyphData[rect + 1] & 0xF;
							int rx;
							int ry;

							if ((render & 1) != 0) {
								rx = startX + widths[font] - ((glyphData[rect] >> 4) & 0xF) - rw;
							} else {
								rx = startX + ((glyphData[rect] >> 4) & 0xF);
							}
							if ((render & 2) != 0) {
								ry = startY + heights[font] - ((glyphData[rect + 1] >> 4) & 0xF) - rh;
							} else {
								ry = startY + ((glyphData[rect + 1] >> 4) & 0xF);
							}
							g.fillRect(rx - sx, ry, rw, rh);
						}
						if (chr == 0) {
							charWidth = spaceWidths[font];
						}
					} else {
						charWidth = 0;
					}
				}
			}
			// A one-pixel gap follows every character, including codes below 32, which add no
			// width of their own.
			startX += charWidth + 1;
		}
		// The returned x is where a following string would continue.
		return startX;
	}


	public final int drawString(Graphics g, String str, int x, int y, int font, int flags) {
		return drawString(g, str.toCharArray(), x, y, font, flags);
	}
}
