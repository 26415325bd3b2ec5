package unnamed;

// TEA codec for the update-check body and the code-page parameter (same cipher as Cipher).
public final class Codec {
    private Cipher cipher = new Cipher();

    public final byte[] encrypt(byte[] data, byte[] key) {
        return cipher.encrypt(data, key);
    }

    public final byte[] encode(byte[] data, byte[] key) {
        return cipher.encrypt(data, key);
    }

    public final byte[] decode(byte[] data, byte[] key) {
        return cipher.decrypt(data, key);
    }
}
