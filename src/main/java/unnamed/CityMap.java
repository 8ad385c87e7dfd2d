/*
 * Holds the city as a 30 by 30 grid of cells and runs the simulation over it a band of rows at a
 * time, so one full pass over the grid is spread across several calls. The sweep position lives in
 * static fields shared by every instance. resetTiles has to run before updateTiles, because it
 * sets the band size and marks the sweep as finished. Cells are saved and loaded one by one in
 * row-major order. computeStats derives labour, unemployment and coverage from the grid and from
 * capacity totals kept in GameCanvas.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CityMap {
   /**
    * Returned for neighbours beyond the grid edge; it is not stored in tiles even though it
    * reports row 0, column 0.
    */
   private static Cell emptyCell = new Cell(0, 0);
   public Cell[][] tiles;
   private static byte rowIndex;
   private static byte colIndex;
   /**
    * Band state: rangeEnd equal to 30 marks a finished sweep. Modes 0 and 1 run top to bottom and
    * modes 2 and 3 run bottom to top; even modes scan columns left to right and odd modes right to
    * left.
    */
   private static byte rowsPerStep;
   private static byte rangeEnd;
   private static byte rangeStart;
   private static byte sweepMode = 0;
   public int labour;
   public int unemployment;
   public int coverage;

   public final void createTiles() {
      this.tiles = new Cell[30][30];

      for(rowIndex = 0; rowIndex < 30; ++rowIndex) {
         for(colIndex = 0; colIndex < 30; ++colIndex) {
            this.tiles[rowIndex][colIndex] = new Cell(rowIndex, colIndex);
         }
      }

      System.gc();
   }

   // Updates a band of rows per call, sweeping the map in a randomly chosen direction.
   public final void updateTiles() {
      byte row;
      if(sweepMode < 2) {
         // With rowsPerStep 3, a fresh sweep covers rows 0..2, then 3..5, up to 27..29, which is
         // ten calls. The sweep ends only when rangeEnd lands exactly on 30, so the band size must
         // divide 30.
         if(rangeEnd == 30) {
            rangeStart = 0;
            rangeEnd = rowsPerStep;
         } else {
            rangeStart = rangeEnd;
            rangeEnd += rowsPerStep;
         }

         if(sweepMode == 0) {
            row = rangeStart;

            while(true) {
               rowIndex = row;
               if(rowIndex >= rangeEnd) {
                  break;
               }

               for(colIndex = 0; colIndex < 30; ++colIndex) {
                  this.tiles[rowIndex][colIndex].update();
               }

               row = (byte)(rowIndex + 1);
            }
         } else {
            row = rangeStart;

            while(true) {
               rowIndex = row;
               if(rowIndex >= rangeEnd) {
                  break;
               }

               for(colIndex = 29; colIndex >= 0; --colIndex) {
                  this.tiles[rowIndex][colIndex].update();
               }

               row = (byte)(rowIndex + 1);
            }
         }

         if(rangeEnd == 30) {
            sweepMode = (byte)GameCanvas.randomInt(4);
         }

      } else {
         // Counting down, the band runs from rangeStart inclusive to rangeEnd exclusive. A fresh
         // sweep covers 29..27 with rangeEnd 26, then 26..24, and ends with 2..0 and rangeEnd -1.
         if(rangeEnd == 30) {
            rangeStart = 29;
            rangeEnd = rangeStart;
         } else {
            rangeStart = rangeEnd;
         }

         rangeEnd = (byte)(rangeEnd - rowsPerStep);
         if(sweepMode == 2) {
            row = rangeStart;

            while(true) {
               rowIndex = row;
               if(rowIndex <= rangeEnd) {
                  break;
               }

               for(colIndex = 0; colIndex < 30; ++colIndex) {
                  this.tiles[rowIndex][colIndex].update();
               }

               row = (byte)(rowIndex - 1);
            }
         } else {
            row = rangeStart;

            while(true) {
               rowIndex = row;
               if(rowIndex <= rangeEnd) {
                  break;
               }

               for(colIndex = 29; colIndex >= 0; --colIndex) {
                  this.tiles[rowIndex][colIndex].update();
               }

               row = (byte)(rowIndex - 1);
            }
         }

         // Setting rangeEnd back to 30 gives the next call the same finished-sweep marker the
         // ascending branch uses, so either direction can follow.
         if(rangeEnd < 0) {
            rangeEnd = 30;
            sweepMode = (byte)GameCanvas.randomInt(4);
         }

      }
   }

   /**
    * Also empties the shared power plant list and resets the sweep, so the next updateTiles call
    * starts a new top-down pass.
    */
   public final void resetTiles() {
      for(rowIndex = 0; rowIndex < 30; ++rowIndex) {
         for(colIndex = 0; colIndex < 30; ++colIndex) {
            this.tiles[rowIndex][colIndex].clear();
         }
      }

      Building.powerPlants.removeAllElements();
      rowsPerStep = 3;
      rangeEnd = 30;
      sweepMode = 0;
   }

   public final void clearVisited() {
      for(int row = 0; row < 30; ++row) {
         for(int col = 0; col < 30; ++col) {
            Building build;
            if((build = this.tiles[row][col].building) != null) {
               build.visited = false;
            }
         }
      }

   }

   /**
    * Reads cells in the same order writeTiles uses; createTiles must have run first.
    */
   public final void readTiles(DataInputStream in) throws IOException {
      for(rowIndex = 0; rowIndex < 30; ++rowIndex) {
         for(colIndex = 0; colIndex < 30; ++colIndex) {
            this.tiles[rowIndex][colIndex].load(in);
         }
      }

   }

   /**
    * Fills the caller's array, which needs at least four slots, with the cells right, below, left
    * and above. It returns that same array, so nothing is allocated.
    */
   public final Cell[] getNeighbors(Cell center, Cell[] group) {
      group[0] = center.col < 29?this.tiles[center.row][center.col + 1]:emptyCell;
      group[1] = center.row < 29?this.tiles[center.row + 1][center.col]:emptyCell;
      group[2] = center.col > 0?this.tiles[center.row][center.col - 1]:emptyCell;
      group[3] = center.row > 0?this.tiles[center.row - 1][center.col]:emptyCell;
      return group;
   }

   public final void computeStats(boolean deepScan) {
      this.unemployment = 0;
      this.labour = 0;
      this.coverage = 0;
      int count = 0;
      // Without deepScan, coverage stays at 0. With it, 40 accepting buildings that are not type
      // 21, set against 200 output from buildings whose low four type bits exceed 12, give
      // coverage 20.
      if(deepScan) {
         for(int row = 29; row >= 0; --row) {
            for(int col = 29; col >= 0; --col) {
               Cell cell;
               if((cell = this.tiles[row][col]).building != null) {
                  if(cell.building.accepting && cell.building.type != 21) {
                     ++count;
                  }

                  if((cell.building.type & 15) > 12) {
                     this.coverage += cell.building.output;
                  }
               }
            }
         }

         this.coverage = this.coverage > 0?100 * count / this.coverage:0;
      }

      // A totalCapacity of 200 gives labour 100, and usedCapacity 70 gives unemployment 30. A
      // usedCapacity of 120 gives -20, which is clamped to 0, as is the result when labour is 0.
      this.labour = GameCanvas.totalCapacity / 2;
      if(this.labour > 0) {
         this.unemployment = 100 * (this.labour - GameCanvas.usedCapacity) / this.labour;
         if(this.unemployment >= 0) {
            return;
         }
      }

      this.unemployment = 0;
   }

   public final void fillEmptyTiles() {
      System.out.println("Start filling: 30");

      for(rowIndex = 0; rowIndex < 30; ++rowIndex) {
         for(colIndex = 0; colIndex < 30; ++colIndex) {
            if(this.tiles[rowIndex][colIndex].building == null && this.tiles[rowIndex][colIndex].terrain == 0) {
               // Gives a random type from 8 to 22.
               byte type = (byte)(GameCanvas.randomInt(15) + 8);
               this.tiles[rowIndex][colIndex].setBuilding(Building.createBuilding(type));
            }
         }

         System.out.println(new StringBuffer().append("index: ").append(rowIndex).toString());
         System.gc();
         System.out.println(new StringBuffer().append("Used mem: ").append(CityTycoonMidlet.getUsedMemory()).toString());
      }

   }

   /**
    * Writes all 900 cells in the order readTiles expects.
    */
   public final void writeTiles(DataOutputStream out) throws IOException {
      for(rowIndex = 0; rowIndex < 30; ++rowIndex) {
         for(colIndex = 0; colIndex < 30; ++colIndex) {
            this.tiles[rowIndex][colIndex].save(out);
         }
      }

   }
}
