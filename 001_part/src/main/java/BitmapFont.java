import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	public final int lineHeight;
	public final int spaceWidth;
	
	private Image fontImage;
	private short[] charX;
	private short[] charY;
	private byte[] charWidth;
	private int[][] glyphBuckets = new int[16][];
	private static int alignMask = Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER;
	public static int[] yOffsets = null;
	public static boolean alternateRows = false;

	public BitmapFont(String path)
	{
		try
		{
			// File layout: header byte, chars per row, cell width, cell height, UTF char list, one
			// width byte per char, image length, PNG data.
			DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			// skip header byte
			inputStream.readByte();
			// chars per row in font image
			byte charRowCount = inputStream.readByte();
			// char width
			byte charWidth = inputStream.readByte();
			// char height
			byte charHeight = inputStream.readByte();
			
			this.lineHeight = charHeight;
			// Spaces are drawn at half the cell width.
			this.spaceWidth = charWidth >> 1;
			
			String charList = inputStream.readUTF();
			char[] chars = charList.toCharArray();
			int charCount = chars.length;
			this.charX = new short[charCount];
			this.charY = new short[charCount];
			
			// count chars for each hash
			int[] bucketSizes = new int[16];
			for (int i = 0; i < charCount; i++)
			{
				char c = chars[i];
				// Chars are bucketed by their low four bits, giving sixteen small lookup lists.
				bucketSizes[c & 0xF]++;
			}
			// create buckets to hold chars for each hash
			int bucketIndex = glyphBuckets.length;
			while (--bucketIndex >= 0)
			{
				// Each entry takes two ints, the char followed by its index into the glyph tables.
				glyphBuckets[bucketIndex] = new int[bucketSizes[bucketIndex] << 1];
			}
			// copy char to appropriate buckets
			int[] bucketOffsets = new int[16];
			for (int i = 0; i < charCount; i++)
			{
				char c = chars[i];
				// Glyphs fill the image row by row; with 10 per row and 8 pixel cells, index 13
				// sits at x 24, y 8.
				this.charX[i] = (short) (i % charRowCount * charWidth);
				this.charY[i] = (short) (i / charRowCount * charHeight);
				// calculate bucket for char
				int hash = c & 0xF;
				int[] bucket = glyphBuckets[hash];
				int offset = bucketOffsets[hash];
				bucket[offset] = c;
				// save index in font image
				bucket[offset + 1] = i;
				bucketOffsets[hash] += 2;
			}
			
			this.charWidth = new byte[charCount];
			inputStream.readFully(this.charWidth);

			// read font image data
			byte[] imageData = new byte[inputStream.readInt()];
			inputStream.readFully(imageData);
			// create image
			this.fontImage = Image.createImage(imageData, 0, imageData.length);
			
			inputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any read or decode failure is reported as an IllegalArgumentException, so the font
			// is never partly built.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Text must be non-empty, since the first char is read before any length check.
	 */
	public String[] wrapText(String text, int maxWidth)
	{
		// create text line array
		String[] lines = new String[10];
		int lineCount = 0;
		int linesLength = 10;
		// create char array of text
		char[] textChars = text.toCharArray();
		int offset = 0;
		// initialise indices
		int spaceIndex = 0;
		int lineIndex = 0;
		int width = 0;
		int wordWidth = 0;
		int loops = 0;
		boolean isNewLine = false;

		while (loops == 0)
		{
			// '\n' and '~' both force a line break.
			char charCode = textChars[offset];
			if (charCode == '\n' || charCode == '~')
			{
				// forced new line
				isNewLine = true;
				spaceIndex = offset;
				wordWidth = 0;
			}
			else if (charCode == ' ')
			{
				width += this.spaceWidth;
				spaceIndex = offset;
				wordWidth = 0;
			}
			else
			{
				// normal character - calculate char width
				int advance = charWidth(charCode) + 1;
				wordWidth += advance;
				width += advance;
				// Overflow breaks at the last space; the current word's width carries over to the
				// next line.
				if (width > maxWidth)
				{
					isNewLine = true;
				}
			}

			if (offset == textChars.length - 1)
			{
				// last char in text, end loop
				spaceIndex = offset + 1;
				isNewLine = true;
				loops = 1;
			}
			if (isNewLine)
			{
				isNewLine = false;
				// The line array grows by five entries whenever it fills.
				if (lineCount >= linesLength)
				{
					// increase size of line array
					linesLength += 5;
					String[] src = new String[linesLength];
					int srcOffset = lines.length;
					while (--srcOffset >= 0)
					{
						src[srcOffset] = lines[srcOffset];
					}
					lines = src;
				}
				
				// With no space since the line start, the word is cut where it overflowed and the
				// overflowing char starts the next line.
				boolean forcedCut = spaceIndex <= lineIndex && charCode != '\n' && charCode != '~';
				if (forcedCut)
				{
					// no space found in line, force cut at current index
					spaceIndex = offset;
				}
				lines[lineCount] = new String(textChars, lineIndex, spaceIndex - lineIndex);
				
				if (forcedCut)
				{
					// index of next word is same as end of word; the cut char starts the line
					lineIndex = spaceIndex;
					width = charWidth(charCode) + 1;
				}
				else
				{
					// next word starts after end of previous one
					lineIndex = spaceIndex + 1;
					// add width of next word to total line width
					width = wordWidth;
				}
				
				lineCount++;
			}
			offset++;
		}

		//copy result into new array
		String[] dst = new String[lineCount];
		int dstOffset = lineCount;
		while (--dstOffset >= 0)
		{
			dst[dstOffset] = lines[dstOffset];
		}
		return dst;
	}

	public int stringWidth(String text)
	{
		return charsWidth(text.toCharArray(), 0, text.length());
	}

	public int charsWidth(char[] charArray, int offset, int count)
	{
		int width = 0;
		int i = count;
		while (--i >= 0)
		{
			// add width of char
			char c = charArray[offset];
			width += charWidth(c);
			// No gap is added after the last char or after a space, so "ab" with widths 3 and 4
			// measures 8.
			if ((c != ' ') && (i != 0))
			{
				// add kerning for non-space char, not last char
				width++;
			}
			offset++;
		}
		return width;
	}

	public int charWidth(char c)
	{
		// handle space chars
		if (c == ' ')
		{
			return this.spaceWidth;
		}
		// return char index from hashmap
		int charIndex = findGlyphIndex(c);
		if (charIndex == -1)
		{
			// char not found, no width
			return 0;
		}
		return this.charWidth[charIndex];
	}
	
	private int findGlyphIndex(int code)
	{
		int glyphIndex = -1;
		int[] bucket = this.glyphBuckets[code & 0xF];
		// Scans the bucket from its end; duplicate chars in the list resolve to the last one.
		for (int j = bucket.length - 2; j >= 0; j -= 2)
		{
			if (bucket[j] == code)
			{
				glyphIndex = bucket[j + 1];
				break;
			}
		}
		return glyphIndex;
	}

	public void drawString(Graphics graphics, String text, int x, int y, int anchor)
	{
		drawChars(graphics, text.toCharArray(), x, y, anchor);
	}

	public void drawChars(Graphics graphics, char[] chars, int x, int y, int anchor)
	{
		// adjust coords based on anchor and text size
		if ((anchor & alignMask) > 0)
		{
			int width = charsWidth(chars, 0, chars.length);
			if ((anchor & Graphics.RIGHT) > 0)
			{
				x -= width;
			}
			else if ((anchor & Graphics.HCENTER) > 0)
			{
				x -= width / 2;
			}
			
			if ((anchor & Graphics.BOTTOM) > 0)
			{
				y -= this.lineHeight;
			}
			else if ((anchor & Graphics.VCENTER) > 0)
			{
				y -= this.lineHeight / 2;
			}
		}
		drawGlyphs(graphics, chars, x, y);
	}

	private void drawGlyphs(Graphics graphics, char[] chars, int x, int y)
	{
		int originalClipX = graphics.getClipX();
		int originalClipY = graphics.getClipY();
		int originalClipWidth = graphics.getClipWidth();
		int originalClipHeight = graphics.getClipHeight();
		int stringLength = chars.length;
		int rowOffset = 0;
		int glyphOffset = 0;

		for (int i = 0; i < stringLength; i++)
		{
			char code = chars[i];
			// yOffsets, when set, must hold at least one entry per drawn char.
			if (yOffsets != null)
			{
				glyphOffset = yOffsets[i];
			}
			if (code == ' ')
			{
				// space, just advance x coord
				x += this.spaceWidth;
			}
			else
			{
				// normal char - draw char in range of image
				int charIndex = findGlyphIndex(code);
				if (charIndex == -1)
				{
					// char not found go to next char
					continue;
				}
				
				int drawWidth = this.charWidth[charIndex];
				int drawY = y + glyphOffset + rowOffset;
				// Clipping to a single cell lets the whole font image be drawn with only this
				// glyph visible.
				graphics.clipRect(x, drawY, drawWidth, this.lineHeight);
				graphics.drawImage(this.fontImage, x - this.charX[charIndex], drawY - this.charY[charIndex], Graphics.TOP | Graphics.LEFT);
				graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
				// advance x with width of char
				x += drawWidth + 1;
			}
			// alternate line Y value
			if (alternateRows)
			{
				// Alternate glyphs are nudged down one pixel, for a wavy look.
				rowOffset = 1 - rowOffset;
			}
		}
		// Restores the caller's clip, even when the last char was a space or missing.
		graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
	}
}
