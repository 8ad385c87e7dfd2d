package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base menu entry with a label and an enabled flag. Its hooks for running, acting on a cell,
 * filling a page and drawing an icon do nothing unless overridden, and getTitle returns the label.
 */
public class Command {
    public String label;
    public boolean enabled = true;

    public Command(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isUnlocked() {
        return this.enabled;
    }

    public void execute() {
    }

    public void buildCellInfo(Cell cell) {
    }

    public void buildPageContent() {
    }

    public void drawIcon(Graphics g, int x, int y) {
    }

    public String getTitle() {
        return this.label;
    }
}
