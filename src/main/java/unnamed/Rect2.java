package unnamed;

/**
 * 矩形区域 (x, y, width, height)
 */
public final class Rect2 {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect2() {
    }

    public Rect2(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Rect2(Rect2 other) {
        set(other.x, other.y, other.width, other.height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Rect2)) {
            return false;
        }
        Rect2 r = (Rect2) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public final int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
