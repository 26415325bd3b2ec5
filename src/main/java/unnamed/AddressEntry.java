package unnamed;

/**
 * Plain holder of a host, a label and a port that stays -1 until assigned.
 */
public final class AddressEntry {
    public String host;
    public String label;
    public int port = -1;
}
