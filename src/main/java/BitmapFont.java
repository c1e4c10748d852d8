/**
 * Loads a glyph atlas image plus a binary metrics file, then draws and measures single-line and
 * word-wrapped text by copying per-character regions of the atlas. Character codes index 256-entry
 * tables of atlas x, atlas y and width, where a width of zero means no glyph and glyphIndex then
 * tries the other ASCII letter case. findWrapIndex picks the last character of each wrapped line,
 * and drawTextBoxRange, measureWrappedHeight and measureWrappedWidth walk the text line by line
 * through it. measureRunWidth supplies the widths used for alignment. loadFont must run before
 * drawing, since every table stays zero until then.
 */
public final class BitmapFont
{
	public ImageSprite image = new ImageSprite();
	private int[] glyphX = new int[256];
	private int[] glyphY = new int[256];
	private int[] glyphWidth = new int[256];
	public int lineHeight;
	public int spaceWidth;
	private int letterGap;
	public int lineGap;
	/**
	 * 0 draws left-aligned from x, 1 ends the text at x, and any other value centres the text on
	 * x.
	 */
	public int alignment = 0;

	/**
	 * Reads a 6-byte "FGFONT" tag and version 1, then space width, line gap, letter gap, line
	 * height, a record count, and per record an index followed by x, y and width. Records with
	 * index -1 are read and dropped so the stream stays in step. A missing file, wrong tag or
	 * wrong version calls fatal and returns false. Indexes must lie in 0..255 to fit the tables.
	 */
	public final boolean loadFont(String imageName, String dataName)
	{
		image.loadImage(imageName);
		DataBuffer buf = GameBase.getInstance().store.loadResource(dataName);
		if (buf == null)
		{
			GameBase.fatal("Could not load font data file.");
			return false;
		}
		ByteReader ms = new ByteReader();
		ms.setBuffer(buf);
		DataBuffer magicBuf = new DataBuffer();
		magicBuf.allocate(6);

		ms.readRaw(magicBuf, 6);
		MutableString magic = new MutableString(magicBuf);

		if (!magic.equalsBuffer(new MutableString("FGFONT")))
		{
			GameBase.fatal("non-font file told to load in FGFont");
			return false;
		}
		int ver = ms.readInt();
		if (ver != 1)
		{
			GameBase.fatal("invalid font file version in FGFont");
			return false;
		}

		this.spaceWidth = ms.readInt();
		this.lineGap = ms.readInt();
		this.letterGap = ms.readInt();
		this.lineHeight = ms.readInt();
		int count = ms.readInt();

		for (int i = 0; i < count; i++)
		{
			int index = ms.readInt();

			if (index == -1)
			{
				ms.readInt();
				ms.readInt();
				ms.readInt();
			}
			else
			{
				this.glyphX[index] = ms.readInt();
				this.glyphY[index] = ms.readInt();
				this.glyphWidth[index] = ms.readInt();
			}
		}

		// Code 32 takes the header's space width, overriding any record for it, so a space moves
		// the cursor even though drawGlyph never draws it.
		this.glyphWidth[32] = this.spaceWidth;
		return true;
	}

	public final void drawText(ScreenGraphics g, String text, int x, int y)
	{
		int len = text.length();
		int startX = x;
		// Leading blanks are left out of the width. For empty text the end index is -1, giving
		// width 0. Example: width 40 at x 100 starts at 60 when right-aligned and at 80 when
		// centred.
		int totalWidth = measureRunWidth(text, 0, len - 1);

		if (this.alignment == 0)
		{
			startX = x;
		}
		else if (this.alignment == 1)
		{
			startX = x - totalWidth;
		}
		else
		{
			startX = x - (totalWidth / 2);
		}
		int cursorX = startX;

		for (int i = 0; i < len; i++)
		{
			int gi = glyphIndex(text.charAt(i));
			this.drawGlyph(g, gi, cursorX, y);
			cursorX += this.glyphWidth[gi] + this.letterGap;
		}
	}

	public final void drawTextBox(ScreenGraphics g, String text, int x, int y, int width)
	{
		this.drawTextBoxRange(g, text, x, y, width, 10000, 0);
	}

	/**
	 * Each wrapped line adds lineHeight + lineGap and the final gap is removed. Example: height
	 * 10, gap 2, three lines gives 36 - 2 = 34.
	 */
	public final int measureWrappedHeight(String text, int maxWidth)
	{
		int len = text.length();
		if (len == 0)
		{
			return 0;
		}
		int cur = 0;
		int h = 0;
		while (cur < len)
		{
			int idx = this.findWrapIndex(text, cur, maxWidth);
			h += lineHeight + lineGap;
			// findWrapIndex never returns an index before cur, so each pass moves forward by at
			// least one character.
			cur = idx + 1;
		}
		return h - lineGap;
	}

	public final int measureWidth(String text)
	{
		return this.measureRunWidth(text, 0, text.length() - 1);
	}

	public final int measureWrappedWidth(String text, int maxWidth)
	{
		int len = text.length();
		int start = 0;
		int maxW = 0;
		while (start < len)
		{
			int end = this.findWrapIndex(text, start, maxWidth);
			int textStart = start;
			// skip leading blanks of the line
			while (isSpace(text.charAt(textStart)))
			{
				textStart++;
				if (textStart >= len)
				{
					break;
				}
			}
			// Sums every glyph from the first non-blank character through end, interior blanks
			// included, each with a trailing letter gap, then removes the last gap.
			int pxw = 0;
			for (int i = textStart; i <= end; i++)
			{
				int gi = this.glyphIndex(text.charAt(i));
				pxw += this.glyphWidth[gi] + this.letterGap;
			}
			pxw = pxw - this.letterGap;
			if (pxw > maxW)
			{
				maxW = pxw;
			}
			start = end + 1;
		}
		return maxW;
	}

	public final int lineCount(String text, int maxWidth)
	{
		int h = this.measureWrappedHeight(text, maxWidth);
		// Inverts measureWrappedHeight. Example: (34 + 2) / (10 + 2) = 3 lines. Empty text gives
		// 0.
		return (h + lineGap) / (lineHeight + lineGap);
	}

	public final void drawTextBoxRange(ScreenGraphics g, String text, int x, int y, int width, int height, int firstLine)
	{
		// Only whole lines count as visible. Lines before firstLine are still walked so the start
		// of firstLine is found, but drawY advances only for lines that are drawn.
		int maxVis = height / (this.lineHeight + this.lineGap);

		int len = text.length();
		int start = 0;
		int lineIndex = 0;
		int drawY = y;
		int lastLine = firstLine + maxVis - 1;
		while (start < len)
		{
			int end = this.findWrapIndex(text, start, width);
			if (lineIndex >= firstLine)
			{
				int lineW = this.measureRunWidth(text, start, end);
				int startX;
				if (this.alignment == 0)
				{
					startX = x;
				}
				else if (this.alignment == 1)
				{
					// Right alignment ends at the box edge x + width, and centring splits the
					// spare width evenly.
					startX = (x + width) - lineW;
				}
				else
				{
					startX = x + ((width - lineW) / 2);
				}
				int ci = start;
				// Leading blanks are not drawn, which matches measureRunWidth ignoring them when
				// it computes lineW.
				while (isSpace(text.charAt(ci)))
				{
					ci++;
					if (ci >= len)
					{
						break;
					}
				}
				for (int i = ci; i <= end; i++)
				{
					int gi = this.glyphIndex(text.charAt(i));
					this.drawGlyph(g, gi, startX, drawY);
					startX += this.glyphWidth[gi] + this.letterGap;
				}
				drawY += this.lineHeight + this.lineGap;
			}
			start = end + 1;
			lineIndex++;
			// Stops once lastLine, which is firstLine + maxVis - 1, has been drawn.
			if (lineIndex > lastLine)
			{
				break;
			}
		}
	}

	private void drawGlyph(ScreenGraphics g, int gi, int cursorX, int drawY)
	{
		// Spaces and codes with no glyph draw nothing. A glyph's region is its width by
		// lineHeight.
		if (gi == 32)
		{
			return;
		}
		if (this.glyphWidth[gi] == 0)
		{
			return;
		}
		this.image.drawRegion(g, cursorX, drawY, this.glyphX[gi], this.glyphY[gi], this.glyphWidth[gi], this.lineHeight);
	}

	// Returns the index of the last character that belongs to the line starting at start.
	private int findWrapIndex(String s, int start, int maxWidth)
	{
		int len = s.length();

		// Skips leading blanks, so a wrapped line never starts with a space or tab.
		do
		{
			if (!isSpace(this.glyphIndex(s.charAt(start))))
			{
				break;
			}
			start++;

		} while (start < len);

		if (start < len)
		{
			// Each glyph adds its width, and the letter gap is added only after the overflow test.
			// On overflow the method returns wrapIndex, which is the end of the last whole word,
			// or the last fitting character while no blank has been seen, so a long word is
			// broken. A newline ends the line at its own index. Example: "ab cd" with letters 5
			// wide, gap 1 and max 12 reaches 11 at 'b'. The space then overflows and 1 is
			// returned, giving the line "ab".
			int lineWidth = 0;
			int wrapIndex = start;
			boolean seenSpace = false;
			boolean inWord = false;
			while (start < len)
			{
				int sci = this.glyphIndex(s.charAt(start));
				lineWidth += this.glyphWidth[sci];

				if (lineWidth > maxWidth)
				{
					return wrapIndex;
				}
				if (sci == 10)
				{
					return start;
				}

				if (isSpace(sci))
				{
					seenSpace = true;
					if (inWord)
					{
						wrapIndex = start - 1;
					}
					inWord = false;
				}
				else
				{
					if (!seenSpace)
					{
						wrapIndex = start;
					}
					inWord = true;
				}
				lineWidth += this.letterGap;
				start++;
			}

			// The rest of the text fits, so the line runs to the last character.
			return len - 1;
		}
		return len - 1;
	}

	/**
	 * Leading blanks add nothing, while blanks after the first visible glyph count. Each glyph
	 * adds its gap and the final gap is removed, so an empty or all-blank run measures 0.
	 */
	private int measureRunWidth(String s, int startIndex, int endIndex)
	{
		int total = 0;
		boolean seenNonSpace = false;
		int i = startIndex;

		while (i <= endIndex)
		{
			int gi = this.glyphIndex(s.charAt(i));

			if (isSpace(gi))
			{
				if (seenNonSpace)
				{
					total += this.glyphWidth[gi] + this.letterGap;
				}
			}
			else
			{
				total += this.glyphWidth[gi] + this.letterGap;
				seenNonSpace = true;
			}

			i++;
		}

		if (total > 0)
		{
			total = total - this.letterGap;
		}

		return total;
	}

	private static boolean isSpace(int c)
	{
		// Only space and tab count as blanks. A newline is handled by findWrapIndex itself.
		if (c == 32 || c == 9)
		{
			return true;
		}
		return false;
	}

	private int glyphIndex(char ch)
	{
		int ci = ch;
		if (ci < 0)
		{
			ci = ci + 256;
		}
		// Only the low 8 bits of the char select a table entry.
		ci = ci & 0xFF;
		if (this.glyphWidth[ci] != 0)
		{
			return ci;
		}
		// With no glyph for the code, a lowercase ASCII letter maps to uppercase and the reverse.
		// For example 'a' becomes 65 even if that entry is also empty. Other codes return the
		// masked value unchanged.
		if (ch >= 'a' && ch <= 'z')
		{
			return ch - 'a' + 'A';
		}
		if (ch >= 'A' && ch <= 'Z')
		{
			return ch - 'A' + 'a';
		}
		return ci;
	}
}
