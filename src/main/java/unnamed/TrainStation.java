/*
 * Animates a two-part train along railway blocks. startTrain builds a leading part of type 10
 * whose constructor also builds a trailing companion of type 11 with the same sideways offset,
 * then places the leader on an adjoining track. The leader's update drives both parts: it advances
 * their frame counters, brings the companion onto the leader's first block after a countdown, and
 * at frame 7 moves each part to the next track block or back along the same one. enterLane fills
 * the seven-frame offset table for crossing one block, and a station beside the next block ends
 * the trip with a rising "+5$" and a payout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrainStation extends Car {
	/** Set when a train is started, cleared when its main part is reset. */
	public static boolean trainActive = false; 
	
	/**
	 * Rows hold the three x offsets (connectorOffsets) and y offsets (alternateOffsets) of a block
	 * edge, from centre outwards; the direction picks the row. Entering from direction 8 with row
	 * 0 of both, the entry frames go x 14, 10, 6 and y 10, 8, 6, moving toward the centre.
	 */
	private static final byte[][] connectorOffsets = {
		{ 6, 	10,	   14},
		{-2, 	-6, 	-10}
	};
	private static final byte[][] alternateOffsets = {
		{ 6, 	8,	   10},
		{ 2,	0,	   -2}
	};
	private byte frame2;
	private byte countdown; // start of second part of animation
	/**
	 * Exit the leader picked on a block with several ways out, held for the companion to repeat;
	 * -1 means none.
	 */
	private byte pendingPiece;
	private TrainStation companion; // the second part
	private TownBlock owner;
	private boolean disposed = false;
	private static Image trainIcon;
	
	private TrainStation(byte type, byte connectorYOfs) {
		this.type = type;
		// Only the leader counts down: from 6, the companion enters the leader's block on the
		// fifth update, when the counter reaches 1.
		countdown = (byte) (type==11? 0 : 6);
		pendingPiece = -1;
		// A zero offset means pick one, 12 or -12; the companion is passed the leader's value, so
		// both parts share it.
		if (connectorYOfs == 0)
			connectorYOfs = GameCanvas.randomInt(100)>50? (byte) 12 : (byte) -12;
		height = 16;
		width = 24;
		// Column 2 of every frame holds this offset, which update adds to x after marking the
		// dirty area.
		for (byte i=0; i<7; ++i) {
			frames[i][2] = connectorYOfs;
		}
	}
	
	/** Starts the ticker if a neighbouring block is of type 12. */
	private final void checkStation(TownBlock block) {
		// From 13, the private update gives three more moving calls and nine of floating text
		// before removal; the companion copies the count so both parts stop together.
		this.ticks = 0;
		if (block.northNeighbor!=null && block.northNeighbor.type==12
			|| block.eastNeighbor!=null && block.eastNeighbor.type==12
			|| block.westNeighbor!=null && block.westNeighbor.type==12
			|| block.southNeighbor!=null && block.southNeighbor.type==12) {
			this.ticks = 13;
		}
		if (companion!=null) {
			companion.ticks = this.ticks;
		}
	}

	/**
	* Starts a train on a neighbouring block of type 10 that has connections.
	* @param building the building whose neighbours are checked
	*/
	public static final void startTrain(Building building) {
		TownBlock track = null;
		// The first type-10 neighbour in north, east, west, south order is used, even when a later
		// one also qualifies.
		if (building.northNeighbor!=null
					&& building.northNeighbor.type==10)
			track = (TownBlock) building.northNeighbor;
		else if (building.eastNeighbor!=null
					&& building.eastNeighbor.type==10)
			track = (TownBlock) building.eastNeighbor;
		else if (building.westNeighbor!=null
					&& building.westNeighbor.type==10)
			track = (TownBlock) building.westNeighbor;
		else if (building.southNeighbor!=null
					&& building.southNeighbor.type==10)
			track = (TownBlock) building.southNeighbor;
		
		if (track == null || track.connectionMask<=0) return;
		
		// Stays set until the leader's reset clears it.
		trainActive = true;
		new TrainStation().enterLane(track, (byte) 0);
	}
	/**
	 * Builds the leader first so its random offset, stored in frames[0][2], can be handed to the
	 * companion.
	 */
	public TrainStation() {
		this((byte) 10, (byte) 0);
		companion = new TrainStation((byte) 11, frames[0][2]);
	}
	
	public static final void loadTrainIcon() {
		// One image shared by all parts; update draws trainIcon, so it needs loading here first.
		trainIcon = GameCanvas.loadImage("/icons/train.png");
	}
	
	public final void update(Painter painter, int x0, int y0, TownBlock block,
			boolean skipUpdate) {
		// Frame reaches 7 before the part moves on, so the index is held at 6 to stay inside the
		// seven-row table.
		frame2 = frame<7? frame : (byte) 6;
		x = x0 + frames[frame2][0];
		y = y0 + frames[frame2][1];
		// The dirty rectangle is taken before the connector and yShift offsets are added: 24 wide
		// centred on x and 16 tall ending at y.
		painter.markDirty(x-width/2, y-height,
				width, height);
		x += frames[frame2][2];
		y += frames[frame2][3];
		painter.drawImage(trainIcon, x, y);
		// Only the leader advances state, its own and the companion's, whose own call just draws;
		// skipUpdate set means draw only.
		if (!skipUpdate) {
			if (this.type == 10) {
				this.update(painter, x0, y0);				
			}
			if (companion != null) {
				companion.update(painter, x0, y0);
			}
		}
		if (next != null) {
			next.update(painter, x0, y0, block, skipUpdate);
		}
	}
	
	/**
	 * @param oldDirection   The incoming direction of the train.
	 */
	public final void enterLane(final TownBlock block,
			byte oldDirection) {
		// Frame 0 restarts the crossing of this block.
		owner = block;
		frame = 0;
		block.addOverlay(this);
		
		byte nextDirection;
		
		// With no entry direction given, a block whose mask isValidLane accepts uses its
		// oppositeDirection; otherwise the first connection in the order 1, 8, 4, 2 is taken,
		// falling back to 2.
		if (oldDirection <= 0) {
			if (isValidLane(block.connectionMask)) {
				oldDirection = oppositeDirection(block.connectionMask);
			}
			if (oldDirection == 0) {
				oldDirection = (byte) ((block.connectionMask&1)>0? 1 :
				(block.connectionMask&8)>0? 8 :
				(block.connectionMask&4)>0? 4 : 2);
			}
		}
		
		byte yShift = 0;
		byte[] xOffsets = connectorOffsets[0];
		byte[] yOffsets = alternateOffsets[0];
		
		// Entry frames 0 to 2 read the chosen rows in reverse so the part moves inward; directions
		// 1 and 2 shift y by 48 for the leader and 16 for the companion, 4 and 8 by 32 and 0, so
		// the leader's shift is 32 more.
		switch (oldDirection) {
			case 1:
				yShift = (byte) (type==10? 48 : 16);
				yOffsets = alternateOffsets[1];
				break;
			case 2:
				yShift = (byte) (type==10? 48 : 16);
				xOffsets = connectorOffsets[1];
				break;
			case 4:
				yShift = (byte) (type==10? 32 : 0);
				xOffsets = connectorOffsets[1];
				yOffsets = alternateOffsets[1];
				break;
			case 8:
				yShift = (byte) (type==10? 32 : 0);
				break;
		}
		frames[0][0] = xOffsets[2];
		frames[1][0] = xOffsets[1];
		frames[2][0] = xOffsets[0];
		// Frame 3 holds the entry direction only until applyDirection reads it back in the sum
		// below and replaces it.
		frames[3][0] = oldDirection;
		frames[0][1] = yOffsets[2];
		frames[1][1] = yOffsets[1];
		frames[2][1] = yOffsets[0];
		frames[3][1] = 0;
		frames[0][3] = yShift;
		frames[1][3] = yShift;
		frames[2][3] = yShift;
		frames[3][3] = yShift;
		
		// choose next direction
		if (block.crossing
				|| isValidLane(block.connectionMask)) {
			nextDirection = oppositeDirection(oldDirection);
		} else if (this.type == 10
				|| pendingPiece<0) {
			// select next random lane 
			nextDirection = (byte) (block.connectionMask - oldDirection);
			int bit = GameCanvas.randomInt(4);
			while((nextDirection&(1<<bit)) == 0)
			bit = GameCanvas.randomInt(4);
			nextDirection = (byte) (1 << bit);
			if (this.companion != null) {
				this.companion.pendingPiece = nextDirection;
			}
		} else {
			// The companion uses the leader's stored pick once and clears it.
			nextDirection = pendingPiece;
			pendingPiece = -1;
		}
		
		// The sum of entry and exit bits names the turn, 3 for 1 and 2 through 12 for 4 and 8, and
		// sets frame 3's middle offsets.
		applyDirection((byte) (nextDirection + frames[3][0]));
		
		// next lane for drive-in
		lane = block.findNeighbour(nextDirection);
		// Only a type-10 block or a type-8 crossing can be entered next; anything else leaves lane
		// null, and at frame 7 the part re-enters this same block from its exit side, turning
		// back.
		if (lane!=null
				&& lane.type != 10
				&& !(lane.crossing
					&& lane.type == 8)) {
			lane = null;			
		}
		
		direction = nextDirection;
		
		// Exit frames 4 to 6 read the rows in order so the part moves outward, with the same
		// yShift rules as the entry.
		switch (nextDirection) {
			case 1:
				yShift = (byte) (type==10? 48 : 16);
				xOffsets = connectorOffsets[0];
				yOffsets = alternateOffsets[1];
				break;
			case 2:
				yShift = (byte) (type==10? 48 : 16);
				xOffsets = connectorOffsets[1];
				yOffsets = alternateOffsets[0];
				break;
			case 4:
				yShift = (byte) (type==10? 32 : 0);
				xOffsets = connectorOffsets[1];
				yOffsets = alternateOffsets[1];
				break;
			case 8:
				yShift = (byte) (type==10? 32 : 0);
				xOffsets = connectorOffsets[0];
				yOffsets = alternateOffsets[0];
				break;
		}
		frames[4][0] = xOffsets[0];
		frames[5][0] = xOffsets[1];
		frames[6][0] = xOffsets[2];
		frames[4][1] = yOffsets[0];
		frames[5][1] = yOffsets[1];
		frames[6][1] = yOffsets[2];
		frames[4][3] = yShift;
		frames[5][3] = yShift;
		frames[6][3] = yShift;
	}
	
	public final void reset() {
		// disposed makes repeated calls do nothing more for this part; the companion's own flag
		// guards the call after it the same way.
		if (!disposed) {
			super.reset();
			disposed = true;
			// The leader frees the single-train flag; the private update removes the leader's
			// overlay before calling reset, while the companion removes its own here.
			if (this.type == 10) {
				trainActive = false;
			} else if (owner != null) {
				owner.removeOverlay(this);
			}
			owner = null;
		}
		// Resetting the leader always ends the companion; resetting only the companion leaves the
		// leader to notice it on its next update.
		if (companion!=null) companion.reset();
	}
	
	private final void update(Painter painter, int x0, int y0) {
		// Counting from 13: calls at 12 to 10 still move, calls at 9 down to 1 draw the text
		// rising from y0-4 to y0-12 and skip movement, and reaching 0 pays 5 once through the
		// leader and removes the part.
		if (this.ticks > 0) {
			if (--this.ticks == 0) {
				if (this.type == 10) {
					GameCanvas.money += 5;
					CityCanvas.needsRedraw = true;
				}
				this.owner.removeOverlay(this);
				this.reset();
			} else if ( this.ticks < 10 ) {
				painter.graphics.setColor( 0xf9f28f );
				painter.graphics.setFont( Campaign.font );
				int y = y0 - ( 13 - this.ticks );
				painter.markDirty( x0-15, y - 2 * Campaign.font.getHeight(), 
						30, 2 * Campaign.font.getHeight() );
				painter.graphics.drawString( "+5$", x0, y,
						Graphics.BOTTOM | Graphics.HCENTER );
				return;
			}
		}
		
		if (type == 10) {
			// A leader whose companion is gone ends as well.
			if (companion != null && companion.disposed && !this.disposed) {
				this.owner.removeOverlay(this);
				this.reset();
			}
			++this.frame;
			// The companion's frame stops at 7 until its own update, called right after, moves it
			// on.
			if (companion!=null && companion.frame<7) {
				++companion.frame;
			}
		}
			
		// out of frames?
		if (this.frame == 7) {
			this.owner.removeOverlay(this);
			
			// The piece linked after this one is put back on the block and drawn without
			// advancing, and the link is cut before this part moves.
			if (this.next != null) {
				this.owner.addOverlay(this.next);
				this.next.update(painter, x0, y0, this.owner, true);
				this.next = null;
			}
			TownBlock track; byte dir;
			// Entering the next block means coming in from the side facing the old one, the
			// opposite of travel; with no lane, re-entering the same block from its exit side
			// turns the part back.
			if (this.lane != null) {
				this.checkStation(this.lane);
				track = this.lane;
				dir = oppositeDirection(this.direction);
			} else {
				track = this.owner;
				dir = this.direction;
			}
			enterLane(track, dir);
		}
		if (this.countdown > 0) {
			// Fires once, when the leader's countdown reaches 1.
			if (--this.countdown == 1) {
				this.companion.enterLane(this.owner, (byte) 0);
			}
		}
	}

	
	/**
	 * Overwrites frame 3, the block's middle, for each listed sum; any other sum, such as equal
	 * entry and exit, leaves the raw direction in frames[3][0] and 0 in frames[3][1].
	 */
	private final void applyDirection(byte value) {
		switch (value) {
			case 3:
				frames[3][0] = 2;
				frames[3][1] = 4;
				break;
			case 6:
				frames[3][0] = -2;
				frames[3][1] = 2;
				break;
			case 9:
				frames[3][0] = 6;
				frames[3][1] = 2;
				break;
			case 12:
				frames[3][0] = 2;
				frames[3][1] = 4;
				break;
			case 5:
				frames[3][0] = 2;
				frames[3][1] = 2;
				break;
			case 10:
				frames[3][0] = 2;
				frames[3][1] = 6;
				break;
		}
	}

	
}
