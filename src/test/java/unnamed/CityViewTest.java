/*
 * Checks the city view of a running game: each campaign's starting map against the raw bytes of
 * levels.dat, the cursor and minimap keys, game speed and pause, and the two soft-key menus. All
 * tests share one emulator instance that startUp launches once. Each test therefore begins a fresh
 * campaign through Game.campaign, which also unlocks that campaign first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class CityViewTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Game.start();
    }

    /** The terrain of section `section` of a map file, as its format is documented, and its park cells marked 3. */
    static byte[][] section(String file, int section) throws Exception {
        // Skips `section` blocks, each ending with byte 127; for section 4 the first four 127
        // bytes are consumed. Reading past the stream's end throws EOFException.
        DataInputStream in = new DataInputStream(CityViewTest.class.getResourceAsStream(file));
        for (int i = 0; i < section; i++) {
            while (in.readByte() != 127) {
            }
        }
        byte[][] terrain = new byte[30][30];
        byte x;
        // Triples of x, y and terrain follow until byte 126. x is used as the row, matching the
        // expected[row][col] lookup in assertMap. A coordinate outside 0..29 throws
        // ArrayIndexOutOfBoundsException.
        while ((x = in.readByte()) != 126) {
            byte y = in.readByte();
            terrain[x][y] = in.readByte();
        }
        // Pairs of x and y follow until the block's closing 127. Each pair marks its cell 3,
        // overwriting any terrain already read for it.
        while ((x = in.readByte()) != 127) {
            terrain[x][in.readByte()] = 3;
        }
        return terrain;
    }

    static void assertMap(byte[][] expected) {
        for (int row = 0; row < 30; row++) {
            for (int col = 0; col < 30; col++) {
                Cell cell = Game.cell(row, col);
                // A cell marked 3 must hold a building of type 22, and its terrain is not checked.
                // Every other cell must match the terrain byte and have no building.
                if (expected[row][col] == 3) {
                    assertEquals(22, cell.building.type);
                } else {
                    assertEquals(expected[row][col], cell.terrain);
                    assertEquals(null, cell.building);
                }
            }
        }
    }

    @Test
    public void eachCampaignOpensOnItsOwnSectionOfLevelsDat() throws Exception {
        Game.campaign(0);
        assertMap(section("/levels.dat", 0));
        Game.campaign(4);
        assertMap(section("/levels.dat", 4));
        // Without this check, two equal sections would let both assertMap calls pass without
        // showing that each campaign reads its own section.
        assertNotEquals(java.util.Arrays.deepToString(section("/levels.dat", 0)), java.util.Arrays.deepToString(section("/levels.dat", 4)));
    }

    @Test
    public void theCursorMovesOneCellAKeyAndStopsAtTheMapsEdge() throws Exception {
        Game.campaign(0);
        CityCanvas view = GameCanvas.instance.view;
        // The cursor starts at 15, 15: one '2' moves X to 14, and two '6' presses move Y to 17.
        Game.press('2');
        assertEquals(14, view.selectedX);
        Game.press('6', '6');
        assertEquals(17, view.selectedY);
        // Sixteen more presses would take X from 14 to -2, so ending at 0 shows that the cursor
        // stops at the edge.
        for (int i = 0; i < 16; i++) {
            Game.press('2');
        }
        assertEquals(0, view.selectedX);
        Game.press('#');
        assertTrue("the minimap", Cell.mapOpen);
        Game.press('5');
        assertFalse(Cell.mapOpen);
        // After '0' leaves edit mode, '2' must no longer move the cursor.
        Game.press('0', '2');
        assertEquals("out of edit mode the keys scroll the view", 0, view.selectedX);
        Game.press('0');
    }

    @Test
    public void pauseStopsTheMonthsAndContinueResumesThem() throws Exception {
        Game.campaign(0);
        // Fastest sets the frame delay to 30, which lets 4.5 seconds pass at least one month.
        new OptionItem("Fastest", true).execute();
        assertEquals(30, GameCanvas.frameDelay);
        Thread.sleep(4500);
        assertTrue(GameCanvas.instance.month > 1);
        new OptionItem("Pause", true).execute();
        byte month = GameCanvas.instance.month;
        // While paused, the month read just before must stay the same for 1.5 seconds; after
        // Continue it must rise within the same wait.
        Thread.sleep(1500);
        assertEquals(month, GameCanvas.instance.month);
        new OptionItem("Continue", true).execute();
        Thread.sleep(1500);
        assertTrue(GameCanvas.instance.month > month);
    }

    @Test
    public void theSoftKeysOpenTheBuildAndTheGameMenus() throws Exception {
        Game.campaign(0);
        CityCanvas view = GameCanvas.instance.view;
        // -21 hands control to the primary button. A second -21 comes before -22, which hands
        // control to the secondary button.
        Game.press(-21);
        assertSame(view.primaryButton, GameCanvas.instance.controller);
        Game.press(-21, -22);
        assertSame(view.secondaryButton, GameCanvas.instance.controller);
        // '5' picks the game menu's first entry, which the assertions show is Pause. It clears
        // gameStarted and gives control back to the view.
        Game.press('5');
        assertFalse("Pause ran and closed the menu", GameCanvas.instance.gameStarted);
        assertSame(view, GameCanvas.instance.controller);
        new OptionItem("Menu", true).execute();
        assertTrue(new OptionItem("Continue", false).isUnlocked());
    }

    @Test
    public void objectivesFromTheGameMenuCloseOnAKeyAndGiveTheKeysBackToTheMap() throws Exception {
        Game.campaign(0);
        CityCanvas view = GameCanvas.instance.view;
        // -22 opens the game menu, two '8' presses move down two entries, and '5' opens the
        // objectives briefing.
        Game.press(-22, '8', '8', '5');
        assertTrue("the briefing", GameCanvas.panel.visible);
        Game.press('5');
        assertFalse(GameCanvas.panel.visible);
        int x = view.selectedX;
        // '2' moving X down by one proves that the map has its keys again once the briefing
        // closes.
        Game.press('2');
        assertEquals(x - 1, view.selectedX);
        Game.press(-21);
        assertSame(view.primaryButton, GameCanvas.instance.controller);
    }
}
