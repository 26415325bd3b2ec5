package unnamed;

import java.util.Random;

// QQ's TEA cipher: 16 rounds of TEA on 8-byte blocks, chained in QQ's mode
// (each block is xored with the previous cipher block before and the previous
// plain block after the TEA step), with 1 + pad + 2 random bytes in front and 7 zero bytes behind.
public final class Cipher {
    private static final int DELTA = 0x9E3779B9;
    private static Random random = new Random();

    public final byte[] encrypt(byte[] data, byte[] key) {
        if (data == null)
            return null;
        return encrypt(data, 0, data.length, key);
    }

    public final byte[] transform(byte[] data, byte[] key) {
        return encrypt(data, key);
    }

    public final byte[] encrypt(byte[] data, int off, int len, byte[] key) {
        int[] k = toKey(key);
        if (data == null || k == null || off < 0 || len < 0 || off + len > data.length)
            return null;
        int pad = (len + 10) % 8;
        if (pad != 0)
            pad = 8 - pad;
        byte[] plain = new byte[1 + pad + 2 + len + 7];
        plain[0] = (byte) ((random.nextInt() & 0xf8) | pad);
        for (int i = 1; i < 3 + pad; i++)
            plain[i] = (byte) random.nextInt();
        System.arraycopy(data, off, plain, 3 + pad, len);
        byte[] out = new byte[plain.length];
        byte[] prevCrypt = new byte[8];
        byte[] prevPlain = new byte[8];
        byte[] block = new byte[8];
        for (int pos = 0; pos < plain.length; pos += 8) {
            for (int i = 0; i < 8; i++)
                block[i] = (byte) (plain[pos + i] ^ prevCrypt[i]);
            byte[] enc = encipher(block, k);
            for (int i = 0; i < 8; i++) {
                out[pos + i] = (byte) (enc[i] ^ prevPlain[i]);
                prevPlain[i] = block[i];
                prevCrypt[i] = out[pos + i];
            }
        }
        return out;
    }

    // Callers of this form use the result unchecked: with a wrong key it gives the undecoded bytes
    // between the padding and the tail instead of null.
    public final byte[] decrypt(byte[] data, byte[] key) {
        if (data == null)
            return null;
        return decrypt(data, 0, data.length, key, false);
    }

    public final byte[] process(byte[] data, int off, int len, byte[] key) {
        return decrypt(data, off, len, key);
    }

    // Returns null when the length, the padding or the trailing zeros do not fit (e.g. wrong key).
    public final byte[] decrypt(byte[] data, int off, int len, byte[] key) {
        return decrypt(data, off, len, key, true);
    }

    private byte[] decrypt(byte[] data, int off, int len, byte[] key, boolean strict) {
        int[] k = toKey(key);
        if (data == null || k == null || len < 16 || len % 8 != 0 || off < 0 || off + len > data.length)
            return null;
        byte[] plain = new byte[len];
        byte[] prevCrypt = new byte[8];
        byte[] prevX = new byte[8];
        byte[] block = new byte[8];
        for (int pos = 0; pos < len; pos += 8) {
            for (int i = 0; i < 8; i++)
                block[i] = (byte) (data[off + pos + i] ^ prevX[i]);
            byte[] x = decipher(block, k);
            for (int i = 0; i < 8; i++) {
                plain[pos + i] = (byte) (x[i] ^ prevCrypt[i]);
                prevX[i] = x[i];
                prevCrypt[i] = data[off + pos + i];
            }
        }
        int start = (plain[0] & 7) + 3;
        int size = len - start - 7;
        if (size < 0)
            return strict ? null : new byte[0];
        for (int i = len - 7; strict && i < len; i++)
            if (plain[i] != 0)
                return null;
        byte[] out = new byte[size];
        System.arraycopy(plain, start, out, 0, size);
        return out;
    }

    private static int[] toKey(byte[] key) {
        if (key == null)
            return null;
        byte[] kb = new byte[16];
        System.arraycopy(key, 0, kb, 0, key.length < 16 ? key.length : 16);
        int[] k = new int[4];
        for (int i = 0; i < 4; i++)
            k[i] = readInt(kb, i * 4);
        return k;
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static byte[] encipher(byte[] in, int[] k) {
        int y = readInt(in, 0);
        int z = readInt(in, 4);
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += DELTA;
            y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
        }
        byte[] out = new byte[8];
        writeInt(out, 0, y);
        writeInt(out, 4, z);
        return out;
    }

    private static byte[] decipher(byte[] in, int[] k) {
        int y = readInt(in, 0);
        int z = readInt(in, 4);
        int sum = DELTA << 4;
        for (int i = 0; i < 16; i++) {
            z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
            y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            sum -= DELTA;
        }
        byte[] out = new byte[8];
        writeInt(out, 0, y);
        writeInt(out, 4, z);
        return out;
    }

    // 32-bit checksum of a byte string (file-transfer frames).
    public static int checksum(byte[] data) {
        int h = 0;
        if (data != null)
            for (int i = 0; i < data.length; i++)
                h = h * 31 + (data[i] & 0xff);
        return h;
    }

    // Undoes expandKey: checksum(u32(expandKey(x, key)), key) == x.
    public static int checksum(long value, byte[] key) {
        return (int) value ^ keyWord(key);
    }

    public static byte[] expandKey(int value, byte[] key) {
        byte[] out = new byte[4];
        writeInt(out, 0, value ^ keyWord(key));
        return out;
    }

    private static int keyWord(byte[] key) {
        int[] k = toKey(key);
        if (k == null)
            return 0;
        return k[0] ^ k[1] ^ k[2] ^ k[3];
    }
}
