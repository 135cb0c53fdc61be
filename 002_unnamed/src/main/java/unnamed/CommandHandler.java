package unnamed;

/**
 * Command handler interface for dialog callback processing.
 */
public interface CommandHandler {
    public void handleCommand(byte res);
}
