/*
 * Entry point of the MIDlet. The first startApp creates the game canvas, installs an empty
 * Campaign as the current panel, builds the splash screen, shows the canvas and then starts
 * loading. exit saves a two-byte options record before stopping the game thread and sound.
 */
package cz.dj.simtown;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Campaign;
import unnamed.GameCanvas;
import unnamed.SplashScreen;

public final class CityTycoonMidlet extends MIDlet {
    public static CityTycoonMidlet instance;
    public static SplashScreen menu;

    public CityTycoonMidlet() {
        // Kept in a static field so other classes can reach the running MIDlet.
        instance = this;
    }

    protected void startApp() {
        // The platform may call startApp again after a pause, so the game is built only once.
        if (GameCanvas.instance == null) {
            new GameCanvas(this);
            GameCanvas.panel = new Campaign(null);
            menu = new SplashScreen(this);
            showCanvas();
            menu.startLoading();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.instance.stopThread();
        GameCanvas.sound.running = false;
    }

    public final void showCanvas() {
        if (Display.getDisplay(this).getCurrent() != GameCanvas.instance) {
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }
    }

    public final void exit() {
        try {
            RecordStore store = RecordStore.openRecordStore("saveStorage", true);
            // The record holds two bytes: the highest completed campaign, then 1 or 0 for sound.
            byte[] options = new byte[]{GameCanvas.economy.highestCompleted, (byte) (GameCanvas.isSoundEnabled() ? 1 : 0)};
            // An empty store gets the record added, and RMS numbers its first record 1, so later
            // exits overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(options, 0, 2);
            } else {
                store.setRecord(1, options, 0, 2);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        destroyApp(true);
        notifyDestroyed();
    }

    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
