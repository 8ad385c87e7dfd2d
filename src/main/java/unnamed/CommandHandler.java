package unnamed;

/**
 * Gets a command chosen from the build menu when that command is a HandlerItem.
 */
public interface CommandHandler {
    void handleCommand(Command command);
}
