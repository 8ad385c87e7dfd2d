/*
 * Menu command that keeps the CommandHandler given at construction and returns it from getHandler.
 */
package unnamed;

public final class HandlerItem extends Command {
    private CommandHandler handler;

    public HandlerItem(String label, CommandHandler handler) {
        super(label);
        this.handler = handler;
    }

    public final CommandHandler getHandler() {
        return this.handler;
    }
}
