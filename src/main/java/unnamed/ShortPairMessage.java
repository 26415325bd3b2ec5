package unnamed;

public final class ShortPairMessage extends DataRecord3 {
	public short first;
	public short second;
}
