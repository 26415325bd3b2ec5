package unnamed;

import java.io.ByteArrayOutputStream;

public final class UrlEncoder {

	public static String encode(String s, boolean utf8) {
		if (s == null) {
			return "";
		}
		byte[] bytes = utf8 ? TextUtil.encodeUtf8(s) : TextUtil.encodeGb(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 0xff;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else if (b == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	public static String decode(String s) {
		return decode(s, true);
	}

	public static String decode(String s, boolean utf8) {
		if (s == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				try {
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
				}
				out.write(c);
			} else if (c == '+') {
				out.write(' ');
			} else if (c < 128) {
				out.write(c);
			} else {
				byte[] b = utf8 ? TextUtil.encodeUtf8(String.valueOf(c)) : TextUtil.encodeGb(String.valueOf(c));
				out.write(b, 0, b.length);
			}
		}
		byte[] bytes = out.toByteArray();
		try {
			return new String(bytes, utf8 ? "UTF-8" : "GBK");
		} catch (Exception e) {
			return new String(bytes);
		}
	}

	/** Kind of a link: 0 absolute, 1 host-relative ("/x"), 2 query only ("?x"), 3 fragment ("#x"), 4 path-relative. */
	public static short parseIndex(String href) {
		if (href == null) {
			return 4;
		}
		if (href.indexOf("://") > 0) {
			return 0;
		}
		if (href.startsWith("/")) {
			return 1;
		}
		if (href.startsWith("?")) {
			return 2;
		}
		if (href.startsWith("#")) {
			return 3;
		}
		return 4;
	}

	/** Resolves href (of the kind given by parseIndex) against the base URL. */
	public static String buildUrl(String href, short kind, String base) {
		if (href == null) {
			return base;
		}
		if (kind == 0 || base == null) {
			return href;
		}
		int scheme = base.indexOf("://");
		int hostEnd = scheme < 0 ? -1 : base.indexOf('/', scheme + 3);
		String root = hostEnd < 0 ? base : base.substring(0, hostEnd);
		int q = base.indexOf('?');
		String noQuery = q < 0 ? base : base.substring(0, q);
		int f = noQuery.indexOf('#');
		if (f >= 0) {
			noQuery = noQuery.substring(0, f);
		}
		switch (kind) {
			case 1:
				return root + href;
			case 2:
				return noQuery + href;
			case 3:
				return (base.indexOf('#') < 0 ? base : base.substring(0, base.indexOf('#'))) + href;
			default:
				int slash = noQuery.lastIndexOf('/');
				String dir = (hostEnd < 0 || slash < hostEnd) ? root + "/" : noQuery.substring(0, slash + 1);
				while (href.startsWith("./") || href.startsWith("../")) {
					if (href.startsWith("./")) {
						href = href.substring(2);
					} else {
						href = href.substring(3);
						int p = dir.lastIndexOf('/', dir.length() - 2);
						if (hostEnd >= 0 && p >= hostEnd) {
							dir = dir.substring(0, p + 1);
						}
					}
				}
				return dir + href;
		}
	}
}
