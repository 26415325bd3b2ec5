package unnamed;

/** Code 0x56: the last, shorter block of a file. */
public final class ResendRecord extends BaseHandler {
    public long size;
    public byte[] data;
}
