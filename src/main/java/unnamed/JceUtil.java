package unnamed;

/**
 * Field comparisons used by the JCE structs' equals().
 */
public final class JceUtil {

    public static boolean equals(int a, int b) {
        return a == b;
    }

    public static boolean equalInts(int a, int b) {
        return a == b;
    }

    public static boolean equalBytes(byte a, byte b) {
        return a == b;
    }
}
