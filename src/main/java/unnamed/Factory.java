/*
 * A building that grows and shrinks through four stages: type 5 houses residents and the other
 * types employ workers. On each tick, update moves a growth counter up while the building has road
 * access and power (and, if not type 5, some load) and down otherwise. Every 50 past zero it
 * changes stage. Load changes are passed to the GameCanvas totals as differences from the last
 * reported value, and demolish withdraws them. The remaining methods trade goods and commuters
 * with the road network.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Factory extends Building {
	public static byte spriteVariant;
	private byte stage;
	private short growth;
	private byte goods;
	private short counted, jobs;

	public Factory(byte type) {
		super(type);
		category = 4;
		switch (type) {
		case 1:
			buildCost = 40;
			break;
		case 3:
			buildCost = 50;
			break;
		default:
			buildCost = 30;
			break;
		}
		setStage((byte) 0);
	}

	// apartments house 50, 100, 200, 400 residents; shops and factories employ 10 ... 80
	private final void setStage(byte stage) {
		this.stage = stage;
		maxOutput = capacity = (short) ((type == 5 ? 50 : 10) << stage);
		spriteHeight = (type == 1 ? commercialHeights : type == 3 ? factoryHeights : residentHeights)[stage];
		updateIcon();
	}

	private final void updateIcon() {
		// The lit icons are used only when the building is powered and spriteVariant is above 0.
		Image[] icons = type == 3 ? factoryIcons : type == 1 ? (powered && spriteVariant > 0 ? commercialOnIcons : commercialIcons)
				: (powered && spriteVariant > 0 ? residentOnIcons : residentIcons);
		icon = icons[stage];
	}

	public final void update() {
		this.cell.setRate(rate);
		boolean thriving = roadAccess && powered && (type == 5 || load > 0);
		// While thriving, growth rises by GameCanvas.rate per tick, otherwise it falls by 1. For
		// example, at rate 5 eleven ticks reach 55 and raise the stage.
		growth += thriving ? GameCanvas.rate : -1;
		if (growth > 50) {
			if (stage < 3) {
				setStage((byte) (stage + 1));
			}
			growth = 0;
		} else if (growth < -50) {
			if (stage > 0) {
				setStage((byte) (stage - 1));
			}
			growth = 0;
		}
		if (type == 5 && thriving && growth > 0) {
			// Residents arrive stage+1 per tick while growing; without thriving one unit leaves
			// per tick, and load never exceeds capacity.
			load += stage + 1;
		} else if (!thriving && load > 0) {
			load--;
		}
		if (load > capacity) {
			load = capacity;
		}
		if (type == 5) {
			// Only the change since the last update is added, so each global total holds every
			// building's current value exactly once.
			GameCanvas.population += load - counted;
		} else {
			GameCanvas.usedCapacity += load - counted;
			GameCanvas.totalCapacity += capacity - jobs;
			jobs = capacity;
		}
		counted = output = load;
		updateIcon();
	}

	public final void collectUpkeep() {
		// Integer tax: load 26 at a 10% rate yields 2.
		tempValue = load * GameCanvas.taxRate / 100;
		GameCanvas.money += tempValue;
		GameCanvas.lastIncome += tempValue;
	}

	public final void demolish() {
		if (type == 5) {
			GameCanvas.population -= counted;
		} else {
			GameCanvas.usedCapacity -= counted;
			GameCanvas.totalCapacity -= jobs;
		}
		super.demolish();
	}

	// a shop puts goods on the road
	public final byte boostFood(byte food) {
		return (byte) Math.min(100, food + stage + 1);
	}

	// a shop or factory hires the commuters on the road
	public final int populationGrowth(byte population) {
		// Hires as many as fit in the free capacity, never a negative number, and returns the
		// count negated for the caller to remove.
		tempValue = Math.max(0, Math.min(population, capacity - load));
		load += tempValue;
		return -tempValue;
	}

	public final int getWorkers() {
		return load;
	}

	// residents go out to work on the road
	public final int fillPopulation(byte population, byte capacity) {
		// Occupied homes add 1 + load/50 commuters, capped at capacity.
		return load > 0 ? Math.min(capacity, population + 1 + load / 50) : population;
	}

	// residents buy half the goods on the road
	public final byte fillFood(byte food, byte capacity) {
		// Goods are kept as a percent of capacity, so capacity must not be 0.
		goods = (byte) (100 * food / capacity);
		return (byte) (food / 2);
	}

	public final int adjustWorkers(int workers) {
		return Math.max(workers, load / 10);
	}

	public final int waterOutput() {
		return load > 0 ? stage + 1 : 0;
	}

	public final int supplyLoad(int load, int capacity) {
		return Math.min(capacity, load + 1 + this.load / 50);
	}

	public final int getGoods() {
		return goods;
	}

	public final void save(DataOutputStream os) throws IOException {
		super.save(os);
		os.writeByte(stage);
		os.writeShort(growth);
		os.writeByte(goods);
	}

	public final void load(DataInputStream is) throws IOException {
		super.load(is);
		setStage(is.readByte());
		growth = is.readShort();
		goods = is.readByte();
		// counted and jobs take the loaded values, so the next update reports only changes from
		// them.
		counted = load;
		jobs = type == 5 ? 0 : capacity;
	}
}
