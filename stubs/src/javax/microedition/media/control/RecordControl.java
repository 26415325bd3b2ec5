/*
 * Stand-in for the MMAPI (JSR-135) interface javax.microedition.media.control.RecordControl,
 * which no registry serves for MicroEmulator. Only the members that KQQ calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.MediaException;

public interface RecordControl extends javax.microedition.media.Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
