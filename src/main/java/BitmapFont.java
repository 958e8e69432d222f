/*
 * Draws text from a single glyph-atlas image, using a per-character table of atlas rectangles read
 * from a binary resource. The constructor loads the atlas and table. addRecoloredFrame can build
 * up to two palette-swapped copies of the atlas, and setFrame picks which copy later draws use.
 * measureWidth, drawString and drawWrapped all upper-case their text and advance by the same
 * per-glyph rule. drawWrapped splits text into lines and passes each one to drawString.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Slot 0 holds the atlas as loaded and slots 1 and 2 hold recolored copies; currentFrame is
	 * the image that drawString blits from.
	 */
	private Image[] frames;
	private Image currentFrame;
	/**
	 * Indexed by character code, each row is x, y, width and height in the atlas; only codes 0 to
	 * 90 are filled, so lower-case input relies on toUpperCase.
	 */
	private int[][] charMetrics;
	private byte frameCount;
	private byte spaceWidth;
	private byte letterSpacing;
	private byte lineHeight;

	public BitmapFont(String imagePath, String dataPath, byte space, byte extra) {
		this.spaceWidth = space;
		this.letterSpacing = 2;

		this.frames = new Image[3];
		this.frames[0] = Fighter.loadImage(imagePath);
		this.frameCount = 1;
		this.currentFrame = this.frames[0];
		this.charMetrics = loadCharMetrics(dataPath);
		// Line height is taken from the height of 'A' (code 65) and is used for vertical anchoring
		// and for wrapped line spacing.
		this.lineHeight = (byte) this.charMetrics[65][3];
	}

	/**
	 * Returns false once three frames exist, matching the array size. Otherwise it copies frame
	 * 0's pixels, replaces each pixel matching fromPalette[j] with toPalette[j], stores the result
	 * as the next frame and makes it current.
	 */
	public final boolean addRecoloredFrame(int[] fromPalette, int[] toPalette) {
		if (this.frameCount > 2) {
			return false;
		}

		Image[] arr = this.frames;
		byte idx = this.frameCount;
		Image base = this.frames[0];

		int[] to = toPalette;
		int[] from = fromPalette;
		Image img = base;
		int w = base.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);

		int[] dst = to;
		int[] src = from;
		int[] px = pixels;
		// Normalize source colors to the device's pixel format.
		for (int i = 0; i < src.length; ++i) {
			// Each entry is written back into fromPalette, so the caller's array holds the
			// converted values after the call.
			int hex = src[i];
			Image tmp = Image.createRGBImage(new int[] { hex }, 1, 1, false);
			int[] rgb = new int[1];
			tmp.getRGB(rgb, 0, 1, 0, 0, 1, 1);
			src[i] = rgb[0];
		}

		int count = 0;
		for (int i = 0; i < px.length; ++i) {
			for (int j = 0; j < src.length; ++j) {
				// Shifting both sides left by two drops the top two alpha bits, so a pixel also
				// matches when only those bits differ from the palette color.
				if (px[i] == src[j] || px[i] << 2 == src[j] << 2) {
					if (count < 2) {
						System.out.println("I:" + i);
						System.out.println("buffer:" + px[i]);
					}

					px[i] = dst[j];
					++count;
				}
			}
		}

		// Alpha processing is enabled so transparent atlas pixels stay transparent in the copy;
		// frameCount grows only here, after the frame is stored.
		arr[idx] = Image.createRGBImage(pixels, w, h, true);
		this.currentFrame = this.frames[this.frameCount];
		++this.frameCount;
		return true;
	}

	private static int[][] loadCharMetrics(String path) {
		// Each glyph entry holds x, y, width and height within the font image.
		int[][] m = new int[256][4];

		// The resource is resolved through String's class, so the path is looked up from the
		// resource root.
		InputStream stream = new DataInputStream(
				"".getClass().getResourceAsStream(path));

		byte[] buffer = new byte[1024];

		try {
			// A read may return fewer bytes than asked for, so it goes on to the end.
			int n = 0, read;
			// The loop stops at end of stream or once the 1024-byte buffer is full.
			while (n < buffer.length && (read = stream.read(buffer, n, buffer.length - n)) > 0) {
				n += read;
			}
		} catch (Exception e) {
			System.out.println("Exception while reading Font Bin" + e);
		}
		try {
			stream.close();
		} catch (Exception e) {
		}

		// Records for codes 0 to 90 are read in order, four bytes each, 364 bytes in all, and
		// masked with 0xff so bytes above 127 stay positive.
		int index = 0;
		for (int c = 0; c <= 90; ++c) {
			for (int n = 0; n < 4; ++n) {
				m[c][n] = 0xff & buffer[index];
				++index;
			}
		}

		return m;
	}

	public final void setFrame(int index) {
		// An index at or beyond frameCount falls back to the unrecolored frame 0 instead of
		// reaching an empty slot.
		if (index < this.frameCount) {
			this.currentFrame = this.frames[index];
		} else {
			this.currentFrame = this.frames[0];
		}
	}

	public final int measureWidth(String text) {
		char c = 0;
		String t = text.toUpperCase();
		int width = 0;
		for (int i = 0; i < t.length(); ++i) {
			c = t.charAt(i);
			char ch = c;
			if (c != ' ') {
				c = t.charAt(i);
				// Each glyph advances by its width minus one plus letterSpacing. For example, "AB"
				// with widths 7 and 6 and spacing 2 measures 8 + 7 = 15.
				width += this.charMetrics[c][2] - 1 + this.letterSpacing;
			} else {
				width += this.spaceWidth;
			}
		}

		return width;
	}

	public final int getHeight() {
		return this.charMetrics[65][3];
	}

	/**
	 * Flags follow the MIDP Graphics anchor bits: 1 centres and 8 right-aligns on x, while 2
	 * centres and 32 bottom-aligns on y.
	 */
	public final void drawString(Graphics g, String text, int x, int y,
			int flags) {
		char c = 0;

		String t = text.toUpperCase();

		int totalWidth = 0;

		// This repeats measureWidth's rule so horizontal anchoring can shift x before any glyph is
		// drawn.
		for (int i = 0; i < t.length(); ++i) {
			c = t.charAt(i);
			char ch = c;
			if (c != ' ') {
				c = t.charAt(i);

				totalWidth += this.charMetrics[c][2] - 1 + this.letterSpacing;
			} else {
				totalWidth += this.spaceWidth;
			}
		}

		if ((flags & 1) != 0) {
			x -= totalWidth / 2;
		} else if ((flags & 8) != 0) {
			x -= totalWidth;
		}

		if ((flags & 2) != 0) {
			y -= this.lineHeight / 2;
		}

		if ((flags & 32) != 0) {
			y -= this.lineHeight;
		}

		int charOffset = 0;
		for (int i = 0; i < t.length(); ++i) {
			c = t.charAt(i);
			char ch = c;
			if (c != ' ') {
				c = t.charAt(i);
				int rx = this.charMetrics[c][0];
				c = t.charAt(i);
				int ry = this.charMetrics[c][1];
				c = t.charAt(i);
				int rw = this.charMetrics[c][2];

				c = t.charAt(i);
				int rh = this.charMetrics[c][3];

				try {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();
					// Glyphs fully outside the clip are skipped; charOffset still advances past
					// them, so later glyphs of the same string keep their places.
					if (x + charOffset + rw < clipX || y + rh < clipY
							|| x + charOffset > clipX + clipW
							|| y > clipY + clipH) {
						charOffset += rw - 1 + this.letterSpacing;
						continue;
					}

					// clipTop and clipBottom are how far the glyph sticks out above or below the
					// caller's clip, clamped at zero, so the glyph clip never widens the visible
					// area vertically.
					int clipTop = clipY - y;
					int clipBottom = y + rh - (clipY + clipH);
					if (clipTop < 0) {
						clipTop = 0;
					}

					if (clipBottom < 0) {
						clipBottom = 0;
					}

					if ((flags & 2) != 0) {
						// Glyphs whose height differs from lineHeight are moved so their bottoms
						// line up, or half as far when centred. For example, rh 12 and lineHeight
						// 10 lift y by 2 before drawing, and the step after drawing puts it back.
						y -= rh - this.lineHeight >> 1;
					} else {
						int vAnchor = flags & 32;
						y -= rh - this.lineHeight;
					}

					// Clipping to the glyph rectangle and drawing the whole atlas offset by (rx,
					// ry) shows only this glyph. The caller's clip is restored right after.
					g.setClip(x + charOffset, y + clipTop, rw, rh - clipBottom
							- clipTop);

					g.drawImage(this.currentFrame, x + charOffset - rx, y - ry,
							20);

					g.setClip(clipX, clipY, clipW, clipH);

					if ((flags & 2) != 0) {
						y += rh - this.lineHeight >> 1;
					} else {
						int vAnchor = flags & 32;
						y += rh - this.lineHeight;
					}

					c = t.charAt(i);

					charOffset += this.charMetrics[c][2] - 1 + this.letterSpacing;
				} catch (Exception e) {
					System.out.println("Exception while drawing Region of ch" + c);
				}
			} else {
				charOffset += this.spaceWidth;
			}
		}
	}

	/**
	 * Greedy word wrap: currentWidth measures the word in progress and wrappedWidth the line so
	 * far, including spaces. The block is centred vertically on y, and the return value is its
	 * height.
	 */
	public final int drawWrapped(Graphics g, String text, int x, int y, int flags, int maxWidth) {
		int totalHeight = 0;
		try {
			char c = 0;
			String t = text.toUpperCase();
			int currentWidth = 0;
			int lineStart = 0;
			int lastBreak = 0;
			int wrappedWidth = 0;
			Vector lines = new Vector();
			for (int i = 0; i < t.length(); ++i) {
				c = t.charAt(i);
				char ch = c;
				if (c != ' ') {
					c = t.charAt(i);

					currentWidth += this.charMetrics[c][2] - 1
							+ this.letterSpacing;
				} else {
					// When a space ends a word that would overflow, the line is cut at the
					// previous space and the overflowing word opens the next line.
					if (wrappedWidth + currentWidth > maxWidth) {
						lines.addElement(t.substring(lineStart, lastBreak));
						lineStart = lastBreak + 1;
						wrappedWidth = currentWidth;
						currentWidth = 0;
					}

					lastBreak = i;
					wrappedWidth += currentWidth + this.spaceWidth;
					currentWidth = 0;
				}
			}

			// The last word gets the same overflow check, since no trailing space triggers it
			// inside the loop.
			if (wrappedWidth + currentWidth > maxWidth) {
				lines.addElement(t.substring(lineStart, lastBreak));
				lineStart = lastBreak + 1;
			}

			lines.addElement(t.substring(lineStart, t.length()));
			// Lines are 3 px apart, so three lines of height 10 span 3 × 13 − 3 = 36 px and y
			// moves up 18. Each line is then drawn with anchor 17, horizontally centred at its
			// top.
			y -= (lines.size() * (this.lineHeight + 3) - 3 >> 1);

			for (int i = 0; i < lines.size(); ++i) {
				drawString(g, (String) lines.elementAt(i), x, y + i
						* (this.lineHeight + 3), 17);

				totalHeight += this.lineHeight + 3;
			}
		} catch (Exception e) {
			System.out.println("E:" + e);
		}

		// Subtracting 3 removes the gap counted after the last line, giving n × (lineHeight + 3) −
		// 3.
		totalHeight -= 3;

		return totalHeight;
	}
}
