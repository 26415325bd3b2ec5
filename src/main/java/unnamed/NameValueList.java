/*
 * Growable list of name/value string pairs kept side by side in one flat array. add() appends a
 * pair, doubling the array when it is full. The getters return null for an index out of range,
 * while setValue throws.
 */
package unnamed;

public final class NameValueList {
    /**
     * Number of pairs stored; twice this many array slots are in use.
     */
    private int count = 0;
    // Names at even indices, values at the following odd index
    private String[] pairs = null;

    public final int size() {
        return this.count;
    }

    /**
     * Pair i sits at slots 2i and 2i+1; for example, index 3 reads slots 6 and 7.
     */
    public final String getName(int index) {
        return index >= 0 && index < this.count ? this.pairs[index << 1] : null;
    }

    public final String getValue(int index) {
        return index >= 0 && index < this.count ? this.pairs[(index << 1) + 1] : null;
    }

    /**
     * Writes in place when the array has room for count+1 pairs. Otherwise the capacity starts at
     * 2 slots, or at the current length, and doubles until it fits, and the used slots are copied
     * over; for example, 4 pairs in 8 slots grow to 16 slots on the next add.
     */
    public final void add(String name, String value) {
        int needed;
        if ((needed = this.count + 1) > 0) {
            int capacity;
            if (this.pairs != null && this.pairs.length != 0) {
                if (this.pairs.length >= needed << 1) {
                    this.pairs[this.count << 1] = name;
                    this.pairs[(this.count << 1) + 1] = value;
                    ++this.count;
                    return;
                }

                capacity = this.pairs.length;
            } else {
                capacity = 2;
            }

            while (capacity < needed << 1) {
                capacity <<= 1;
            }

            String[] grown = new String[capacity];
            if (this.count > 0) {
                System.arraycopy(this.pairs, 0, grown, 0, this.count << 1);
            }

            this.pairs = grown;
        }

        this.pairs[this.count << 1] = name;
        this.pairs[(this.count << 1) + 1] = value;
        ++this.count;
    }

    /**
     * Unlike the getters, an index out of range throws ArrayIndexOutOfBoundsException.
     */
    public final void setValue(int index, String value) {
        if (index >= 0 && index < this.count) {
            this.pairs[(index << 1) + 1] = value;
        } else {
            String message = (new StringBuffer("Attempt to modify attribute at illegal index: ")).append(index).toString();
            throw new ArrayIndexOutOfBoundsException(message);
        }
    }
}
