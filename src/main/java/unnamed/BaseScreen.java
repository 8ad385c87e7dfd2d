package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
    public static Graphics graphics;

    public BaseScreen() {
        System.out.println("Xclass konstruktor: " + Runtime.getRuntime().freeMemory());
    }

    public void onEnter() {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void onHide() {
    }

    public void onShow() {
    }
}
