package unnamed;

import com.tencent.kqq2006.SoftKeys;
import com.tencent.kqq2006.stats.Stats;

/**
 * What the previous session left to report: the impression/click counters that Stats kept in RMS.
 * InitTask sends them (AppContext.sendLog) and then resets them.
 */
public final class SessionStats {

    /** Key of the LOG report encryption. PLACEHOLDER: the real key is not known; 16 zero bytes stand in for it. */
    public static byte[] key = new byte[16];

    /** Distribution channel, sent with the key request. */
    public String token;

    private String stored;

    public SessionStats(ResourceRegistry registry) {
        this.token = SoftKeys.channel;
        this.stored = Stats.readStored();
    }

    public final boolean isLoaded() {
        return this.stored != null;
    }

    public final String serialize() {
        return this.stored == null ? "" : this.stored;
    }

    public final String toReport() {
        return serialize();
    }

    /** Drops the reported counters: the stored record now holds only this session's. */
    public final void reset() {
        this.stored = null;
        Stats.flush();
    }
}
