package unnamed;

// Keys of Codec. PLACEHOLDER: the real keys are not known; 16 zero bytes stand in for them.
public final class Codec_Key {
    public static final byte[] KEY = new byte[16];
    public static final byte[] updateKey = new byte[16];
}
