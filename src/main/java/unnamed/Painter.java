/*
 * Wraps a Graphics for the map view: every clip first resets to the viewport at the origin and is
 * then narrowed to the requested rectangle. graphics, setViewport and setOrigin must be set before
 * any drawing. drawImage anchors at bottom centre so sprites stand on their tile; drawOverlay and
 * drawImageAt anchor at the centre.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    public Graphics graphics;
    private int originX, originY;
    private int viewWidth, viewHeight;

    public final void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(originX, originY, viewWidth, viewHeight);
        // clipRect intersects, so the result never reaches outside the viewport.
        graphics.clipRect(x, y, width, height);
    }

    public final void markDirty(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    public final void drawImage(Image image, int x, int y) {
        if(image != null) {
            graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void drawOverlay(Image image, int x, int y) {
        if(image != null) {
            graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void drawImageAt(Image image, int x, int y) {
        graphics.setClip(originX, originY, viewWidth, viewHeight);
        graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void drawIcon(int x, int y, int width, int height) {
        // The clip is 1 px larger than the box because drawRect covers width+1 by height+1 pixels;
        // x is the centre and y the bottom.
        setClip(x - width/2, y - height, width + 1, height + 1);
        graphics.setColor(0xf9f28f);
        graphics.drawRect(x - width/2, y - height, width, height);
    }

    public final void flush() {
        // The clip is undone by the translation; for example, a translate of (-40, -10) starts the
        // clip at (40, 10).
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), viewWidth, viewHeight);
    }
}
