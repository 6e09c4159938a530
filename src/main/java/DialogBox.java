import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
	// 0 = hidden, 1 = list, 2 = text, 3 = box
	protected static int mode = -1;
	public static Image icon;
	private static String[] lines;
	private static int[] colors;
	private static int rowHeight;
	// 0 = left (or right for right-to-left text), 1 = centered
	private static int align = 0;
	private static boolean paged; // current line data has multiple pages
	private static int pageIndex; // the current page index if paged = true
	private static Image arrowIcon;
	private static boolean atEnd; // true if pageIndex is at the last page
	private static int itemCount = 0; // for lists only
	protected static int selected = 0; // for lists only
	private static long startTime; // time when the title animation started
	private static Image[] itemImages;
	private static String[][] itemLines;
	private static int[] itemTypes;
	private static int maxImageHeight;
	private static int maxImageWidth;
	private static String[][] pages; // the text pages
	private static int x = -1;
	private static int y = -1;
	private static int width = -1;
	private static int height = -1;
	private static int titleY = -1;
	private static int titleHeight = -1;
	private static int alpha = -1;
	private static int textWidth = -1;
	private static int[] boxColors = new int[3];
	private static Font titleFont;
	private static Font bodyFont;
	private static Image[] embeddedImages;
	private static boolean noText;

	/**
	 * Initialize colors and layout of dialog boxes.
	 * 
	 * @param colors
	 *            Colors to use when drawing the dialog box.
	 */
	public static final void init(int[] colors) {
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		rowHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4;
		DialogBox.colors = colors;
		arrowIcon = DataTable.loadImage(-2147483646);
		// The next paint must redraw the whole dialog.
		Renderer.dirty = true;
	}

	/**
	 * Paint the dialog box according to its mode. The body is only painted
	 * while Renderer.dirty is set; it is reset afterwards.
	 * 
	 * @param g
	 */
	public static final void paint(Graphics g) {
		switch (mode) {
		case 1: // list
			paintList(g);
			break;
		case 2: // text
			paintText(g);
			break;
		case 3: // box
			paintBox(g);
			break;
		}

		// the dialog box was just painted, reset
		Renderer.dirty = false;
	}

	/**
	 * Show a list box at location x, y of the specified pixel width and height.
	 * 
	 * @param size
	 * @param icon
	 * @param title
	 * @param align
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param plainTitle
	 */
	public static final void showList(int size, Image icon, String title, int align, int x, int y, int width, int height, String plainTitle) {
		itemCount = 0;
		// clear resets x, y, width and height to -1, so they must be assigned after it; layout
		// then treats -1 width or height as full screen.
		clear();
		itemImages = new Image[size];
		itemLines = new String[size][];
		itemTypes = new int[size];

		// init position and size
		DialogBox.x = x;
		DialogBox.y = y;
		DialogBox.width = width;
		DialogBox.height = height;

		// set mode
		mode = 1;

		DialogBox.align = align;

		// set icon and title
		layout(icon, title, plainTitle);

		// reset the title animation time
		startTime = 0;

		// we need to do a full repaint
		Renderer.dirty = true;
	}

	/**
	 * Show a dialog box with the specified pixel width and height.
	 * 
	 * @param icon
	 * @param title
	 * @param align
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param plainTitle
	 */
	public static final void showText(Image icon, String title, int align, int x, int y, int width, int height, String plainTitle) {
		clear();

		// set mode
		mode = 2;

		// set position and size
		DialogBox.x = x;
		DialogBox.y = y;
		DialogBox.width = width;
		DialogBox.height = height;

		// set alpha
		DialogBox.alpha = 255;

		// set text
		DialogBox.align = align;
		layout(icon, title, plainTitle);

		// set the width of the text (subtract the borders)
		textWidth = DialogBox.width - 32;

		// we need to do a full repaint
		Renderer.dirty = true;
	}

	/**
	 * Show an empty box with the specified pixel width and height.
	 * 
	 * @param x
	 *            pixel x position
	 * @param y
	 *            pixel y position
	 * @param width
	 *            pixel width
	 * @param height
	 *            pixel height
	 * @param alpha
	 *            0 to paint no background and border, otherwise they are
	 *            painted
	 * @param align
	 *            text alignment
	 * @param colors
	 *            Integer array of colors (optional, -1 entries use defaults):
	 *            <ul>
	 *            <li>text color
	 *            <li>background color
	 *            <li>border color
	 *            </ul>
	 */
	public static final void showBox(int x, int y, int width, int height, int alpha, int align, int[] colors) {
		clear();

		// set mode
		mode = 3;

		// set alpha
		DialogBox.alpha = alpha;

		// set anchor
		DialogBox.align = align;

		DialogBox.x = x;
		DialogBox.y = y;

		// set size
		DialogBox.width = width;
		// The width and height are clipped so the box does not extend past the right or bottom
		// screen edge.
		DialogBox.width = Math.min(DialogBox.width, GameMIDlet.screenWidth - DialogBox.x);

		DialogBox.height = height;
		DialogBox.height = Math.min(DialogBox.height, GameMIDlet.screenHeight - DialogBox.y);

		// set the width of the text (subtract lBorder + rBorder)
		textWidth = DialogBox.width - 16;

		// A colors array shorter than boxColors will throw; -1 entries keep the defaults chosen
		// when painting.
		if (colors != null)
			for (int i = 0; i < boxColors.length; i++)
				boxColors[i] = colors[i];

		// we need to do a full repaint
		Renderer.dirty = true;
	}

	/**
	 * Hide the dialog box
	 */
	public static final void hide() {
		clear();

		// we need to do a full repaint
		Renderer.dirty = true;
	}

	/**
	 * Set the contents of one item in the list
	 * 
	 * @param index
	 * @param image
	 * @param text
	 * @param type
	 */
	public static final void setItem(int index, Image image, String text, int type) {
		// make sure the dialog box is a list
		if (mode == 1) {
			// keep track of the maximum image size, used to size and anchor
			// the list items
			if (image != null) {
				maxImageHeight = Math.max(maxImageHeight, image.getHeight());
				maxImageWidth = Math.max(maxImageWidth, image.getWidth());
			}

			// increment total item count
			if (index + 1 > itemCount) {
				itemCount = itemCount + 1;
			}

			// set data
			itemImages[index] = image;
			// Wrapping uses the widest image seen so far, so an item set before a wider image
			// keeps its narrower wrap.
			itemLines[index] = wrapLines(text, width - 24 - maxImageWidth, bodyFont);
			itemTypes[index] = type;
		}
	}

	// set the text shown in the dialog body
	public static final void setText(String text) {
		// Page height leaves 36 pixels for the title and arrow and 16 for borders.
		pages = wrapText(text, height - 36 - 16, textWidth, bodyFont);

		int maxHeight = 0;
		int fontHeight = bodyFont.getHeight();

		// page if the text does not fit on one page
		if (pages.length > 1) {
			paged = true;
			pageIndex = 0;
		}
		// the last page is already shown, remember this
		else {
			atEnd = true;
		}

		// we need to do a full repaint
		Renderer.dirty = true;
	}

	/**
	 * Scroll through the pages: if the text is paged, delta +/- 1 flips
	 * to the next/previous page. The selected list item is taken from the
	 * renderer cursor.
	 */
	public static final void scroll(int delta) {
		// process for paged text
		if (paged) {
			// The page index is clamped to the valid range, so an over-large delta stops at the
			// first or last page.
			pageIndex = pageIndex + delta;
			pageIndex = Math.max(0, pageIndex);
			pageIndex = Math.min(pages.length - 1, pageIndex);
			atEnd = pageIndex == pages.length - 1;
		}

		Renderer.dirty = true;

		// update the selected line to the line highlighted by the cursor
		selected = Renderer.cursor;
	}

	/**
	 * Check if the dialog is positioned at the last page.
	 * 
	 * @return
	 */
	public static final boolean isAtEnd() {
		return atEnd;
	}

	/** Preset the lines before drawing the dialog box */
	private static void layout(Image iconImage, String title, String plainTitle) {
		noText = false;
		icon = iconImage;

		// no title, only the icon is shown
		if (title == null)
		{
			lines = new String[] { "" };
			noText = true;
		}

		// otherwise, wrap the title beside the icon
		else {
			int maxWidth = GameMIDlet.screenWidth - 3;

			if (icon != null) {
				maxWidth -= 27;
			} else {
				maxWidth -= 8;
			}
			lines = wrapLines(title, maxWidth, titleFont);
		}

		// reset y
		titleY = 0;

		// set the height of the title, enlarged by the icon height
		titleHeight = 30;
		if (icon != null) {
			titleHeight = Math.max(titleHeight, icon.getHeight() + 6);
		}

		// make sure the y-position is not above the end of the title
		y = Math.max(y, titleY + titleHeight);

		// correct width and height of this box if they haven't been set
		if (width == -1) {
			width = GameMIDlet.screenWidth;
		}

		// make sure the width is not greater than the screen width added with x
		width = Math.min(width, GameMIDlet.screenWidth - x);

		if (height == -1) {
			height = GameMIDlet.screenHeight;
		}

		// make sure the height is not greater than the screen height added with
		// y
		height = Math.min(GameMIDlet.screenHeight - y - rowHeight, height);

		// we need to do a full repaint
		Renderer.dirty = true;
	}

	/**
	 * Reset the properties to get a clean dialog box. Called when hiding or
	 * showing the dialog box.
	 */
	private static void clear() {
		mode = 0;
		lines = null;
		atEnd = false;
		pageIndex = 0;
		itemCount = 0;
		selected = 0;
		icon = null;
		itemImages = null;
		maxImageWidth = maxImageHeight = 0;
		embeddedImages = null;
		itemLines = null;
		itemTypes = null;
		pages = null;
		// -1 marks an unset size, which layout replaces with the screen dimensions.
		textWidth = x = y = width = height = titleY = titleHeight = alpha = -1;

		for (int i = 0; i < boxColors.length; i++)
			boxColors[i] = -1;

		paged = false;
	}

	/** Paint the dialog box in list mode */
	private static void paintList(Graphics g) {
		paintBackground(g);

		if (Renderer.dirty) {
			// the height of a list item: the font height, or the tallest image
			// plus padding
			int itemHeight = Math.max(bodyFont.getHeight(), maxImageHeight + 2);
			int tempItemHeight;

			// the total height of the list
			int listHeight = 0;

			// the halfway point of the list
			int halfList;

			g.setFont(bodyFont);

			// starting x of the item text (direction 1 is right-to-left).
			// Adjusted below if the list is centered
			int itemX = (Renderer.getDirection(4) == 1) ? x + width
							- 16 - maxImageWidth : x + 16 + maxImageWidth;

			// starting x of the item images
			int imageX = (Renderer.getDirection(4) == 1) ? x + width - 8 - 4
							: x + 8 + 4;

			// this will be used if we need to paint arrows
			boolean drawUpArrow = false;
			boolean drawDownArrow = false;

			// Adjust the item alignment if the alignment is centered, instead of
			// left or right.
			if (align == 1)
				itemX = x + (width >> 1);

			// the y position that marks the start of the menu item region, used
			// for knowing when to paint the up/down arrows.
			int menuTopY = y + 18 + 8;

			// the height of the menu item region, which starts after the title
			int menuHeight = height - 52;

			// the number of items that fit in the menu region
			halfList = menuHeight / itemHeight;

			// the halfway value minus 1 (so the code "centers" on the selected
			// item)
			halfList = (halfList - 1) >> 1;

			// the offset of the image from the top of the item (not the top of the
			// menu), store this difference to find its y position later
			int imageYOffset = (itemHeight - maxImageHeight) >> 1;

			// the offset of the text from the top of the item (not the top of the
			// menu), store this difference to find its y position later
			int textYOffset = (itemHeight - bodyFont.getHeight()) >> 1;

			// the pixel-Y location of the selected item within the list
			int selectedYPixel = itemHeight;

			// Calculate the total height of all items in the list and the pixel-Y
			// location of the selected item
			for (int i = 0; i < itemCount; i++) {
				String[] strings = itemLines[i];

				if (i == selected) {
					selectedYPixel = listHeight;
				}

				// this item's height
				tempItemHeight = itemHeight + (bodyFont.getHeight() * (strings.length - 1));

				// get the total height of the list
				listHeight += tempItemHeight;
			}

			// Scrolls so the selected item sits about halfList rows below the top, clamped so the
			// list never scrolls above its first item or past its last full screen of rows.
			// Example: itemHeight 20, menuHeight 100 give 5 rows and halfList 2; with the selected
			// item at pixel 80 the list shifts up 40.
			int adjustmentY = selectedYPixel - (halfList * itemHeight);
			int itemY = menuTopY - Math.max(0, Math.min(adjustmentY, listHeight - (menuHeight / itemHeight) * itemHeight));

			for (int i = 0; i < itemCount; i++) {
				String[] strings = itemLines[i];

				if (i == selected) {
					g.setColor(colors[6]);
					if (GameMIDlet.instance().displayMode == 1) {
						g.setColor(0x90C0D6);
						g.fillRect(x + 8, itemY, width
										- 16, itemHeight + ((bodyFont.getHeight() * (strings.length - 1))));
					} else
						g.fillRect(x + 8, itemY, width - 16, itemHeight
										+ ((bodyFont.getHeight() * (strings.length - 1))));
				}

				// Check if the itemType is a divider
				if (itemTypes[i] == 2) {
					g.setColor(colors[5]);
				} else {
					g.setColor(colors[2]);
					if (GameMIDlet.instance().displayMode == 1) {
						g.setColor(0x000000);
					}
					if (i == selected) {
						g.setColor(colors[7]);
						if (GameMIDlet.instance().displayMode == 1) {
							g.setColor(0xFFFFFF);
						}
					}
				}

				// the anchor point for all strings used to draw
				int anchor = Graphics.TOP | Graphics.HCENTER;

				// set the anchor point, used to align string to left, right or center
				if (align == 0) {
					if (Renderer.getDirection(4) == 0) {
						anchor = Graphics.TOP | Graphics.LEFT;
					} else {
						anchor = Graphics.TOP | Graphics.RIGHT;
					}
				}

				for (int j = 0; j < strings.length; j++) {
					// Only lines whose full item height lies inside the menu region are drawn;
					// lines outside it set the up or down arrow flag depending on whether the item
					// is before or after the selection.
					if (itemY >= menuTopY && itemY + itemHeight <= menuTopY + menuHeight) {
						// Paint the image
						if (itemImages[i] != null && j == 0) {
							int imageOffset = 0;

							// for centered text, place the image just left of the
							// widest line of the item
							if (align == 1) {
								int strLen = 0;

								for (int k = 0; k < strings.length; k++) {
									strLen = Math.max(strLen, bodyFont.stringWidth(strings[k]));
								}

								// For centered items the image sits 8 pixels left of the widest
								// line plus maxImageWidth, measured from the center.
								imageOffset = itemX - (maxImageWidth + 8 + (strLen >> 1));

							}

							// draw the image to the -right- of the menu item
							if (Renderer.getDirection(4) == 1) {
								g.drawImage(itemImages[i], imageX - imageOffset, itemY + imageYOffset, Graphics.TOP | Graphics.RIGHT);
							}

							// draw the image to the -left- of the menu item
							else {
								g.drawImage(itemImages[i], imageX + imageOffset, itemY + imageYOffset, Graphics.TOP | Graphics.LEFT);
							}
						}

						// Draw string at the specified X coordinate with the anchor
						// chosen above
						g.drawString(strings[j], itemX, itemY + textYOffset, anchor);
					}

					// set flags for displaying arrows
					else if (i < selected)
						drawUpArrow = true;
					else
						drawDownArrow = true;

					// increase itemY only if the string isn't the last one
					if (j < strings.length - 1) {
						itemY += bodyFont.getHeight();
					}
				}

				// update starting y position of next string
				itemY += itemHeight;
			}

			if (drawUpArrow)
				drawArrowUp(g, x + (width / 2) - 9, y + 4, true);

			if (drawDownArrow)
				drawArrowDown(g, x + (width / 2) - 9,
								(y + height) - 18 - 8, false);
		}

	}

	/** Paint the dialog box in text mode */
	private static void paintText(Graphics g) {
		paintBackground(g);

		// paint the text if Renderer.dirty. This avoids repainting the text
		// while the title is animated
		if (Renderer.dirty) {
			paintLines(g, false);
		}
	}

	/** Paint the dialog box in box mode */
	private static void paintBox(Graphics g) {
		// if Renderer.dirty, this is an forced repaint, so we need to paint the border
		if (Renderer.dirty) {
			int dialogRightX = (x + width),
				dialogBottomY = (y + height);

			// set the clip to the width of the dialog
			g.setClip(x, y, width + 1, height + 1);

			// If alpha is zero, don't paint the background and border, only
			// the text
			if (alpha != 0) {
				if (boxColors[1] == -1)
					g.setColor(colors[4]);
				else
					g.setColor(boxColors[1]);

				// paint the background
				g.fillRect(x, y, width, height);

				// paint the border
				if (boxColors[2] == -1)
					g.setColor(colors[8]);
				else
					g.setColor(boxColors[2]);

				// paint a border around the dialog box
				g.drawLine(x, y, dialogRightX, y);
				g.drawLine(dialogRightX, y, dialogRightX, dialogBottomY);
				g.drawLine(x, dialogBottomY, dialogRightX, dialogBottomY);
				g.drawLine(x, y, x, dialogBottomY);
			}

			paintLines(g, true);
		}
	}

	/** Paint the dialog box background and title */
	private static void paintBackground(Graphics g) {
		// set the clip to the whole screen
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		if (GameMIDlet.instance().displayMode == 1 || GameMIDlet.instance().displayMode == 2) {
			if (Renderer.dirty) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

				// in display mode 2, paint the icon centered above the text
				if (GameMIDlet.instance().displayMode == 2) {
					// Display mode 2 centers the icon vertically over the page text and moves y
					// below it; this needs pages and icon to be set, so the text must be set
					// before the first paint.
					int iconY = ((GameMIDlet.screenHeight - rowHeight) >> 1) - ((bodyFont.getHeight() * pages.length) >> 1);
					g.drawImage(icon, (GameMIDlet.screenWidth >> 1), iconY, Graphics.HCENTER | Graphics.VCENTER);
					y = iconY + (icon.getHeight() >> 1) - 18;
				}
			}
		} else {
		int anchor = Graphics.TOP | Graphics.LEFT;
		int labelX = 11;
		
		if (Renderer.getDirection(4) == 1)
			labelX = GameMIDlet.screenWidth - 11;
		
		g.setColor(colors[1]);
		
		// With no title only the icon is drawn, centered, and only on a full repaint.
		if (noText) {
			if (Renderer.dirty)
				g.drawImage(icon, GameMIDlet.screenWidth >> 1, titleY + 3, Graphics.TOP | Graphics.HCENTER);
		}
		
		// otherwise, paint title and icon around text
		else if (Renderer.dirty || lines.length > 1) {
			// background
			g.fillRect(0, titleY, GameMIDlet.screenWidth, titleHeight);
			
			if (icon != null) {
				if (Renderer.getDirection(4) == 1) {
					g.drawImage(icon, GameMIDlet.screenWidth - 3, titleY + 3, Graphics.TOP | Graphics.RIGHT);
					labelX = GameMIDlet.screenWidth - 30;
				} else {
					g.drawImage(icon, 3, titleY + 3, Graphics.TOP | Graphics.LEFT);
					labelX = 30;
				}
			}
		}
		
		if (lines != null) {

			// calculate the label y position
			int labelY = titleY + ((titleHeight - titleFont.getHeight()) >> 1);

			g.setColor(colors[0]);
			g.setFont(titleFont);

			// for right-to-left text, anchor the title right
			if (Renderer.getDirection(4) == 1)
				anchor = Graphics.TOP | Graphics.RIGHT;

			// if there is no icon and the text is centered, center the title
			if (icon == null && align == 1) {
				labelX = GameMIDlet.screenWidth >> 1;
				anchor = Graphics.TOP | Graphics.HCENTER;
			}

			// if there are more than one text to be displayed, do a fancy
			// animation effect.
			if (lines.length > 1) {
				long temp = System.currentTimeMillis();

				if (startTime == 0)
					startTime = temp;

				// time since the animation started
				temp = (int) (temp - startTime);

				// one cycle shows each label for 1.5 seconds plus a 0.5 second pause
				int totalDuration = 1500 * lines.length + 500;

				// the time slot of a single label
				int showTimePerItem = 1500;

				// totalTime determines where the user is in the show cycle
				int totalTime = (int) (temp % totalDuration);

				int currentTime = 0;

				int currentIndex = (int) (totalTime / showTimePerItem);
				currentTime = (int) (totalTime % showTimePerItem);

				// during the last second of a slot the labels scroll; the index
				// is -1 during the pause at the end of the cycle
				if (currentIndex < lines.length)
					currentTime -= 1000;
				else
					currentIndex = -1;

				// the scroll offset in pixels
				int XPixels = 0;

				// setting clip for labels
				int previousClipX = g.getClipX();
				int previousClipY = g.getClipY();
				int previousClipWidth = g.getClipWidth();
				int previousClipHeight = g.getClipHeight();

				g.setClip(0, titleY, GameMIDlet.screenWidth, titleHeight);

				// determine the label at index currentIndex
				String currentLabel = null;
				if (currentIndex >= 0) {
					currentLabel = lines[currentIndex];
				}

				// before the scroll time, draw only the current text
				if (currentTime < 0) {
					if (currentLabel != null)
						g.drawString(currentLabel, labelX, labelY, anchor);
				}

				// otherwise move the labels up, make next label
				// appear from label y + label height
				else {
					String nextLabel = null;
					if (currentIndex + 1 < lines.length) {
						nextLabel = lines[currentIndex + 1];
					}

					// scroll by the full title height in 1/2 second
					XPixels = (currentTime * titleHeight) / 500;

					if (currentLabel != null)
						g.drawString(currentLabel, labelX, labelY - XPixels, anchor);

					if (nextLabel != null)
						g.drawString(nextLabel, labelX, labelY + titleHeight - XPixels, anchor);

				}

				// The caller's clip is restored after drawing the title.
				g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
			}
			// only display one label
			else {
				if (Renderer.dirty)
					g.drawString(lines[0], labelX, labelY, anchor);
			}
		}
			}
	}

	private static void paintLines(Graphics g, boolean paintedDown) {
		// determine the horizontal positions
		int leftX = x;
		int rightX = x + width;
		int halfX = x + (width / 2);

		// Calculate the Y positions
		int topY = y;
		int bottomY = y + height;

		// the y position of the first text line
		int textY = topY + 8;
		int fontHeight = bodyFont.getHeight();

		int anchorX = leftX + 8;
		if (Renderer.getDirection(4) == 1)
			anchorX = rightX - 8;
		if (mode == 2) {
			if (Renderer.getDirection(4) == 0) {
				anchorX = anchorX + 8;
			} else {
				anchorX = anchorX - 8;
			}
		}

		// Select the text color, the default or the one given to showBox
		if (boxColors[0] == -1)
			g.setColor(colors[2]);
		else
			g.setColor(boxColors[0]);
		
		if (GameMIDlet.instance().displayMode == 2) {
			g.setColor(0x000000);
		}
		g.setFont(bodyFont);

		// Paint the up arrow if theres more text we cannot see.
		if (paged && pageIndex > 0) { // drawUp
			drawArrowUp(g, halfX - 9, topY + 4, false);
		}

		// increment the text Y pixel position for first line offset
		textY += 18;

		// Set clip for text area
		g.setClip(leftX, topY, width, height);

		for (int i = 0; i < pages[pageIndex].length; i++) {
			if (pages[pageIndex][i].indexOf("img=") == -1) {

				// left or right aligned text
				if (align != 1 && Renderer.getPlatform() != 3) {
					int anchor = Graphics.TOP | Graphics.RIGHT;

					if (Renderer.getDirection(4) == 0)
						anchor = Graphics.TOP | Graphics.LEFT;

					// optionally paint an outline around the text.
					if (GameMIDlet.instance().displayMode != 2) {
					// The outline draws the line four times offset by one pixel in the outline
					// color before drawing it in the text color on top.
					int prevColor = g.getColor();
					g.setColor(0x61B2B6);
					// PAINT LEFT (TEXT)
					g.drawString(pages[pageIndex][i], anchorX - 1, textY, anchor);
					// PAINT RIGHT (TEXT)
					g.drawString(pages[pageIndex][i], anchorX + 1, textY, anchor);
					// PAINT DOWN (TEXT)
					g.drawString(pages[pageIndex][i], anchorX, textY + 1, anchor);
					// PAINT UP (TEXT)
					g.drawString(pages[pageIndex][i], anchorX, textY - 1, anchor);
					g.setColor(prevColor);
					}

					// PAINT MIDDLE ONLY (TEXT)
					g.drawString(pages[pageIndex][i], anchorX, textY, anchor);
				} else {
					// optionally paint an outline around the text.
					if (GameMIDlet.instance().displayMode != 2) {
					int prevColor = g.getColor();
					g.setColor(0x61B2B6);
					// PAINT LEFT (TEXT)
					g.drawString(pages[pageIndex][i], halfX - 1, textY, Graphics.TOP | Graphics.HCENTER);
					// PAINT RIGHT (TEXT)
					g.drawString(pages[pageIndex][i], halfX + 1, textY, Graphics.TOP | Graphics.HCENTER);
					// PAINT DOWN (TEXT)
					g.drawString(pages[pageIndex][i], halfX, textY + 1, Graphics.TOP | Graphics.HCENTER);
					// PAINT UP (TEXT)
					g.drawString(pages[pageIndex][i], halfX, textY - 1, Graphics.TOP | Graphics.HCENTER);
					g.setColor(prevColor);
					}

					// PAINT MIDDLE ONLY (TEXT)
					g.drawString(pages[pageIndex][i], halfX, textY, Graphics.TOP | Graphics.HCENTER);
				}

				// next line
				textY += fontHeight;
			} else {
				// Image lines are skipped without moving textY when no images were loaded.
				if (embeddedImages == null || embeddedImages.length == 0)
					continue;

				// The index after "img=" refers to embeddedImages from the most recent wrapText
				// call.
				int imageIndex = Integer.parseInt(pages[pageIndex][i].substring(4));
				if (align != 1 && Renderer.getPlatform() != 3) {
					if (Renderer.getDirection(4) == 0)
						g.drawImage(embeddedImages[imageIndex], anchorX, textY, Graphics.TOP | Graphics.LEFT);
					else
						g.drawImage(embeddedImages[imageIndex], anchorX, textY, Graphics.TOP | Graphics.RIGHT);
				} else
					g.drawImage(embeddedImages[imageIndex], halfX, textY, Graphics.HCENTER | Graphics.TOP);
				textY += embeddedImages[imageIndex].getHeight();
			}
		}

		// draw the down arrow
		if (atEnd) {
			if (paintedDown)
				drawArrowDown(g, halfX - 9, bottomY - 18 - 1, true);
		} else if (paged) {
			drawArrowDown(g, halfX - 9, bottomY - 18 - 1, false);
		}
		// reset
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	 * Draw a dotted arrow pointing up at the specified coordinates
	 * 
	 * @param g
	 *            Graphics object
	 * @param x
	 *            X pixel position of the arrow's top left corner
	 * @param y
	 *            Y pixel position of the arrow's top left corner
	 * @param resetClip
	 *            true to reset the clip to the screen afterwards
	 */
	public static final void drawArrowUp(Graphics g, int x, int y, boolean resetClip) {
		// The 18 by 18 clip shows only the top frame of the arrow image.
		g.setClip(x, y, 18, 18);
		g.drawImage(arrowIcon, x, y, Graphics.TOP | Graphics.LEFT);

		// reset the clip
		if (resetClip)
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	 * Draw a dotted arrow pointing down at the specified coordinates
	 * 
	 * @param g
	 *            Graphics object
	 * @param x
	 *            X pixel position of the arrow's top left corner
	 * @param y
	 *            Y pixel position of the arrow's top left corner
	 * @param endOfText
	 *            true to draw the end-of-text arrow
	 */
	public static final void drawArrowDown(Graphics g, int x, int y, boolean endOfText) {
		if (endOfText) {
			// The end-of-text arrow sits 36 pixels higher within the arrow image, which the 18 by
			// 18 clip selects; the plain down arrow uses the frame 18 pixels up.
			int imageY = y - 36;
			g.setClip(x, y, 18, 18);
			g.drawImage(arrowIcon, x, imageY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(x, y, 18, 18);
			g.drawImage(arrowIcon, x, y - 18, Graphics.TOP | Graphics.LEFT);
		}

		// reset the clip
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	 * Prepare text for display on the screen
	 * 
	 * @param text
	 *            Plain text (may include image lines "img=")
	 * @param lineWidth
	 *            max width of each line in pixels
	 * @param font
	 *            Font with which the text will be drawn
	 * @return
	 */
	public static final String[] wrapLines(String text, int lineWidth, Font font) {
		return wrapText(text, -1, lineWidth, font)[0];
	}

	/**
	 * Split text into pages of lines that fit the given width. "\\n" starts a
	 * new line, "\\p" a new page, and a line "img=" followed by an image id is
	 * replaced by the loaded image.
	 * 
	 * @param s
	 *            the text
	 * @param maxY
	 *            max height of a page in pixels, or -1 for a single page
	 * @param lineWidth
	 *            max width of each line in pixels
	 * @param f
	 *            Font with which the text will be drawn
	 * @return the pages, each an array of lines
	 */
	public static final String[][] wrapText(String s, int maxY, int lineWidth, Font f) {
		// The result is discarded.
		System.currentTimeMillis();

		// length of current message
		int len = s.length();

		// store page data
		Vector pages = new Vector();

		// lines of the current page
		Vector line = null;

		// image data
		Vector imageData = new Vector();

		// index of the first character of the current line
		int o = 0;

		// remembers the Y pixel height of the current page
		int y = 0;

		// remembers the width of the current line
		int w = 0;

		// the height of a text line
		int charHeight = f.getHeight();

		// remembers the index of the next paragraph break
		int newLine = 0;

		// remembers the index of the next page break
		int newPage = 0;

		// where the next line starts
		int next;

		// text of the current line
		String text;

		// The loop needs at least one pass, so empty text still yields one page holding one empty
		// line.
		do {
			boolean endPage = false;
			boolean endLine = false;
			boolean splitWord = false;

			// if there is no current page, create a new one
			if (line == null) {
				line = new Vector();
				y = 0;
			}

			// find next paragraph break
			if (newLine <= o && (newLine = s.indexOf("\\n", o)) == -1)
				newLine = len;

			// find next page break
			if (newPage <= o && (newPage = s.indexOf("\\p", o)) == -1)
				newPage = len;

			// the end of the text that can go on this line
			int yo;

			// a page break comes first: end the line and the page
			if (newPage < newLine) {
				yo = newPage;
				next = newPage + "\\p".length();
				endPage = true;
				endLine = true;
			}

			// a paragraph break comes first: end the line
			else if (newLine < newPage) {
				yo = newLine;
				next = newLine + "\\n".length();
				endLine = true;
			}

			// no more newLines or newPages
			else {
				yo = len;
				next = len;
			}

			// find the first place to break, at a space or after a period
			// that is not followed by another period or a space
			int space = s.indexOf(' ', o);
			int period = s.indexOf('.', o);
			int breakIndex;
			if (space == -1 && period == -1) {
				breakIndex = len;
			} else if (space == -1) {
				breakIndex = period + 1;
				// A period directly followed by another period or a space is not a break point, so
				// "..." and ". " break only at the space.
				if (breakIndex >= len || s.charAt(breakIndex) == '.' || s.charAt(breakIndex) == ' ')
					breakIndex = len;
			} else if (period == -1) {
				breakIndex = space;
			} else if (period < space) {
				breakIndex = period + 1;
				if (breakIndex >= len || s.charAt(breakIndex) == '.' || s.charAt(breakIndex) == ' ')
					breakIndex = space;
			} else {
				breakIndex = space;
			}

			// add words while the line still fits into lineWidth
			int end = Math.min(breakIndex, yo);
			int lastFit = -1;
			int lineW = w + f.substringWidth(s, o, end - o);
			// Extends the candidate end one word at a time while the measured width stays below
			// lineWidth; lastFit records the last end that fit.
			while (lineW < lineWidth && end != -1) {
				lastFit = end;
				if (end == yo)
					break;

				int nextSpace = s.indexOf(' ', end + 1);
				int nextPeriod = s.indexOf('.', end + 1);
				if (nextSpace == -1 && nextPeriod == -1) {
					end = len;
				} else if (nextSpace == -1) {
					end = nextPeriod + 1;
					if (end >= len || s.charAt(end) == '.' || s.charAt(end) == ' ')
						end = nextSpace;
				} else if (nextPeriod == -1) {
					end = nextSpace;
				} else if (nextPeriod < nextSpace) {
					end = nextPeriod + 1;
					if (end >= len || s.charAt(end) == '.' || s.charAt(end) == ' ')
						end = nextSpace;
				} else {
					end = nextSpace;
				}

				// The scan may run past the paragraph or page break or find no further break; both
				// are clamped to yo so a line never crosses a break.
				if (end > yo || end == -1)
					end = yo;

				lineW = w + f.substringWidth(s, o, end - o);
			}

			// lastFit of -1 means even the first word was too wide, so the word is cut by
			// character width instead of at a break.
			if (lastFit == -1) {
				// not even the first word fits, it has to be split
				splitWord = true;
			} else if (lastFit < yo) {
				// the line ends at the last word that fits
				yo = lastFit;
				// A break at a space drops the space from the next line, while a break after a
				// period keeps the following character.
				if (s.charAt(lastFit) == ' ') {
					next = lastFit + 1;
				} else {
					next = lastFit;
				}
				endLine = true;
				endPage = false;
			}

			int lineEndW = w + f.substringWidth(s, o, yo - o);
			text = s.substring(o, yo);

			if (splitWord) {
				// take as many characters as fit into the line
				next = o;
				// Grows the substring one character at a time until it no longer fits, then steps
				// back one; a single character wider than lineWidth still takes a line of its own.
				while (true) {
					next++;
					String part = s.substring(o, next);
					if (f.stringWidth(part) < lineWidth) {
						text = part;
						if (next < len) {
							continue;
						}
					} else if (next - 1 > o) {
						next--;
					} else {
						text = part;
					}
					endLine = true;
					break;
				}
			}

			w = lineEndW;

			if (endLine) {
				int nextY;
				if (text.indexOf("img=") != -1) {
					// image found, load it and store its index instead
					Image image = DataTable.loadImage(Integer.parseInt(text.substring(4)));
					imageData.addElement(image);
					// The line keeps only an index into imageData, e.g. the third image loaded
					// becomes "img=2", and paintLines looks it up in embeddedImages.
					text = "img=" + (imageData.size() - 1);

					// it's an image, add only the image height
					nextY = image.getHeight();
				} else {
					// make the next line's height text's height
					nextY = charHeight;
				}

				// A line that would overflow the page height closes the page first and starts a
				// new one; with maxY of -1 everything stays on one page, which wrapLines relies on
				// by taking only element 0.
				if (maxY != -1 && y + nextY > maxY) {
					pages.addElement(line);

					// start a new page
					line = new Vector();
					y = 0;
				}

				line.addElement(text);
				y += nextY;
				text = null;

				// reset the line width
				w = 0;
			}

			// a page break was found, close the current page
			if (endPage) {
				pages.addElement(line);
				line = null;
			}

			// update the new starting index
			o = next;

			// the loop continues until everything is added into pages array
		} while (next < len);

		// commit the last page
		if (line != null) {
			// The loop leaves text unset to null once a line is committed, so only a tail that was
			// measured but never ended as a line is added here.
			if (text != null) {
				int nextY;
				if (text.indexOf("img=") != -1) {
					// image found, load it and store its index instead
					Image image = DataTable.loadImage(Integer.parseInt(text.substring(4)));
					imageData.addElement(image);
					text = "img=" + (imageData.size() - 1);

					// it's an image, add only the image height
					nextY = image.getHeight();
				} else {
					// make the next line's height text's height
					nextY = charHeight;
				}

				if (maxY != -1 && y + nextY > maxY) {
					pages.addElement(line);

					// start a new page
					line = new Vector();
				}

				line.addElement(text);
			}

			pages.addElement(line);
		}

		// convert the Vector lines data to a string array of lines
		String[][] data = new String[pages.size()][];

		// convert
		for (int i = 0; i < pages.size(); i++) {
			Vector line2 = (Vector) pages.elementAt(i);
			data[i] = new String[line2.size()];
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = (String) line2.elementAt(j);
			}
		}

		// Every call replaces the shared embeddedImages array, so the "img=N" indexes stored in
		// earlier pages are only valid against the most recent wrap; setItem and layout also call
		// this and overwrite the images of text set before them.
		embeddedImages = new Image[imageData.size()];
		for (int i = 0; i < imageData.size(); i++) {
			embeddedImages[i] = (Image) imageData.elementAt(i);
		}

		return data;
	}
}
