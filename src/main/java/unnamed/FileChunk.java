/*
 * BaseHandler subclass holding one block of bytes with its id
 */
package unnamed;

public final class FileChunk
    extends BaseHandler
{
    public long id;
    public byte[] data;
}
