/*
 * Base screen with a shared static Graphics and empty paint, key and show/hide hooks for
 * subclasses to override; the constructor prints free heap memory.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
    public static Graphics graphics;

    public BaseScreen() {
        System.out.println("Xclass konstruktor: " + Runtime.getRuntime().freeMemory());
    }

    public void paint() {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyRepeated(int key) {
    }

    public void onHide() {
    }

    public void onShow() {
    }
}
