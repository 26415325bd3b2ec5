package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable holder for three optional strings that keeps a size estimate in step with them. The
 * estimate is recomputed after construction and after read, and getTypeId returns it.
 */
public class SizedStrings implements Persistable {
    private String first = null;
    private String second = null;
    private String third = null;
    private int size;

    public SizedStrings() { updateSize(); }

    public SizedStrings(String first2, String second2, String third2) {
        this.first = first2;
        this.second = second2;
        this.third = third2;
        updateSize();
    }

    private void updateSize() {
        this.size = 0;
        // The estimate counts two bytes per character, skips null strings and adds 6: for "ab",
        // null and "xyz" it is 4 + 0 + 6 + 6 = 16.
        if (this.first != null) { this.size += this.first.length() << 1; }
        if (this.second != null) { this.size += this.second.length() << 1; }
        if (this.third != null) { this.size += this.third.length() << 1; }
        this.size += 6;
    }

    public final String getFirst() { return this.first; }
    public final String getSecond() { return this.second; }
    public final String getThird() { return this.third; }
    public final int getTypeId() { return this.size; }

    public final void read(DataInputStream in) throws IOException {
        // Strings are read in the same order write emits them, so the two methods must change
        // together.
        this.first = DataInputReader.readString(in);
        this.second = DataInputReader.readString(in);
        this.third = DataInputReader.readString(in);
        updateSize();
    }

    public final void write(DataOutputStream out) throws IOException {
        // Writing leaves size untouched; it reflects only the constructor or the last read.
        DataInputReader.writeString(this.first, out);
        DataInputReader.writeString(this.second, out);
        DataInputReader.writeString(this.third, out);
    }
}
