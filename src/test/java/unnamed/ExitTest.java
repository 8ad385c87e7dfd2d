/*
 * Checks that Exit stores the highest completed campaign and the sound setting. The test clears
 * the in-memory value and the canvas instance, so Game.start launches the MIDlet again on the same
 * record-store folder. Both settings must come back, and campaign 3 must be unlocked again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitKeepsTheUnlockedCampaignsAndTheSoundForTheNextStart() throws Exception {
        Game.start();
        GameCanvas.economy.updateHighestCompleted(3);
        GameCanvas.setSoundEnabled(true);
        new OptionItem("Exit", true).execute();

        GameCanvas.economy.highestCompleted = 0;
        GameCanvas.instance = null;
        Game.start();
        assertEquals(3, GameCanvas.economy.highestCompleted);
        assertTrue(GameCanvas.isSoundEnabled());
        assertTrue(new BuildCommand(3).isUnlocked());
    }
}
