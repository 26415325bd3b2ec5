package unnamed;

/**
 * Callback pair that delivers either a byte payload or a text, each tagged with a message id.
 */
public interface PayloadListener {
    void onBytes(int msgId, byte[] data);
    void onString(int msgId, String text);
}
