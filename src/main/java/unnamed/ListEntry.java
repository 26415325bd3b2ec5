/*
 * Base for list entries that are ordered and compared by a numeric sort key, and that carry an
 * active flag, a subtype used as the face or icon number, a category and a key string. indexOf
 * gives the sign of the sort-key difference for ordering. equals picks its test by category:
 * category 9 compares by match mode, category 10 also needs equal categories, and all others
 * compare sort keys alone. Subclasses supply getLabel, which getName returns.
 */
package unnamed;

import java.util.Vector;

public abstract class ListEntry implements Indexer
{
    protected long sortKey;
    protected short subtype;
    private int matchMode;
    protected boolean active;
    protected Vector entries;
    protected short category;
    protected String key;

    public abstract String getLabel();

    /**
     * New entries start inactive, in category 0, with match mode 100 and an empty key; sortKey and
     * subtype stay 0 until a subclass sets them.
     */
    public ListEntry() {
        this.active = false;
        this.entries = new Vector();
        this.category = 0;
        this.matchMode = 100;
        this.key = "";
    }

    public final synchronized boolean isActive() {
        return this.active;
    }

    public synchronized void activate() {
        this.active = true;
    }

    public final synchronized void deactivate() {
        this.active = false;
    }

    public short getSubtype() {
        return this.subtype;
    }

    public final void setSubtype(final short subtype) {
        this.subtype = subtype;
    }

    @Override
    public final long getSortKey() {
        return this.sortKey;
    }

    @Override
    public final int indexOf(final Object o) {
        // Returns only the sign of this sortKey minus the other's: keys 7 and 3 give 1, keys 3 and
        // 7 give -1, and equal keys give 0.
        final long n;
        if ((n = this.sortKey - ((ListEntry)o).sortKey) > 0L) {
            return 1;
        }
        if (n < 0L) {
            return -1;
        }
        return 0;
    }

    /**
     * Any RuntimeException, such as a failed cast or a null argument reaching listEntry.category,
     * makes equals return false. In mode 101, two empty keys never match. A category 10 entry and
     * a category 0 entry with the same sort key are unequal, while two category 0 entries with
     * that key are equal.
     */
    public boolean equals(final Object o) {
        try {
            final ListEntry listEntry = (ListEntry)o;
            // Category 9 entries match by sort key (mode 100) or by key string (mode 101)
            if (this.category == 9 || listEntry.category == 9) {
                return this.category == listEntry.category && this.matchMode == listEntry.matchMode && ((this.matchMode == 100) ? (this.sortKey == listEntry.sortKey) : (this.matchMode == 101 && this.key != null && listEntry.key != null && this.key.length() > 0 && listEntry.key.length() > 0 && this.key.equals(listEntry.key)));
            }
            if (this.category == 10 || listEntry.category == 10) {
                return this.category == listEntry.category && this.sortKey == listEntry.sortKey;
            }
            return this.sortKey == listEntry.sortKey;
        }
        catch (RuntimeException ex) {
            return false;
        }
    }

    public final short getCategory() {
        return this.category;
    }

    public final void setCategory(final short category) {
        this.category = category;
    }

    public final void setMatchMode(final int matchMode) {
        this.matchMode = matchMode;
    }

    public final int getMatchMode() {
        return this.matchMode;
    }

    public long getId() {
        return this.sortKey;
    }

    public byte getType() {
        return 0;
    }

    public String getName() {
        return getLabel();
    }

    // face / icon number: the subtype (negative values are the special icons)
    public int getFaceId() {
        return getSubtype();
    }

    public int getIconId() {
        return getFaceId();
    }
}
