package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * JCE input stream: reads back what TlvWriter writes (a head byte with the type in the low nibble and the
 * tag in the high nibble, tag 15 = the tag follows in one byte), plus a few static text/IO helpers.
 */
public final class DataInputReader
{
    private byte[] buf;
    private int pos;
    private String encoding = "GBK";

    // head of the field last read by readHead()
    private int headType;
    private int headTag;

    public DataInputReader(byte[] data)
    {
        this.buf = data;
        this.pos = 0;
    }

    private int readHead(int at)
    {
        if (at >= this.buf.length) {
            throw new ProtocolException("jce: end of buffer");
        }
        int b = this.buf[at] & 0xff;
        this.headType = b & 0x0f;
        this.headTag = b >> 4;
        if (this.headTag == 15) {
            if (at + 1 >= this.buf.length) {
                throw new ProtocolException("jce: end of buffer");
            }
            this.headTag = this.buf[at + 1] & 0xff;
            return 2;
        }
        return 1;
    }

    private int u8()
    {
        need(1);
        return this.buf[this.pos++] & 0xff;
    }

    private long number(int n)
    {
        need(n);
        long v = 0L;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (this.buf[this.pos++] & 0xff);
        }
        return v;
    }

    private void need(int n)
    {
        if (n < 0 || this.pos + n > this.buf.length) {
            throw new ProtocolException("jce: end of buffer");
        }
    }

    // Moves to the field with this tag inside the current struct; false if the struct has no such field.
    private boolean skipToTag(int tag)
    {
        while (this.pos < this.buf.length) {
            int len = readHead(this.pos);
            if (this.headType == 11 || this.headTag > tag) {
                return false;
            }
            if (this.headTag == tag) {
                return true;
            }
            this.pos += len;
            skipField(this.headType);
        }
        return false;
    }

    private void skipField(int type)
    {
        int n;
        switch (type) {
            case 0: this.pos += 1; break;
            case 1: this.pos += 2; break;
            case 2: case 4: this.pos += 4; break;
            case 3: case 5: this.pos += 8; break;
            case 6: n = u8(); this.pos += n; break;
            case 7: n = (int) number(4); this.pos += n; break;
            case 8:
                n = readInt(0, 0, true);
                for (int i = 0; i < n * 2; i++) skipNext();
                break;
            case 9:
                n = readInt(0, 0, true);
                for (int i = 0; i < n; i++) skipNext();
                break;
            case 10: skipToStructEnd(); break;
            case 11: case 12: break;
            case 13:
                this.pos += readHead(this.pos);
                n = readInt(0, 0, true);
                this.pos += n;
                break;
            default:
                throw new ProtocolException("jce: bad type " + type);
        }
        need(0);
    }

    private void skipNext()
    {
        this.pos += readHead(this.pos);
        skipField(this.headType);
    }

    private void skipToStructEnd()
    {
        while (true) {
            this.pos += readHead(this.pos);
            if (this.headType == 11) {
                return;
            }
            skipField(this.headType);
        }
    }

    // Positions after the head of field `tag`; false (or an error if required) when it is absent.
    private boolean seek(int tag, boolean required)
    {
        if (skipToTag(tag)) {
            this.pos += readHead(this.pos);
            return true;
        }
        if (required) {
            throw new ProtocolException("jce: require field not exist, tag " + tag);
        }
        return false;
    }

    public final byte readByte(byte def, int tag, boolean required)
    {
        if (!seek(tag, required)) {
            return def;
        }
        switch (this.headType) {
            case 12: return 0;
            case 0: return (byte) u8();
            default: throw new ProtocolException("jce: type mismatch");
        }
    }

    public final int readInt(int def, int tag, boolean required)
    {
        if (!seek(tag, required)) {
            return def;
        }
        switch (this.headType) {
            case 12: return 0;
            case 0: return (byte) u8();
            case 1: return (short) number(2);
            case 2: return (int) number(4);
            default: throw new ProtocolException("jce: type mismatch");
        }
    }

    public final String readString(String def, int tag, boolean required)
    {
        if (!seek(tag, required)) {
            return def;
        }
        int len;
        switch (this.headType) {
            case 6: len = u8(); break;
            case 7: len = (int) number(4); break;
            default: throw new ProtocolException("jce: type mismatch");
        }
        need(len);
        String s;
        try {
            s = new String(this.buf, this.pos, len, this.encoding);
        } catch (UnsupportedEncodingException e) {
            s = new String(this.buf, this.pos, len);
        }
        this.pos += len;
        return s;
    }

    public final byte[] readBytes(int tag, boolean required)
    {
        if (!seek(tag, required)) {
            return null;
        }
        int len;
        byte[] data;
        switch (this.headType) {
            case 13:
                this.pos += readHead(this.pos);
                len = readInt(0, 0, true);
                need(len);
                data = new byte[len];
                System.arraycopy(this.buf, this.pos, data, 0, len);
                this.pos += len;
                return data;
            case 9:
                len = readInt(0, 0, true);
                data = new byte[len];
                for (int i = 0; i < len; i++) {
                    data[i] = readByte((byte) 0, 0, true);
                }
                return data;
            default:
                throw new ProtocolException("jce: type mismatch");
        }
    }

    public final JceStruct readStruct(JceStruct proto, int tag, boolean required)
    {
        if (!seek(tag, required)) {
            return proto;
        }
        if (this.headType != 10) {
            throw new ProtocolException("jce: type mismatch");
        }
        JceStruct struct;
        try {
            struct = (JceStruct) proto.getClass().newInstance();
        } catch (Exception e) {
            throw new ProtocolException("jce: cannot create " + proto.getClass().getName());
        }
        try {
            struct.readFrom(this);
        } catch (IOException e) {
            throw new ProtocolException("jce: " + e.getMessage());
        }
        skipToStructEnd();
        return struct;
    }

    // The first element of `proto` tells the element type.
    public final Vector readVector(Vector proto, int tag, boolean required)
    {
        if (!seek(tag, required)) {
            return proto;
        }
        if (this.headType != 9) {
            throw new ProtocolException("jce: type mismatch");
        }
        int n = readInt(0, 0, true);
        Vector v = new Vector();
        if (n > 0 && (proto == null || proto.isEmpty())) {
            throw new ProtocolException("jce: unable to get type of vector element");
        }
        for (int i = 0; i < n; i++) {
            v.addElement(readObject(proto.elementAt(0), 0, true));
        }
        return v;
    }

    public final Object readObject(Object proto, int tag, boolean required)
    {
        if (proto instanceof Byte) {
            return new Byte(readByte(((Byte) proto).byteValue(), tag, required));
        }
        if (proto instanceof Integer) {
            return new Integer(readInt(((Integer) proto).intValue(), tag, required));
        }
        if (proto instanceof String) {
            return readString((String) proto, tag, required);
        }
        if (proto instanceof byte[]) {
            byte[] b = readBytes(tag, required);
            return b == null ? proto : b;
        }
        if (proto instanceof Vector) {
            return readVector((Vector) proto, tag, required);
        }
        if (proto instanceof JceStruct) {
            return readStruct((JceStruct) proto, tag, required);
        }
        throw new ProtocolException("jce: read object error: unsupport type");
    }

    public static String[] split(String s, String delimiter)
    {
        return TextUtil.split(s, delimiter);
    }

    public static boolean equalStrings(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean sameText(String a, String b)
    {
        return a == null ? b == null : b != null && a.toLowerCase().equals(b.toLowerCase());
    }

    public static boolean equalArrays(byte[] a, byte[] b)
    {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    // Collapses each run of white space into one blank.
    public static String normalizeText(String s)
    {
        StringBuffer sb = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > ' ') {
                sb.append(c);
                space = false;
            } else if (!space) {
                sb.append(' ');
                space = true;
            }
        }
        return sb.toString();
    }

    // -1 if the text is not a number.
    public static int parseNumber(String s)
    {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte[] toBytes(String s)
    {
        return TextUtil.encodeUtf8(s);
    }

    // A string that may be null: a presence flag, then the UTF text.
    public static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeString(String s, DataOutputStream out) throws IOException
    {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }
}
