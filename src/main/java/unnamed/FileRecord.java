/*
 * Record holding a file's offset, flags, size and optionally its content.
 */
package unnamed;

public final class FileRecord extends DataRecord2 {
    public long offset;
    public short flags;
    public long size;
    public byte[] content = null;
}
