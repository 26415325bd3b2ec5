package unnamed;

public final class Encoder {

	public static String urlEncode(String s) {
		return UrlEncoder.encode(s, true);
	}
}
