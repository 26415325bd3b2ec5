package unnamed;

/**
 * Callback that receives a parsed Packet2.
 */
public interface PacketListener {
    void onPacket(Packet2 packet);
}
