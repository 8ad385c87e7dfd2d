/*
 * Steps the simulation by hand on a fresh village. @Before runs Game.village, which starts
 * campaign 0 and holds the loop's months. Each test then calls Game.sweep to update every cell a
 * set number of times, or invokes the year end directly. The tax rate and transit factor are set
 * back after the tests that change them, because the running game outlives each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class SimulationTest {
    @Before
    public void village() throws Exception {
        Game.village();
    }

    @Test
    public void anApartmentWithRoadAndPowerGrowsAndOneWithoutDoesNot() throws Exception {
        Game.build(13, 10, 8);
        Game.build(13, 11, 8);
        Game.build(13, 12, 8);
        Game.build(12, 12, 14);
        Factory apartment = (Factory) Game.build(12, 11, 5);
        // An apartment far from everything else gets no connections and must stay at load 0.
        Factory alone = (Factory) Game.build(20, 20, 5);
        Game.sweep(60);
        assertTrue(apartment.roadAccess && apartment.powered);
        assertTrue(apartment.load > 0);
        assertTrue(apartment.icon != Building.residentIcons[0] && apartment.icon != Building.residentOnIcons[0]);
        assertEquals(0, alone.load);
        // Population equals the connected apartment's load, because the isolated one adds 0.
        assertEquals(apartment.load, GameCanvas.population);

        // At a tax rate of 20, a new connected apartment stays empty over 60 sweeps; the rate is
        // set back to 10 afterwards.
        GameCanvas.instance.setTaxRate((byte) 20);
        Factory taxed = (Factory) Game.build(12, 10, 5);
        Game.sweep(60);
        assertTrue(taxed.roadAccess && taxed.powered);
        assertEquals("a high tax stops the growth", 0, taxed.load);
        GameCanvas.instance.setTaxRate((byte) 10);
    }

    @Test
    public void theYearEndChargesUpkeepAndCollectsTaxes() throws Exception {
        Building police = Game.build(5, 5, 17);
        police.fraction = 0;
        Game.build(6, 5, 8);
        Factory apartment = (Factory) Game.build(7, 5, 5);
        apartment.load = 200;
        java.lang.reflect.Field months = GameCanvas.class.getDeclaredField("taxRateTotal");
        months.setAccessible(true);
        // 12 × 10 is the total of twelve months at a tax rate of 10. With a load of 200, income is
        // 200 × 10 / 100 = 20, and costs come to 31, so money goes from 1000 to 1000 − 31 + 20 =
        // 989.
        months.setInt(GameCanvas.instance, 12 * 10);
        // endYear is private, so the test calls it through reflection.
        Method endYear = GameCanvas.class.getDeclaredMethod("endYear");
        endYear.setAccessible(true);
        endYear.invoke(GameCanvas.instance);
        assertEquals(30 + 1, GameCanvas.lastCosts);
        assertEquals("taxes at the year's tax rate", 200 * 10 / 100, GameCanvas.lastIncome);
        assertEquals(1000 - 31 + 20, GameCanvas.money);
    }

    @Test
    public void financesApplyWhenTheirPageCloses() throws Exception {
        Game.press('*');
        // After '*' opens the finances, these keys leave tax at 15, transit at 98 and police at
        // 100. '5' closes the page and shows the inspect page.
        Game.press('6', '6', '6', '6', '6', '8', '4', '4', '5');
        assertEquals(15, GameCanvas.taxRate);
        assertEquals(98, Building.transitFactor);
        assertEquals(100, Building.policeFactor);
        assertEquals(Commands.inspectPage, GameCanvas.instance.view.currentPage);
        GameCanvas.instance.setTaxRate((byte) 10);
        Building.transitFactor = 100;
    }

    @Test
    public void policeCoverageFallsOffWithDistance() throws Exception {
        Building police = Game.build(10, 10, 17);
        police.load = police.capacity;
        police.powered = true;
        police.countdown = 0;
        Game.build(10, 13, 5);
        Game.build(10, 18, 5);
        Game.build(10, 27, 5);
        // Power and countdown are set again after the apartments are placed, just before the
        // sweeps.
        police.powered = true;
        police.countdown = 0;
        Game.sweep(12);
        // The apartments lie 3, 8 and 17 columns from the station. Crime must rise with distance
        // and reach 10 at the farthest.
        int near = Game.cell(10, 13).getCrime();
        int middle = Game.cell(10, 18).getCrime();
        assertTrue(near < middle);
        assertTrue(middle < Game.cell(10, 27).getCrime());
        assertEquals(10, Game.cell(10, 27).getCrime());
        assertTrue("far from police and fire a disaster may strike", Game.cell(10, 27).getRating() > 6);
    }

    @Test
    public void aFireBurnsDownToARuin() throws Exception {
        Game.build(8, 8, 25);
        // After 38 sweeps the type 25 building is unchanged. Two more turn it into type 24, so the
        // change happens in sweep 39 or 40.
        Game.sweep(38);
        assertEquals(25, Game.cell(8, 8).building.type);
        Game.sweep(2);
        assertEquals(24, Game.cell(8, 8).building.type);
    }
}
