package unnamed;

/**
 * Takes one key action code; Campaign and Commands implement it.
 */
public interface ViewMode {
    void handleInput(byte action);
}
