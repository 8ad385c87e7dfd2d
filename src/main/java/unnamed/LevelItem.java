/*
 * Menu command whose execute stores its level in Cell.selectedLevel and puts the game menu on the
 * view.
 */
package unnamed;

public final class LevelItem extends Command {
    private byte level;

    public LevelItem(String label, byte level) {
        super(label);
        this.level = level;
    }

    public final void execute() {
        Cell.selectedLevel = this.level;
        GameCanvas.instance.view.setMenu(Commands.gameMenu);
    }
}
