package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/** Takes one snapshot from the camera preview and hands it to the capturer. */
final class CaptureThread extends Thread {
    private VideoCapturer capturer;

    CaptureThread(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public final void run() {
        try {
            VideoControl control = VideoCapturer.getVideoControl(this.capturer);
            if (control == null) {
                this.capturer.reportError(102, "");
                return;
            }
            byte[] data = control.getSnapshot(VideoCapturer.getEncoding(this.capturer));
            this.capturer.stopCapture();
            this.capturer.onBytes(2, data);
        } catch (MediaException e) {
            this.capturer.reportError(102, "MediaException");
        } catch (SecurityException e) {
            this.capturer.reportError(103, "SecurityException");
        } catch (OutOfMemoryError e) {
            this.capturer.reportError(104, "Out of Memory");
        } catch (Exception e) {
            this.capturer.reportError(102, e.toString());
        }
    }
}
