package unnamed;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless runner, its record stores in a new folder per JVM, and drives it by key codes. */
final class Game {
    /**
     * One folder per JVM, so a relaunch in the same JVM reads the record stores the last run
     * wrote.
     */
    private static String home;

    private Game() {
    }

    static void start() throws Exception {
        if (GameCanvas.instance == null) {
            // The folder is created and set as user.home only once. Later launches reuse it, which
            // ExitTest relies on.
            if (home == null) {
                home = Files.createTempDirectory("citytycoon").toString();
                System.setProperty("user.home", home);
            }
            // The MIDlet is launched only while no instance exists. ExitTest clears the instance
            // to force a second launch.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "cz.dj.simtown.CityTycoonMidlet"});
        }
        // Waits at most 300 × 100 ms = 30 s and returns without an error if the loop never runs.
        for (int i = 0; i < 300 && (GameCanvas.instance == null || !GameCanvas.instance.running); i++) {
            Thread.sleep(100);
        }
    }

    /** Presses a key as the phone does and waits until the game loop has handled it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            // Each key gets its own 150 ms, so a chain of keys is handled one by one.
            Thread.sleep(150);
        }
    }

    /** Starts campaign `type` as the main menu does and closes its briefing. */
    static void campaign(int type) throws Exception {
        // Unlocking the campaign first keeps BuildCommand from refusing it as locked.
        GameCanvas.economy.updateHighestCompleted(type);
        new BuildCommand(type).execute();
        GameCanvas.panel.handleInput((byte) 9);
        GameCanvas.panel.handleInput((byte) 9);
        Thread.sleep(200);
    }

    /** A new village whose months the test steps itself. */
    static void village() throws Exception {
        start();
        campaign(0);
        hold();
    }

    /** Stops the game loop's own months so that a test can step the map itself. */
    static void hold() throws Exception {
        // The 200 ms let a step already in progress finish before the test touches the map.
        GameCanvas.instance.gameStarted = false;
        Thread.sleep(200);
    }

    static Cell cell(int row, int col) {
        return GameCanvas.map.tiles[row][col];
    }

    static Building build(int row, int col, int type) {
        cell(row, col).setBuilding(Building.createBuilding((byte) type));
        return cell(row, col).building;
    }

    static void sweep(int times) {
        for (int i = 0; i < times; i++) {
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 30; col++) {
                    cell(row, col).update();
                }
            }
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        // getDeclaredField sees only one class's own fields, so superclasses are searched until
        // Object's parent, null, rethrows.
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
