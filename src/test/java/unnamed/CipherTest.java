package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** QQ's TEA cipher of the IM link and the MD5 the login sends for the password. */
public class CipherTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private final Cipher cipher = new Cipher();

    @Test
    public void encryptedBytesDecryptBackWithTheSameKey() {
        byte[] plain = "hello QQ, 你好".getBytes();
        byte[] sealed = cipher.encrypt(plain, KEY);

        assertEquals(0, sealed.length % 8);
        assertFalse(Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));
        assertArrayEquals(plain, cipher.decrypt(sealed, KEY));
    }

    @Test
    public void frameBodyDecryptsOnlyWithItsKey() {
        byte[] sealed = cipher.encrypt("login body".getBytes(), KEY);
        byte[] frame = new byte[14 + sealed.length + 1];   // header | body | 03, as PacketCodec2 reads it
        System.arraycopy(sealed, 0, frame, 14, sealed.length);

        assertArrayEquals("login body".getBytes(), cipher.decrypt(frame, 14, sealed.length, KEY));
        assertNull(cipher.decrypt(frame, 14, sealed.length, "fedcba9876543210".getBytes()));
    }

    @Test
    public void digestIsTheMd5OfTheText() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(HashUtils.digest("abc")));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(String.format("%02x", b[i] & 0xff));
        }
        return s.toString();
    }
}
