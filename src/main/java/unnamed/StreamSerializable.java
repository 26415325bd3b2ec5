package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implementations must read fields back in the order they were written.
 */
public interface StreamSerializable {
    public void writeTo(DataOutputStream os) throws IOException;
    public void readFrom(DataInputStream is) throws IOException;
}
