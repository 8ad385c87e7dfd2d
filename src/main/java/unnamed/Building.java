/*
 * Models one structure on a 30 by 30 tile grid of a city simulation: its per-type stats, its links
 * to the buildings on the four adjacent tiles, its power state, its per-tick output and its save
 * format. The constructor copies sprites from static fields, so loadIcons must run before any
 * building is made. placeOn wires neighbour links, registers power plants in powerPlants and
 * reruns updatePower, which floods outward from every plant through accepting tiles and hands out
 * powered flags. update runs each tick and turns load into output. The static tempValue is scratch
 * space shared by most methods, so no value held in it survives a call to another method.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Building {

	/**
	 * Set by updatePower; an accepting building left unpowered starts the countdown that turns it
	 * into a ruin.
	 */
	public boolean powered;
	/**
	 * Flood-fill flag for markVisited; it is only meaningful after GameCanvas.map.clearVisited has
	 * reset it, which updatePower does first.
	 */
	public boolean visited;
	/**
	 * A line tile whose column plus row equals this value starts a sparkle in render.
	 */
	public static byte sparkleDiagonal;
	static public Image trafficIcon, atomicPlantIcon1, atomicPlantIcon2,
			coalPlantIcon1, coalPlantIcon2;

	/**
	 * Holds the buildings whose (type & 0xf) is above 12, so types 13 to 15; placeOn adds them and
	 * demolish removes them.
	 */
	public static Vector powerPlants = new Vector(5);
	static public Image fireIcon1, fireIcon2, policeIcon1, policeIcon2,
			hospitalIcon1, hospitalIcon2, fireStationIcon1, fireStationIcon2,
			schoolIcon1, schoolIcon2, windPlantIcon1, windPlantIcon2, busIcon,
			incineratorIcon, parkLakeIcon, parkIcon, trainStationIcon,
			ruinIcon;

	public boolean enabled = true;

	// 1 marks a TownBlock
	public byte category;

	public short buildCost;

	/**
	 * Shared scratch value, overwritten by absorbLoad, getCosts, updatePower (as its loop
	 * counter), update and others.
	 */
	public static int tempValue;
	/**
	 * Percentages applied to service costs and outputs; loadIcons sets all four to 100.
	 */
	public static byte transitFactor, policeFactor, fireFactor, serviceFactor;
	public byte type = 0;

	/**
	 * Bit set of active links: 1 north, 2 east, 4 west, 8 south, maintained by updateLinkFlag.
	 */
	public byte connectionMask = 0;

	public Image icon, altIcon;
	public static Image flashIcon, swapImage, sparkleIcon;
	public static Image[] residentIcons, residentOnIcons, commercialIcons,
			commercialOnIcons, factoryIcons;
	public static byte[] residentHeights, commercialHeights, factoryHeights;
	/**
	 * When true, render swaps icon and altIcon every second call.
	 */
	public boolean twoFrame = false;
	public byte spriteHeight;
	/**
	 * Frame counter for the two-frame swap, and for electric lines the remaining sparkle frames.
	 */
	public byte flipCounter;
	/**
	 * Links are paired: placeOn stores this building as the north neighbour's eastNeighbor and the
	 * west neighbour's southNeighbor, and the reverse; demolish clears them in the same pairing.
	 */
	public Building northNeighbor;
	public Building eastNeighbor;
	public Building southNeighbor;
	public Building westNeighbor;
	/**
	 * Only accepting buildings are reached by the power flood and can be powered or given link
	 * bits by lines.
	 */
	public boolean accepting = true;

	/**
	 * Checked by update before a plant pulls load or a train station starts a train.
	 */
	public boolean roadAccess = false;
	public int iconOffsetY, iconOffsetX;

	/**
	 * Ticks left before update replaces this building with a ruin; zero means no countdown.
	 */
	public byte countdown;
	/**
	 * Twelfths of the first year's maintenance still to charge, set in placeOn and cleared by
	 * collectUpkeep.
	 */
	public byte fraction;

	public byte upkeep;

	/**
	 * Upgrade state for types 17 to 20: true until trend reaches 1000, then false until it falls
	 * to -500.
	 */
	private boolean rising;
	public byte maintenance;

	/**
	 * Minimum load before update gives any output.
	 */
	public short activationLevel;
	public short capacity;
	/**
	 * Current load, kept between 0 and capacity by absorbLoad.
	 */
	public short load;
	public short rate;
	/**
	 * Current output; for power plants it is the number of consumers updatePower can power.
	 */
	public short output;
	public short maxOutput;
	public short spareValue;
	public Cell cell;
	/**
	 * Counts ticks at maximum output toward an upgrade, or ticks below it toward a downgrade.
	 */
	private short trend;
	public StringBuffer label;

	/**
	 * Starts with the shared defaults (29 px tall sprite, offset 14, no stats), then the switch
	 * fills in stats for types 11 to 25; any other type keeps the defaults. The police station's
	 * maxOutput is negative, so its output scale runs below zero.
	 */
	public Building(byte type) {
		category = 2;
		this.type = type;
		northNeighbor = null;
		eastNeighbor = null;
		southNeighbor = null;
		westNeighbor = null;
		spriteHeight = 29;
		iconOffsetX = 0;
		iconOffsetY = 14;
		trend = 0;

		fraction = 0;
		upkeep = 0;
		maintenance = 0;
		rising = true;
		twoFrame = false;
		flipCounter = 2;
		switch (type) {
		case 11:
			icon = busIcon;
			this.rate = 70;
			activationLevel = 5;
			capacity = 15;
			maintenance = 30;
			spriteHeight = 30;
			maxOutput = 400;
			buildCost = 60;

			break;

		case 12:
			icon = trainStationIcon;
			this.rate = 90;
			activationLevel = 20;
			capacity = 40;
			spriteHeight = 43;
			maintenance = 40;
			maxOutput = 500;
			buildCost = 70;
			break;
		case 13:
			icon = atomicPlantIcon1;
			altIcon = atomicPlantIcon2;
			twoFrame = true;
			activationLevel = 20;
			capacity = 30;
			spriteHeight = 50;
			this.rate = 300;
			maxOutput = 100;
			output = 100;
			buildCost = 500;
			break;
		case 14:
			icon = windPlantIcon1;
			altIcon = windPlantIcon2;
			twoFrame = true;
			activationLevel = 2;
			capacity = 5;
			spriteHeight = 39;
			this.rate = 50;
			maxOutput = 20;
			output = 20;
			buildCost = 100;
			break;
		case 15:
			icon = coalPlantIcon1;
			altIcon = coalPlantIcon2;
			twoFrame = true;
			activationLevel = 20;
			capacity = 30;
			spriteHeight = 56;
			this.rate = 500;
			maxOutput = 70;
			output = 70;
			buildCost = 300;
			break;
		case 16:
			icon = incineratorIcon;
			this.rate = 200;
			activationLevel = 8;
			capacity = 10;
			maxOutput = 10;
			spriteHeight = 33;
			buildCost = 90;
			break;
		case 17:
			icon = policeIcon1;
			capacity = 30;
			maintenance = 30;
			activationLevel = 15;
			spriteHeight = 45;
			maxOutput = -300;
			buildCost = 50;
			break;
		case 18:
			icon = fireStationIcon1;
			capacity = 30;
			maintenance = 30;
			activationLevel = 10;
			spriteHeight = 38;
			maxOutput = 350;
			buildCost = 50;
			break;
		case 19:
			icon = hospitalIcon1;
			activationLevel = 50;
			capacity = 80;
			maintenance = 80;
			spriteHeight = 42;
			maxOutput = 300;
			buildCost = 70;
			// Hospitals and schools start on their second sprite and its taller height, e.g. 54
			// instead of 42 for the hospital.
			toggleIcon(true);
			break;
		case 20:
			icon = schoolIcon1;
			activationLevel = 10;
			capacity = 40;
			maintenance = 40;
			spriteHeight = 39;
			maxOutput = 200;
			buildCost = 50;
			toggleIcon(true);
			break;
		case 21:
			icon = trafficIcon;
			iconOffsetX = -61;
			// Raises the default height from 29 to 30.
			spriteHeight++;
			capacity = 0;
			buildCost = 2;
			break;
		case 22:
			icon = parkIcon;
			this.accepting = false;
			this.rate = -2;
			spriteHeight = 32;
			buildCost = 10;
			break;
		case 23:
			icon = parkLakeIcon;
			this.accepting = false;
			this.rate = -3;
			spriteHeight = 32;
			buildCost = 15;
			break;
		case 24:
			icon = ruinIcon;
			this.accepting = false;
			break;
		case 25:
			icon = fireIcon1;
			altIcon = fireIcon2;
			twoFrame = true;
			this.accepting = false;
			// Counts down in update; after 40 ticks the fire becomes a ruin.
			countdown = 40;
			spriteHeight = 46;
			break;

		default:

		}
	}

	/**
	 * Adds a positive amount up to capacity, or removes a negative amount down to zero, and
	 * returns the part that did not fit. Example: capacity 15, load 10, amount 8 gives load 15 and
	 * returns 3. Removal is done only when load is above zero and (type & 0xf) is below 12, which
	 * leaves out types 12 to 15; otherwise the amount is returned unchanged.
	 */
	public final int absorbLoad(int amount) {
		if (amount >= 0) {
			// A load already at or above capacity is clamped, and the excess is returned on top of
			// the amount.
			if (load >= capacity) {
				tempValue = load - capacity;
				load = capacity;
				return amount + tempValue;
			} else {
				tempValue = capacity - load;
				if (amount <= tempValue) {
					load += amount;
					return 0;
				} else {
					amount -= tempValue;
					load = (short) (load + tempValue);
					return amount;
				}
			}
		} else if (load > 0 && (type & 0xf) < 12) {
			// Example: load 4, amount -6 empties the load and returns -2; an amount that exactly
			// empties the load also returns 0.
			if (load + amount > 0) {
				load += amount;
				return 0;
			} else {
				amount = amount + load;
				load = 0;
				return amount;
			}
		} else {
			return amount;
		}
	}

	/**
	 * Must be called with a cell whose four tile references are set, since each is read without a
	 * null check.
	 */
	public void placeOn(Cell cell) {
		if ((type & 0xf) > 12) {
			powerPlants.addElement(this);

		}
		// A fire starts with output 2.
		if (type == 25) {
			output = 2;
		}

		this.cell = cell;
		this.cell.rate = rate;

		// Category 1 marks a TownBlock, so this flags a non-TownBlock below type 21.
		if (category != 1 && type < 21)
			TownBlock.buildingPlaced = true;
		northNeighbor = this.cell.northTile.building;
		// The mask is rebuilt from scratch because the notifyNeighbor calls below only set bits.
		connectionMask = 0;
		if (northNeighbor != null) {

			northNeighbor.eastNeighbor = this;
			notifyNeighbor(northNeighbor);

		}
		eastNeighbor = this.cell.eastTile.building;

		if (eastNeighbor != null) {

			eastNeighbor.northNeighbor = this;
			notifyNeighbor(eastNeighbor);
		}
		westNeighbor = this.cell.westTile.building;
		if (westNeighbor != null) {

			westNeighbor.southNeighbor = this;
			notifyNeighbor(westNeighbor);
		}
		southNeighbor = this.cell.southTile.building;
		if (southNeighbor != null) {

			southNeighbor.westNeighbor = this;
			notifyNeighbor(southNeighbor);
		}

		// Pro-rates the first upkeep to the rest of the year. Example: month 7 gives fraction 6,
		// so getCosts charges 6/12 of maintenance.
		if (maintenance > 0) {
			this.fraction = (byte) (13 - GameCanvas.instance.month);
		}
		// Power is recomputed for the whole map because the new link may join or split a powered
		// network.
		updatePower();
	}

	/**
	 * Only types 17 to 20 change sprite; the police station keeps its height and the others switch
	 * between two heights.
	 */
	private final void toggleIcon(boolean high) {
		switch (type) {
		case 17:
			icon = (high) ? policeIcon2 : policeIcon1;
			break;

		case 18:
			icon = high ? fireStationIcon2 : fireStationIcon1;
			spriteHeight = (byte) (high ? 43 : 38);
			break;
		case 19:
			icon = high ? hospitalIcon2 : hospitalIcon1;
			spriteHeight = (byte) (high ? 54 : 42);
			break;
		case 20:
			icon = high ? schoolIcon2 : schoolIcon1;
			spriteHeight = (byte) (high ? 43 : 39);
			break;

		}
	}

	public final void clearLinks() {
		westNeighbor = null;
		southNeighbor = null;
		eastNeighbor = null;
		northNeighbor = null;
		icon = null;
		cell = null;
	}

	// Updates the link flags between this tile and a neighbour when one of
	// them is an electric line.
	public final void notifyNeighbor(Building b) {
		// Lines get link bits toward accepting neighbours; two adjacent lines set bits on each
		// other through the sync flag, and a line next to an accepting building gets the bit on
		// its own side. A TownBlock neighbour always has its merge order refreshed first.
		if (b == null)
			return;
		if (b.category == 1) {
			((TownBlock) b).updateMergeOrder();
		}
		if (this.type == 21 && b.accepting) {
			updateLinkFlag(b, b.type == 21, true);

		} else if (this.accepting && b.type == 21) {
			b.updateLinkFlag(this, false, true);
		}
	}

	/**
	 * Resets the mask before recounting, because updateLinkFlag only ORs in bits for active links.
	 */
	public final void refreshConnections() {
		connectionMask = 0;
		notifyNeighbor(northNeighbor);
		notifyNeighbor(eastNeighbor);
		notifyNeighbor(westNeighbor);
		notifyNeighbor(southNeighbor);
	}

	// Connects this tile with the given one where their types allow it.
	public Building tryConnect(Building b) {
		// Handles three cases: a line meeting a TownBlock or park, a TownBlock or park meeting a
		// line, and two TownBlocks crossing. Paths that fall through to the end charge b's build
		// cost and return null; paths that return b or return null early charge nothing.
		if (this.type == 21) {
			// A mask below 5 or divisible by 4 (0 to 4, 8 or 12) means the TownBlock has at most
			// one link or two opposite ones.
			if (b.category == 1
					&& (b.connectionMask < 5 || (b.connectionMask % 4) == 0)) {
				b.accepting = true;
				return b;
			} else if ((b.type == 22))
			{
				// A line laid over a park switches to the sprite column at -122 and uses the
				// park's rate of -2; load and save keep this through the rate sign.
				iconOffsetX = -122;
				this.rate = -2;
			} else {
				return null;
			}
		} else if (b.type == 21) {
			// A crossing TownBlock cannot take a line, and a TownBlock that does becomes accepting
			// and is relinked and repowered.
			if (category == 1
					&& !((TownBlock) this).crossing
					&& (connectionMask < 5 || (connectionMask % 4) == 0)) {
				this.accepting = true;
				refreshConnections();
				updatePower();
			} else if (this.type == 22) {
				b.iconOffsetX = -122;

				b.rate = -2;
				return b;

			} else {
				return null;
			}

		} else {
			// Two TownBlocks can cross only when this one runs straight, mask 3 (north and east)
			// or 12 (west and south), and no neighbour is already a crossing.
			if (category != 1
					|| b.category != 1
					|| (connectionMask != 3 && (connectionMask != 12))) {
				return null;
			} else if (hasActiveNeighbor())
				return null;
			else if (this.type == 8 && b.type == 10) {

			} else if (this.type == 10 && b.type == 8) {
				((TownBlock) b).crossing = true;
				// b gets the other straight mask: 3 becomes 12 and 12 becomes 3.
				b.connectionMask = (byte) (connectionMask < 4 ? 12 : 3);
				// b is passed as its own argument, so no bit changes and only the sprite offsets
				// are recomputed for the new mask.
				b.updateLinkFlag(b, false, true);
				return b;
			} else if (this.type == 8 && b.type == 9) {

				((TownBlock) b).crossing = true;
				b.connectionMask = (byte) (connectionMask < 4 ? 12 : 3);
				b.updateLinkFlag(b, false, true);
				return b;

			} else if (this.type == 9 && b.type == 8) {

			} else {
				return null;
			}
			((TownBlock) this).crossing = true;
			((TownBlock) this).updateMergeOrder();
		}

		GameCanvas.money -= b.buildCost;
		CityCanvas.needsRedraw = true;
		return null;

	}

	// Marks this tile and every accepting tile reachable from it as visited.
	public final void markVisited() {
		// Recursive flood fill over accepting neighbours; the visited check stops each tile being
		// entered twice, so one call covers a whole connected network.
		this.visited = true;

		if ((northNeighbor != null) && northNeighbor.accepting
				&& (!northNeighbor.visited)) {
			northNeighbor.markVisited();
		}
		if (eastNeighbor != null && eastNeighbor.accepting
				&& (!eastNeighbor.visited)) {
			eastNeighbor.markVisited();
		}
		if (westNeighbor != null && westNeighbor.accepting
				&& (!westNeighbor.visited)) {
			westNeighbor.markVisited();
		}
		if (southNeighbor != null && southNeighbor.accepting
				&& (!southNeighbor.visited)) {
			southNeighbor.markVisited();
		}
	}

	public String getEfficiencyLabel() {

		tempValue = 0;
		if (maxOutput != 0)
			tempValue = 100 * output / maxOutput;
		if (tempValue > 0) {
			this.label = new StringBuffer((this.type > 16) ? (rising ? "I"
					: "II")
					+ "/"
					: "");

			this.label.append(tempValue).append("%");
			return this.label.toString();
		} else
			return "None";
	}

	public static final void updatePower() {
		byte j;
		Building b;
		int available = 0;
		// Visited flags must be cleared before the flood, or tiles reached in an earlier run would
		// count as connected.
		GameCanvas.map.clearVisited();
		b = null;
		Enumeration elements = powerPlants.elements();

		while (elements.hasMoreElements()) {
			b = (Building) elements.nextElement();

			// Each unit of plant output can power one non-line consumer.
			available += b.output;

			b.markVisited();

		}
		for (tempValue = 0; tempValue < 30; tempValue++) {
			for (j = 0; j < 30; j++) {

				b = GameCanvas.map.tiles[tempValue][j].building;
				if (b != null) {
					// Consumers are types below 22 whose low four bits are at most 12, i.e. types
					// 0 to 12 and 16 to 21; plants 13 to 15 and types 22 and above are always
					// marked powered.
					if (b.type < 22 && (b.type & 0xf) <= 12) {
						if (b.accepting) {
							// Units are handed out in row-major scan order. Example: with 2 units
							// and three reached buildings, the first two found are powered and the
							// third gets a countdown.
							if ((available > 0) && (b.visited)) {
								b.powered = true;
								b.countdown = 0;
								if (b.type != 21)
									available--;
							} else {
								b.powered = false;
								// A countdown already running is not restarted, so an unpowered
								// building keeps counting toward ruin.
								if (b.countdown == 0)
									b.countdown = 100;
							}
						}
					} else {
						b.powered = true;
					}
				}

			}
		}
	}

	/**
	 * Types below 8 (including negative ones) become Factory, 8 to 10 TownBlock, and the rest
	 * plain Building.
	 */
	public static final Building createBuilding(byte type) {

		if (type < 8)
			return new Factory(type);
		else if (type < 11)
			return new TownBlock(type);
		else
			return new Building(type);
	}

	/**
	 * Any exception aborts the rest of the loading, leaving the later images null and the four
	 * factors unset, since they are set inside the same try.
	 */
	public static final void loadIcons() {
		try {
			trafficIcon = GameCanvas.loadImage("/icons/traffic.png");
			residentIcons = new Image[4];
			residentIcons[0] = GameCanvas
					.loadImage("/icons/resident1.png");
			residentIcons[1] = GameCanvas
					.loadImage("/icons/resident2.png");
			residentIcons[2] = GameCanvas
					.loadImage("/icons/resident3.png");
			residentIcons[3] = GameCanvas
					.loadImage("/icons/resident4.png");
			residentHeights = new byte[] { 30, 30, 33, 38 };
			commercialIcons = new Image[4];
			commercialIcons[0] = GameCanvas
					.loadImage("/icons/commercial1.png");
			commercialIcons[1] = GameCanvas
					.loadImage("/icons/commercial2.png");
			commercialIcons[2] = GameCanvas
					.loadImage("/icons/commercial3.png");
			commercialIcons[3] = GameCanvas
					.loadImage("/icons/commercial4.png");
			commercialOnIcons = new Image[4];
			residentOnIcons = new Image[4];
			commercialOnIcons[0] = GameCanvas
					.loadImage("/icons/commercial1_on.png");
			commercialOnIcons[1] = GameCanvas
					.loadImage("/icons/commercial2_on.png");
			commercialOnIcons[2] = GameCanvas
					.loadImage("/icons/commercial3_on.png");
			commercialOnIcons[3] = GameCanvas
					.loadImage("/icons/commercial4_on.png");

			residentOnIcons[0] = GameCanvas
					.loadImage("/icons/resident1_on.png");
			residentOnIcons[1] = GameCanvas
					.loadImage("/icons/resident2_on.png");
			residentOnIcons[2] = GameCanvas
					.loadImage("/icons/resident3_on.png");

			residentOnIcons[3] = GameCanvas
					.loadImage("/icons/resident4_on.png");
			commercialHeights = new byte[] { 30, 36, 70, 111 };
			factoryIcons = new Image[4];
			factoryIcons[0] = GameCanvas.loadImage("/icons/factory1.png");
			factoryIcons[1] = GameCanvas.loadImage("/icons/factory2.png");
			factoryIcons[2] = GameCanvas.loadImage("/icons/factory3.png");
			factoryIcons[3] = GameCanvas.loadImage("/icons/factory4.png");
			factoryHeights = new byte[] { 30, 30, 33, 45 };
			atomicPlantIcon1 = GameCanvas
					.loadImage("/icons/atomicpp1.png");
			atomicPlantIcon2 = GameCanvas
					.loadImage("/icons/atomicpp2.png");
			coalPlantIcon1 = GameCanvas.loadImage("/icons/coalpp1.png");
			coalPlantIcon2 = GameCanvas.loadImage("/icons/coalpp2.png");
			windPlantIcon1 = GameCanvas.loadImage("/icons/windpp1.png");
			windPlantIcon2 = GameCanvas.loadImage("/icons/windpp2.png");
			busIcon = GameCanvas.loadImage("/icons/bus.png");
			fireIcon1 = GameCanvas.loadImage("/icons/fire1.png");
			fireIcon2 = GameCanvas.loadImage("/icons/fire2.png");
			fireStationIcon1 = GameCanvas.loadImage("/icons/firestation1.png");
			fireStationIcon2 = GameCanvas
					.loadImage("/icons/firestation2.png");
			hospitalIcon1 = GameCanvas.loadImage("/icons/hospital1.png");
			hospitalIcon2 = GameCanvas.loadImage("/icons/hospital2.png");
			incineratorIcon = GameCanvas.loadImage("/icons/incinerator.png");
			parkLakeIcon = GameCanvas.loadImage("/icons/parklake.png");
			parkIcon = GameCanvas.loadImage("/icons/park.png");
			policeIcon1 = GameCanvas.loadImage("/icons/police1.png");
			policeIcon2 = GameCanvas.loadImage("/icons/police2.png");
			ruinIcon = GameCanvas.loadImage("/icons/ruin.png");
			schoolIcon1 = GameCanvas.loadImage("/icons/school1.png");
			schoolIcon2 = GameCanvas.loadImage("/icons/school2.png");
			trainStationIcon = GameCanvas.loadImage("/icons/trainst.png");
			flashIcon = GameCanvas.loadImage("/icons/flash.png");
			sparkleIcon = GameCanvas.loadImage("/icons/sparcle.png");

			transitFactor = 100;
			serviceFactor = 100;
			policeFactor = 100;
			fireFactor = 100;

			System.out.println("InitGfx over");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	// Searches in growing squares around this tile for a building of the
	// given type (or, when type is 0, of the given category).
	public final Building findNearest(byte category, byte type) {
		// Scans square rings of radius 1 to 28 and returns the first match. Within a ring it
		// checks the right then left column over the full height, then the bottom then top row
		// without the corners. Needs this.cell to be set, so only placed buildings can search.
		// Returns null when nothing matches.
		byte radius;
		Cell cells[][] = GameCanvas.map.tiles;
		int l, r;
		for (radius = 1; radius < 29; radius++) {
			for (int j = cell.row - radius; j <= cell.row + radius; j++) {
				if (j < 0 || j >= 30)
					continue;
				{
					if ((r = cell.col + radius) < 30)
						if (matches(cells[j][r].building, type, category)) {
							return cells[j][r].building;
						}
					if ((l = cell.col - radius) >= 0)
						if (matches(cells[j][l].building, type, category))
							return cells[j][l].building;
				}
			}
			// The column range stops one short of each end because the corners were already
			// checked by the first loop.
			for (int j = cell.col - radius + 1; j < cell.col + radius; j++) {
				if (j < 0 || j >= 30)
					continue;
				{
					if ((r = cell.row + radius) < 30) {
						if (matches(cells[r][j].building, type, category))
							return cells[r][j].building;
					}
					if ((l = cell.row - radius) >= 0) {
						if (matches(cells[l][j].building, type, category))
							return cells[l][j].building;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Same scaling as collectUpkeep but without changing state. Example: police maintenance 30 at
	 * factor 80 gives 24, and with fraction 6 gives 12.
	 */
	public final int getCosts() {
		tempValue = maintenance;
		switch (type) {
		case 11:
		case 12:
			tempValue = tempValue * transitFactor / 100;
			break;
		case 17:
			tempValue = tempValue * policeFactor / 100;
			break;
		case 18:
			tempValue = tempValue * fireFactor / 100;
			break;
		case 19:
		case 20:
			tempValue = tempValue * serviceFactor / 100;
			break;
		default:
			break;
		}
		if (fraction > 0)
			return tempValue * fraction / 12;
		return tempValue;
	}

	/**
	 * A positive type is matched exactly; type 0 or below falls back to matching the category.
	 */
	private static boolean matches(Building b, byte type, byte category) {
		if (b != null) {
			if (type > 0) {
				if (b.type == type)
					return true;
			} else if (b.category == category)
				return true;

		}
		return false;
	}

	/**
	 * True when any adjacent TownBlock is a crossing; tryConnect refuses a new crossing next to
	 * one.
	 */
	public final boolean hasActiveNeighbor() {
		if (northNeighbor != null) {
			if (northNeighbor.category == 1
					&& ((TownBlock) northNeighbor).crossing) {
				return true;
			}
		}
		if (eastNeighbor != null) {
			if (eastNeighbor.category == 1
					&& ((TownBlock) eastNeighbor).crossing) {
				return true;
			}
		}
		if (westNeighbor != null) {
			if (westNeighbor.category == 1
					&& ((TownBlock) westNeighbor).crossing) {
				return true;
			}
		}
		if (southNeighbor != null) {
			if (southNeighbor.category == 1
					&& ((TownBlock) southNeighbor).crossing) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a packed colour value: one shared by types 8 to 12 and 21, one shared by types 13 to
	 * 20, a default for unlisted types, and its own value for each of types 1, 3, 5, 22 and 23.
	 */
	public final int getColor() {
		switch (type) {
		case 22:

			return 0x26852d;
		case 23:

			return 0x40e8e;
		case 1:
			return 0x12ff;
		case 3:
			return 0xcce30c;

		case 5:
			return 0x1ff13;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 21:
			return 0x9f9f9f;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			return 0xe81212;
		default:

			return 0x856526;
		}
	}

	/**
	 * Types not listed, such as 0, 2 and 25, are named "None".
	 */
	public final String getTypeName() {
		switch (type) {
		case 8:
			return "Road";
		case 9:
			return "Highway";
		case 10:
			return "Railways";

		case 1:
			return "Shopping place";
		case 3:
			return "Factory";

		case 5:
			return "Apartment";
		case 11:
			return "Bus station";
		case 12:
			return "Train station";
		case 21:
			return "Electric line";
		case 17:
			return "Police station";
		case 18:
			return "Fire station";
		case 22:
			return "Park";
		case 19:
			return "Hospital";
		case 20:
			return "School";
		case 23:
			return "Pond";

		case 15:
			return "Coal pow.plant";
		case 14:
			return "Wind pow.plant";

		case 13:
			return "Atomic pow.plant";
		case 16:
			return "Incinerator";

		case 24:
			return "Ruin";
		default:
			return "None";
		}
	}

	public int getLoad() {
		return load;
	}

	/**
	 * Field order here must match load; the type byte is written first but load does not read it,
	 * so the caller must consume it before calling load.
	 */
	public void save(DataOutputStream os) throws IOException {
		os.writeByte(type);
		os.writeBoolean(powered);
		os.writeInt(load);
		os.writeInt(output);
		os.writeByte(maintenance);
		os.writeByte(upkeep);
		os.writeByte(countdown);
		os.writeBoolean(rising);

		os.writeInt(trend);
		// For lines only, a flag records whether the line sits on a park, which is shown by a
		// negative rate.
		if (type == 21) {
			os.writeBoolean(rate < 0);
		}
	}

	/**
	 * Charges one scaled period of maintenance, plus any first-year pro-rating, and adds it to
	 * lastCosts. The result is cast to a byte, so it stays meaningful only while the scaled value
	 * fits in 127.
	 */
	public void collectUpkeep() {

		if (maintenance > 0) {
			switch (type) {
			case 17:
				upkeep = (byte) (maintenance * policeFactor / 100);
				break;
			case 18:
				upkeep = (byte) (maintenance * fireFactor / 100);
				break;

			case 19:
			case 20:
				upkeep = (byte) (maintenance * serviceFactor / 100);
				break;
			case 11:
			case 12:
				upkeep = (byte) (maintenance * transitFactor / 100);
				break;
			default:
				upkeep = maintenance;
				break;
			}
			// fraction is cleared after one use, so pro-rating applies only to the first charge.
			if (fraction > 0) {
				upkeep = (byte) (upkeep * fraction / 12);
				fraction = 0;
			}
			GameCanvas.money -= upkeep;
			GameCanvas.lastCosts += upkeep;

		}

	}

	/**
	 * Called each frame; the two-frame swap happens on every second call because flipCounter
	 * starts at 2.
	 */
	public void render(Painter g, int x, int y) {
		if (twoFrame) {

			flipCounter--;

			if (flipCounter == 0) {
				swapImage = icon;
				icon = altIcon;
				altIcon = swapImage;
				flipCounter = 2;
			}

		}

		// The clip limits drawing to a 61 px wide cell footprint of spriteHeight pixels.
		g.setClip(x - 30, y - spriteHeight + 15, 61, spriteHeight);
		g.drawImage(icon, x + iconOffsetX, y + iconOffsetY);
		// An unpowered accepting building gets the flash overlay in place of any sparkle.
		if (accepting && !powered) {
			g.drawOverlay(flashIcon, x, y);
		} else {
			if (type == 21) {
				// A line not already sparkling starts when it lies on the sparkleDiagonal; the
				// counter is set to 3 and drops by one per frame, so a sparkle lasts three frames,
				// with rising flipped each frame to move it between x+4 and x-4.
				if ((flipCounter > 0) || ((cell.col + cell.row) == sparkleDiagonal)) {
					if (flipCounter == 0)
						flipCounter = 3;
					g.setClip(x - 4, y - 10, 8, 8);
					g
							.drawOverlay(sparkleIcon, rising ? (x + 4) : (x - 4),
									y - 6);
					rising = !rising;
					flipCounter--;
				}
			}
		}

	}

	public final void draw(Graphics g, int x, int y) {

		// Types 13 to 15 are drawn 10 px lower.
		if ((type & 0xf) > 12) {
			g.drawImage(icon, x + iconOffsetX, y + iconOffsetY + 10, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			g.drawImage(icon, x + iconOffsetX, y + iconOffsetY, Graphics.HCENTER | Graphics.BOTTOM);
		}

		return;
	}

	/**
	 * Moves this building's load into a TownBlock's population; returns false and does nothing for
	 * null or any other category.
	 */
	public final boolean addLoadTo(Building town) {
		if (town != null && town.category == 1) {
			((TownBlock) town).population += load;
			return true;
		}
		return false;
	}

	public void demolish() {

		if ((type & 0xf) > 12) {
			powerPlants.removeElement(this);
		}

		// Type 5 keeps its load out of the handover; for other types the load leaves expenses and
		// is passed to at most one tile.
		boolean keepLoad = (type != 5);
		if (keepLoad)
			GameCanvas.expenses -= load;
		// Each line neighbour drops its link bit before the reverse link is cleared, because
		// updateLinkFlag finds the side by comparing against that link. Load goes to the first
		// adjacent TownBlock in the order north, east, west, south, or failing that to the tile
		// two steps away in the same direction.
		if (northNeighbor != null) {
			if (northNeighbor.type == 21)
				northNeighbor.updateLinkFlag(this, false, false);
			northNeighbor.eastNeighbor = null;
			if (northNeighbor.category == 1) {
				((TownBlock) northNeighbor).updateMergeOrder();
				if (keepLoad) {
					addLoadTo(northNeighbor);
					keepLoad = false;
				}
			} else if (keepLoad)
				keepLoad = !addLoadTo(northNeighbor.northNeighbor);
		}
		if (eastNeighbor != null) {
			if (eastNeighbor.type == 21)
				eastNeighbor.updateLinkFlag(this, false, false);
			eastNeighbor.northNeighbor = null;
			if (eastNeighbor.category == 1) {
				((TownBlock) eastNeighbor).updateMergeOrder();

				if (keepLoad) {
					addLoadTo(eastNeighbor);
					keepLoad = false;
				}
			} else if (keepLoad)
				keepLoad = !addLoadTo(eastNeighbor.eastNeighbor);

		}
		if (westNeighbor != null) {
			if (westNeighbor.type == 21)
				westNeighbor.updateLinkFlag(this, false, false);
			westNeighbor.southNeighbor = null;
			if (westNeighbor.category == 1) {
				((TownBlock) westNeighbor).updateMergeOrder();
				if (keepLoad) {
					addLoadTo(westNeighbor);
					keepLoad = false;
				}
			} else if (keepLoad)
				keepLoad = !addLoadTo(westNeighbor.westNeighbor);
		}
		if (southNeighbor != null) {

			if (southNeighbor.type == 21)
				southNeighbor.updateLinkFlag(this, false, false);
			southNeighbor.westNeighbor = null;
			if (southNeighbor.category == 1) {
				((TownBlock) southNeighbor).updateMergeOrder();

				if (keepLoad)
					addLoadTo(southNeighbor);

			} else if (keepLoad)
				keepLoad = !addLoadTo(southNeighbor.southNeighbor);
		}

		// Charges the maintenance for the months already gone. Example: maintenance 30 in month 6
		// costs 15.
		if (maintenance > 0) {
			GameCanvas.money -= (maintenance * GameCanvas.instance.month / 12);
		}

		// Links are cleared before the power rerun so the flood cannot pass through this building.
		cell = null; eastNeighbor = northNeighbor = southNeighbor = westNeighbor = null;

		updatePower();

	}

	/**
	 * If the saved building had been upgraded (rising false, types 17 to 20), its stats are
	 * upgraded again; capacity is taken from the saved maintenance, which already includes the
	 * +15.
	 */
	public void load(DataInputStream is) throws IOException {

		powered = is.readBoolean();
		load = (short) is.readInt();
		output = (short) is.readInt();
		maintenance = is.readByte();
		upkeep = is.readByte();
		countdown = is.readByte();
		rising = is.readBoolean();
		if (!rising && type > 16 && type < 21) {
			this.activationLevel += 10;
			this.capacity = this.maintenance;
			this.maxOutput += (type == 17 ? -150 : 200);
			toggleIcon(true);
		}
		trend = (short) is.readInt();
		// Reads the park flag only for lines, matching save.
		if (type == 21 && is.readBoolean()) {

			this.iconOffsetX = -122;

			this.rate = -2;

		}
	}

	/**
	 * Sets or clears the bit for the side where b is linked, then picks the sprite row from the
	 * mask; when sync is true it repeats the change on b with sync false, so the two calls do not
	 * loop.
	 */
	public final void updateLinkFlag(Building b, boolean sync, boolean active) {
		if (b == null)
			return;
		// The clear masks 0x7e, 0x7d, 0x7b and 0x77 drop only the one side's bit and keep the
		// rest.
		if (b == northNeighbor)
			this.connectionMask = (byte) (active ? (connectionMask | 0x01)
					: (connectionMask & 0x7e));
		else if (b == eastNeighbor)
			this.connectionMask = (byte) (active ? (connectionMask | 0x02)
					: (connectionMask & 0x7d));
		else if (b == westNeighbor)
			this.connectionMask = (byte) (active ? (connectionMask | 0x04)
					: (connectionMask & 0x7b));
		else if (b == southNeighbor)
			this.connectionMask = (byte) (active ? (connectionMask | 0x08)
					: (connectionMask & 0x77));

		System.out.println("Graphrepresent :" + connectionMask + " xoffs"
				+ iconOffsetX + " accep_el" + accepting);
		// Sprite rows are 29 px apart starting at 14: masks 0 to 3 use 14, 4, 8 and 12 use 43, and
		// mask 15 uses 72. Other masks without a case keep the previous offset.
		switch (this.connectionMask) {

		case 0:
		case 1:
		case 2:
		case 3:
			iconOffsetY = 14;
			// An accepting or crossing TownBlock moves down by 319 px, which is eleven 29 px rows,
			// to a second set of rows; a crossing also shifts to column -61, or to -122 for type
			// 9.
			if (category == 1) {
				if (this.accepting) {
					iconOffsetY += 319;
				} else if (((TownBlock) this).crossing)
				{
					iconOffsetY += 319;
					iconOffsetX = -61;
					if (type == 9)
						iconOffsetX = -122;
				}
			}

			break;

		case 4:
		case 8:
		case 12:
			iconOffsetY = 43;

			if (category == 1) {
				if (this.accepting) {
					iconOffsetY += 319;
				} else if (((TownBlock) this).crossing)
				{
					iconOffsetY += 319;
					iconOffsetX = -61;
					if (type == 9)
						iconOffsetX = -122;
				}
			}
			break;

		case 5:
			iconOffsetY = 159;
			break;
		case 6:
			iconOffsetY = 101;
			break;
		case 7:
			iconOffsetY = 217;
			break;
		case 9:
			iconOffsetY = 188;
			break;
		case 10:
			iconOffsetY = 130;

			break;
		case 11:
			iconOffsetY = 246;
			break;
		case 13:
			iconOffsetY = 275;
			break;
		case 14:
			iconOffsetY = 304;
			break;
		case 15:

			iconOffsetY = 72;

			break;

		}
		if (sync)
			b.updateLinkFlag(this, false, active);

	}

	public void update() {
		// The cell's rate is refreshed first, on every tick, even on ticks that end early.
		this.cell.setRate(rate); // the changes get propogated into the cell
									// state.

		// when the countdown runs out the tile is replaced by a ruin
		if (this.countdown > 0) {
			// The building is detached from its cell before the ruin is set, and the method
			// returns at once because this object is no longer on the map. Example: a countdown of
			// 100 produces a ruin after 99 more ticks.
			if (countdown <= 1) {
				Cell burnt = this.cell;
				burnt.setBuilding(null);
				burnt.setBuilding(createBuilding((byte) 24));
				return;
			}
			this.countdown--;
		}
		// Types above 20 (lines, parks, ruins, fires) do nothing beyond the countdown.
		if (this.type > 20) {

			return;
		}

		else if ((this.type & 0xf) > 12)
		{
			// Plants below capacity may draw load from the nearest type 5 building, then scale
			// output to the load share. Example: load 15 of 30 with maxOutput 70 gives 50 then 35.
			if (this.load < this.capacity) {
				if (this.roadAccess) {
					Building closeApt = findNearest((byte) 0, (byte) 5);
					if (closeApt != null) {
						// The old load leaves expenses before the refill and the new load is added
						// back afterwards, so expenses change only by the difference.
						GameCanvas.expenses -= this.load;

						this.load = (short) ((Factory) closeApt).supplyLoad(load,
								capacity);
						GameCanvas.expenses += this.load;
					}
				}
				tempValue = 100 * this.load / this.capacity;
				tempValue = tempValue * this.maxOutput / 100;
				// updatePower rescans the whole map, so it runs only when output actually changes.
				if (tempValue == this.output)
					return;
				else {
					this.output = (short) tempValue;
					updatePower();
					return;
				}
			} else if (output >= this.maxOutput)
				return;
			else {
				this.output = this.maxOutput;
				updatePower();
				return;
			}
		}

		else if (this.load < this.activationLevel || !this.powered) {
			// Below activationLevel or without power, the output is zero; otherwise it is load
			// over capacity as a percentage of maxOutput.
			this.output = 0;

		} else
		{
			if (this.load == this.capacity) {
				this.output = this.maxOutput;
			} else {

				tempValue = 100 * this.load / this.capacity;

				this.output = (short) (tempValue * this.maxOutput / 100);
			}
		}

		// Factors are applied only when below 100, so they can lower output but never raise it.
		// Each service writes its output into its own field of the cell. Types 11 and 12 return
		// here and never reach the upgrade logic.
		switch (type) {
		case 17:
			if (policeFactor < 100)
				this.output = (short) (this.output * policeFactor / 100);
			this.cell.policeOutput = output;
			break;
		case 18:
			if (fireFactor < 100)
				this.output = (short) (this.output * fireFactor / 100);
			this.cell.fireOutput = output;

			break;
		case 19:
			if (serviceFactor < 100)
				this.output = (short) (this.output * serviceFactor / 100);
			this.cell.hospitalOutput = output;

			break;
		case 20:
			if (serviceFactor < 100)
				this.output = (short) (this.output * serviceFactor / 100);

			this.cell.schoolOutput = output;

			break;

		case 11:
			if (transitFactor < 100)
				this.output = (short) (this.output * transitFactor / 100);
			this.cell.busOutput = output;
			return;

		case 12:

			// A powered station with road access starts a train only when no train is active.
			if (powered && roadAccess && !TrainStation.trainActive) {
				TrainStation.startTrain(this);
			}
			if (transitFactor < 100)
				this.output = (short) (this.output * transitFactor / 100);
			this.cell.trainOutput = output;
			return;
		}
		// trend moves only in the current direction: up while rising at full output, down while
		// upgraded and below full output.
		if (this.output == maxOutput) {
			if (rising)
				trend++;
		} else if (!rising)
			trend--;
		// After 1000 full-output ticks: activation +10, maintenance and capacity +15, maxOutput
		// +200 (police -150 because its scale is negative). Example: a fire station goes from 350
		// to 550. At -500 the same steps are reversed.
		if (rising && trend == 1000) {
			rising = false; // rise reversed to drop.
			this.activationLevel += 10;
			this.capacity = (this.maintenance += 15);
			this.maxOutput += (type == 17 ? -150 : 200);
			toggleIcon(true);
		} else if (!rising && trend == -500) {
			rising = true; // drop reversed
			this.activationLevel -= 10;
			this.capacity = (this.maintenance -= 15);
			this.maxOutput -= (type == 17 ? -150 : 200);
			toggleIcon(false);
		}

	}
}
