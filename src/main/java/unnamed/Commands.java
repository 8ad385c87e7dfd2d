/*
 * Pop-up menus built as trees of Command items. The public constructor builds, by kind, the build
 * menu (0), the in-game menu (1) or the main menu (anything else). Build pages are static objects
 * shared between menus, each keeping a sample building for its name, cost and icon. handleInput
 * moves within the list on screen, opens sub-lists, runs items or returns to the root. In the
 * build menu, a chosen page becomes the current screen, and its buildCellInfo later places that
 * building on a cell and subtracts its cost.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Commands extends Command implements ViewMode {
	public static Command inspectPage, summaryPage, financePage;
	public static Commands gameMenu, campaignMenu;
	public static Commands apartmentPage, shopPage, powerPage, roadPage, parkPage;
	// the build menu in the order of the bits of Campaign2.getBuildMask
	private static final byte[] buildTypes = {15, 13, 17, 18, 11, 16, 5, 1, 19, 20, 3, 10, 12, 0, 23, 8, 14, 9};
	/**
	 * Non-null only for list nodes, which is how choose tells a sub-list from a page.
	 */
	private Vector items;
	/**
	 * root is the top list; list is the list currently shown.
	 */
	private Commands root, list;
	private Building sample;
	private byte kind, type;
	private int selected, width, ticks;
	/**
	 * Anchors the menu to the left edge instead of the right.
	 */
	private boolean left;

	public Commands(byte kind, boolean left) {
		super(null);
		this.kind = kind;
		this.left = left;
		switch(kind) {
		case 0:
			// The shared pages are made only by the first build menu, so later build menus and
			// page() reuse the same objects.
			if(apartmentPage == null) {
				apartmentPage = new Commands(5);
				shopPage = new Commands(1);
				powerPage = new Commands(21);
				roadPage = new Commands(8);
				parkPage = new Commands(22);
				summaryPage = new StatsPage("Summary");
				financePage = new StatsPage("Finances");
			}
			root = new Commands("Build");
			for(int i = 0; i < buildTypes.length; i++) {
				// A type of 0 places the finance page instead of a building page.
				root.items.addElement(buildTypes[i] == 0 ? financePage : page(buildTypes[i]));
			}
			break;
		case 1:
			gameMenu = root = new Commands("Menu");
			root.add(new OptionItem("Pause", true)).add(new OptionItem("Save", true)).add(new OptionItem("Objectives", true))
				.add(new OptionItem("Normal", true)).add(new OptionItem("Fast", true)).add(new OptionItem("Fastest", true))
				.add(new OptionItem("Sound", true)).add(new OptionItem("Menu", true));
			break;
		default:
			campaignMenu = new Commands("New game");
			for(int i = 0; i < 7; i++) {
				campaignMenu.add(new BuildCommand(i));
			}
			root = new Commands("Menu");
			root.add(new OptionItem("Continue", false)).add(campaignMenu).add(new OptionItem("Load", false))
				.add(new OptionItem("Sound", true)).add(new OptionItem("Help", true)).add(new OptionItem("About", true))
				.add(new OptionItem("Exit", true));
			// The main menu's width also counts the New game sub-list so that list fits when
			// opened.
			width = campaignMenu.measure();
			break;
		}
		// Widest label plus 24 px for the marker and margins.
		width = Math.max(width, root.measure()) + 24;
		list = root;
	}

	private Commands(String label) {
		super(label);
		items = new Vector();
	}

	private Commands(int type) {
		super(null);
		this.type = (byte)type;
		sample = Building.createBuilding(this.type);
		label = sample.getTypeName();
	}

	private static Commands page(byte type) {
		Commands[] pages = {apartmentPage, shopPage, powerPage, roadPage, parkPage};
		for(int i = 0; i < pages.length; i++) {
			// A matching shared page is reused; any other type gets a new page on each call. The
			// shared pages must already exist.
			if(pages[i].type == type) {
				return pages[i];
			}
		}
		return new Commands(type);
	}

	private final Commands add(Command item) {
		items.addElement(item);
		return this;
	}

	private final int measure() {
		int w = 0;
		for(int i = 0; i < items.size(); i++) {
			w = Math.max(w, CityCanvas.labelFont.stringWidth(((Command)items.elementAt(i)).getLabel()));
		}
		return w;
	}

	public final void handleInput(byte action) {
		switch(action) {
		case 1:
		case 7:
			if(selected > 0) {
				selected--;
			}
			break;
		case 2:
		case 6:
			if(selected < list.items.size() - 1) {
				selected++;
			}
			break;
		case 9:
			choose((Command)list.items.elementAt(selected));
			break;
		case -8:
		// Actions -8, 10 and 11 return to the root list.
		case 10:
		case 11:
			release();
			break;
		}
	}

	private final void choose(Command item) {
		// Sub-lists open in place, and locked items do nothing. In the build menu the item becomes
		// the screen and is handled; elsewhere it runs, and a run from a sub-list goes back to the
		// root.
		if(item instanceof Commands && ((Commands)item).items != null) {
			list = (Commands)item;
			selected = 0;
		} else if(!item.isUnlocked()) {
			return;
		} else if(kind == 0) {
			GameCanvas.instance.showScreen(item);
			if(item instanceof HandlerItem) {
				((HandlerItem)item).getHandler().handleCommand(item);
			} else {
				item.buildPageContent();
			}
		} else {
			item.execute();
			if(list != root) {
				release();
			}
		}
	}

	public final void show(Commands list) {
		this.list = list;
		selected = 0;
	}

	public final void release() {
		show(root);
	}

	public final void enableItems(int mask) {
		for(int i = 0; i < root.items.size(); i++) {
			((Command)root.items.elementAt(i)).enabled = (mask & (1 << i)) != 0;
		}
	}

	public final void tick() {
		ticks++;
	}

	public final void draw(Graphics g) {
		int lineHeight = CityCanvas.labelFont.getHeight() + 2;
		int rows = Math.min(list.items.size(), 270/lineHeight);
		// The window is chosen so the selection stays visible at the bottom. For example, 20 items
		// with 15 rows and selection 17 start at 3.
		int first = Math.max(0, selected - rows + 1);
		int height = rows*lineHeight + 8;
		// The main menu is centred and ends at y 290; the other menus hang from y 26 at the left
		// or right edge.
		int x = kind == 2 ? 120 - width/2 : left ? 0 : CityCanvas.screenWidth - width;
		int y = kind == 2 ? 290 - height : 26;
		g.setClip(0, 0, CityCanvas.screenWidth, 300);
		g.setFont(CityCanvas.labelFont);
		g.setColor(0x313131);
		g.fillRect(x, y, width, height);
		g.setColor(0xacacac);
		g.drawRect(x, y, width - 1, height - 1);
		for(int i = first; i < first + rows; i++) {
			Command item = (Command)list.items.elementAt(i);
			int rowY = y + 4 + (i - first)*lineHeight;
			if(i == selected) {
				g.setColor(0x6c6c6c);
				g.fillRect(x + 2, rowY, width - 4, lineHeight);
				// The marker colour flips every 4 ticks as bit 2 of ticks changes.
				g.setColor((ticks & 4) == 0 ? 0xFA761C : 0xf9f28f);
				g.drawString(">", x + 5, rowY + 1, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(item.isUnlocked() ? 0xffffff : 0x8c8c8c);
			g.drawString(item.getLabel(), x + 16, rowY + 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void buildCellInfo(Cell cell) {
		Building building = Building.createBuilding(type);
		// An empty cell is built on only when its terrain is 0. On an occupied cell tryConnect
		// returns a replacement, or null to refuse, in which case nothing changes and nothing is
		// charged. The cost is subtracted without checking the balance.
		if(cell.building == null) {
			if(cell.terrain != 0) {
				return;
			}
			cell.setBuilding(building);
			GameCanvas.money -= building.buildCost;
		} else if((building = cell.building.tryConnect(building)) != null) {
			cell.setBuilding(null);
			cell.setBuilding(building);
			GameCanvas.money -= building.buildCost;
		}
		CityCanvas.needsRedraw = true;
	}

	public final void buildPageContent() {
		// Types below 8 give 1, 8 to 10 give 2, 11 to 20 give 3, and the rest give 4; for example,
		// type 8 gives 2.
		CityCanvas.levelIndex = (byte)(type < 8 ? 1 : type < 11 ? 2 : type < 21 ? 3 : 4);
	}

	public final void drawIcon(Graphics g, int x, int y) {
		sample.draw(g, x, y);
	}

	public final String getTitle() {
		// For example, a cost of 5 gives "5$".
		return new StringBuffer().append(sample.buildCost).append("$").toString();
	}
}
