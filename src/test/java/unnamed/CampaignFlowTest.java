/*
 * Tests the end of a campaign: reaching the population target wins and unlocks the next campaign,
 * passing the deadline fails, and free play draws random targets. Game.start runs once for the
 * class; each test selects a campaign, holds the game, forces values and calls showResult
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cz.dj.simtown.CityTycoonMidlet;
import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignFlowTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Game.start();
    }

    private static String result() throws Exception {
        // The verdict is on the second line of the result panel.
        return ((String[]) Game.field(GameCanvas.panel, "lines"))[1];
    }

    @Test
    public void reachingTheTargetWinsAndUnlocksTheNextCampaign() throws Exception {
        GameCanvas.economy.highestCompleted = 0;
        Game.campaign(0);
        Game.hold();
        GameCanvas.instance.gameStarted = true;
        // One below the target of 1500 shows nothing; 1500 wins.
        GameCanvas.population = 1499;
        GameCanvas.economy.showResult();
        assertFalse(GameCanvas.panel.visible);
        GameCanvas.population = 1500;
        GameCanvas.economy.showResult();
        assertTrue(GameCanvas.panel.visible);
        assertEquals("You are victorious!", result());
        assertFalse("the game stops", GameCanvas.instance.gameStarted);
        // The next campaign unlocks only after the result panel is closed, which raises
        // highestCompleted to 1 and returns to the main menu.
        assertFalse(new BuildCommand(1).isUnlocked());
        Game.press('5');
        assertEquals(1, GameCanvas.economy.highestCompleted);
        assertTrue(new BuildCommand(1).isUnlocked());
        assertSame(CityTycoonMidlet.menu, GameCanvas.activeScreen);
    }

    @Test
    public void aPassedDeadlineFailsAndTheCampaignStaysToBePlayed() throws Exception {
        GameCanvas.economy.highestCompleted = 2;
        Game.campaign(2);
        Game.hold();
        // 1970 is still inside the deadline; 1971 fails, leaving the level and highestCompleted at
        // 2.
        GameCanvas.yearInGame = 1970;
        GameCanvas.economy.showResult();
        assertFalse(GameCanvas.panel.visible);
        GameCanvas.yearInGame = 1971;
        GameCanvas.economy.showResult();
        assertEquals("You failed!", result());
        Game.press('5');
        assertEquals(2, GameCanvas.economy.level);
        assertEquals(2, GameCanvas.economy.highestCompleted);
    }

    @Test
    public void freeDrawsItsTargetAndAMapOfLevelsRandomDat() throws Exception {
        // Repeated five times because the targets are random; the map must match the section of
        // levels_random.dat picked by randomVariant.
        for (int i = 0; i < 5; i++) {
            Game.campaign(6);
            int target = ((Integer) Game.field(GameCanvas.economy, "targetCitizens")).intValue();
            int reward = ((Integer) Game.field(GameCanvas.economy, "reward")).intValue();
            int deadline = ((Integer) Game.field(GameCanvas.economy, "deadlineYear")).intValue();
            byte variant = ((Byte) Game.field(GameCanvas.economy, "randomVariant")).byteValue();
            assertTrue(target >= 11000 && target < 15000);
            assertTrue(reward >= 2000 && reward < 3000);
            assertTrue(deadline >= 2010 && deadline < 2020);
            CityViewTest.assertMap(CityViewTest.section("/levels_random.dat", variant));
        }
    }
}
