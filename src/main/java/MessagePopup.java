/*
 * Draws a box in one of three modes, with all state in shared static fields: a selectable list, an
 * image above paged text, and a bordered text panel. init must run first. Each show call begins
 * with reset, then stores the geometry and mode; the list and image modes also run setup, which
 * wraps the title and clamps the box to the screen. List rows come from addItem, and body text
 * from showMessage, which splits it into pages through wrapText. paint dispatches on mode and
 * draws the body only while GameState.dirty is set, whereas a multi-line title animates on every
 * call; scroll pages the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePopup {
	private static Font titleFont;
	private static Font bodyFont;
	public static Image image;
	private static Image[] inlineImages;
	/**
	 * 1 is list, 2 image and 3 panel; paint draws nothing for reset's 0 or the starting -1.
	 */
	private static int mode = -1;
	private static String[] titleLines;
	private static int[] colors;
	/**
	 * Wrap width for body text, set by showImage and showPanel before showMessage reads it.
	 */
	private static int textWidth = -1;
	private static int align = 0;
	private static boolean scrollable;
	private static boolean atEnd;
	private static int scrollOffset;
	private static int itemCount = 0;
	private static int selectedIndex = 0;
	private static String[][] items;
	private static String[][] pages;
	private static int[] itemStates;
	private static int footerHeight;
	public static boolean active;

	/**
	 * Copy of the last panel's arguments and message text, written only while GameState.getMode()
	 * returns 1; reset clears active under the same condition.
	 */
	public static int savedX;
	public static int savedY;
	public static int savedWidth;
	public static int savedHeight;
	public static int savedStyle;
	public static int savedAlign;
	public static int[] savedColors;
	public static String savedText;
	private static int x = -1;
	private static int y = -1;
	private static int width = -1;
	private static int height = -1;
	private static int titleHeight = -1;
	private static int titleTop = -1;
	private static int style = -1;

	private static String[] hintLines;
	private static String[] nextHint;
	private static Font hintFont;

	private static int[] customColors = new int[3];
	private static Image arrowImage;
	/**
	 * Each title line rests ANIM_DELAY ms of its ANIM_FRAME_DUR window, then slides up over the
	 * last ANIM_DUR ms; one extra ANIM_DUR gap after the last line slides the first back in.
	 */
	private static final int ANIM_FRAME_DUR = 1500;
	private static final int ANIM_DUR = 500;
	private static final int ANIM_DELAY = 1000;
	private static long animStartTime;

	/**
	 * Must run before any show or paint call. The palette is read at indices 0 to 8 (title, text,
	 * panel fill, state-2 items, selection fill and text, border), so it needs at least nine
	 * entries.
	 */
	public static final void init(int[] colors) {
		MessagePopup.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		MessagePopup.bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		MessagePopup.footerHeight = 20;
		MessagePopup.colors = colors;
		arrowImage = ResourceLoader
				.loadImage(-2147483647);
		GameState.dirty = true;
	}

	public static final void paint(Graphics g) {
		switch (mode) {
		case 1:
			paintList(g);
			break;
		case 2:
			paintImage(g);
			break;
		case 3:
			paintPanel(g);
			break;
		}
		// dirty stays set while a multi-line title is shown, since paintTitle animates that title
		// on every call.
		if ((titleLines == null) || (titleLines.length == 1))
			GameState.dirty = false;
	}

	/**
	 * amount fixes the item arrays, so each addItem index must stay below it. reset runs before
	 * the new geometry is stored, and setup runs after, because it clamps those values.
	 */
	public static final void showList(int amount, Image image, String title,
			int align, int x, int y, int width, int height, String buttons) {
		itemCount = 0;
		reset();
		items = new String[amount][];
		itemStates = new int[amount];
		MessagePopup.x = x;
		MessagePopup.y = y;
		MessagePopup.width = width;
		MessagePopup.height = height;
		mode = 1;
		MessagePopup.align = align;
		setup(image, title, buttons);
		// The pending hint from setHint moves to this list and is cleared, so it shows under one
		// list only.
		hintLines = nextHint;
		nextHint = null;
		animStartTime = 0L;
		GameState.dirty = true;
	}

	public static final void showImage(Image image, String title, int align,
			int x, int y, int width, int height, String buttons) {
		reset();
		mode = 2;
		MessagePopup.x = x;
		MessagePopup.y = y;
		MessagePopup.width = width;
		MessagePopup.height = height;
		style = 255;
		MessagePopup.align = align;
		setup(image, title, buttons);
		// Read after setup has clamped width, leaving 16 px margins on each side.
		textWidth = MessagePopup.width - 32 - 0;
		GameState.dirty = true;
	}

	public static final void showPanel(int x, int y, int width,
			int height, int style, int align, int[] panelColors) {
		reset();
		mode = 3;
		MessagePopup.style = style;
		MessagePopup.align = align;
		MessagePopup.x = x;
		MessagePopup.y = y;
		MessagePopup.width = width;
		// Clamped to the right and bottom screen edges; e.g. x 20 and width 300 on a 240 px screen
		// give width 220 and textWidth 204. setup is not called, so there is no title and y is not
		// pushed below the title band.
		MessagePopup.width = Math.min(MessagePopup.width,
				GameMIDlet.screenWidth - MessagePopup.x);
		MessagePopup.height = height;
		MessagePopup.height = Math.min(MessagePopup.height,
				GameMIDlet.screenHeight - MessagePopup.y);
		textWidth = (MessagePopup.width - 16 - 0);
		// panelColors needs at least three entries: text, fill and border colour in that order. The
		// entry -1 falls back to the palette.
		if (panelColors != null)
			for (int i = 0; i < customColors.length; i++)
				customColors[i] = panelColors[i];
		GameState.dirty = true;
		if (GameState.getMode() == 1) {
			MessagePopup.savedX = x;
			MessagePopup.savedY = y;
			// The saved size is the raw argument, not the clamped value.
			MessagePopup.savedWidth = width;
			MessagePopup.savedHeight = height;
			MessagePopup.savedStyle = style;
			MessagePopup.savedAlign = align;
			MessagePopup.savedColors = panelColors;
			active = true;
		}
	}

	/**
	 * The hint is drawn under the items of the next list shown, and goes with it.
	 */
	public static final void setHint(String text, int width, Font font) {
		nextHint = wrapLine(text, width - 16, font);
		hintFont = font;
	}

	public static final void clear() {
		reset();
		GameState.dirty = true;
	}

	public static final void addItem(int index, Image image, String text,
			int state) {
		// Ignored unless a list is showing. Items are expected in index order, since an index at
		// or past itemCount raises the count by one only.
		if (mode == 1) {
			if (index + 1 > itemCount)
				itemCount++;
			items[index] = wrapLine(text, width - 16, bodyFont);
			itemStates[index] = state;
		}
	}

	public static final void showMessage(String text) {
		// The second argument is a pixel height budget for one page. For
		// example, height 200 gives 166 px per page. Call this after showImage or showPanel, since
		// it reads their height and textWidth. It must also be the last wrap call before painting,
		// because every wrap replaces inlineImages.
		pages = wrapText(text, height - 24 - 10, textWidth, bodyFont);
		int lineWidth = 0;
		int lineHeight = 0;
		int lineHeightMin = bodyFont.getHeight();
		// A single page is at its end at once; several pages turn on scrolling from the first
		// page.
		if (pages.length > 1) {
			scrollable = true;
			scrollOffset = 0;
		} else {
			atEnd = true;
		}
		GameState.dirty = true;
		if (GameState.getMode() == 1)
			savedText = text;
	}

	public static final void scroll(int delta) {
		if (scrollable) {
			scrollOffset += delta;
			scrollOffset = Math.max(0, scrollOffset);
			scrollOffset = Math.min(pages.length - 1, scrollOffset);
			atEnd = (scrollOffset == pages.length - 1);
		}
		GameState.dirty = true;
		// The list highlight is taken from GameState.selection on every call, even when there are
		// no pages to scroll.
		selectedIndex = GameState.selection;
	}

	public static final boolean isAtEnd() {
		return atEnd;
	}

	private static void setup(Image image, String title, String buttons) {
		if (GameMIDlet.getInstance().state == 2)
			MessagePopup.image = image;
		if (title != null) {
			titleLines = wrapLine(title, GameMIDlet.screenWidth - 1 - 8,
					titleFont);
		}
		titleTop = 0;
		titleHeight = 30;
		// The title band spans 0 to 30 px, so the body box is pushed to start at or below it.
		y = Math.max(y, titleTop + titleHeight);
		if (width == -1) {
			width = GameMIDlet.screenWidth;
		}
		width = Math.min(width, GameMIDlet.screenWidth - x);
		if (height == -1) {
			height = GameMIDlet.screenHeight;
		}
		height = Math.min(GameMIDlet.screenHeight - y - footerHeight, height);
		GameState.dirty = true;
	}

	private static void reset() {
		mode = 0;
		titleLines = null;
		textWidth = -1;
		atEnd = false;
		scrollOffset = 0;
		itemCount = 0;
		selectedIndex = 0;
		image = null;
		inlineImages = null;
		items = null;
		itemStates = null;
		pages = null;
		hintLines = null;

		x = -1;
		y = -1;
		width = -1;
		height = -1;
		titleHeight = -1;
		titleTop = -1;
		style = -1;
		for (int i = 0; i < customColors.length; i++)
			customColors[i] = -1;
		scrollable = false;
		if (GameState.getMode() == 1)
			active = false;
	}

	/**
	 * Draws only on dirty. The first pass sums item heights to find the selected item's top; the
	 * scroll then places that item about half the view down, clamped between 0 and the last full
	 * view.
	 */
	private static void paintList(Graphics g) {
		paintTitle(g);
		if (GameState.dirty) {
			int rowHeight = bodyFont.getHeight();
			g.setFont(bodyFont);
			int sx = x + 16;

			boolean topLinesOutOfView = false;
			if (align == 1)
				sx = x + (width >> 1);
			int sy = y + 12 + 5;

			int lineY;
			int listHeight = height - 34;

			lineY = sy;

			// E.g. height 200 with 15 px rows: listHeight 166 gives 11 visible rows and 5 rows
			// above the selection.
			int visibleRows = listHeight / (rowHeight + 0);

			int linesAboveSelected = visibleRows - 1 >> 1;
			boolean bottomLinesOutOfView = false;

			int listScroll = 0;

			int fontOffset = rowHeight - bodyFont.getHeight() >> 1;

			int selectedTopY = rowHeight;
			int totalHeight = 0;
			int w = 0;
			int h = 0;
			int itemHeight = 0;
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				String[] lines = items[itemIndex];
				if (itemIndex == selectedIndex) {
					selectedTopY = totalHeight;
				}
				totalHeight += rowHeight + bodyFont.getHeight() * (lines.length - 1);
			}

			selectedTopY -= linesAboveSelected * rowHeight;

			// Continuing the example with 20 one-line items and item 10 selected: top 150 minus 75
			// is 75, the limit is 300 minus 165 = 135, so the list scrolls 75 px.
			listScroll = Math.max(
					0,
					Math.min(selectedTopY,
							totalHeight - visibleRows * rowHeight));

			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				String[] lines = items[itemIndex];
				if (itemIndex == selectedIndex) {
					g.setColor(colors[6]);

					// MIDlet state 1 uses fixed colours in place of the palette for the highlight
					// and the text.
					if (GameMIDlet.getInstance().state == 1) {
						g.setColor(9486550);
						g.fillRect(x + 8, lineY - listScroll, width - 16,
								rowHeight + bodyFont.getHeight() * (lines.length - 1));
					} else {
						g.fillRect(x + 8, lineY - listScroll, width - 16,
								rowHeight + bodyFont.getHeight() * (lines.length - 1));
					}
				}

				if (itemStates[itemIndex] == 2) {
					g.setColor(colors[5]);
				} else {
					g.setColor(colors[2]);
					if (GameMIDlet.getInstance().state == 1) {
						g.setColor(0);
					}
					if (itemIndex == selectedIndex) {
						g.setColor(colors[7]);

						if (GameMIDlet.getInstance().state == 1) {
							g.setColor(16777215);
						}
					}

				}

				// Anchor 20 (TOP|LEFT) is used for align 0 and 17 (TOP|HCENTER) for any other
				// align, while sx is centred only for align 1.
				int anchor = 17;
				if (align == 0)
					anchor = 20;
				w = 0;
				for (int j = 0; j < lines.length; j++) {
					// A line is drawn only when it lies wholly inside the list area; a hidden line
					// before the selected item asks for the up arrow, any other for the down
					// arrow.
					if ((lineY - listScroll >= sy)
							&& (lineY - listScroll + rowHeight <= sy + listHeight)) {
						g.drawString(lines[j], sx, lineY - listScroll
								+ fontOffset, anchor);
					} else if (itemIndex < selectedIndex) {
						topLinesOutOfView = true;
					} else {
						bottomLinesOutOfView = true;
					}
					if (j < lines.length - 1) {
						lineY += bodyFont.getHeight();
					}
				}
				lineY += rowHeight;
			}
			if (hintLines != null) {
				g.setFont(hintFont);
				g.setColor(colors[2]);
				for (int j = 0; j < hintLines.length; j++) {
					lineY += hintFont.getHeight();
					g.drawString(hintLines[j], sx, lineY - listScroll, 20);
				}
			}

			if (topLinesOutOfView) {
				drawArrowUp(g, x + width / 2 - 6, y + 5, true);
			}
			if (bottomLinesOutOfView) {
				drawArrowDown(g, x + width / 2 - 6, y + height - 12 - 5,
						false);
			}
		}
	}

	private static void paintImage(Graphics g) {
		paintTitle(g);
		if (GameState.dirty) {
			paintBody(g, false);
		}
	}

	private static void paintPanel(Graphics g) {
		if (GameState.dirty) {
			int x2 = x + width;
			int y2 = y + height;

			g.setClip(x, y, x2, y2);

			// Style 0 skips the fill and border, leaving the text alone.
			if (style != 0) {
				if (customColors[1] == -1)
					g.setColor(colors[4]);
				else
					g.setColor(customColors[1]);
				g.fillRect(x, y, width, height);
				if (customColors[2] == -1)
					g.setColor(colors[8]);
				else {
					g.setColor(customColors[2]);
				}
				g.drawLine(x, y, x2, y);
				g.drawLine(x2, y, x2, y2);
				g.drawLine(x, y2, x2, y2);
				g.drawLine(x, y, x, y2);
			}

			paintBody(g, true);
		}
	}

	/**
	 * In MIDlet states other than 1 and 2 this draws the title; in those two it instead fills the
	 * screen on dirty, and in state 2 also places the image.
	 */
	private static void paintTitle(Graphics g) {
		int tx = 0;
		int ty = 0;
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		if ((GameMIDlet.getInstance().state != 2)
				&& (GameMIDlet.getInstance().state != 1)) {
			tx = 8 + 1;

			g.setColor(colors[1]);

			if (titleLines != null) {
				ty = titleTop;
				int offsetTitleY = titleHeight - titleFont.getHeight() >> 1;
				g.setColor(colors[0]);
				g.setFont(titleFont);
				int anchor = 20;

				// The title is centred only when there is no image and align is 1.
				if ((image == null) && (align == 1)) {
					tx = GameMIDlet.screenWidth >> 1;
					anchor = 17;
				}

				if (titleLines.length > 1) {
					long now = System.currentTimeMillis();
					if (animStartTime == 0L) {
						animStartTime = now;
					}
					long timeRunning = (int) (now - animStartTime);
					int timeRunningElapsedSinceLastFull = (int) timeRunning
							% (ANIM_FRAME_DUR * titleLines.length + ANIM_DUR);
					int textIndex = timeRunningElapsedSinceLastFull / ANIM_FRAME_DUR;
					int textTimeElapsedSinceLastAnim = timeRunningElapsedSinceLastFull
							% ANIM_FRAME_DUR;
					if (textIndex < titleLines.length)
						textTimeElapsedSinceLastAnim -= ANIM_DELAY;
					else {
						textIndex = -1;
					}
					int h = 0;
					int previousClipX = g.getClipX();
					int previousClipY = g.getClipY();
					int previousClipWidth = g.getClipWidth();
					int previousClipHeight = g.getClipHeight();
					g.setClip(0, titleTop, GameMIDlet.screenWidth,
							titleHeight);
					String currentLine = null;
					String nextLine = null;
					if (textIndex >= 0) {
						currentLine = titleLines[textIndex];
					}
					if (textTimeElapsedSinceLastAnim < 0) {
						if (currentLine != null)
							g.drawString(currentLine, tx, ty + offsetTitleY, anchor);
					} else {
						if (textIndex + 1 < titleLines.length)
							nextLine = titleLines[(textIndex + 1)];
						int animOffset = titleHeight
								* textTimeElapsedSinceLastAnim / ANIM_DUR;
						if (currentLine != null)
							g.drawString(currentLine, tx, ty + offsetTitleY
									- animOffset, anchor);
						if (nextLine != null)
							g.drawString(nextLine, tx, ty + offsetTitleY
									+ titleHeight - animOffset, anchor);
					}
					g.setClip(previousClipX, previousClipY, previousClipWidth,
							previousClipHeight);
				} else if (GameState.dirty) {
					g.drawString(titleLines[0], tx, ty + offsetTitleY, anchor);
				}
			}
		} else if (GameState.dirty) {
			g.setColor(16777215);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

			if (GameMIDlet.getInstance().state == 2) {
				int imgX = GameMIDlet.screenWidth;
				int imgY = (GameMIDlet.screenHeight - footerHeight >> 1)
						- (bodyFont.getHeight() * pages.length >> 1);
				// Anchor 3 centres the image on this point, so y lands 12 px above the image's
				// bottom edge and paintBody, adding 17, starts text 5 px below it. This reads
				// pages, so showMessage must already have run.
				g.drawImage(image, imgX >> 1, imgY, 3);
				y = (imgY + (image.getHeight() >> 1) - 12);
			}
		}
	}

	/**
	 * Draws the page at scrollOffset, so pages must have been set by showMessage first.
	 */
	private static void paintBody(Graphics g, boolean showEndArrow) {
		int x1 = x + 0;
		int x2 = x + 0 + width;
		int midX = x + width / 2;
		int y1 = y;
		int y2 = y + height;
		int sy = y + 5;
		int lineHeight = bodyFont.getHeight();
		int textX = x1 + 8;
		if (mode == 2)
			textX += 8;
		int lineWidth = 0;
		if (customColors[0] == -1)
			g.setColor(colors[2]);
		else
			g.setColor(customColors[0]);
		if (GameMIDlet.getInstance().state == 2)
			g.setColor(0);
		g.setFont(bodyFont);

		if ((scrollable) && (scrollOffset > 0)) {
			drawArrowUp(g, midX - (12 >> 1), y1 + 2, false);
		}
		sy += 12;
		g.setClip(x1, y1, x2, y2);

		for (int i = 0; i < pages[scrollOffset].length; i++)
			if (pages[scrollOffset][i].indexOf("img=") == -1) {
				if (align != 1)
					g.drawString(pages[scrollOffset][i], textX, sy, 20);
				else
					g.drawString(pages[scrollOffset][i], midX, sy, 17);
				sy += lineHeight;
			} else {
				int imgNum = Integer.parseInt(pages[scrollOffset][i]
						.substring("img=".length()));
				if (align != 1)
					g.drawImage(inlineImages[imgNum], textX, sy, 20);
				else
					g.drawImage(inlineImages[imgNum], midX, sy, 17);
				sy += inlineImages[imgNum].getHeight();
			}
		// On the last page only a panel gets the end arrow; otherwise a scrollable body shows the
		// more-pages arrow.
		if (atEnd) {
			if (showEndArrow)
				drawArrowDown(g, midX - (12 >> 1), y2 - 12 - 0
						- 1, true);
		} else if (scrollable)
			drawArrowDown(g, midX - (12 >> 1), y2 - 12 - 0 - 1,
					false);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	public static final void drawArrowUp(Graphics g, int arrowX, int arrowY,
			boolean resetClip) {
		int arrowSize = 12;
		// Shows the top 12 px frame of the arrow strip. When resetClip is false the clip stays on
		// the arrow box, and the caller must reset it.
		g.setClip(arrowX, arrowY, 12, arrowSize);
		g.drawImage(arrowImage, arrowX, arrowY, 20);
		if (resetClip) {
			g.setClip(0, 0, GameMIDlet.screenWidth,
					GameMIDlet.screenHeight);
		}
	}

	public static final void drawArrowDown(Graphics g, int arrowX, int arrowY,
			boolean endArrow) {
		int arrowSize = 12;

		// The arrow image holds several 12px frames; pick the one to show
		int imageY;
		if (endArrow) {
			// The end arrow frame sits 24 px down the strip, the other frame 12 px down.
			imageY = arrowY - (12 << 1);
			g.setClip(arrowX, arrowY, 12, arrowSize);
		} else {
			imageY = arrowY - 12;
			g.setClip(arrowX, arrowY, 12, arrowSize);
		}

		g.drawImage(arrowImage, arrowX, imageY, 20);

		g.setClip(0, 0, GameMIDlet.screenWidth,
				GameMIDlet.screenHeight);
	}

	/**
	 * Wraps with no page limit and keeps the first page, so any text after a page marker is
	 * dropped.
	 */
	public static final String[] wrapLine(String input, int maxWidth, Font font) {
		return wrapText(input, -1, maxWidth, font)[0];
	}

	// Splits text into pages of lines; "\n" and "\p" markers force line and
	// page breaks, "img=<id>" lines are replaced by inline images.
	public static final String[][] wrapText(String input, int maxPageHeight,
			int maxWidth, Font font) {
		long timeBegan = System.currentTimeMillis();

		// The markers are the two-character sequences backslash-n and backslash-p, not newline
		// characters. Empty input still yields one page holding one empty line.
		int length = input.length();
		Vector pageList = new Vector();
		Vector currentPage = null;
		Vector imageHandles = new Vector();

		int i = 0;
		int lineHeightSum = 0;
		int itemWidth = 0;
		int lineHeight = 0;
		int pageIndex = 0;
		int fontHeight = font.getHeight();
		int nextLinebreak = 0;
		int nextPagebreak = 0;
		int next;
		String line;
		do {
			int j = i;
			boolean emitLine = false;
			boolean pageBreak = false;
			boolean oversize = false;

			if (currentPage == null) {
				currentPage = new Vector();
				lineHeightSum = 0;
			}

			if (nextLinebreak <= j) {
				nextLinebreak = input.indexOf("\\n", j);
				if (nextLinebreak == -1)
					nextLinebreak = length;
			}
			if (nextPagebreak <= j) {
				nextPagebreak = input.indexOf("\\p", j);
				if (nextPagebreak == -1) {
					nextPagebreak = length;
				}
			}

			int end;
			// The nearer marker ends the segment; the two are equal only when neither remains,
			// which runs the segment to the end of the text.
			if (nextPagebreak < nextLinebreak) {
				end = nextPagebreak;
				next = nextPagebreak + "\\p".length();
				pageBreak = true;
				emitLine = true;
			} else if (nextLinebreak < nextPagebreak) {
				end = nextLinebreak;
				next = nextLinebreak + "\\n".length();
				emitLine = true;
			} else {
				end = length;
				next = length;
			}

			// Greedy fit, extended word by word while the width stays below maxWidth. E.g.
			// maxWidth 100, 30 px words, 10 px spaces, aa bb cc: aa bb at 70 fits, all three at
			// 110 do not, so the line ends after bb and next skips the space.
			int spacePos = input.indexOf(" ", j);
			if (spacePos == -1)
				spacePos = length;
			int max = Math.min(spacePos, end);
			int strWidth = itemWidth + font.substringWidth(input, j, max - j);
			int lastGood = -1;
			while ((strWidth < maxWidth) && (max != -1)) {
				lastGood = max;

				if (max == end) {
					break;
				}

				max = input.indexOf(" ", max + 1);
				if ((max > end) || (max == -1))
					max = end;
				strWidth = itemWidth + font.substringWidth(input, j, max - j);
			}

			// lastGood is -1 when even the first word is too wide; the longest prefix narrower
			// than maxWidth then becomes the line, with next just past it.
			if (lastGood == -1) {
				oversize = true;
			} else if (lastGood < end) {
				end = lastGood;
				next = lastGood + 1;
				emitLine = true;
				pageBreak = false;
			}

			int lineWidth = itemWidth + font.substringWidth(input, j, end - j);
			line = input.substring(j, end);
			if (oversize) {
				// A single word wider than the line: cut it character by character
				next = j;
				while (true) {
					next++;
					String piece = input.substring(j, next);
					if (font.stringWidth(piece) < maxWidth) {
						line = piece;
						if (next < length)
							continue;
					} else {
						next--;
					}
					emitLine = true;
					break;
				}
			}
			itemWidth = lineWidth;

			if (emitLine) {
				// A directive line must start with img= and hold only a decimal id, since its
				// first four characters are dropped before parsing. The image is loaded and the
				// line becomes img= plus its index in this call's image list.
				if (line.indexOf("img=") != -1) {
					int imageId = Integer.parseInt(line.substring("img="
							.length()));
					Image inlineImage = ResourceLoader
							.loadImage(imageId);
					imageHandles.addElement(inlineImage);
					line = "img=" + (imageHandles.size() - 1);
					lineHeight = inlineImage.getHeight();
				} else {
					lineHeight = fontHeight;
				}

				// A line that would overflow the page budget starts a new page first; e.g. a 166
				// px budget with 15 px lines holds 11 lines (165 px), and the 12th moves on.
				if ((maxPageHeight != -1)
						&& (lineHeightSum + lineHeight > maxPageHeight)) {
					pageList.addElement(currentPage);
					currentPage = new Vector();
					lineHeightSum = 0;
				}
				currentPage.addElement(line);
				lineHeightSum += lineHeight;
				line = null;
				itemWidth = 0;
			}

			// A page marker closes the page; currentPage stays null until more text arrives, so a
			// trailing marker adds no empty page.
			if (pageBreak) {
				pageList.addElement(currentPage);
				currentPage = null;
			}
			i = next;
		} while (next < length);

		// A final segment that fitted without a break is still held in line, and is emitted here
		// by the same rules.
		if (currentPage != null) {
			if (line != null) {
				if (line.indexOf("img=") != -1) {
					int imageId = Integer.parseInt(line.substring("img="
							.length()));
					Image inlineImage = ResourceLoader
							.loadImage(imageId);
					imageHandles.addElement(inlineImage);
					line = "img=" + (imageHandles.size() - 1);
					lineHeight = inlineImage.getHeight();
				} else {
					lineHeight = fontHeight;
				}

				if ((maxPageHeight != -1)
						&& (lineHeightSum + lineHeight > maxPageHeight)) {
					pageList.addElement(currentPage);
					currentPage = new Vector();
				}
				currentPage.addElement(line);
			}
			pageList.addElement(currentPage);
		}

		String[][] outLines = new String[pageList.size()][];

		for (pageIndex = 0; pageIndex < pageList.size(); pageIndex++) {
			Vector pageLines = (Vector) pageList.elementAt(pageIndex);
			int lineCount = pageLines.size();
			outLines[pageIndex] = new String[lineCount];
			for (int f = 0; f < lineCount; f++)
				outLines[pageIndex][f] = ((String) pageLines.elementAt(f));
		}
		inlineImages = new Image[imageHandles.size()];

		for (int f = 0; f < imageHandles.size(); f++) {
			inlineImages[f] = ((Image) imageHandles.elementAt(f));
		}

		return outLines;
	}

}
