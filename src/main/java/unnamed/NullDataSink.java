package unnamed;

// EventSink used when the plug-in is absent: file-transfer blocks are dropped, no transfer record exists.
public final class NullDataSink implements EventSink {
    private Dispatcher dispatcher;
    private MessageHandler handler;

    public NullDataSink(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void attach(Dispatcher dispatcher, MessageHandler handler) {
        this.dispatcher = dispatcher;
        this.handler = handler;
    }

    public final void reset() {
    }

    public final void flush() {
    }

    public final SettingsRecord createItem(long id, int width, String name, RewindableStream stream) {
        return null;
    }

    public final void notifyChange(boolean option, int height, RecordStream stream) {
    }

    public final void onStatus(int status) {
    }

    public final SettingsRecord fetchItem(long id) {
        return null;
    }

    public final void handleBlock(byte[] frame, byte[] plain) {
    }

    public final void close() {
    }
}
