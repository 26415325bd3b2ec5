package unnamed;

/** cmd 130 reply: where to fetch a custom head picture */
public final class ImageMessage extends Packet2 {
    public static final String[] typeNames = {"BMP", "JPG", "GIF", "PNG"};
    public int count;
    public long[] serverIds;
    public long[] targetIds;
    public byte[] imageTypes;
    public long address;
    public String signature = "";
}
