package unnamed;

public final class Rect {
	public short left;
	public short top;
	public short right;
	public short bottom;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = (short) left;
		this.top = (short) top;
		this.right = (short) right;
		this.bottom = (short) bottom;
	}
}
