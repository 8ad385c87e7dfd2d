/*
 * Animates one vehicle across a road block in seven frames: enterLane fills frames 0-2 from the
 * entry edge to the centre, frame 3 at the centre and 4-6 toward an exit it picks, and update
 * draws one frame per tick and at frame 7 calls enterLane for the next block. Cars on one block
 * form a singly linked queue through next; the head is the block's overlay, drives the updates of
 * the cars behind it and hands the overlay on when it leaves. Once ticks falls to 25, a car beside
 * a neighbour whose category is not 1 backs out and is removed, and type 2 cars beside a type 11
 * neighbour pause to earn money.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {
    private static Image carImage;
    /**
     * Seven frames of four bytes: [0] and [1] move the anchor from the block position, [2] and [3]
     * shift where the image is drawn from that anchor; [2] is fixed per type by the constructor,
     * the rest is filled by enterLane.
     */
    public byte[][] frames;
    public byte type;
    public byte frame;
    public byte direction;
    public int x;
    public int y;
    /**
     * Lifetime countdown; bonus pauses add ticks back so they cost no lifetime.
     */
    public int ticks;
    /**
     * Frames left in the "+1$" pause of a type 2 car; while it is nonzero the car does not
     * advance.
     */
    public int bonusTimer;
    /**
     * Block entered after frame 6, or null to turn back into the current block.
     */
    public TownBlock lane;
    /**
     * Next car waiting on the same block, advanced and drawn behind this one.
     */
    public Car next;
    private boolean blocked;
    /**
     * Step tables indexed [row][step]; enterLane picks a row per edge, copies approach steps in
     * reverse into frames 0-2 and exit steps in order into frames 4-6.
     */
    private static final byte[][] pathX = new byte[][]{{4, 8, 12}, {-4, -8, -12}};
    private static final byte[][] pathY = new byte[][]{{2, 4, 6}, {-2, -4, -6}};
    private static final byte[][] crossPathX = new byte[][]{{6, 10, 14}, {-2, -6, -10}};
    private static final byte[][] crossPathY = new byte[][]{{6, 8, 10}, {2, 0, -2}};
    public byte height;
    public byte width;

    public Car(byte type) {
        this.bonusTimer = 0;
        this.blocked = false;
        this.frames = new byte[7][4];
        this.type = type;
        this.ticks = 130 + GameCanvas.randomInt(100);
        byte offsetX;

        // Types 2 and 3 are the large 21x15 sprites with opposite horizontal draw offsets; any
        // other type is 10x7, drawn 26 pixels left when its type is positive and 26 right
        // otherwise.
        if (type == 3) {
            this.height = 15;
            this.width = 21;
            offsetX = 11;
        } else if (type == 2) {
            this.height = 15;
            this.width = 21;
            offsetX = -10;
        } else {
            this.height = 7;
            this.width = 10;
            offsetX = (byte) (type > 0 ? -26 : 26);
        }
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i][2] = offsetX;
        }
    }

    /**
     * Bare car with no type, size or lifetime; fields keep their defaults until assigned.
     */
    public Car() {
        this.bonusTimer = 0;
        this.blocked = false;
        this.frames = new byte[7][4];
    }

    /**
     * Appends at the tail; since every node compares the car with itself and its successor, a car
     * already in the chain from here on is not added twice.
     */
    public final void addToQueue(Car car) {
        if (car != this) {
            if (car != this.next) {
                if (this.next != null) {
                    this.next.addToQueue(car);
                } else {
                    this.next = car;
                }
            }
        }
    }

    /**
     * Sets blocked when at least one neighbour exists whose category is not 1; with no neighbours,
     * or only category 1 ones, the car stays unblocked.
     */
    private final void checkBlocked(Building building) {
        if (((building.northNeighbor == null || building.northNeighbor.category == 1) && ((building.eastNeighbor == null || building.eastNeighbor.category == 1) && ((building.westNeighbor == null || building.westNeighbor.category == 1) && (building.southNeighbor == null || building.southNeighbor.category == 1))))) {
            return;
        }
        this.blocked = true;
    }

    /**
     * Starts a 15-frame bonus when any neighbour has type 11 and pays one money only then; update
     * calls this only while bonusTimer is zero, so one stop pays once.
     */
    private final void markBonus(Building lane) {
        if ((lane.northNeighbor != null && lane.northNeighbor.type == (byte) 11) || ((lane.eastNeighbor != null && lane.eastNeighbor.type == (byte) 11) || ((lane.westNeighbor != null && lane.westNeighbor.type == (byte) 11) || (lane.southNeighbor != null && lane.southNeighbor.type == (byte) 11)))) {
            this.bonusTimer = 15;
        }
        if (this.bonusTimer > 0) {
            GameCanvas.money++;
            CityCanvas.needsRedraw = true;
        }
    }

    /**
     * Cuts the chain at the node whose successor is the given car, dropping that car and all
     * behind it; an absent car leaves the chain unchanged.
     */
    public final void removeFromQueue(Car car) {
        if (this.next == null || this.next == car) {
            this.next = null;
            return;
        }
        this.next.removeFromQueue(car);
    }

    /**
     * Chooses the centre offset from the sum of entry and exit bits: 3 and 12 go straight through
     * and depend on the entry axis, other sums are turns. Example: entering 1 and leaving 2 gives
     * 3 with 1 & 9 nonzero, so frame 3 gets (0,0); entering 2 and leaving 1 gives (2,4).
     */
    private final void setFrameOffsets(byte direction, boolean alongFirstAxis) {
        switch (direction) {
            case (byte) 3:
                if (alongFirstAxis) {
                    this.frames[3][0] = 0;
                    this.frames[3][1] = 0;
                    return;
                }
                this.frames[3][0] = (byte) 2;
                this.frames[3][1] = (byte) 4;
                return;
            case (byte) 5:
                this.frames[3][0] = (byte) 0;
                this.frames[3][1] = (byte) -2;
                return;
            case (byte) 6:
                this.frames[3][0] = (byte) -4;
                this.frames[3][1] = (byte) 0;
                return;
            case (byte) 9:
                this.frames[3][0] = (byte) 4;
                this.frames[3][1] = (byte) 0;
                return;
            case (byte) 10:
                this.frames[3][0] = (byte) 0;
                this.frames[3][1] = (byte) 2;
                return;
            case (byte) 12:
                if (alongFirstAxis) {
                    this.frames[3][0] = 0;
                    this.frames[3][1] = 0;
                    return;
                }
                this.frames[3][0] = (byte) 2;
                this.frames[3][1] = (byte) 4;
                return;
            default:
                return;
        }
    }

    /**
     * Counts this car and all followers; the byte result wraps past 127.
     */
    public final byte queueLength() {
        return this.next == null ? (byte) 1 : (byte) (this.next.queueLength() + 1);
    }

    /**
     * True for masks 0 through 4, 8 and 12, which enterLane sends straight through.
     */
    public static boolean isValidLane(int lane) {
        return lane <= 4 || lane == 8 || lane == 12;
    }

    public static byte oppositeDirection(byte direction) {
        if (direction == (byte) 1) {
            return (byte) 2;
        }
        if (direction == (byte) 2) {
            return (byte) 1;
        }
        if (direction == (byte) 4) {
            return (byte) 8;
        }
        return direction == (byte) 8 ? (byte) 4 : (byte) 0;
    }

    public static final void loadImage() {
        carImage = GameCanvas.loadImage("/icons/cars.png");
    }

    /**
     * The bound passed to randomInt is 2 at level 0, 3 below level 3 and 4 otherwise, widening the
     * range of types as the level rises.
     */
    public static final Car spawnCar() {
        byte b = (byte) 4;
        if (GameCanvas.economy.level < 3) {
            b = (byte) 3;
        }
        if (GameCanvas.economy.level == 0) {
            b = (byte) (b - 1);
        }
        return new Car((byte) GameCanvas.randomInt(b));
    }

    /**
     * Moves and draws this car for one tick at block position (x, y), then, unless it just left
     * the block, recurses into the queued car at the same position; skipUpdate is only passed
     * along.
     */
    public void update(Painter g, int x, int y, TownBlock block, boolean skipUpdate) {
        this.ticks--;
        // An unblocked car rechecks its neighbours and undoes the decrement, so it waits at 25;
        // once blocked it steps its frame back toward 0, and at 0 it is removed, hands the overlay
        // to the next car and counts itself in TownBlock.idleCars.
        if (this.ticks <= 25) {
            if (this.blocked) {
                if (this.frame > (byte) 0) {
                    this.frame--;
                }
                if (this.ticks == 0) {
                    block.removeOverlay(this);
                    if (this.next != null) {
                        block.addOverlay(this.next);
                        this.next = null;
                    }
                    this.lane = null;
                    TownBlock.idleCars++;
                    return;
                }
            } else {
                checkBlocked(block);
                this.ticks++;
            }
        }
        if (this.type == (byte) 2 && this.frame == (byte) 2 && this.bonusTimer == 0) {
            markBonus(block);
        }
        this.x = this.frames[this.frame][0] + x;
        this.y = this.frames[this.frame][1] + y;
        // Marks a width by height area centred above the anchor, before the draw offsets are
        // added.
        g.markDirty(this.x - (this.width / 2), this.y - this.height, this.width, this.height);
        this.x += this.frames[this.frame][2];
        this.y += this.frames[this.frame][3];
        g.drawImage(carImage, this.x, this.y);
        if (this.bonusTimer == 0) {
            this.frame++;
        }
        // After frame 6 the car enters the neighbouring lane from the edge facing this block, or,
        // with no lane, re-enters this block from the edge it tried to leave.
        if (this.frame == (byte) 7) {
            block.removeOverlay(this);
            if (this.next != null) {
                block.addOverlay(this.next);
                this.next = null;
            }
            if (this.lane != null) {
                enterLane(this.lane, oppositeDirection(this.direction));
            } else {
                enterLane(block, this.direction);
            }
        } else if (this.next != null) {
            this.next.update(g, x, y, block, skipUpdate);
        }
        // The "+1$" text rises a pixel per tick, at y when bonusTimer is 15 and y-14 at 1; the
        // last pause tick advances the frame.
        if (this.type == (byte) 2 && this.bonusTimer > 0) {
            g.graphics.setColor(0xf9f28f);
            g.graphics.setFont(Campaign.font);
            int textY = y - (15 - this.bonusTimer);
            g.markDirty(x - 15, textY - (Campaign.font.getHeight() * 2), 30, Campaign.font.getHeight() * 2);
            g.graphics.drawString("+1$", x, textY, Graphics.HCENTER | Graphics.BOTTOM);
            this.bonusTimer--;
            this.ticks++;
            if (this.bonusTimer == 0) {
                this.frame++;
            }
        }
    }

    /**
     * Adds the car to the block at frame 0 and fills all seven frames for the given entry edge and
     * an exit chosen here, which also sets lane and direction.
     */
    public void enterLane(TownBlock block, byte direction) {
        byte offsetY = 0;
        byte[] stepsX;
        byte[] stepsY;
        this.frame = 0;
        block.addOverlay(this);
        // A direction of zero or less takes the first of edges 1, 8 and 4 in the mask, else 2.
        if (direction <= 0) {
            if ((block.connectionMask & (byte) 1) > 0) {
                direction = (byte) 1;
            } else if ((block.connectionMask & (byte) 8) > 0) {
                direction = (byte) 8;
            } else if ((block.connectionMask & (byte) 4) > 0) {
                direction = (byte) 4;
            } else {
                direction = (byte) 2;
            }
        }
        // frames 0-2 lead from the entry edge towards the centre
        switch (direction) {
            case (byte) 1:
                // Large types (2 and above) use smaller vertical draw offsets.
                offsetY = (byte) (this.type >= (byte) 2 ? 43 : 50);
                stepsX = pathX[0];
                stepsY = pathY[1];
                break;
            case (byte) 2:
                offsetY = (byte) (this.type >= (byte) 2 ? 14 : 36);
                stepsX = crossPathX[1];
                stepsY = crossPathY[0];
                break;
            case (byte) 4:
                offsetY = (byte) (this.type >= (byte) 2 ? 28 : 43);
                stepsX = crossPathX[1];
                stepsY = crossPathY[1];
                break;
            case (byte) 8:
                offsetY = (byte) (this.type >= (byte) 2 ? 0 : 29);
                stepsX = pathX[0];
                stepsY = pathY[0];
                break;
            default:
                stepsY = null;
                stepsX = null;
                break;
        }
        this.frames[0][0] = stepsX[2];
        this.frames[1][0] = stepsX[1];
        this.frames[2][0] = stepsX[0];
        // Frame 3 briefly holds the entry direction so setFrameOffsets can combine it with the
        // exit.
        this.frames[3][0] = direction;
        this.frames[0][1] = stepsY[2];
        this.frames[1][1] = stepsY[1];
        this.frames[2][1] = stepsY[0];
        this.frames[3][1] = 0;
        this.frames[0][3] = offsetY;
        this.frames[1][3] = offsetY;
        this.frames[2][3] = offsetY;
        this.frames[3][3] = offsetY;
        byte exit;
        // Goes straight through on a type 8 crossing or a non-crossing road whose mask passes
        // isValidLane; otherwise a random other edge, crossings counting all four edges as
        // connected.
        if ((!block.crossing || block.type != (byte) 8) && (block.crossing || !isValidLane(block.connectionMask))) {
            // Example: mask 13 entered at 1 leaves 12, so the exit is 4 or 8.
            byte allowed = (byte) ((block.crossing ? (byte) 15 : block.connectionMask) - direction);
            byte candidate;
            // pick random directions until one of the remaining roads is hit
            do {
                candidate = (byte) (1 << GameCanvas.randomInt(4));
            } while ((allowed & candidate) == 0);
            exit = candidate;
        } else {
            exit = oppositeDirection(direction);
        }
        setFrameOffsets((byte) (exit + this.frames[3][0]), (this.frames[3][0] & 9) > 0);
        this.lane = block.findNeighbour(exit);
        // A type 10 neighbour is not entered, so the car turns back into this block.
        if (this.lane != null && this.lane.type == (byte) 10) {
            this.lane = null;
        }
        this.direction = exit;
        // frames 4-6 lead from the centre towards the exit edge
        switch (exit) {
            case (byte) 1:
                offsetY = (byte) (this.type >= (byte) 2 ? 14 : 36);
                stepsX = crossPathX[0];
                stepsY = crossPathY[1];
                break;
            case (byte) 2:
                offsetY = (byte) (this.type >= (byte) 2 ? 43 : 50);
                stepsX = pathX[1];
                stepsY = pathY[0];
                break;
            case (byte) 4:
                offsetY = (byte) (this.type >= (byte) 2 ? 0 : 29);
                stepsX = pathX[1];
                stepsY = pathY[1];
                break;
            case (byte) 8:
                offsetY = (byte) (this.type >= (byte) 2 ? 28 : 43);
                stepsX = crossPathX[0];
                stepsY = crossPathY[0];
                break;
            default:
                break;
        }
        this.frames[4][0] = stepsX[0];
        this.frames[5][0] = stepsX[1];
        this.frames[6][0] = stepsX[2];
        this.frames[4][1] = stepsY[0];
        this.frames[5][1] = stepsY[1];
        this.frames[6][1] = stepsY[2];
        this.frames[4][3] = offsetY;
        this.frames[5][3] = offsetY;
        this.frames[6][3] = offsetY;
    }

    public void reset() {
        this.lane = null;
        if (this.next != null) {
            this.next.reset();
        }
        this.next = null;
    }
}
