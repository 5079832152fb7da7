/*
 * Shows one modal text box on a 128-pixel-wide screen, held entirely in static state. setup stores
 * the font, labels and images once, and open wraps text and resets the page. advanceScroll slides
 * the box up each tick, render draws one page of lines plus soft-key labels, and getChoice maps a
 * key to a page turn or a result. render sets finished after drawing a page, so each page is drawn
 * once until getChoice clears finished to request the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
private static BitmapFont font;
private static Image[] images;
private static Image iconImage;
private static int lineHeight;
private static String[] labels;
private static int scrollY;
private static int boxHeight;
private static int clipBottom;

private static boolean hasBorder;
private static String[] lines;
private static int lineIndex = 0;
private static int[] choices;

public static boolean finished;
private static boolean scrolling;
private static int alignment;

public static void setup(BitmapFont font, String[] labels,
		Image[] messageImages, Image icon) {
	MessageBox.font = font;
	MessageBox.images = messageImages;
	MessageBox.iconImage = icon;
	MessageBox.lineHeight = font.lineHeight;
	MessageBox.labels = labels;
}

/**
 * Wrap width is 126, or 122 with a border. A scrolling box starts just below the screen at y 128;
 * otherwise it is already at 128 - height.
 */
public static void open(String text, int height, boolean border, boolean scroll) {
	int width = 128 - 2;
	if (border)
		width -= 2 + 2;

	lines = font.wrapText(text, width);
	boxHeight = height;
	hasBorder = border;

	scrolling = scroll;
	scrollY = 128;
	if (!scroll)
		scrollY -= height;

	// Text stops above the soft-key row at the bottom of the screen.
	clipBottom = 128 - (lineHeight + 2);
	finished = false;
	alignment = 0;
	lineIndex = 0;
	choices = null;
}

public static void openWithChoices(String text, int height, boolean border,
		boolean scroll, int[] choices) {
	open(text, height, border, scroll);
	MessageBox.choices = choices;
}

/**
 * Rises 6 pixels per tick and clamps at 128 - boxHeight. Height 40 stops at 88 on the seventh
 * tick, since 128-42 = 86 is below it.
 */
public static boolean advanceScroll() {
	if (scrolling) {
		scrollY -= 6;
		if (scrollY < 128 - boxHeight) {
			scrollY = 128 - boxHeight;
			scrolling = false;
		}
	}
	return !finished;
}

public static void render(Graphics g) {
	if (finished)
		return;

	g.setClip(0, scrollY, 128, boxHeight);
	g.setColor(0xff00003c);
	g.fillRect(0, scrollY, 128, boxHeight);
	if (hasBorder) {
		g.setColor(0xffffff);
		g.drawRect(1, scrollY + 1, 128 - 3, boxHeight - 3);
	}
	if (scrolling)
		return;

	// Set before drawing, so later calls skip drawing until getChoice asks for the next page.
	finished = true;

	int textY = scrollY + 1;
	int leftX = 1;
	int rightX = 128 - 1;
	if (hasBorder) {
		textY += 2;
		leftX += 2;
		rightX -= 2;
	}
	boolean done = false;
	// Line prefixes: "@n" draws row n of the icon strip, "#n" draws images[n], "$" ends the page,
	// and "^d" sets alignment (0 left, 1 centre, 2 right) without taking space. An empty line
	// leaves a blank line.
	while (lineIndex < lines.length) {
		int lineAdvance = 1;
		String line = lines[lineIndex];
		char marker = 0;
		if (line.length() > 0)
			marker = line.charAt(0);

		if (marker == '@') {
			int iconId = Integer.parseInt(line.substring(1));
			lineAdvance += 16;
			// A line that doesn't fit breaks before lineIndex advances, so it opens the next page.
			if (lineAdvance + textY > clipBottom) {
				break;
			}
			g.setClip(0, textY, 128, 16);
			g.drawImage(iconImage, 128 / 2, textY - (iconId << 4),
					Graphics.HCENTER | Graphics.TOP);
			g.setClip(0, scrollY, 128, boxHeight);
		} else if (marker == '#') {
			int imageId = Integer.parseInt(line.substring(1));
			lineAdvance += 16;
			if (lineAdvance + textY > clipBottom) {
				break;
			}
			g.drawImage(images[imageId], 128 / 2, textY,
					Graphics.HCENTER | Graphics.TOP);
		} else if (marker == '$') {
			done = true;
		} else if (marker == '^') {
			alignment = Character.digit(line.charAt(1), 10);
			lineAdvance = 0;
		} else {
			lineAdvance += lineHeight;
			if (lineAdvance + textY > clipBottom)
				break;

			if (marker != 0) {
				switch (alignment) {
				default:
					font.drawString(g, line, leftX, textY, Graphics.LEFT);
					break;
				case 1:
					font.drawString(g, line, 128 / 2, textY,
							Graphics.HCENTER);
					break;
				case 2:
					font.drawString(g, line, rightX, textY, Graphics.RIGHT);
					break;
				}
			}
		}
		lineIndex++;
		if (done)
			break;

		textY += lineAdvance;
	}


	String leftChoice = null;
	String rightChoice = null;

	// labels[15] is always the left key. labels[16] shows on the right while more text remains,
	// and on the last page a box with choices shows its two choice labels instead.
	if (choices == null) {
		leftChoice = labels[15];
		if (lineIndex < lines.length)
			rightChoice = labels[16];
	} else {
		if (lineIndex < lines.length) {
			leftChoice = labels[15];
		} else {
			leftChoice = labels[choices[0]];
			rightChoice = labels[choices[1]];
		}
	}

	int labelY = 128 - (lineHeight + 2);
	g.setColor(0xff00003c);
	g.fillRect(0, labelY, font.stringWidth(leftChoice) + 2, lineHeight + 2);
	font.drawString(g, leftChoice, 1, labelY + 1, 0);
	if (rightChoice != null) {
		int rightWidth = font.stringWidth(rightChoice) + 2;
		g.fillRect(128 - rightWidth, labelY, rightWidth,
				lineHeight + 2);
		font.drawString(g, rightChoice, 128 - 1, labelY,
				Graphics.RIGHT);
	}
}

/**
 * Results: -1 means the next page was requested, -2 means the box closed without choices, a choice
 * value means a pick was made, and -3 means the key is ignored. Keys 14 and 15 act as the left key
 * and 16 as the right.
 */
public static int getChoice(int keyCode) {
	boolean textDone = lineIndex >= lines.length;
	if (keyCode == 15 || keyCode == 14) {
		if (textDone) {
			if (choices == null)
				return -2;
			else
				return choices[0];
		} else {
			finished = false;
			return -1;
		}
	} else if (keyCode == 16) {
		if (choices == null)
			return -2;
		if (textDone)
			return choices[1];
	}
	return -3;
}
}
