package unnamed;

/**
 * JCE struct whose fields no present code reads or writes: it is written empty and, when read, its fields are skipped.
 */
public final class LayoutConfig extends JceStruct {

    public final boolean equals(Object o) {
        return o instanceof LayoutConfig;
    }

    public final void writeTo(TlvWriter os) {
    }

    public final void readFrom(DataInputReader is) {
    }
}
