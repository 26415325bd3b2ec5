/*
 * Bundles public mutable fields for one record. kind, slot, index, deadline and startTime default
 * to -1, and intervalMs defaults to 1000. Each new instance draws sessionId from
 * AppEngine.store.nextId, so the store must exist before construction.
 */
package unnamed;

public final class SettingsRecord
{
    public int sessionId = 0;
    public int kind = -1;
    public int flags = 0;
    public long deadline = -1L;
    public long startTime = -1L;
    public int slot = -1;
    public int index = -1;
    public String host = "";
    public String fileName = "";
    public String password = "";
    public long bytesSent = 0L;
    public long bytesReceived = 0L;
    public long intervalMs = 1000L;
    public long lastUpdate = 0L;
    public RewindableStream config = null;
    public RecordStream contact = null;

    public SettingsRecord()
    {
        this.sessionId = AppEngine.store.nextId();
    }
}
