/*
 * Builds a small city on campaign 3, saves it through the Save option, ends the game and loads it
 * back. It then compares money, date, campaign level, every cell's building type and connection
 * mask, one load, an upgraded police building and the power links. Months are held both before
 * saving and after loading, so the game loop cannot change values between the snapshot and the
 * checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aSavedCityComesBackWithItsTilesCashDateAndCampaign() throws Exception {
        Game.start();
        Game.campaign(3);
        Game.hold();
        Game.build(13, 10, 8);
        Game.build(13, 11, 8);
        Game.build(13, 12, 9);
        Game.build(12, 12, 14);
        Game.build(12, 11, 5);
        Game.build(11, 11, 21);
        Factory shop = (Factory) Game.build(10, 11, 1);
        // Thirty sweeps give connections and power time to settle before the snapshot.
        Game.sweep(30);
        Building police = Game.build(20, 20, 17);
        // Full load, power and a trend of 999 make the next update change the police building. The
        // values checked after loading (capacity 45, activation level 25, max output -450) show
        // that this change survives the save.
        police.load = police.capacity;
        police.powered = true;
        java.lang.reflect.Field trend = Building.class.getDeclaredField("trend");
        trend.setAccessible(true);
        trend.setShort(police, (short) 999);
        police.update();
        GameCanvas.money = 777;
        GameCanvas.instance.month = 5;
        GameCanvas.yearInGame = 1961;
        // Empty cells record type -1 and mask 0, so after loading they match only empty cells.
        int[][] types = new int[30][30];
        int[][] masks = new int[30][30];
        for (int row = 0; row < 30; row++) {
            for (int col = 0; col < 30; col++) {
                Building b = Game.cell(row, col).building;
                types[row][col] = b == null ? -1 : b.type;
                masks[row][col] = b == null ? 0 : b.connectionMask;
            }
        }
        short load = Game.cell(12, 11).building.load;
        assertTrue(shop.powered);
        new OptionItem("Save", true).execute();
        assertTrue(OptionItem.loadOption.isUnlocked());
        GameCanvas.instance.endGame();

        new OptionItem("Load", true).execute();
        Game.hold();
        assertSame(GameCanvas.instance.view, GameCanvas.activeScreen);
        assertEquals(777, GameCanvas.money);
        assertEquals(5, GameCanvas.instance.month);
        assertEquals(1961, GameCanvas.yearInGame);
        assertEquals(3, GameCanvas.economy.level);
        for (int row = 0; row < 30; row++) {
            for (int col = 0; col < 30; col++) {
                Building b = Game.cell(row, col).building;
                assertEquals(types[row][col], b == null ? -1 : b.type);
                assertEquals(masks[row][col], b == null ? 0 : b.connectionMask);
            }
        }
        assertEquals(load, Game.cell(12, 11).building.load);
        police = Game.cell(20, 20).building;
        assertEquals("the upgrade comes back with the police station", 45, police.capacity);
        assertEquals(25, police.activationLevel);
        assertEquals(-450, police.maxOutput);
        assertTrue("the line still powers the shop", Game.cell(10, 11).building.powered);
        // Neighbour links are rebuilt on load: the building at 13,10 must point to the one at
        // 13,11 as its southNeighbor.
        assertSame(Game.cell(13, 11).building, Game.cell(13, 10).building.southNeighbor);
        // Removing the building at 11,11 must unpower the shop at 10,11. This shows that power is
        // recomputed from the loaded links, not only restored as a flag.
        Game.cell(11, 11).setBuilding(null);
        assertTrue(!Game.cell(10, 11).building.powered);
    }
}
