package unnamed;

// Optional file-transfer plug-in loaded by name ("ky"); NullDataSink stands in when it is absent.
public interface EventSink {
    void attach(Dispatcher dispatcher, MessageHandler handler);

    void reset();

    void flush();

    SettingsRecord createItem(long id, int width, String name, RewindableStream stream);

    void notifyChange(boolean option, int height, RecordStream stream);

    void onStatus(int status);

    SettingsRecord fetchItem(long id);

    void handleBlock(byte[] frame, byte[] plain);

    void close();
}
