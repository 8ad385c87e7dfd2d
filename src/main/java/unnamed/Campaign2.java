/*
 * Runs a seven-level city-building campaign: setLevel fixes each level's citizen target, money
 * reward and deadline, with level 6 drawn at random, and loadLevelMap fills a CityMap from a
 * bundled level file. showBriefing and showResult fill the shared panel with text, and showResult
 * decides victory from the game's population, money and year. When the result panel closes,
 * onPanelClosed moves up a level after a win and restarts the game. save and load persist the
 * level and, for the random level only, its drawn values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Campaign2 implements CampaignStep {
	public byte level = 0;
	public byte highestCompleted;
	/**
	 * Picks which section of the random level file loadLevelMap skips to; setLevel draws it for
	 * level 6.
	 */
	private byte randomVariant; // only stored when level==6
	/**
	 * 126 ends a level's terrain triples and 127 ends the building pairs that follow, which also
	 * closes the level's section; both are above the coordinate limit of 30, so neither can be
	 * taken for a tile coordinate.
	 */
	public static byte listEnd = 126;
	public static byte sectionEnd = 127;
	private Campaign panel = new Campaign(this);
	private boolean finished = false;
	private boolean won;
	/**
	 * One-shot override: the next showResult treats the level as won whatever the figures, then
	 * clears this flag.
	 */
	public static boolean forceWin = false;
	private int targetCitizens;
	private int reward;
	/**
	 * Integer.MAX_VALUE when the level has no deadline, so the year test in showResult can never
	 * end it.
	 */
	private int deadlineYear;
	
	/** load a CityMap from .dat file */
	public final void loadLevelMap(CityMap map) {
		if (level >= 7) return;
		// Any IOException, including reaching the end of the stream before a marker, ends loading
		// quietly and keeps the tiles set so far.
		try {
			DataInputStream i = new DataInputStream(getClass().getResourceAsStream(
					level==6? "/levels_random.dat" : "/levels.dat"));
			// Each level fills one section closed by sectionEnd, so reaching level n means
			// discarding n whole sections; the random file is indexed by randomVariant instead of
			// level.
			if (level > 0) {
				byte n = level==6? randomVariant : level;
				while (n-- > 0) {
					while (i.readByte()!=sectionEnd) {}
				}
			}

			byte x, y, value;
			// Terrain comes as x, y, value triples up to listEnd; entries with a coordinate of 30
			// or more are still read, which keeps the stream aligned, but not applied.
			while ((x=i.readByte())!=listEnd) {
				y = i.readByte();
				value = i.readByte();
				if (x<30 && y<30)
					map.tiles[x][y].setTerrain(value);
			}
			// Then x, y pairs up to sectionEnd each get a building of type 22 on that tile.
			while ((x=i.readByte())!=sectionEnd) {
				y = i.readByte();
				if (x<30 && y<30)
					map.tiles[x][y].setBuilding(Building.createBuilding((byte) 22));
			}
			i.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Returns a fixed value per level; levels 5 and 6 and any level outside 0 to 6 share the same
	 * value.
	 */
	public final int getBuildMask() {
		switch (level) {
			case 0:
				return 1073579200;
			case 1:
				return 1073587420;
			case 2:
				return 1073587965;
			case 3:
				return 1073735421;
			case 4:
				return 1073735679;
			case 5:
			case 6:
				return 1073741823;
		}
		return 1073741823;
	}
	

	public final void showResult() {
		if (level >= 7) return;
		// Both conditions must hold at the moment of the check; level 0 has reward 0, so only its
		// population counts.
		won = GameCanvas.population>= targetCitizens
				&& GameCanvas.money>=reward;
		// A level fails only once the game year passes deadlineYear without a win; before that
		// nothing below runs and play goes on.
		finished = won || GameCanvas.yearInGame > deadlineYear;
		if (finished || forceWin) {
			if (forceWin) {
				forceWin = false;
				won = true;
				finished = true;
			}
			
			// The count matches the six addLine calls that follow.
			panel.setLineCount(6);
			Campaign.setMode( 1 );
			panel.addLine(" ", null, 0);
			panel.addLine(won? "You are victorious!":"You failed!", null, 0);
			panel.addLine(" ", null, 0);
			panel.addLine(" ", null, 0);
			if (won) {
				panel.addLine("You can continue", null, 0);
				panel.addLine("to next campaign.", null, 0);
				panel.setBackground("/icons/scr_victory_"+(GameCanvas.randomInt(3)+1)+".png", 0);
			} else  {
				panel.addLine("Play this campaign", null, 0);
				panel.addLine("once more.", null, 0);
				panel.setBackground("/icons/scr_lose.png", 0xe81212);
			}
			// won and finished stay set here for onPanelClosed to act on.
			GameCanvas.instance.gameStarted = false;
			panel.show();
		}
	}
	
	/**
	 * Levels 0 to 5 write only the level because setLevel rebuilds their figures; level 6 also
	 * writes its drawn values so a reload keeps the same goal and map.
	 */
	public final void save(DataOutputStream o) throws IOException {
		o.writeByte(level);
		if (level==6) {
			o.writeInt(reward);
			o.writeInt(targetCitizens);
			o.writeInt(deadlineYear);
			o.writeByte(randomVariant);
		}
	}

	/**
	 * Fields are read in the order save writes them; setLevel first draws fresh random values for
	 * level 6, which the stored ones then replace.
	 */
	public final void load(DataInputStream i) throws IOException {
		setLevel(i.readByte());
		if (level==6) {
			reward = i.readInt();
			targetCitizens = i.readInt();
			deadlineYear = i.readInt();
			randomVariant = i.readByte();
		}
	}

	/**
	 * Does nothing unless showResult ended the level. After a win the level moves up one; from
	 * level 6, level+1 is 7, which setLevel rejects, so the level and its drawn goals stay as they
	 * were.
	 */
	public final void onPanelClosed(Campaign c) {
		if (finished) {
			if (won) {
				setLevel(level+1);
				if (level > highestCompleted) highestCompleted = level;
			} 
			// Both flags are cleared before the restart so a later panel close does not act again.
			won = false;
			finished = false;
			Campaign.setMode( 0 );
			GameCanvas.instance.newGame();
			GameCanvas.instance.endGame();
		}
	}

	public final void showBriefing() {
		if (level >= 7) return;
		panel.setBackground(null, 0xc9c4ba);
		// Every case sets a line count equal to the number of addLine calls it makes.
		switch (level) {
			case 0:
				panel.setLineCount(2);
				panel.addLine("Build village with:", null, 0);
				panel.addLine("1500 citizens", null, 0);
				break;
			case 1:
				panel.setLineCount(8);
				panel.addLine("Build small town with:", null, 0);
				panel.addLine("2500 citizens", null, 0);
				panel.addLine("and earn 1200$", null, 0);
				panel.addLine(" ", null, 0);
				panel.addLine("New buildings:", null, 0);
				panel.addLine("Bus station", null, 0);
				panel.addLine("Police station", null, 0);
				panel.addLine("Fire station", null, 0);
				break;
			case 2:
				panel.setLineCount(9);
				panel.addLine("Build town with:", null, 0);
				panel.addLine("3000 citizens", null, 0);
				panel.addLine("and earn 1500$", null, 0);
				panel.addLine("in 20 years", null, 0);
				panel.addLine(" ", null, 0);
				panel.addLine("New buildings:", null, 0);
				panel.addLine("Coal pow.plant", null, 0);
				panel.addLine("Incinerator", null, 0);
				panel.addLine("School", null, 0);
				break;
			case 3:
				panel.setLineCount(7);
				panel.addLine("Build big town with:", null, 0);
				panel.addLine("4000 citizens", null, 0);
				panel.addLine("and earn 1500$", null, 0);
				panel.addLine(" ", null, 0);
				panel.addLine("New buildings:", null, 0);
				panel.addLine("Pond", null, 0);
				panel.addLine("Highway", null, 0);
				break;
			case 4:
				panel.setLineCount(8);
				panel.addLine("Build city with:", null, 0);
				panel.addLine("5000 citizens", null, 0);
				panel.addLine("and earn 1800$", null, 0);
				panel.addLine("in 50 years", null, 0);
				panel.addLine(" ", null, 0);
				panel.addLine("New buildings:", null, 0);
				panel.addLine("Atomic pow.plant", null, 0);
				panel.addLine("Hospital", null, 0);
				break;
			case 5:
				panel.setLineCount(7);
				panel.addLine("Build capital with:", null, 0);
				panel.addLine("10000 citizens", null, 0);
				panel.addLine("and earn 2000$", null, 0);
				panel.addLine(" ", null, 0);
				panel.addLine("New buildings:", null, 0);
				panel.addLine("Railways", null, 0);
				panel.addLine("Train station", null, 0);
				break;
			case 6:
				panel.setLineCount(4);
				panel.addLine("Build capital with:", null, 0);
				panel.addLine(targetCitizens+" citizens", null, 0);
				panel.addLine("and earn "+reward+"$", null, 0);
				// Levels 2 and 4 print the same span this formula gives for their deadlines, 1970
				// and 2000, so 20 and 50 years; here a deadline of 2015 would show 65.
				panel.addLine("in "+(deadlineYear-1950)+" years", null, 0);
				break;
		}
		panel.show();
		System.gc();
	}

	public final void setLevel(int n) {
		// Values outside 0 to 6 are ignored and leave every field unchanged.
		if (n<0 || n>=7) return;
		level = (byte) n;
		
		// Reset first so only the cases that set a deadline have one.
		deadlineYear = Integer.MAX_VALUE;
		switch (n) {
			case 0:
				targetCitizens = 1500;
				reward = 0;
				break;
			case 1:
				targetCitizens = 2500;
				reward = 1200;
				break;
			case 2: 
				targetCitizens = 3000;
				reward = 1500;
				deadlineYear = 1970;
				break;
			case 3: 
				targetCitizens = 4000;
				reward = 1500;
				break;
			case 4:
				targetCitizens = 5000;
				reward = 1800;
				deadlineYear = 2000;
				break;
			case 5: 
				targetCitizens = 10000;
				reward = 2000;
				break;
			case 6: // random level
				// Each call draws new targets and a new map variant, so calling setLevel(6) again
				// changes the goal.
				targetCitizens = 11000+GameCanvas.randomInt(4000);
				reward = 2000+GameCanvas.randomInt(1000);
				deadlineYear = 2010+GameCanvas.randomInt(10);
				randomVariant = (byte) GameCanvas.randomInt(4);
				break;
		}
	}
	
	public final void updateHighestCompleted(int n) {
		// Only raises the record, never lowers it.
		if (n > highestCompleted) highestCompleted = (byte) n;
	}
}
