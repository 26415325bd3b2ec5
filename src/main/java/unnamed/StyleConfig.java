package unnamed;

/**
 * JCE struct whose fields no present code reads or writes: it is written empty and, when read, its fields are skipped.
 */
public final class StyleConfig extends JceStruct {

    public final boolean equals(Object o) {
        return o instanceof StyleConfig;
    }

    public final void writeTo(TlvWriter os) {
    }

    public final void readFrom(DataInputReader is) {
    }
}
