/*
 * One map tile: terrain, an optional building, service coverage and pollution, linked to its four
 * neighbours. clear resets the tile and fetches its neighbours once, which update needs because it
 * reads them without null checks. update runs the building, then recomputes each coverage value
 * and the pollution from the neighbours' values. Tiles draw either as an isometric sprite or as a
 * small minimap block; save and load store only the terrain and the building.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell {
    public static byte selectedLevel;
    public static boolean mapOpen;
    private static Image[] tileImages;
    private static final int[] terrainColors = {0x3c8a2e, 0x2a5ab0, 0x1f5a1a};
    /**
     * Shared by all cells: the highest pollution seen so far, reset to 500 by every clear.
     */
    private static int pollutionMax = 500;
    public byte row, col;
    public Building building;
    public Cell northTile, eastTile, westTile, southTile;
    public boolean highlighted;
    public byte terrain;
    public byte zone;
    /**
     * Set by the building on each update; a positive rate adds to pollution, a negative one
     * divides it.
     */
    public short rate;
    public int pollution;
    /**
     * Collected through addWater between updates, added into pollution, then zeroed.
     */
    private int water;
    public byte school, hospital, busCoverage, trainCoverage;
    private byte police, fire;
    public short policeOutput, fireOutput, hospitalOutput, schoolOutput, busOutput, trainOutput;

    public Cell(int row, int col) {
        this.row = (byte)row;
        this.col = (byte)col;
    }

    public static final void loadTiles() {
        tileImages = new Image[4];
        tileImages[0] = GameCanvas.loadImage("/icons/grass.png");
        tileImages[1] = GameCanvas.loadImage("/icons/water.png");
        tileImages[2] = GameCanvas.loadImage("/icons/forest.png");
        tileImages[3] = GameCanvas.loadImage("/icons/selected.png");
        CityCanvas.iconImage = GameCanvas.loadImage("/icons/cursor.png");
    }

    public final void setBuilding(Building b) {
        // On removal the cell forgets the building and zeroes its rate and outputs before the old
        // building is told to demolish.
        if(b == null) {
            Building old = building;
            building = null;
            rate = 0;
            policeOutput = fireOutput = hospitalOutput = schoolOutput = busOutput = trainOutput = 0;
            if(old != null) {
                old.demolish();
            }
        } else {
            building = b;
            b.placeOn(this);
        }
    }

    public final void setTerrain(byte value) {
        terrain = value;
    }

    public final void setRate(short r) {
        rate = r;
    }

    public final void addWater(int n) {
        water += n;
    }

    public final void clear() {
        // Neighbours are fetched only on the first clear, assigned from getNeighbors in the order
        // south, east, west, north.
        if(northTile == null) {
            Cell[] group = GameCanvas.map.getNeighbors(this, new Cell[4]);
            southTile = group[0];
            eastTile = group[1];
            westTile = group[2];
            northTile = group[3];
        }
        building = null;
        highlighted = false;
        terrain = zone = 0;
        rate = 0;
        pollution = water = 0;
        // This resets the shared maximum, so clearing any one cell resets it for the whole map.
        pollutionMax = 500;
        school = hospital = busCoverage = trainCoverage = police = fire = 0;
        policeOutput = fireOutput = hospitalOutput = schoolOutput = busOutput = trainOutput = 0;
    }

    public final void update() {
        if(building != null) {
            building.update();
        }
        // Neighbour values can come from this pass or the previous one, depending on the order in
        // which cells update.
        police = spread(policeOutput, northTile.police, eastTile.police, westTile.police, southTile.police);
        fire = spread(fireOutput, northTile.fire, eastTile.fire, westTile.fire, southTile.fire);
        hospital = spread(hospitalOutput, northTile.hospital, eastTile.hospital, westTile.hospital, southTile.hospital);
        school = spread(schoolOutput, northTile.school, eastTile.school, westTile.school, southTile.school);
        busCoverage = spread(busOutput, northTile.busCoverage, eastTile.busCoverage, westTile.busCoverage, southTile.busCoverage);
        trainCoverage = spread(trainOutput, northTile.trainCoverage, eastTile.trainCoverage, westTile.trainCoverage, southTile.trainCoverage);
        zone = (byte)(trainCoverage > 0 ? 1 : 0);
        // Half the highest neighbour pollution, plus water, plus a positive rate. For example, a
        // neighbour max of 40 with water 3 gives 23; with rate -1 that is divided by 2, giving 11.
        int p = Math.max(Math.max(northTile.pollution, eastTile.pollution), Math.max(westTile.pollution, southTile.pollution));
        p = p/2 + water + (rate > 0 ? rate : 0);
        if(rate < 0) {
            p /= 1 - rate;
        }
        water = 0;
        pollution = p;
        if(p > pollutionMax) {
            pollutionMax = p;
        }
    }

    // a service reaches its own cell with a third of its output and ten less on each step away
    private static byte spread(int output, int n, int e, int w, int s) {
        // Output is taken as a size, whatever its sign. For example, output 150 gives 50, but a
        // neighbour at 70 gives 60, so 60 wins.
        if(output < 0) {
            output = -output;
        }
        output /= 3;
        n = Math.max(Math.max(n, e), Math.max(w, s)) - 10;
        if(output < n) {
            output = n;
        }
        // The cap at 100 also keeps the value inside byte range.
        return (byte)(output > 100 ? 100 : output);
    }

    public final void draw(Painter p) {
        int x = getX();
        int y = getY();
        // Clip to the 61x31 box around the tile centre; a highlighted tile uses image 3, otherwise
        // the terrain index picks the image.
        p.setClip(x - 30, y - 15, 61, 31);
        p.drawImage(tileImages[highlighted ? 3 : terrain], x, y + 16);
        if(building != null) {
            building.render(p, x, y);
        }
    }

    public final void draw(Graphics g) {
        g.setColor(building != null ? building.getColor() : terrainColors[terrain]);
        // The minimap block is 6x3 px at isometric coordinates scaled by 3.
        g.fillRect((col - row)*3 - 3, (row + col)*3, 6, 3);
    }

    public final int getX() {
        // Isometric projection: row 2, col 5 gives x 90 in the full view and 9 on the map.
        return mapOpen ? (col - row)*3 : (col - row)*30;
    }

    public final int getY() {
        // The same cell gives y 105 in the full view and 24 on the map.
        return mapOpen ? (row + col)*3 + 3 : (row + col)*15;
    }

    public final int getRating() {
        // Each part runs from 0 to 10 as coverage falls; for example, police 40 gives crime 6.
        return (getCrime() + getFireHazard())/2;
    }

    public final String getName() {
        return building != null ? building.getTypeName() : "None";
    }

    public final String getUtilization() {
        return building != null ? building.getEfficiencyLabel() : "None";
    }

    public final int getPopulation() {
        return building != null ? building.getLoad() : 0;
    }

    public final int getPollutionMax() {
        return pollutionMax;
    }

    public final int getCrime() {
        return building != null ? (100 - police)/10 : 0;
    }

    public final int getFireHazard() {
        return building != null ? (100 - fire)/10 : 0;
    }

    /**
     * Coverage and pollution are not stored, because update recomputes them from the buildings.
     */
    public final void save(DataOutputStream os) throws IOException {
        os.writeByte(terrain);
        os.writeBoolean(building != null);
        if(building != null) {
            building.save(os);
        }
    }

    public final void load(DataInputStream is) throws IOException {
        terrain = is.readByte();
        if(is.readBoolean()) {
            // The byte after the flag selects the building type, and the building reads the rest
            // itself; a false flag leaves the current building in place.
            Building b = Building.createBuilding(is.readByte());
            b.load(is);
            setBuilding(b);
        }
    }
}
