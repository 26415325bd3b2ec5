package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TlvWriter
{
    private ByteArrayOutputStream byteStream;
    private DataOutputStream dataStream;
    private String encoding;

    public TlvWriter()
    {
        this((byte)0);
    }

    public TlvWriter(byte byte0)
    {
        this.byteStream = new ByteArrayOutputStream();
        this.encoding = "GBK";

        this.dataStream = new DataOutputStream(this.byteStream);
    }

    public final byte[] toByteArray()
            throws IOException
    {
        this.dataStream.flush();
        return this.byteStream.toByteArray();
    }

    // Type goes in the low nibble, tag in the high nibble; tags from 15 on follow in an extra byte.
    private void writeTag(byte byte0, int i)
            throws IOException
    {
        if (i < 15)
        {
            this.dataStream.write((byte) (i << 4 | byte0));
            return;
        }if (i < 256)
        {
            this.dataStream.write((byte) (240 | byte0));
            this.dataStream.write((byte) i);
            return;
        }
        throw new ProtocolException(
                new StringBuffer().append("tag is too large: ").append(i).toString());
    }

    public final void writeBoolean(boolean flag, int i)
            throws IOException
    {
        writeByte((byte)(flag ? 1:0), i);
    }

    public final void writeByte(byte byte0, int i)
            throws IOException
    {
        if (byte0 == 0)
        {
            writeTag((byte)12, i);
            return;
        }
        writeTag((byte)0, i);
        this.dataStream.write(byte0);
    }

    public final void writeShort(short word0, int i)
            throws IOException
    {
        if ((word0 >= -128) && (word0 <= 127))
        {
            writeByte((byte)word0, i);
            return;
        }
        writeTag((byte)1, i);
        this.dataStream.writeShort(word0);
    }

    public final void writeInt(int j, int i)
            throws IOException
    {
        if ((j >= -32768) && (j <= 32767))
        {
            writeShort((short)j, i);
            return;
        }
        writeTag((byte)2, i);
        this.dataStream.writeInt(j);
    }

    private void writeLong(long l, int i)
            throws IOException
    {
        if ((l >= -2147483648L) && (l <= 2147483647L))
        {
            writeInt((int)l, i);
            return;
        }
        writeTag((byte)3, i);
        this.dataStream.writeLong(l);
    }

    private void writeFloat(float f, int i)
            throws IOException
    {
        writeTag((byte)4, i);
        this.dataStream.writeFloat(f);
    }

    private void writeDouble(double d, int i)
            throws IOException
    {
        writeTag((byte)5, i);
        this.dataStream.writeDouble(d);
    }

    public final void writeString(String s, int i)
            throws IOException
    {
        byte[] abyte0;
        try
        {
            abyte0 = s.getBytes(this.encoding);
        }
        catch (UnsupportedEncodingException unsupportedencodingexception)
        {
            abyte0 = s.getBytes();
        }

        if (abyte0.length > 255)
        {
            writeTag((byte)7, i);
            this.dataStream.writeInt(abyte0.length);
            this.dataStream.write(abyte0);
            return;
        }
        writeTag((byte)6, i);
        this.dataStream.write((byte) abyte0.length);
        this.dataStream.write(abyte0);
    }

    public final void writeHashtable(Hashtable hashtable, int i)
            throws IOException
    {
        writeTag((byte)8, i);
        writeInt(hashtable == null ? 0 : hashtable.size(), 0);
        if (hashtable != null) {
            Enumeration enumeration = hashtable.keys();
            while (enumeration.hasMoreElements()) {
                Object obj = enumeration.nextElement();
                writeObject(obj, 0);
                writeObject(hashtable.get(obj), 1);
            }
        }
    }

    public final void writeBytes(byte[] abyte0, int i)
            throws IOException
    {
        writeTag((byte)13, i);
        writeTag((byte)0, 0);
        writeInt(abyte0.length, 0);
        this.dataStream.write(abyte0);
    }

    public final void writeVector(Vector vector, int i)
            throws IOException
    {
        writeTag((byte)9, i);
        writeInt(vector == null ? 0 : vector.size(), 0);
        if (vector != null) {
            Enumeration enumeration = vector.elements();
            while (enumeration.hasMoreElements())
                writeObject(enumeration.nextElement(), 0);
        }
    }

    public final void writeStruct(JceStruct jcestruct, int i)
            throws IOException
    {
        writeTag((byte)10, i);
        jcestruct.writeTo(this);
        writeTag((byte)11, 0);
    }

    public final void writeObject(Object obj, int i)
            throws IOException
    {
        if ((obj instanceof Byte)) {
            writeByte(((Byte)obj).byteValue(), i);
            return;
        }

        if ((obj instanceof Boolean)) {
            writeBoolean(((Boolean)obj).booleanValue(), i);
            return;
        }

        if ((obj instanceof Short)) {
            writeShort(((Short)obj).shortValue(), i);
            return;
        }

        if ((obj instanceof Integer)) {
            writeInt(((Integer)obj).intValue(), i);
            return;
        }

        if ((obj instanceof Long)) {
            writeLong(((Long)obj).longValue(), i);
            return;
        }

        if ((obj instanceof Float)) {
            writeFloat(((Float)obj).floatValue(), i);
            return;
        }

        if ((obj instanceof Double)) {
            writeDouble(((Double)obj).doubleValue(), i);
            return;
        }

        if ((obj instanceof String)) {
            writeString((String)obj, i);
            return;
        }

        if ((obj instanceof Hashtable)) {
            writeHashtable((Hashtable)obj, i);
            return;
        }

        if ((obj instanceof Vector)) {
            writeVector((Vector)obj, i);
            return;
        }

        if ((obj instanceof JceStruct)) {
            writeStruct((JceStruct)obj, i);
            return;
        }

        if ((obj instanceof byte[])) {
            writeBytes((byte[])obj, i);
            return;
        }

        if ((obj instanceof boolean[])) {
            boolean[] booleans1 = (boolean[])obj;
            writeTag((byte)9, i);
            writeInt(booleans1.length, 0);
            for (int idx = 0; idx < booleans1.length; idx++) {
                writeBoolean(booleans1[idx], 0);
            }
            return;
        }

        if ((obj instanceof short[])) {
            short[] s = (short[])obj;
            writeTag((byte)9, i);
            writeInt(s.length, 0);
            for (int idx = 0; idx < s.length; idx++) {
                writeShort(s[idx], 0);
            }
            return;
        }

        if ((obj instanceof int[])) {
            int[] s = (int[])obj;
            writeTag((byte)9, i);
            writeInt(s.length, 0);
            for (int idx = 0; idx < s.length; idx++) {
                writeInt(s[idx], 0);
            }
            return;
        }

        if ((obj instanceof long[])) {
            long[] s = (long[])obj;
            writeTag((byte)9, i);
            writeInt(s.length, 0);
            for (int idx = 0; idx < s.length; idx++) {
                writeLong(s[idx], 0);
            }
            return;
        }

        if ((obj instanceof float[])) {
            float[] s = (float[])obj;
            writeTag((byte)9, i);
            writeInt(s.length, 0);
            for (int idx = 0; idx < s.length; idx++) {
                writeFloat(s[idx], 0);
            }
            return;
        }

        if ((obj instanceof double[])) {
            double[] s = (double[])obj;
            writeTag((byte)9, i);
            writeInt(s.length, 0);
            for (int idx = 0; idx < s.length; idx++) {
                writeDouble(s[idx], 0);
            }
            return;
        }

        if (obj.getClass().isArray()) {
            Object[] s = (Object[])obj;
            writeTag((byte)9, i);
            writeInt(s.length, 0);
            for (int idx = 0; idx < s.length; idx++) {
                writeObject(s[idx], 0);
            }
            return;
        }
        throw new ProtocolException(new StringBuffer().append("write object error: unsupport type. ").append(obj.getClass()).toString());
    }

    public final int setCharset(String s)
    {
        this.encoding = s;
        return 0;
    }

    public final void write(String s, int i)
            throws IOException
    {
        writeString(s, i);
    }

    public final void write(byte[] abyte0, int i)
            throws IOException
    {
        writeBytes(abyte0, i);
    }
}
