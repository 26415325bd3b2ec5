package unnamed;

/**
 * DataRecord3 subtype carrying two short values as public fields.
 */
public final class ShortPair2 extends DataRecord3 {
    public short first;
    public short second;
}
