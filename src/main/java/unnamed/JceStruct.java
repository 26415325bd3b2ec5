package unnamed;

import java.io.EOFException;
import java.io.IOException;

public abstract class JceStruct {

    public JceStruct() {}

    public String getClassName()
    {
        return "com.qq.taf.jce.JceStruct";
    }

    public abstract void writeTo(TlvWriter writer) throws IOException;

    public abstract void readFrom(DataInputReader reader)
            throws EOFException;

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        return stringbuffer.toString();
    }
}
