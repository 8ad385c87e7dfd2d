/*
 * A grid building of category 1, types 8, 9 and 10, that shares food, water, workers and
 * population with adjacent blocks and takes effects from other neighbouring buildings. placeOn and
 * demolish rebuild the mergeOrder list through updateMergeOrder. Each update walks that list,
 * averaging stocks with linked blocks in tryMerge or applying other buildings in applyAdjacent,
 * and may launch a car. roadCount, idleCars, buildingPlaced, mergeTarget and mergeStack are static
 * and shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

public final class TownBlock extends Building
{
	static
	{
		roadCount = 0;
		idleCars = 0;
		buildingPlaced = false;
	}
	public TownBlock(byte type)
	{
		super(type);
		spriteHeight = 30;
		icon = Building.trafficIcon;
		crossing = false;
		accepting = false;
		roadAccess = true;
		category = 1;
		// Only types 8, 9 and 10 get capacity, cost and upkeep here.
		switch(type){
		case 8:
			blockCapacity = 10;
			iconOffsetX = 122;
			buildCost = 5;
			maintenance = 1;
			break;
		case 9:
			blockCapacity = 20;
			iconOffsetX = 61;
			buildCost = 10;
			maintenance = 5;
			break;
		case 10:
			blockCapacity = 30;
			iconOffsetX = 0;
			buildCost = 20;
			maintenance = 7;
			break;
		}		
	}

	public final void placeOn(Cell cell)
	{
		super.placeOn(cell);
		updateMergeOrder();
		if(accepting){
			refreshConnections();
		}
		// Every eighth placed block other than type 10 adds one car to the shared idle pool, e.g.
		// at roadCount 8 and 16.
		if(this.type != 10){
		roadCount++;
		if(roadCount % 8 == 0){
			TownBlock.idleCars++;
			}
		}
	}
	
	public final void addOverlay(Car car)
	{
		// The first car becomes the overlay; later cars queue behind it.
		if(overlay == null){
			overlay = car;
		}else{
			overlay.addToQueue(car);
		}
	}
	public final void removeOverlay(Car car)
	{
		if(overlay == null || overlay == car){
			overlay = null;
		}else{
			overlay.removeFromQueue(car);
		}
	}
	public final String getEfficiencyLabel()
	{
		// Stocks are summed and scaled so three times capacity reads about 99%, e.g. capacity 10
		// with 5+3+2 gives 330/10 = 33%.
		return new StringBuffer().append((population + foodStock + waterStock) * 33 / blockCapacity) .append("%").toString();
	}
	public final TownBlock findNeighbour(byte direction)
	{
		// direction is a bit mask (1 north, 2 east, 4 west, 8 south); the first set bit, in that
		// order, with a category-1 neighbour wins.
		if(((direction & 1) > 0) && northNeighbor != null && northNeighbor.category == 1){
			return (TownBlock)northNeighbor;
		}
		if(((direction & 2) > 0) && eastNeighbor != null && eastNeighbor.category == 1){
			return (TownBlock)eastNeighbor;
		}
		if(((direction & 4) > 0) && westNeighbor != null && westNeighbor.category == 1){
			return (TownBlock)westNeighbor;
		}
		if(((direction & 8) > 0) && southNeighbor != null && southNeighbor.category == 1){
			return (TownBlock)southNeighbor;
		}
		return null;
	}
	public final int getLoad()
	{
		return population;
	}
	public final void save(DataOutputStream os) throws IOException
	{
		super.save(os);
		// load reads these fields back in this exact order and width, so the two methods must
		// change together.
		os.writeByte(population);
		os.writeByte(waterStock);
		os.writeByte(foodStock);
		os.writeInt(workers);
		os.writeBoolean(crossing);
		os.writeBoolean(accepting);
	}
	public final void collectUpkeep()
	{
		// Upkeep is paid only when money is strictly greater than maintenance; otherwise nothing
		// is charged and each call has a 5% chance of setting countdown to 100.
		if(GameCanvas.money > maintenance){
			upkeep = maintenance;
			GameCanvas.money -= upkeep;
			GameCanvas.lastCosts += upkeep;
			countdown = 0;
		}else{
			upkeep = 0;
			if(GameCanvas.randomInt(100) < 5)
			{
				countdown = 100;
			}
		}
	}
	private void tryMerge(Building neighbour, Building beyond)
	{
		// Same-type blocks merge, as does any pair where either side is crossing; each stock is
		// averaged and the odd unit stays here, e.g. food 5 and 2 sum to 7, leaving the neighbour
		// 3 and this block 4.
		if((neighbour.category == 1) && ((neighbour.type == type) || crossing || ((TownBlock)neighbour).crossing)){		
			mergeTarget = (TownBlock)neighbour;
			tempValue = foodStock + mergeTarget.foodStock;
			foodStock = mergeTarget.foodStock =(byte)(tempValue / 2);
			foodStock += (tempValue % 2);
			tempValue = waterStock + mergeTarget.waterStock;
			waterStock = mergeTarget.waterStock = (byte)(tempValue / 2);
			waterStock += (tempValue % 2);
			tempValue = workers + mergeTarget.workers;
			workers = mergeTarget.workers = (tempValue / 2);
			workers += (tempValue % 2);
			tempValue = population + mergeTarget.population;
			population = mergeTarget.population = (byte)(tempValue / 2);
			population += (tempValue % 2);
		}else{
			applyAdjacent(neighbour);
		}
		// The building two cells away also acts on this block, but only when neither it nor the
		// nearer neighbour is a block.
		if(beyond != null){
			if(neighbour.category != 1 && beyond.category != 1){
				applyAdjacent(beyond);
			}
		}
	}
	public final void render(Painter g, int offsetX, int offsetY)
	{
		super.render(g, offsetX, offsetY);
		if(overlay != null){
			overlay.update(g, offsetX, offsetY, this, false);
		}
	}
	
	public final void demolish()
	{
		if(this.type != 10){
			roadCount--;
		}
		mergeTarget = null;
		// Each adjacent block loses one link and rebuilds its merge order; the first found, in
		// north, east, west, south order, inherits this block's stocks, or failing that the result
		// of findNearest.
		if(northNeighbor != null && northNeighbor.category == 1){
			northNeighbor.eastNeighbor = null;
			mergeTarget = (TownBlock)northNeighbor;
			mergeTarget.updateMergeOrder();
		}
		if(eastNeighbor != null && eastNeighbor.category == 1){
			eastNeighbor.northNeighbor = null;	
			((TownBlock)eastNeighbor).updateMergeOrder();
			if(mergeTarget == null){
				mergeTarget = (TownBlock)eastNeighbor;
			}			
		}
		if(westNeighbor != null && westNeighbor.category == 1){
			westNeighbor.southNeighbor = null;
			((TownBlock)westNeighbor).updateMergeOrder();
			if(mergeTarget == null){
				mergeTarget = (TownBlock)westNeighbor;
			}
		}		
		if(southNeighbor != null && southNeighbor.category == 1){		
			southNeighbor.westNeighbor = null;
			((TownBlock)southNeighbor).updateMergeOrder();
			if(mergeTarget == null){
				mergeTarget = (TownBlock)southNeighbor;
			}
		}
		if(mergeTarget == null){
			mergeTarget = (TownBlock)findNearest((byte)1, (byte)0);
		}
		if(mergeTarget != null){
			mergeTarget.foodStock += foodStock;
			mergeTarget.waterStock += waterStock;
			mergeTarget.workers += workers;
			mergeTarget.population += population;
			mergeTarget = null;
		}
		cell = null;
		
		eastNeighbor = null;
		northNeighbor = null;
		southNeighbor = null;
		westNeighbor = null;
		// Cars queued on this block go back to the idle pool, except on type 10.
		if(overlay != null){
			if(this.type != 10){
			idleCars += overlay.queueLength();
			}
			overlay.reset();
			overlay = null;
		}
	}
	public final void load(DataInputStream is) throws IOException
	{
		super.load(is);
		population = is.readByte();
		waterStock = is.readByte();
		foodStock = is.readByte();
		workers = is.readInt();
		crossing = is.readBoolean();
		accepting = is.readBoolean();
	}	

	private final void applyAdjacent(Building neighbour)
	{
		if(this.type == 10){
			if(neighbour.cell.zone == 0){
				return;
			}
		}
		neighbour.roadAccess = true;
		// Factory types 1 and 5 return early without touching the load; other factories, like
		// other buildings, reach the load step only when powered.
		if(neighbour.category == 4){
			final Factory factory = (Factory)neighbour;
			switch(neighbour.type){
			case 1:
				if(factory.powered){
					foodStock = factory.boostFood(foodStock);
				}
				population += factory.populationGrowth(population);
				workers = factory.getWorkers();
				return;
			case 5:
				if(population < blockCapacity){
					population = (byte)factory.fillPopulation(population, blockCapacity);
				}
				if(foodStock < blockCapacity){
					foodStock = factory.fillFood(foodStock, blockCapacity);
				}
				workers = factory.adjustWorkers(workers);
				return;
			default:
				population += factory.populationGrowth(population);
				waterStock += factory.waterOutput();
				if(!neighbour.powered){
					return;
				}
			}
		}else{
			if(!neighbour.powered){
				return;
			}
		}
		// Taking the neighbour's load out before absorbLoad and adding it back after changes
		// expenses by exactly the load difference.
		GameCanvas.expenses -= neighbour.load;
		population = (byte)neighbour.absorbLoad(population);
		GameCanvas.expenses += neighbour.load;
		if(neighbour.type == 16 && neighbour.load > neighbour.activationLevel){
			waterStock = 0;
		}
	}
	/**
	 * Other buildings are pushed on top and blocks inserted at the bottom, so popping yields other
	 * buildings first (south, west, east, north), then blocks (north, east, west, south). E.g. a
	 * north block with east and west factories gives {4, 2, 1, 0}.
	 */
	public final void updateMergeOrder(){
		mergeStack.removeAllElements();
		mergeOrder[0] = mergeOrder[1] = mergeOrder[2] = mergeOrder[3] = 0;
		connectionMask = 0;
		pushNeighbour(mergeStack, northNeighbor);
		pushNeighbour(mergeStack, eastNeighbor);
		pushNeighbour(mergeStack, westNeighbor);
		pushNeighbour(mergeStack, southNeighbor);
		tempValue = 0;
		while(!mergeStack.empty()){
			Building neighbour = (Building)mergeStack.pop();
			if(neighbour == northNeighbor){
				mergeOrder[tempValue++] = 1;
			}else if(neighbour == eastNeighbor){
				mergeOrder[tempValue++] = 2;
			}else if(neighbour == westNeighbor){
				mergeOrder[tempValue++] = 4;
			}else if(neighbour == southNeighbor){
				mergeOrder[tempValue++] = 8;
			}
		}
	}
	private final void pushNeighbour(Stack stack, Building neighbour)
	{
		if(neighbour == null) return;
		// Same types link both ways; across a crossing mismatch only crossing 8 beside 10, or
		// crossing 9 beside 8, link, flagged on the non-crossing block.
		if(neighbour.category == 1){
			stack.insertElementAt(neighbour, 0);
			if(type == neighbour.type){
				updateLinkFlag(neighbour, true, true);
			}else if(crossing && !((TownBlock)neighbour).crossing){
				if(type == 8 && neighbour.type == 10){
					neighbour.updateLinkFlag(this, false, true);
				}else if(type == 9 && neighbour.type == 8){
					neighbour.updateLinkFlag(this, false, true);
				}
			}else if(!crossing && ((TownBlock)neighbour).crossing){
				if(type == 10 && neighbour.type == 8){
					updateLinkFlag(neighbour, false, true);
				}else if(type == 8 && neighbour.type == 9){
					updateLinkFlag(neighbour, false, true);
				}
			}
			return;
		}
		stack.push(neighbour);
	}
	public final void update(){		
		if(waterStock > 0){
			// Below economy level 2 the water handed to the cell is halved each update, e.g. 9
			// becomes 4.
			if(GameCanvas.economy.level < 2){
				waterStock = (byte)(waterStock / 2);
			}
		}
		cell.addWater(waterStock);
		for(byte n = 0; n < 4; n++){  //each direction
			tempValue = mergeOrder[n];
			if(tempValue == 0){
				break;
			}
			if(tempValue == 1 && this.northNeighbor != null){
				tryMerge(this.northNeighbor, this.northNeighbor.northNeighbor);
			}else if(tempValue == 2 && eastNeighbor != null){
				tryMerge(eastNeighbor, eastNeighbor.eastNeighbor);
			} else if(tempValue == 4 && westNeighbor != null){
				tryMerge(westNeighbor, westNeighbor.westNeighbor);
			} else if(tempValue == 8 && southNeighbor != null){
				tryMerge(southNeighbor, southNeighbor.southNeighbor);
			}
		}
								//summon a car
		if(TownBlock.buildingPlaced && TownBlock.idleCars > 0 && this.type != 10){
			// Once buildingPlaced is set, each update of a non-type-10 block takes one car from
			// the idle pool and sends it into this block.
			idleCars--;
			Car.spawnCar().enterLane(this, (byte)0);				
		}
	}
	public final String toString()
	{
		return new StringBuffer().append("TB ").append(type).append(" on (").append(cell.row).append(",").append(cell.col).append(")").toString();
	}
	public static int roadCount;
	public static byte idleCars;
	public static boolean buildingPlaced;
	private byte waterStock, foodStock;
	public byte population;
	public boolean crossing;
	private byte blockCapacity;
	private int workers;
	private static TownBlock mergeTarget;
	private byte[] mergeOrder = new byte[4]; //indicates merge direction
	private static Stack mergeStack = new Stack();
	private Car overlay;
}
