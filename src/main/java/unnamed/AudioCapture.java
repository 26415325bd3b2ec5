package unnamed;

import javax.microedition.media.Player;

/** Voice recorder of the chat screen (MainCanvas.sessionTimer): records up to
 * the given time on an AudioRecordThread and hands the AMR data to the chat. */
public final class AudioCapture {
    public Player player;
    public boolean failed;
    private boolean recording;
    private byte[] recordedData;
    private AudioRecordThread thread;
    private MainCanvas app;

    public AudioCapture(MainCanvas app) {
        this.app = app;
    }

    public final void start(long durationMillis) {
        if (this.recording) {
            return;
        }
        this.recordedData = null;
        this.thread = new AudioRecordThread(this, durationMillis);
        this.thread.start();
    }

    /** Ends the recording early; the data recorded so far is delivered. */
    public final void stop() {
        AudioRecordThread current = this.thread;
        if (current != null) {
            synchronized (current) {
                current.notify();
            }
        }
    }

    public final void reset() {
        this.stop();
        this.recordedData = null;
    }

    public final boolean isRunning() {
        return this.recording;
    }

    public final void setRecording(boolean recording) {
        this.recording = recording;
    }

    public final void setFailed(boolean failed) {
        this.failed = failed;
    }

    public final void setPlayer(Player player) {
        this.player = player;
    }

    public final void setRecordedData(byte[] data) {
        this.recordedData = data;
    }

    public final byte[] getRecordedData() {
        return this.recordedData;
    }

    public final void notifyListener(int code, byte[] data) {
        if (this.app.chatList != null) {
            this.app.chatList.onDataReceived(code, data);
        }
    }

    public final void notifyListener(int code, String text) {
        if (this.app.chatList != null) {
            this.app.chatList.handleErrorCode(code);
        }
    }
}
