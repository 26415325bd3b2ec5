package unnamed;

/**
 * BaseHandler subtype holding a byte chunk with its offset and a size, as public fields only.
 */
public final class FileChunk2 extends BaseHandler {
    public long offset;
    public byte[] data;
    public long size;
}
