/*
 * Serializes values into a tagged binary buffer: each field starts with a header byte holding a
 * type code and a field tag, followed by a payload sized by that type. The integer writers narrow
 * each value to the smallest form that holds it, so a long can end up as an int, a short, a byte
 * or a bare zero header. Maps, lists, arrays and structs write their own header and then recurse
 * through writeObject with element tags 0 and 1. Strings are encoded with a settable charset, GBK
 * by default, and callers collect the output with toByteArray.
 */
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
    /**
     * Collects all output; dataStream writes into it.
     */
    private ByteArrayOutputStream byteStream;
    private DataOutputStream dataStream;
    private String encoding;

    public TlvWriter()
    {
        this((byte)0);
    }

    public TlvWriter(byte unused)
    {
        this.byteStream = new ByteArrayOutputStream();
        this.encoding = "GBK";

        this.dataStream = new DataOutputStream(this.byteStream);
    }

    public final byte[] toByteArray()
            throws IOException
    {
        // Flushes so that everything written through dataStream is in byteStream before the copy.
        this.dataStream.flush();
        return this.byteStream.toByteArray();
    }

    // Type goes in the low nibble, tag in the high nibble; tags from 15 on follow in an extra byte.
    private void writeTag(byte type, int tag)
            throws IOException
    {
        // The one-byte form stops at tag 14, because a high nibble of 15 marks the extended form.
        // Example: type 6 with tag 3 gives 0x36; type 6 with tag 20 gives 0xF6 then 0x14; tag 256
        // or more throws ProtocolException.
        if (tag < 15)
        {
            this.dataStream.write((byte) (tag << 4 | type));
            return;
        }if (tag < 256)
        {
            this.dataStream.write((byte) (240 | type));
            this.dataStream.write((byte) tag);
            return;
        }
        throw new ProtocolException(
                new StringBuffer().append("tag is too large: ").append(tag).toString());
    }

    public final void writeBoolean(boolean value, int tag)
            throws IOException
    {
        writeByte((byte)(value ? 1:0), tag);
    }

    public final void writeByte(byte value, int tag)
            throws IOException
    {
        // A zero is written as a type-12 header with no payload; for example, writeByte(0, 2)
        // emits only 0x2C.
        if (value == 0)
        {
            writeTag((byte)12, tag);
            return;
        }
        writeTag((byte)0, tag);
        this.dataStream.write(value);
    }

    public final void writeShort(short value, int tag)
            throws IOException
    {
        // Values in byte range are delegated down; for example, writeShort(100, 1) emits 0x10 then
        // 0x64.
        if ((value >= -128) && (value <= 127))
        {
            writeByte((byte)value, tag);
            return;
        }
        writeTag((byte)1, tag);
        this.dataStream.writeShort(value);
    }

    public final void writeInt(int value, int tag)
            throws IOException
    {
        // Narrowing chains through writeShort and writeByte, so small ints take one or two bytes.
        if ((value >= -32768) && (value <= 32767))
        {
            writeShort((short)value, tag);
            return;
        }
        writeTag((byte)2, tag);
        this.dataStream.writeInt(value);
    }

    private void writeLong(long value, int tag)
            throws IOException
    {
        // For example, writeLong(70000L, 0) lands in writeInt and emits 0x02 followed by four
        // bytes.
        if ((value >= -2147483648L) && (value <= 2147483647L))
        {
            writeInt((int)value, tag);
            return;
        }
        writeTag((byte)3, tag);
        this.dataStream.writeLong(value);
    }

    private void writeFloat(float value, int tag)
            throws IOException
    {
        // Floats and doubles are never narrowed and always carry their full width.
        writeTag((byte)4, tag);
        this.dataStream.writeFloat(value);
    }

    private void writeDouble(double value, int tag)
            throws IOException
    {
        writeTag((byte)5, tag);
        this.dataStream.writeDouble(value);
    }

    public final void writeString(String str, int tag)
            throws IOException
    {
        byte[] bytes;
        try
        {
            // Uses the configured charset; if the platform lacks it, the default charset is used
            // instead.
            bytes = str.getBytes(this.encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = str.getBytes();
        }

        // Lengths up to 255 fit in one unsigned byte under type 6. Longer strings use type 7 with
        // a four-byte length; for example, 300 bytes gives a header, the int 300, then the bytes.
        if (bytes.length > 255)
        {
            writeTag((byte)7, tag);
            this.dataStream.writeInt(bytes.length);
            this.dataStream.write(bytes);
            return;
        }
        writeTag((byte)6, tag);
        this.dataStream.write((byte) bytes.length);
        this.dataStream.write(bytes);
    }

    public final void writeHashtable(Hashtable map, int tag)
            throws IOException
    {
        // The count goes under tag 0, then each key under tag 0 and its value under tag 1, in
        // Hashtable enumeration order. A null map writes only a count of 0.
        writeTag((byte)8, tag);
        writeInt(map == null ? 0 : map.size(), 0);
        if (map != null) {
            Enumeration keys = map.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                writeObject(key, 0);
                writeObject(map.get(key), 1);
            }
        }
    }

    public final void writeBytes(byte[] data, int tag)
            throws IOException
    {
        // A type-13 header is followed by a type-0 header with tag 0, the length as a tagged int,
        // and the raw bytes. A null array throws NullPointerException at data.length.
        writeTag((byte)13, tag);
        writeTag((byte)0, 0);
        writeInt(data.length, 0);
        this.dataStream.write(data);
    }

    public final void writeVector(Vector list, int tag)
            throws IOException
    {
        // Type 9, then the count, then each element under tag 0; a null Vector writes a count of
        // 0.
        writeTag((byte)9, tag);
        writeInt(list == null ? 0 : list.size(), 0);
        if (list != null) {
            Enumeration elements = list.elements();
            while (elements.hasMoreElements())
                writeObject(elements.nextElement(), 0);
        }
    }

    public final void writeStruct(JceStruct struct, int tag)
            throws IOException
    {
        // The struct's own writeTo writes its fields through this same writer, and a type-11
        // header with tag 0 (0x0B) closes it.
        writeTag((byte)10, tag);
        struct.writeTo(this);
        writeTag((byte)11, 0);
    }

    public final void writeObject(Object value, int tag)
            throws IOException
    {
        // Checks run from boxed scalars to containers to arrays. A Boolean becomes a byte 1 or 0,
        // so false writes only a zero header.
        if ((value instanceof Byte)) {
            writeByte(((Byte)value).byteValue(), tag);
            return;
        }

        if ((value instanceof Boolean)) {
            writeBoolean(((Boolean)value).booleanValue(), tag);
            return;
        }

        if ((value instanceof Short)) {
            writeShort(((Short)value).shortValue(), tag);
            return;
        }

        if ((value instanceof Integer)) {
            writeInt(((Integer)value).intValue(), tag);
            return;
        }

        if ((value instanceof Long)) {
            writeLong(((Long)value).longValue(), tag);
            return;
        }

        if ((value instanceof Float)) {
            writeFloat(((Float)value).floatValue(), tag);
            return;
        }

        if ((value instanceof Double)) {
            writeDouble(((Double)value).doubleValue(), tag);
            return;
        }

        if ((value instanceof String)) {
            writeString((String)value, tag);
            return;
        }

        if ((value instanceof Hashtable)) {
            writeHashtable((Hashtable)value, tag);
            return;
        }

        if ((value instanceof Vector)) {
            writeVector((Vector)value, tag);
            return;
        }

        if ((value instanceof JceStruct)) {
            writeStruct((JceStruct)value, tag);
            return;
        }

        if ((value instanceof byte[])) {
            writeBytes((byte[])value, tag);
            return;
        }

        // Primitive arrays use the same type-9 list layout as a Vector, each element under tag 0.
        if ((value instanceof boolean[])) {
            boolean[] array = (boolean[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeBoolean(array[idx], 0);
            }
            return;
        }

        if ((value instanceof short[])) {
            short[] array = (short[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeShort(array[idx], 0);
            }
            return;
        }

        if ((value instanceof int[])) {
            int[] array = (int[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeInt(array[idx], 0);
            }
            return;
        }

        if ((value instanceof long[])) {
            long[] array = (long[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeLong(array[idx], 0);
            }
            return;
        }

        if ((value instanceof float[])) {
            float[] array = (float[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeFloat(array[idx], 0);
            }
            return;
        }

        if ((value instanceof double[])) {
            double[] array = (double[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeDouble(array[idx], 0);
            }
            return;
        }

        // Any array not matched above is treated as Object[] and its elements are written
        // recursively.
        if (value.getClass().isArray()) {
            Object[] array = (Object[])value;
            writeTag((byte)9, tag);
            writeInt(array.length, 0);
            for (int idx = 0; idx < array.length; idx++) {
                writeObject(array[idx], 0);
            }
            return;
        }
        // A null value reaches getClass here and throws NullPointerException instead.
        throw new ProtocolException(new StringBuffer().append("write object error: unsupport type. ").append(value.getClass()).toString());
    }

    /**
     * Affects only later writeString calls, and always returns 0.
     */
    public final int setCharset(String charset)
    {
        this.encoding = charset;
        return 0;
    }

    public final void write(String str, int tag)
            throws IOException
    {
        writeString(str, tag);
    }

    public final void write(byte[] data, int tag)
            throws IOException
    {
        writeBytes(data, tag);
    }
}
