package unnamed;

import java.io.InputStream;

// MD5 (RFC 1321); CLDC has no MessageDigest.
public final class HashUtils {
    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};
    private static final int[] T = new int[64];

    static {
        // T[i] = floor(abs(sin(i + 1)) * 2^32)
        for (int i = 0; i < 64; i++)
            T[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
    }

    private int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
    private byte[] block = new byte[64];
    private int blockLen = 0;
    private long count = 0;

    public static byte[] digest(String text) {
        if (text == null)
            text = "";
        return hash(text.getBytes());
    }

    public static byte[] hash(byte[] data) {
        HashUtils md5 = new HashUtils();
        if (data != null)
            md5.update(data, 0, data.length);
        return md5.finish();
    }

    // MD5 of the next `length` bytes of the stream (fewer if it ends earlier).
    public static byte[] hashStream(InputStream in, long length) {
        HashUtils md5 = new HashUtils();
        byte[] buf = new byte[1024];
        try {
            while (in != null && length > 0) {
                int n = in.read(buf, 0, length < buf.length ? (int) length : buf.length);
                if (n <= 0)
                    break;
                md5.update(buf, 0, n);
                length -= n;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5.finish();
    }

    private void update(byte[] data, int off, int len) {
        for (int i = 0; i < len; i++) {
            block[blockLen++] = data[off + i];
            if (blockLen == 64) {
                transform();
                blockLen = 0;
            }
        }
        count += len;
    }

    private byte[] finish() {
        long bits = count << 3;
        byte[] pad = new byte[((blockLen < 56) ? 56 : 120) - blockLen];
        pad[0] = (byte) 0x80;
        update(pad, 0, pad.length);
        byte[] len = new byte[8];
        for (int i = 0; i < 8; i++)
            len[i] = (byte) (bits >>> (8 * i));
        update(len, 0, 8);
        byte[] out = new byte[16];
        int[] v = {a, b, c, d};
        for (int i = 0; i < 16; i++)
            out[i] = (byte) (v[i >> 2] >>> (8 * (i & 3)));
        return out;
    }

    private void transform() {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++)
            x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
                    | ((block[i * 4 + 2] & 0xff) << 16) | ((block[i * 4 + 3] & 0xff) << 24);
        int aa = a, bb = b, cc = c, dd = d;
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (bb & cc) | (~bb & dd);
                g = i;
            } else if (i < 32) {
                f = (dd & bb) | (~dd & cc);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = bb ^ cc ^ dd;
                g = (3 * i + 5) & 15;
            } else {
                f = cc ^ (bb | ~dd);
                g = (7 * i) & 15;
            }
            int tmp = dd;
            dd = cc;
            cc = bb;
            int sum = aa + f + T[i] + x[g];
            bb = bb + ((sum << S[i]) | (sum >>> (32 - S[i])));
            aa = tmp;
        }
        a += aa;
        b += bb;
        c += cc;
        d += dd;
    }
}
