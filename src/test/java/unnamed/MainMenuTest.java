/*
 * Drives the MIDlet's main menu: its items and cursor, a refused locked campaign and a started
 * one, the sound toggle and its label, the hand-over between songs, and the Help and About pages.
 * startUp reads the menu object once from the private panel field of CityTycoonMidlet.menu.
 * selected() then reads the highlighted item through further private fields with Game.field, so
 * these tests depend on those field names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import cz.dj.simtown.CityTycoonMidlet;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    private static Commands menu;

    @BeforeClass
    public static void startUp() throws Exception {
        Game.start();
        menu = (Commands) Game.field(CityTycoonMidlet.menu, "panel");
    }

    /**
     * Takes the index in the menu's "selected" field and returns that element of the items vector
     * held by its "list" field.
     */
    private static Command selected() throws Exception {
        Commands list = (Commands) Game.field(menu, "list");
        return (Command) ((Vector) Game.field(list, "items")).elementAt(((Integer) Game.field(menu, "selected")).intValue());
    }

    @Test
    public void loadingEndsOnTheMainMenuWithItsItems() throws Exception {
        assertSame(CityTycoonMidlet.menu, GameCanvas.activeScreen);
        menu.release();
        Vector items = (Vector) Game.field(Game.field(menu, "root"), "items");
        String[] labels = {"Continue", "New game", "Load", "Sound", "Help", "About", "Exit"};
        assertEquals(labels.length, items.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((Command) items.elementAt(i)).label);
        }
        assertFalse("no save yet", OptionItem.loadOption.isUnlocked());
        // The cursor starts on Continue. Two '8' presses move it down to Load at index 2, and '2'
        // moves it back to New game. Two more '2' presses end on Continue, so the list stops at
        // its top instead of wrapping to Exit.
        Game.press('8', '8');
        assertEquals("Load", selected().label);
        Game.press('2');
        assertEquals("New game", selected().label);
        Game.press('2', '2');
        assertEquals("Continue", selected().label);
    }

    @Test
    public void aLockedCampaignIsRefusedAndAnUnlockedOneStarts() throws Exception {
        menu.release();
        // '8' and '5' open New game, then '8' moves to its second entry.
        Game.press('8', '5', '8');
        assertEquals("Build small town", selected().label);
        // Selecting this locked campaign shows no panel. '2' and '5' then choose the first
        // campaign, which shows its description.
        Game.press('5');
        assertFalse(GameCanvas.panel.visible);
        Game.press('2', '5');
        assertTrue("the campaign's description", GameCanvas.panel.visible);
        // Confirming starts campaign 0 with 1000 money and the game's music. -22 closes the
        // briefing, and endGame ends the game so that later tests do not run inside it.
        Game.press('5');
        assertSame(GameCanvas.instance.view, GameCanvas.activeScreen);
        assertFalse("the game's music plays", GameCanvas.sound.paused);
        assertEquals(0, GameCanvas.economy.level);
        assertEquals(1000, GameCanvas.money);
        assertTrue("the briefing", GameCanvas.panel.visible);
        Game.press(-22);
        assertFalse(GameCanvas.panel.visible);
        GameCanvas.instance.endGame();
    }

    @Test
    public void soundTogglesItsLabel() throws Exception {
        OptionItem sound = new OptionItem("Sound", true);
        boolean on = GameCanvas.isSoundEnabled();
        sound.execute();
        assertEquals(!on, GameCanvas.isSoundEnabled());
        // "Sound  x" is the label of the enabled state, so turning sound off shows plain "Sound".
        // The second execute restores the original setting.
        assertEquals(on ? "Sound" : "Sound  x", sound.getLabel());
        sound.execute();
        assertEquals(on ? "Sound  x" : "Sound", sound.getLabel());
    }

    @Test
    public void theMenuSongGivesWayToTheGameSong() throws Exception {
        GameCanvas.setSoundEnabled(true);
        Player menuSong = GameCanvas.sound.players[2];
        Player gameSong = GameCanvas.sound.players[0];
        // Waits up to three seconds, in 100 ms steps, for the menu song's player to start.
        for (int i = 0; i < 30 && menuSong.getState() != Player.STARTED; i++) {
            Thread.sleep(100);
        }
        assertEquals(Player.STARTED, menuSong.getState());
        GameCanvas.playMusic((byte) 0);
        for (int i = 0; i < 30 && gameSong.getState() != Player.STARTED; i++) {
            Thread.sleep(100);
        }
        assertEquals(Player.STARTED, gameSong.getState());
        // The menu song's player drops back to PREFETCHED rather than CLOSED, so it is stopped but
        // not released.
        assertEquals("the menu song stops", Player.PREFETCHED, menuSong.getState());
    }

    @Test
    public void helpAndAboutShowTheirPagesAndAKeyClosesThem() throws Exception {
        new OptionItem("Help", true).execute();
        assertTrue(GameCanvas.panel.visible);
        assertEquals("Help", ((String[]) Game.field(GameCanvas.panel, "lines"))[0]);
        Game.press('5');
        assertFalse(GameCanvas.panel.visible);
        Campaign help = GameCanvas.panel;
        new OptionItem("About", true).execute();
        // About builds a new panel object instead of reusing Help's, and the test checks that
        // page's fourth text line.
        assertNotSame(help, GameCanvas.panel);
        assertEquals("games.studio.example", ((String[]) Game.field(GameCanvas.panel, "lines"))[3]);
        // -21 closes the page just as '5' closed Help.
        Game.press(-21);
        assertFalse(GameCanvas.panel.visible);
    }
}
