package unnamed;

/** cmd 142 reply: counters (values[0] = new items) */
public final class StatsEvent extends Packet2 {
    public long[] values;
}
