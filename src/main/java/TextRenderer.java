/*
 * Draws and measures text with the medium monospace font held in font. drawPlain draws in colour
 * 16777215, and drawOutlined draws that over four copies in colour 0 shifted one pixel each way;
 * both use anchor TOP|LEFT.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
	public TextRenderer(Image image, DataInputStream charWidths) {
	}

	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	private byte spaceWidth;
	private byte charSpacing;
	private byte[] charWidths;

	public final void drawOutlined(Graphics g, String str, int x, int y) {
		if (font != null) {
			g.setFont(font);
			g.setColor(0);
			g.drawString(str, x + 1, y, 20);
			g.drawString(str, x - 1, y, 20);
			g.drawString(str, x, y + 1, 20);
			g.drawString(str, x, y - 1, 20);
			g.setColor(16777215);
			g.drawString(str, x, y, 20);
		}
	}

	public final void drawPlain(Graphics g, String str, int x, int y) {
		if (font != null) {
			g.setFont(font);
			g.setColor(16777215);
			g.drawString(str, x, y, 20);
		}
	}

	public final int getStringWidth(String str) {
		int w;
		// Without a font, the width sums charWidths for '!' to '~', indexed from '!', each plus
		// charSpacing, and spaceWidth for any other character; e.g. AB adds entries 32 and 33.
		if (font != null) {
			w = font.stringWidth(str);
		} else {
			w = 0;
			int n = str.length();
			for (int i = 0; i < n; i++) {
				char c;
				if ((c = str.charAt(i)) > ' ' && c <= '~')
					w += charWidths[c - '!'] + charSpacing;
				else
					w += spaceWidth;
			}
		}
		return w;
	}

	public final int getFontHeight() {
		if (font != null)
			return font.getHeight();
		return 0;
	}
}
