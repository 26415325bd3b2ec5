package unnamed;

// Receiver of server notices (cmd 99), verification images (cmd 119) and group-guest refreshes.
public interface Config {
    void onNotice(byte type, long senderId, byte flag, String name, byte face, byte status, String text, long time, byte option, byte extra);

    void onProfile(byte type, byte flag, String name, byte[] data);

    void refreshGuests();
}
