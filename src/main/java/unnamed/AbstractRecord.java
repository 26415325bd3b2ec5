/*
 * Base for records that serialize to and from data streams, hold an ordered Vector of child
 * objects, and carry a modified flag that callers set and clear. Each instance takes its id from
 * ConfigUpdater.nextSequence when constructed. Subclasses define reset, writeTo and readFrom.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class AbstractRecord
        implements StreamSerializable
{
    public short kind = 0;
    public long startTime = 0L;
    public long expireTime = -1L;
    private boolean modified;

    protected Vector elements = new Vector();
    public byte priority;
    private final int typeId;
    public long updateTime;

    public AbstractRecord(short word0, byte byte0)
    {

        this.modified = false;

        this.updateTime = -1L;

        // Drawn once per construction; the final field keeps the id fixed for the object's life.
        this.typeId = ConfigUpdater.nextSequence();

        this.kind = word0;
        this.priority = byte0;
    }

    public abstract void reset();

    public final int getTypeId()
    {
        return this.typeId;
    }

    public abstract void writeTo(DataOutputStream dataoutputstream)
            throws IOException;

    public abstract void readFrom(DataInputStream datainputstream)
            throws IOException;

    public final int getChildCount() {
        return this.elements.size(); }

    public final boolean isModified() { return this.modified; }

    public final void setModified(boolean flag) {
        this.modified = flag;
    }

    /**
     * Empties the child list, so getChildCount returns 0 afterwards.
     */
    public void clearChildren() {
        this.elements.removeAllElements();
    }

    public void addChild(Object obj) {
        this.elements.addElement(obj);
    }
}
