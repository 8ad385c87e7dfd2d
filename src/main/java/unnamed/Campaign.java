/*
 * A text panel drawn over the game, holding rows of text with optional right-aligned values and
 * adjustable number rows kept in 0..100. loadCampaigns splits /texts.txt into pages at lines
 * holding only "-", and showPage turns one page into a new panel. show makes a panel the current
 * one, while build places it in the city view's info box; both take the keys when the city view is
 * active. handleInput scrolls or changes numbers, and any other action closes the panel and calls
 * its CampaignStep.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Campaign implements ViewMode {
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Pages of lines from texts.txt, shared by all panels; showPage needs loadCampaigns to have
	 * filled it.
	 */
	private static String[][] texts;
	/**
	 * Shared by every panel: 1 draws full screen on black with centred text, any other value draws
	 * a framed box.
	 */
	private static int mode;
	public boolean visible;
	private boolean infoBox;
	private CampaignStep step;
	private String[] lines, values, suffixes;
	private int[] numbers, styles;
	/**
	 * selected is the first adjustable row, or -1 when there is none; top is the first row drawn.
	 */
	private int count, selected, top, style;
	private int background = 0xc9c4ba;
	private Image picture;

	public Campaign(CampaignStep step) {
		this.step = step;
		setLineCount(1);
	}

	public static final void loadCampaigns() {
		try {
			InputStream in = Campaign.class.getResourceAsStream("/texts.txt");
			StringBuffer line = new StringBuffer();
			Vector pages = new Vector();
			Vector page = new Vector();
			int c;
			// Bytes are read one at a time, each taken as a char, and a '\r' is dropped so CRLF
			// files split the same as LF files.
			while((c = in.read()) != -1) {
				if(c == '\n') {
					if(line.toString().equals("-")) {
						pages.addElement(page);
						page = new Vector();
					} else {
						page.addElement(line.toString());
					}
					line.setLength(0);
				} else if(c != '\r') {
					line.append((char)c);
				}
			}
			in.close();
			// A last line with no trailing newline is still kept, and the last page is always
			// added, even if empty.
			if(line.length() > 0) {
				page.addElement(line.toString());
			}
			pages.addElement(page);
			texts = new String[pages.size()][];
			for(c = 0; c < texts.length; c++) {
				page = (Vector)pages.elementAt(c);
				texts[c] = new String[page.size()];
				page.copyInto(texts[c]);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static final void setMode(int m) {
		mode = m;
	}

	/**
	 * Sizes every row array for n rows and resets the cursor; adding more than n rows overflows
	 * the arrays.
	 */
	public final void setLineCount(int n) {
		lines = new String[n];
		values = new String[n];
		suffixes = new String[n];
		numbers = new int[n];
		styles = new int[n];
		count = 0;
		selected = -1;
		top = 0;
	}

	/**
	 * A style above 0 draws the row in dark red, and a style below 0 draws a divider line instead
	 * of text.
	 */
	public final void addLine(String text, String value, int style) {
		lines[count] = text;
		values[count] = value;
		styles[count++] = style;
	}

	/**
	 * A non-null suffix marks the row as adjustable, and the first such row becomes the selection.
	 */
	public final void addValueRow(String label, int value, String suffix) {
		if(selected < 0) {
			selected = count;
		}
		numbers[count] = value;
		suffixes[count] = suffix;
		addLine(label, null, 0);
	}

	public final int getValue(int row) {
		return numbers[row];
	}

	public final void setContent(String text, String value, int style) {
		setLineCount(1);
		addLine(text, value, style);
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	public final void setBackground(String path, int colour) {
		picture = path != null ? GameCanvas.loadImage(path) : null;
		background = colour;
	}

	public final void showCommand(CampaignStep step, int type) {
		showPage(step, type);
	}

	/**
	 * page indexes texts; the new panel has one row per line of that page and replaces the current
	 * panel.
	 */
	public final void showPage(CampaignStep step, int page) {
		Campaign c = new Campaign(step);
		c.setLineCount(texts[page].length);
		for(int i = 0; i < texts[page].length; i++) {
			c.addLine(texts[page][i], null, 0);
		}
		c.show();
	}

	public final void show() {
		GameCanvas.panel = this;
		visible = true;
		takeKeys();
	}

	public final void build() {
		infoBox = true;
		GameCanvas.instance.view.setInfoBox(this);
		takeKeys();
	}

	/**
	 * Keys are moved only while the city view is on screen; the view's own key handling is
	 * switched off so this panel gets input.
	 */
	private final void takeKeys() {
		if(GameCanvas.activeScreen == GameCanvas.instance.view) {
			GameCanvas.instance.controller = this;
			GameCanvas.instance.keysEnabled = false;
		}
	}

	/**
	 * Actions 1/7 move up, 2/6 move down, 3/5 decrease and 4/8 increase; any other action closes
	 * the panel.
	 */
	public final void handleInput(byte action) {
		switch(action) {
		case 1:
		case 7:
			scroll(-1);
			return;
		case 2:
		case 6:
			scroll(1);
			return;
		case 3:
		case 5:
			change(-1);
			return;
		case 4:
		case 8:
			change(1);
			return;
		}
		// Closing gives the keys back to the view, closes the info box if this panel is in it,
		// forces a redraw, and only then calls the step.
		visible = false;
		if(GameCanvas.activeScreen == GameCanvas.instance.view) {
			GameCanvas.instance.controller = GameCanvas.instance.view;
			GameCanvas.instance.keysEnabled = true;
			if(infoBox) {
				GameCanvas.instance.view.closeInfoBox();
			}
		}
		CityCanvas.needsRedraw = true;
		if(step != null) {
			step.onPanelClosed(this);
		}
	}

	private final void scroll(int delta) {
		// With a selection, the first loop moves toward the next row that has a suffix. If none is
		// found, the second loop walks back to one. For example, with suffixes at rows 2 and 4 of
		// 6: from 4 with delta 1 it reaches 5 and stops at the end, then steps back to 4.
		if(selected >= 0) {
			while(selected + delta >= 0 && selected + delta < count) {
				selected += delta;
				if(suffixes[selected] != null) {
					return;
				}
			}
			while(suffixes[selected] == null) {
				selected -= delta;
			}
		} else if(top + delta >= 0 && top + delta + visibleRows() <= count) {
			top += delta;
		}
	}

	private final void change(int delta) {
		if(selected >= 0) {
			numbers[selected] = Math.max(0, Math.min(100, numbers[selected] + delta));
		}
	}

	private final int visibleRows() {
		// The rows that fit in 280 px in full-screen mode or 260 px otherwise, never more than
		// count.
		return Math.min(count, (mode == 1 ? 280 : 260)/smallFont.getHeight());
	}

	public final void draw(Graphics g) {
		int lineHeight = smallFont.getHeight();
		int rows = visibleRows();
		int height = rows*lineHeight + 10;
		// The box is centred on y 150 with 5 px of padding at top and bottom. For example, 6 rows
		// of 12 px give height 82 and y 109.
		int y = 150 - height/2;
		int colour = style == 1 ? 0xe81212 : 0;
		g.setClip(0, 0, 240, 300);
		if(mode == 1) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			if(picture != null) {
				g.drawImage(picture, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
			}
			// In full-screen mode the text takes the background colour.
			colour = background;
		} else {
			g.setColor(background);
			g.fillRect(10, y, 220, height);
			g.setColor(0x313131);
			g.drawRect(10, y, 219, height - 1);
		}
		g.setFont(smallFont);
		y += 5;
		for(int i = top; i < top + rows; i++, y += lineHeight) {
			g.setColor(styles[i] > 0 ? 0x9c1010 : colour);
			if(styles[i] < 0) {
				g.drawLine(16, y + lineHeight/2, 224, y + lineHeight/2);
				continue;
			}
			if(i == selected) {
				g.setColor(0xf9f28f);
				g.fillRect(12, y, 216, lineHeight);
				g.setColor(colour);
			}
			g.drawString(lines[i], mode == 1 ? 120 : 16, y, mode == 1 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
			if(suffixes[i] != null) {
				g.drawString(new StringBuffer().append("< ").append(numbers[i]).append(suffixes[i]).append(" >").toString(), 224, y, Graphics.RIGHT | Graphics.TOP);
			} else if(values[i] != null) {
				g.drawString(values[i], 224, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
		// The "..." marker sits on the last drawn row when more rows lie below the window.
		if(top + rows < count) {
			g.drawString("...", 224, y - lineHeight, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
