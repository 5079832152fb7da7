/*
 * Shows a single option menu panel across the bottom of a 128-pixel-wide screen, with all state
 * held in static fields. setResources must run first, then open for each menu. After that, each
 * frame calls stepAnimation and, while it returns true, paint. handleKey moves the selection and
 * returns the chosen label index. The drawn and headerDrawn flags let paint redraw only what
 * changed: the whole panel after open or setOption, or only the two cursor images after the
 * selection moves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceMenu
{
	public static BitmapFont font;
	public static Image cursorImage;
	
	private static int lineSpacing;
	/**
	 * Y of the first cursor row, set by open so it lines up with where paint draws the first
	 * option label.
	 */
	private static int listTopY;
	private static int fontHeight;

	private static String[] labels;
	// options list
	public static int[] options;
	public static int optionCount;
	// position of menu on screen
	private static int panelY;
	private static int panelHeight;
	private static boolean showBorder;
	private static int headerIndex;
	private static int leftLabelIndex;
	private static int rightLabelIndex;

	private static int[] leftCursorX;
	private static int[] rightCursorX;
	private static int cursorWidth;
	private static int cursorHeight;
	private static int selectedIndex;
	/**
	 * Row whose cursors were drawn last, so paint can erase them before drawing the new ones.
	 */
	private static int previousIndex;

	/**
	 * False means paint still has work to do. headerDrawn false means the background, soft-key
	 * labels, header and options must be redrawn as well as the cursors.
	 */
	public static boolean drawn;
	public static boolean headerDrawn;
	private static boolean animating;

	/**
	 * Must be called before open, which reads the cursor size, font height and labels stored here.
	 */
	public static void setResources(BitmapFont font, String[] labels, Image cursorImage)
	{
		ChoiceMenu.font = font;
		ChoiceMenu.labels = labels;
		ChoiceMenu.cursorImage = cursorImage;
		ChoiceMenu.cursorWidth = cursorImage.getWidth();
		ChoiceMenu.cursorHeight = cursorImage.getHeight();
		ChoiceMenu.fontHeight = font.lineHeight;
		ChoiceMenu.lineSpacing = ChoiceMenu.fontHeight + 2;
	}

	/**
	 * A negative headerIndex means no header line. A null options gives an empty list. The options
	 * array is stored by reference, so setOption writes into the caller's array.
	 */
	public static void open(int panelHeight, boolean showBorder, int headerIndex, int[] options,
		int leftLabelIndex, int rightLabelIndex, boolean animating)
	{
		ChoiceMenu.panelHeight = panelHeight;
		ChoiceMenu.showBorder = showBorder;
		ChoiceMenu.headerIndex = headerIndex;
		ChoiceMenu.options = options;
		// labels for left/right buttons
		ChoiceMenu.leftLabelIndex = leftLabelIndex;
		ChoiceMenu.rightLabelIndex = rightLabelIndex;
		ChoiceMenu.animating = animating;

		// set Y position of menu
		ChoiceMenu.panelY = 128;
		// When animating, the panel starts at y 128, just below the screen, and stepAnimation
		// slides it up into place.
		if (!animating)
		{
			// position menu at bottom of screen
			ChoiceMenu.panelY -= panelHeight;
		}

		// Subtracting half the height difference centres the cursor on the text line. Example:
		// panelHeight 60, cursorHeight 9, fontHeight 7 gives 128-60+2-1 = 69. A header adds 2+9 =
		// 11, giving 80, and a border adds 2, giving 82. This matches the y that paint uses for
		// the first label.
		ChoiceMenu.listTopY = 128 - panelHeight + 2 - (ChoiceMenu.cursorHeight - ChoiceMenu.fontHeight >> 1);
		if (headerIndex >= 0)
		{
			ChoiceMenu.listTopY += 2 + ChoiceMenu.lineSpacing;
		}
		if (showBorder)
		{
			ChoiceMenu.listTopY += 2;
		}
		if (options != null)
		{
			ChoiceMenu.optionCount = options.length;
			ChoiceMenu.leftCursorX = new int[ChoiceMenu.optionCount];
			ChoiceMenu.rightCursorX = new int[ChoiceMenu.optionCount];
			// 64 is the screen centre. Example: a 30-pixel label gives half width 15. With a
			// 5-pixel cursor, the left cursor sits at 64-(15+2+5+1) = 41 and the right one at 81.
			for (int i = ChoiceMenu.optionCount; --i >= 0;)
			{
				// cursor positions either side of the centred label
				int width = ChoiceMenu.font.stringWidth(ChoiceMenu.labels[options[i]]) >> 1;
				ChoiceMenu.leftCursorX[i] = 64 - (width + 2 + ChoiceMenu.cursorWidth + 1);
				ChoiceMenu.rightCursorX[i] = 64 + (width + 2);
			}
		}
		else
		{
			ChoiceMenu.optionCount = 0;
		}
		// Clearing both flags forces a full repaint, and the cursor starts on the first row.
		ChoiceMenu.headerDrawn = false;
		ChoiceMenu.drawn = false;
		previousIndex = 0;
		selectedIndex = 0;
	}

	/**
	 * Moves the panel up 6 pixels per call and stops it exactly at 128 - panelHeight. For example,
	 * with height 60 it goes 128, 122, … 74, then is clamped to 68.
	 */
	public static boolean stepAnimation()
	{
		if (ChoiceMenu.animating)
		{
			ChoiceMenu.panelY -= 6;
			if (ChoiceMenu.panelY < 128 - ChoiceMenu.panelHeight)
			{
				ChoiceMenu.panelY = 128 - ChoiceMenu.panelHeight;
				ChoiceMenu.animating = false;
			}
		}
		// return true if panel needs drawing
		return !ChoiceMenu.drawn;
	}

	public static void paint(Graphics graphics)
	{
		if (drawn)
		{
			// menu already painted!
			return;
		}
		if (!ChoiceMenu.headerDrawn)
		{
			graphics.setClip(0, panelY, 128, panelHeight);
			// draw background
			graphics.setColor(-16777156);
			graphics.fillRect(0, panelY, 128, panelHeight);
			if (showBorder)
			{
				graphics.setColor(-1);
				graphics.drawRect(1, panelY + 1, 125, panelHeight - 3);
			}
		}
		// While sliding, the background is repainted at each new position. drawn stays false, so
		// stepAnimation keeps asking for paints until the slide ends.
		if (ChoiceMenu.animating)
		{
			// don't draw labels during animation
			return;
		}
		ChoiceMenu.drawn = true;
		if (!ChoiceMenu.headerDrawn)
		{
			ChoiceMenu.headerDrawn = true;
			// draw button labels
			int leftLabelWidth = ChoiceMenu.font.stringWidth(ChoiceMenu.labels[leftLabelIndex]) + 2;
			int rightLabelWidth = ChoiceMenu.font.stringWidth(ChoiceMenu.labels[rightLabelIndex]) + 2;
			int labelY = 128 - (ChoiceMenu.fontHeight + 2);
			graphics.setColor(-16777156);
			graphics.fillRect(0, labelY, leftLabelWidth, ChoiceMenu.fontHeight + 2);
			graphics.fillRect(128 - rightLabelWidth, labelY, rightLabelWidth, ChoiceMenu.fontHeight + 2);
			// Moves the text one pixel down, inside the filled strip that is one font height plus
			// 2 pixels tall.
			labelY++;
			ChoiceMenu.font.drawString(graphics, ChoiceMenu.labels[leftLabelIndex], 1, labelY, Graphics.LEFT);
			ChoiceMenu.font.drawString(graphics, ChoiceMenu.labels[rightLabelIndex], 127, labelY, Graphics.RIGHT);

			// draw menu title
			BitmapFont.alternateRows = true;
			// initial Y position
			int y = panelY + 2;
			if (ChoiceMenu.showBorder)
			{
				// account for border in Y
				y += 2;
			}

			if (ChoiceMenu.headerIndex >= 0)
			{
				// draw header
				ChoiceMenu.font.drawString(graphics, ChoiceMenu.labels[ChoiceMenu.headerIndex], 64, y, Graphics.HCENTER);
				// extra 2 pixel gap below header
				y += 2 + ChoiceMenu.lineSpacing;
			}
			// draw list of option labels
			if (ChoiceMenu.options != null)
			{
				for (int i = 0; i < ChoiceMenu.options.length; i++)
				{
					ChoiceMenu.font.drawString(graphics, ChoiceMenu.labels[ChoiceMenu.options[i]], 64, y, Graphics.HCENTER);
					// advance Y to next line
					y += ChoiceMenu.lineSpacing;
				}
			}
			// alternateRows is a shared static, so it is reset here to keep other text drawn with
			// BitmapFont level.
			BitmapFont.alternateRows = false;
		}
		if (ChoiceMenu.options != null)
		{
			graphics.setClip(0, ChoiceMenu.panelY, 128, ChoiceMenu.panelHeight);
			// clear previous cursor
			graphics.setColor(-16777156);
			// Painting background over the old cursors erases them without redrawing the labels.
			// This is why previousIndex must always match what was last drawn.
			int prevLineY = ChoiceMenu.listTopY + ChoiceMenu.previousIndex * ChoiceMenu.lineSpacing;
			graphics.fillRect(ChoiceMenu.leftCursorX[ChoiceMenu.previousIndex], prevLineY, ChoiceMenu.cursorWidth, ChoiceMenu.cursorHeight);
			graphics.fillRect(ChoiceMenu.rightCursorX[ChoiceMenu.previousIndex], prevLineY, ChoiceMenu.cursorWidth, ChoiceMenu.cursorHeight);
			// set current cursor
			int lineY = ChoiceMenu.listTopY + ChoiceMenu.selectedIndex * ChoiceMenu.lineSpacing;
			graphics.drawImage(ChoiceMenu.cursorImage, ChoiceMenu.leftCursorX[ChoiceMenu.selectedIndex], lineY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(ChoiceMenu.cursorImage, ChoiceMenu.rightCursorX[ChoiceMenu.selectedIndex], lineY, Graphics.TOP | Graphics.LEFT);
			ChoiceMenu.previousIndex = ChoiceMenu.selectedIndex;
		}
	}

	/**
	 * Replaces the label at the selected row, recomputes its cursor positions and forces a full
	 * repaint. Any exception, for example when there is no option list, is swallowed. Steps
	 * completed before the failing one stay applied.
	 */
	public static void setOption(int option)
	{
		try
		{
			ChoiceMenu.options[ChoiceMenu.selectedIndex] = option;
			// left cursor right aligned
			int width = ChoiceMenu.font.stringWidth(ChoiceMenu.labels[option]) >> 1;
			ChoiceMenu.leftCursorX[ChoiceMenu.selectedIndex] = 64 - (width + 2 + ChoiceMenu.cursorWidth);
			// right cursor left aligned
			ChoiceMenu.rightCursorX[ChoiceMenu.selectedIndex] = 64 + (width + 2);
			ChoiceMenu.drawn = false;
			ChoiceMenu.headerDrawn = false;
		}
		catch (Exception e)
		{
			// ignore
		}
	}
	
	/**
	 * Returns -1 when nothing is chosen, and always returns -1 while the panel is still sliding
	 * in.
	 */
	public static int handleKey(int key)
	{
		int result = -1;
		if (!ChoiceMenu.animating)
		{
			// Keys are DeviceUtil game key indices. 10 and 11 come from up/down or digits 2 and 8,
			// 14 comes from digit 5, and 15 and 16 come from the left and right soft keys.
			// Example: with 3 options, pressing up on row 0 wraps to row 2.
			switch (key)
			{
				// up/down arrows change selected option
				case 10:
					ChoiceMenu.selectedIndex--;
					if (ChoiceMenu.selectedIndex < 0)
					{
						// wrap to bottom of list
						ChoiceMenu.selectedIndex = ChoiceMenu.optionCount - 1;
					}
					ChoiceMenu.drawn = false;
					break;
				case 11:
					ChoiceMenu.selectedIndex++;
					if (ChoiceMenu.selectedIndex >= ChoiceMenu.optionCount)
					{
						// wrap to top of list
						ChoiceMenu.selectedIndex = 0;
					}
					ChoiceMenu.drawn = false;
					break;
				// fire or left soft key selects current option
				case 14:
				case 15:
					// A menu without options acts as a plain message, so confirming returns the
					// left label index.
					if (ChoiceMenu.options == null)
					{
						result = ChoiceMenu.leftLabelIndex;
					}
					else
					{
						result = ChoiceMenu.options[ChoiceMenu.selectedIndex];
					}
					break;
				// right soft key returns the right label
				case 16:
					result = ChoiceMenu.rightLabelIndex;
					break;
				default:
					break;
			}
		}
		return result;
	}
}
