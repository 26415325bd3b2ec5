// Part of the stand-in for the QQ IM server (see ImServer): the server's own QQ-TEA, written from the
// public TEA algorithm (16 rounds, delta 0x9E3779B9, 128-bit big-endian key) and QQ's chaining, with the
// padding the KQQ client uses: 1 byte (random high bits | pad count), pad + 2 random bytes, the data,
// 7 zero bytes; every 8-byte block i: c[i] = TEA(p[i] ^ c[i-1]) ^ (p[i-1] ^ c[i-2]).
// It shares no code with the client's Cipher, so that a client fault is not hidden by shared code.
package stubs;

import java.security.SecureRandom;

final class QqTea {
    private static final int DELTA = 0x9E3779B9;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int k0, k1, k2, k3;

    // Keys shorter than 16 bytes are padded with zeros, longer ones cut.
    QqTea(byte[] key) {
        byte[] k = new byte[16];
        System.arraycopy(key, 0, k, 0, Math.min(16, key.length));
        k0 = word(k, 0);
        k1 = word(k, 4);
        k2 = word(k, 8);
        k3 = word(k, 12);
    }

    byte[] encrypt(byte[] data) {
        int fill = (8 - (data.length + 10) % 8) % 8;
        byte[] p = new byte[data.length + 10 + fill];
        byte[] noise = new byte[fill + 3];
        RANDOM.nextBytes(noise);
        p[0] = (byte) ((noise[0] & 0xF8) | fill);
        System.arraycopy(noise, 1, p, 1, fill + 2);
        System.arraycopy(data, 0, p, fill + 3, data.length);
        byte[] out = new byte[p.length];
        long prevCipher = 0L, prevMixed = 0L;
        for (int pos = 0; pos < p.length; pos += 8) {
            long mixed = block(p, pos) ^ prevCipher;
            long c = tea(mixed) ^ prevMixed;
            put(out, pos, c);
            prevMixed = mixed;
            prevCipher = c;
        }
        return out;
    }

    // Returns null when the length, the pad count or the 7 trailing zeros do not fit (wrong key, damage).
    byte[] decrypt(byte[] data, int off, int len) {
        if (len < 16 || len % 8 != 0 || off < 0 || off + len > data.length)
            return null;
        byte[] p = new byte[len];
        long prevCipher = 0L, prevMixed = 0L;
        for (int pos = 0; pos < len; pos += 8) {
            long c = block(data, off + pos);
            long mixed = untea(c ^ prevMixed);
            put(p, pos, mixed ^ prevCipher);
            prevMixed = mixed;
            prevCipher = c;
        }
        int start = (p[0] & 7) + 3;
        if (start > len - 7)
            return null;
        for (int i = len - 7; i < len; i++)
            if (p[i] != 0)
                return null;
        byte[] out = new byte[len - 7 - start];
        System.arraycopy(p, start, out, 0, out.length);
        return out;
    }

    private long tea(long v) {
        int y = (int) (v >>> 32), z = (int) v, sum = 0;
        for (int round = 0; round < 16; round++) {
            sum += DELTA;
            y += ((z << 4) + k0) ^ (z + sum) ^ ((z >>> 5) + k1);
            z += ((y << 4) + k2) ^ (y + sum) ^ ((y >>> 5) + k3);
        }
        return ((long) y << 32) | (z & 0xFFFFFFFFL);
    }

    private long untea(long v) {
        int y = (int) (v >>> 32), z = (int) v, sum = DELTA * 16;
        for (int round = 0; round < 16; round++) {
            z -= ((y << 4) + k2) ^ (y + sum) ^ ((y >>> 5) + k3);
            y -= ((z << 4) + k0) ^ (z + sum) ^ ((z >>> 5) + k1);
            sum -= DELTA;
        }
        return ((long) y << 32) | (z & 0xFFFFFFFFL);
    }

    private static int word(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static long block(byte[] b, int off) {
        return ((long) word(b, off) << 32) | (word(b, off + 4) & 0xFFFFFFFFL);
    }

    private static void put(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
