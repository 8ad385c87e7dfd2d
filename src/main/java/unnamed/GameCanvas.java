/*
 * Drives the game from a thread running run(). While the city view is on screen, each frame
 * handles a pending command, counts down the disaster and month timers and advances one band of
 * the map; otherwise it updates the menu. It then repaints and sleeps out the rest of the frame.
 * Game-wide state such as money, population, capacity and tax sits in static fields. initGame must
 * run before newGame or loadGame, since both use the map and view it creates. saveGame and
 * loadGame share one field order and keep the game in record 2 of "saveStorage".
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Tax-driven growth before the unemployment penalty; rate is this minus growthModifier.
    */
   private byte baseRate;
   public static String[] musicPaths;
   /**
    * Minimum frame length in milliseconds; run sleeps off any unused time.
    */
   public static int frameDelay = 200;
   public boolean running;
   public boolean gameStarted;
   public boolean keysEnabled;
   public boolean ready;
   public byte month;
   public ViewMode controller;
   public CityCanvas view;
   public static byte taxRate;
   public static Campaign2 economy;
   public static GameData gameData;
   public static int expenses;
   public static int lastIncome;
   public static int lastCosts;
   public static Campaign panel;
   public static int population;
   public static int money;
   public static int yearInGame;
   public static CityMap map;
   public static int totalCapacity;
   public static int usedCapacity;
   private static Random random;
   public static byte rate;
   private byte growthModifier;
   public static MusicPlayer sound;
   /**
    * Sum of each month's tax rate; endYear divides it by 12.
    */
   private int taxRateTotal;
   /**
    * Frames left in the current month.
    */
   private int monthTicks;
   /**
    * Frames until the next disaster check.
    */
   private int disasterCountdown;
   public static byte ticksPerMonth = 120;
   public static GameCanvas instance;
   private StringBuffer labelBuffer = new StringBuffer(7);
   /**
    * Rough image memory estimate at two bytes per pixel.
    */
   public static int totalImageBytes = 0;
   public static int imageCount = 0;
   public static int lastSound = -1;
   /**
    * Receives paint, key and visibility events; run only simulates while this is the city view.
    */
   public static BaseScreen activeScreen = null;

   public GameCanvas(CityTycoonMidlet parent) {
      this.setFullScreenMode(true);
      this.ready = false;
      instance = this;
      // musicPaths is already filled, because the static block runs before any constructor.
      sound = new MusicPlayer(musicPaths);
      sound.prepare();
   }

   public final void initGame() {
      this.ready = true;
      if(this.ready) {
         // The map is built only once and survives repeated calls, while the view is rebuilt each
         // time.
         if(map == null) {
            map = new CityMap();
            map.createTiles();
         }

         this.view = new CityCanvas(map);
      }

   }

   private final void endYear() {
      lastIncome = 0;
      lastCosts = 0;
      byte oldTaxRate = taxRate;
      // Upkeep is collected with taxRate set to the year's average; for example, monthly rates
      // summing to 120 give 10. setTaxRate then restores the player's rate and recomputes baseRate
      // and rate.
      taxRate = (byte)(this.taxRateTotal / 12);

      for(int row = 29; row >= 0; --row) {
         for(int col = 29; col >= 0; --col) {
            Building building;
            if((building = map.tiles[row][col].building) != null) {
               building.collectUpkeep();
            }
         }
      }

      this.setTaxRate(oldTaxRate);
      CityCanvas.needsRedraw = true;
      int balance = lastIncome - lastCosts;
      // Only a positive balance gets a plus sign: 150 shows "+150$", -40 shows "-40$" and 0 shows
      // "0$".
      String prefix = balance > 0?"+".concat(String.valueOf(balance)):String.valueOf(balance);
      this.view.showMessage(prefix.concat("$"));
   }

   private final void updateBudget() {
      // Runs monthly without the coverage scan. Unemployment above 50 lowers rate by one.
      map.computeStats(false);
      this.growthModifier = (byte)(map.unemployment > 50?1:0);
      rate = (byte)(this.baseRate - this.growthModifier);
   }

   public final String getDateString() {
      this.labelBuffer.delete(0, this.labelBuffer.length());
      // Month 3 of 1950 gives "3.1950".
      return this.labelBuffer.append(this.month).append(".").append(yearInGame).toString();
   }

   private final void handleCommand(byte command) {
      // With keys enabled, commands 10, 11, 13 and 14 stop here. Every other command, and every
      // command when keys are disabled, goes to controller, which newGame or toggleMenu must
      // already have set.
      if(this.keysEnabled) {
         switch(command) {
         case 10:
            this.controller = this.view.toggleMenu(true);
            return;
         case 11:
            // Command 11 closes the menu when the inspect page is showing; otherwise it drops any
            // pending action and opens that page.
            if(this.view.currentPage == Commands.inspectPage) {
               this.controller = this.view.toggleMenu(false);
               return;
            }

            this.view.clearPendingAction();
            this.view.setPage(Commands.inspectPage);
            return;
         case 13:
            this.view.toggleMap();
            return;
         case 14:
            this.view.toggleEditMode();
            return;
         }
      }

      this.controller.handleInput(command);
   }

   public final boolean isGameScreenActive() {
      return activeScreen == this.view;
   }

   public final void loadGame() {
      byte[] data = null;

      try {
         RecordStore store;
         // The save is read only when the store holds exactly two records. A missing store throws,
         // and the exception is just printed.
         if((store = RecordStore.openRecordStore("saveStorage", false)).getNumRecords() == 2) {
            data = store.getRecord(2);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(data != null) {
         DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

         try {
            // Fields are read in the exact order saveGame writes them.
            this.monthTicks = is.readInt();
            this.month = is.readByte();
            yearInGame = is.readInt();
            this.disasterCountdown = is.readInt();
            money = is.readInt();
            expenses = is.readInt();
            population = is.readInt();
            rate = is.readByte();
            totalCapacity = is.readInt();
            usedCapacity = is.readInt();
            taxRate = is.readByte();
            economy.load(is);
            map.resetTiles();
            map.readTiles(is);
            this.view.primaryButton.enableItems(economy.getBuildMask());
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   public final void showScreen(Command screen) {
      // HandlerItem commands are ignored.
      if(screen != null && !(screen instanceof HandlerItem)) {
         this.controller = this.view.toggleMenu(true);
         this.view.setPage(screen);
      }

   }

   /**
    * Returns null on failure, so callers must handle that. A 100 by 50 image adds 10000 to the
    * estimate.
    */
   public static final Image loadImage(String path) {
      try {
         Image image;
         totalImageBytes += (image = Image.createImage(path)).getWidth() * image.getHeight() * 2;
         ++imageCount;
         System.out.println(new StringBuffer().append("TotalSize: ").append(totalImageBytes).append(". Used mem: ").append(CityTycoonMidlet.getUsedMemory()).append(" Count: ").append(imageCount).toString());
         return image;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Gives 0 to bound minus 1 for a positive bound. Because the seed is fixed, every launch
    * produces the same sequence.
    */
   public static final int randomInt(int bound) {
      return Math.abs(random.nextInt()) % bound;
   }

   public final void run() {
      while(this.running) {
         try {
            long time = System.currentTimeMillis();
            if(activeScreen == this.view) {
               byte cmd;
               if((cmd = this.view.takePendingAction()) != 0) {
                  this.handleCommand(cmd);
               }

               // The simulation advances only while gameStarted is set; endGame clears it.
               if(this.gameStarted) {
                  // now and then a random catastrophe strikes an eligible building
                  if(--this.disasterCountdown == 0) {
                     // The next check comes 500 to 999 frames later, whether or not this one
                     // strikes.
                     this.disasterCountdown = 500 + randomInt(500);
                     Cell ruin;
                     if((ruin = map.tiles[randomInt(30)][randomInt(30)]).building != null && ruin.building.type < 22 && ruin.getRating() > 6 && ruin.building.enabled) {
                        ruin.setBuilding(null);
                        ruin.setBuilding(Building.createBuilding((byte)25));
                        playMusic((byte)1);
                        playMusic((byte)6);
                     }
                  }

                  // With 120 ticks per month and 70 ms frames, a month lasts at least 8.4 seconds.
                  if(--this.monthTicks == 0) {
                     this.monthTicks = ticksPerMonth;
                     // endYear averages the finished year before taxRateTotal is cleared. The
                     // addition below then counts the new month 1, so a year gathers twelve
                     // monthly rates.
                     if(++this.month == 13) {
                        ++yearInGame;
                        this.month = 1;
                        this.endYear();
                        this.taxRateTotal = 0;
                     } else {
                        this.updateBudget();
                     }

                     this.taxRateTotal += taxRate;
                     CityCanvas.needsRedraw = true;
                     economy.showResult();
                  }

                  Building.sparkleDiagonal = (byte)randomInt(60);
                  Factory.spriteVariant = (byte)randomInt(20);
                  // With three rows per band, a full sweep takes ten frames.
                  map.updateTiles();
               }
            } else if(activeScreen == CityTycoonMidlet.menu) {
               CityTycoonMidlet.menu.update();
            }

            if(this.isShown()) {
               this.repaint();
               this.serviceRepaints();
            }

            // With frameDelay 70 and 30 ms of work, the thread sleeps 40 ms; a longer frame does
            // not sleep.
            if((time = System.currentTimeMillis() - time) < (long)frameDelay) {
               try {
                  Thread.sleep((long)frameDelay - time);
               } catch (InterruptedException e) {
               }
            }
         } catch (Exception e) {
            // An exception in one frame is printed and the loop carries on.
            e.printStackTrace();
         }
      }

   }

   public final void saveGame() {
      RecordStore recStore = null;
      ByteArrayOutputStream outData = new ByteArrayOutputStream();
      DataOutputStream os = new DataOutputStream(outData);

      try {
         os.writeInt(this.monthTicks);
         os.writeByte(this.month);
         os.writeInt(yearInGame);
         os.writeInt(this.disasterCountdown);
         os.writeInt(money);
         os.writeInt(expenses);
         os.writeInt(population);
         os.writeByte(rate);
         os.writeInt(totalCapacity);
         os.writeInt(usedCapacity);
         os.writeByte(taxRate);
         economy.save(os);
         map.writeTiles(os);
      } catch (IOException e) {
         e.printStackTrace();
      }

      byte[] saveData = outData.toByteArray();

      try {
         try {
            // With two records, the save overwrites record 2. On an empty store, a two-byte record
            // holding economy.highestCompleted and the sound flag is added first, so the save
            // lands in record 2 as loadGame expects.
            if((recStore = RecordStore.openRecordStore("saveStorage", true)).getNumRecords() == 2) {
               recStore.setRecord(2, saveData, 0, saveData.length);
            } else {
               if(recStore.getNumRecords() == 0) {
                  recStore.addRecord(new byte[]{economy.highestCompleted, (byte)(isSoundEnabled()?1:0)}, 0, 2);
               }

               recStore.addRecord(saveData, 0, saveData.length);
            }
         } catch (Exception e) {
            showErrorMessage("Cannot save game.");
         }
      } finally {
         try {
            // The empty catch also covers recStore still being null when opening failed.
            recStore.closeRecordStore();
         } catch (Exception e) {
         }

      }

   }

   public final void setTaxRate(byte value) {
      // Below 6 gives baseRate 4, 6 to 7 gives 3, 8 to 11 gives 2, 12 to 14 gives 1, 15 gives 0
      // and above 15 gives -1. A rate of 13 with growthModifier 1 gives rate 0.
      taxRate = value;
      this.baseRate = 2;
      if(taxRate > 11) {
         if(taxRate > 15) {
            this.baseRate = -1;
         } else {
            this.baseRate = (byte)(taxRate == 15?0:1);
         }
      } else if(taxRate < 8) {
         this.baseRate = (byte)(taxRate < 6?4:3);
      }

      rate = (byte)(this.baseRate - this.growthModifier);
   }

   public static final void setSoundEnabled(boolean enabled) {
      // Turning sound on sets the flag and starts song 2. Turning it off stops the music first,
      // then clears the flag that saveGame stores.
      if(enabled) {
         sound.playing = true;
         sound.stopMusic();
         sound.playSong(2);
      } else {
         sound.stopMusic();
         sound.playing = false;
      }

   }

   public static final boolean isSoundEnabled() {
      return sound.playing;
   }

   public static final void playMusic(byte id) {
      // Ignores ids outside 0 to 2, and does nothing before the player exists.
      if(sound != null && id >= 0 && id < 3) {
         sound.stopMusic();
         sound.playSong(id);
         lastSound = id;
      }
   }

   public final void startGame() {
      CityCanvas.screenHeight = 275;
      activeScreen = this.view;
      this.view.setPage(Commands.inspectPage);
      // The briefing appears only when gameStarted was already true, as after enterGame; otherwise
      // this call just sets the flag.
      if(this.gameStarted) {
         economy.showBriefing();
      } else {
         this.gameStarted = true;
      }

   }

   private static void showErrorMessage(String msg) {
      Campaign dialog = new Campaign(null);
      dialog.setStyle(1);
      dialog.setContent(msg, null, 0);
      dialog.show();
   }

   public final void endGame() {
      // Clearing gameStarted halts the simulation while the thread keeps painting.
      CityCanvas.panelOpen = true;
      this.gameStarted = false;
      CityCanvas.screenHeight = 300;
      CityTycoonMidlet.menu.startLoading();
      playMusic((byte)2);
   }

   public final void enterGame(boolean ready) {
      // Sets running but does not start the thread; startThread does that.
      this.ready = ready;
      this.running = true;
      if(ready) {
         this.keysEnabled = true;
         this.gameStarted = true;
         TrainStation.trainActive = false;
         this.startGame();
      }

   }

   public final void newGame() {
      // Starts a fresh city with 1000 money, year 1950 and tax 10, which matches baseRate 2, and
      // schedules the first disaster check after 100 frames. The level map loads only after
      // resetTiles has cleared the grid.
      map.resetTiles();
      this.controller = this.view;
      this.baseRate = 2;
      rate = 2;
      population = 0;
      expenses = 0;
      usedCapacity = 0;
      totalCapacity = 0;
      taxRate = 10;
      money = 1000;
      this.disasterCountdown = 100;
      yearInGame = 1950;
      this.month = 1;
      this.monthTicks = ticksPerMonth;
      this.growthModifier = 0;
      frameDelay = 70;
      ticksPerMonth = 120;
      TownBlock.roadCount = 0;
      economy.loadLevelMap(map);
      this.view.primaryButton.enableItems(economy.getBuildMask());
   }

   public final void stopThread() {
      // The loop exits once its current frame ends.
      this.running = false;
      this.serviceRepaints();
   }

   public final void startThread() {
      this.running = true;
      new Thread(this).start();
   }

   public final void paint(Graphics g) {
      if(activeScreen != null) {
         // Screens draw through the static BaseScreen.graphics, so it is set before painting.
         BaseScreen.graphics = g;
         activeScreen.paint();
      }

   }

   public final int getGameAction(int keyCode) {
      // Number keys 2, 8, 4, 6 and 5 map to up, down, left, right and fire. Other codes fall back
      // to Canvas, which returns -1 here if it throws on an invalid code.
      if(keyCode == KEY_NUM2) {
         return UP;
      } else if(keyCode == KEY_NUM8) {
         return DOWN;
      } else if(keyCode == KEY_NUM4) {
         return LEFT;
      } else if(keyCode == KEY_NUM6) {
         return RIGHT;
      } else if(keyCode == KEY_NUM5) {
         return FIRE;
      } else {
         int gameAct = -1;

         try {
            gameAct = super.getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }

         return gameAct;
      }
   }

   public final void keyPressed(int code) {
      if(activeScreen != null) {
         this.getGameAction(code);
         activeScreen.onKeyPressed(code);
      }

   }

   public final void keyRepeated(int code) {
      if(activeScreen != null) {
         this.getGameAction(code);
         activeScreen.onKeyRepeated(code);
      }

   }

   public final void showNotify() {
      if(activeScreen != null) {
         activeScreen.onShow();
      }

   }

   public final void hideNotify() {
      if(activeScreen != null) {
         activeScreen.onHide();
      }

   }

   static {
      musicPaths = new String[]{"/sounds/background.mid", "/sounds/catastrophe.mid", "/sounds/menu.mid"};
      economy = new Campaign2();
      gameData = new GameData();
      // Seed 16 repeats the same random sequence on every launch.
      random = new Random(16L);
   }
}
