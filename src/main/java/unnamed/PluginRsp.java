package unnamed;

import java.util.Vector;

/**
 * Jce-style struct named MTT.PluginRsp holding two ints, a Vector of items and a count. writeTo
 * writes them as tags 0 to 3 and readFrom reads the same tags in the same order, so the two must
 * change together. equals compares every field.
 */
public final class PluginRsp extends JceStruct {
    private int code = 0;
    private int status = 0;
    private Vector items = new Vector();
    private int count = 0;

    public final String getClassName() {
        return "MTT.PluginRsp";
    }

    public final boolean equals(Object o) {
        PluginRsp r = (PluginRsp) o;
        if (JceUtil.equalInts(this.code, r.code)) {
            if (JceUtil.equalInts(this.status, r.status)) {
                if (this.items.equals(r.items)) {
                    if (JceUtil.equalInts(this.count, r.count)) { return true; }
                }
            }
        }
        return false;
    }

    public final void writeTo(TlvWriter os) {
        try {
            os.writeInt(this.code, 0);
            os.writeInt(this.status, 1);
            os.writeVector(this.items, 2);
            os.writeInt(this.count, 3);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void readFrom(DataInputReader is_) {
        // If a read throws, the exception is printed. Fields already read keep their new values,
        // the failing one is left at its reset default, and later ones keep what they held before.
        try {
            this.code = 0;
            this.code = is_.readInt(this.code, 0, true);
            this.status = 0;
            this.status = is_.readInt(this.status, 1, true);
            this.items = new Vector();
            // A Vector holding one empty PluginItem is passed as the template for tag 2, and the
            // Vector returned by readObject replaces it.
            PluginItem temp_PluginItem = new PluginItem();
            this.items.addElement(temp_PluginItem);
            this.items = (Vector) is_.readObject(this.items, 2, true);
            this.count = 0;
            this.count = is_.readInt(this.count, 3, true);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
