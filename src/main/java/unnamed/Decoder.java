package unnamed;

/**
 * URL 编解码 (委托 UrlEncoder)
 */
public final class Decoder {

    public static String encode(String s, boolean utf8) {
        return UrlEncoder.encode(s, utf8);
    }

    public static String decodeParams(String s, boolean utf8) {
        return UrlEncoder.decode(s, utf8);
    }
}
