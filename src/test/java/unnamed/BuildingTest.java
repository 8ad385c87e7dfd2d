/*
 * Tests placing buildings through Commands pages and passing power along lines, on a village map
 * set up again before each test. Tests either press keys or call buildCellInfo directly, then
 * check building types, connection masks, power, money and the info box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BuildingTest {
    @Before
    public void village() throws Exception {
        Game.village();
    }

    @Test
    public void fireOnAnEmptyCellBuildsThePagesTypeAndChargesItsCost() throws Exception {
        Game.press('7', '5');
        assertEquals(8, Game.cell(15, 15).building.type);
        // The road costs 5, taken from the starting 1000.
        assertEquals(995, GameCanvas.money);
        assertEquals("5$", GameCanvas.instance.view.currentPage.getTitle());
        Game.press('6', '5');
        // Each road piece records the other in its connection mask.
        assertEquals("the road pieces join", 8, Game.cell(15, 15).building.connectionMask);
        assertEquals(4, Game.cell(15, 16).building.connectionMask);
    }

    @Test
    public void anOccupiedCellGoesThroughTryConnect() throws Exception {
        Game.build(10, 10, 5);
        // The road page on an apartment is refused by tryConnect.
        Commands.roadPage.buildCellInfo(Game.cell(10, 10));
        assertEquals("refused: nothing changes", 5, Game.cell(10, 10).building.type);
        assertEquals("and nothing is charged", 1000, GameCanvas.money);

        Commands.roadPage.buildCellInfo(Game.cell(11, 10));
        Commands.roadPage.buildCellInfo(Game.cell(11, 11));
        Commands.roadPage.buildCellInfo(Game.cell(11, 12));
        Commands.powerPage.buildCellInfo(Game.cell(11, 11));
        Building road = Game.cell(11, 11).building;
        assertEquals("a line over a road changes the road in place", 8, road.type);
        assertTrue(road.accepting);
        // Three roads at 5 and a line at 2 laid over a road.
        assertEquals(1000 - 3*5 - 2, GameCanvas.money);

        Commands.powerPage.buildCellInfo(Game.cell(12, 12));
        Commands.roadPage.buildCellInfo(Game.cell(12, 12));
        assertEquals("a road over a line replaces it", 8, Game.cell(12, 12).building.type);
        // A line at 2, then a road at 5 built over it.
        assertEquals(1000 - 3*5 - 2 - 2 - 5, GameCanvas.money);
    }

    @Test
    public void aLineFromAPlantPowersABuildingAndCuttingItUnpowersIt() throws Exception {
        Game.build(5, 5, 14);
        Game.build(5, 6, 21);
        Game.build(5, 7, 21);
        Building apartment = Game.build(5, 8, 5);
        Building far = Game.build(20, 20, 5);
        assertTrue(apartment.powered);
        assertFalse(far.powered);
        // Removing the middle line cuts power, and placing it again restores it, so power is
        // recomputed on removal and on placement.
        Game.cell(5, 7).setBuilding(null);
        assertFalse(apartment.powered);
        Commands.powerPage.buildCellInfo(Game.cell(5, 7));
        assertTrue(apartment.powered);
    }

    @Test
    public void aTypeTheCampaignHasNotUnlockedCannotBeChosen() throws Exception {
        CityCanvas view = GameCanvas.instance.view;
        // Four steps down reach Bus station, locked in the village, so firing leaves the inspect
        // page; two more reach Apartment.
        Game.press(-21, '8', '8', '8', '8', '5');
        assertSame("Bus station stays locked in the village", Commands.inspectPage, view.currentPage);
        Game.press('8', '8', '5');
        assertEquals("Apartment", view.currentPage.label);
        assertTrue(view.currentPage.isUnlocked());
    }

    @Test
    public void fireOnTheInspectPageShowsTheCellsInfoBox() throws Exception {
        Game.build(15, 15, 5).load = 26;
        // One sweep drops the load from 26 to 25 because the apartment has no road or power, which
        // is 50% of its 50 places.
        Game.sweep(1);
        Game.press('5');
        Campaign box = (Campaign) Game.field(GameCanvas.instance.view, "infoBox");
        assertNotNull(box);
        String[] lines = (String[]) Game.field(box, "lines");
        assertEquals("Building: Apartment", lines[7]);
        assertEquals("25 of 50 residents", "Utilization: 50%", lines[8]);
        Game.press('5');
        // A second fire closes the box.
        assertEquals(null, Game.field(GameCanvas.instance.view, "infoBox"));
    }
}
