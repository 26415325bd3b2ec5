// Stand-in for the phone's camera, microphone and AMR speaker (MMAPI capture:// and audio/amr, which MicroEmulator
// lacks): the Player that javax.microedition.media.Manager (stand-in) gives for "capture://image",
// "capture://video", "capture://audio[?encoding=amr]" and for an "audio/amr" stream. Nothing real is captured:
// - camera: getControl("VideoControl"); getSnapshot(type) draws a 160x120 test picture (colour bars, the
//   time of the shot; another size when type asks for one, "&width=80&height=60") and returns it as JPEG when
//   type names jpeg ("encoding=jpeg..."), else as PNG (also for null, the default). No preview is shown: the
//   display methods do nothing.
// - microphone: getControl("RecordControl"); commit() writes to the record stream an AMR-NB file
//   ("#!AMR\n" + one 12.2 kbit/s frame of 32 bytes per 20 ms recorded, zero payload, i.e. near-silence)
//   as long as the time between startRecord and stopRecord (or commit).
// - speaker: an AMR-NB stream plays silently for as long as its frames last (20 ms each); at its end the
//   player is PREFETCHED again with the media time at the duration.
// Player events are not sent to listeners.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class Capture implements Player, VideoControl, RecordControl {
    static final int WIDTH = 160;
    static final int HEIGHT = 120;

    private final String locator;
    private final boolean audio;
    private int state = UNREALIZED;
    private OutputStream recordStream;
    private long recordStart = -1;
    private long recorded;
    private long duration = TIME_UNKNOWN;
    private long played;
    private long playStart;

    public Capture(String locator) throws MediaException {
        String device = locator.substring("capture://".length());
        if (device.indexOf('?') != -1) {
            device = device.substring(0, device.indexOf('?'));
        }
        if (!device.equals("audio") && !device.equals("video") && !device.equals("image")) {
            throw new MediaException("no capture device " + locator);
        }
        this.locator = locator;
        this.audio = device.equals("audio");
    }

    /** The speaker: plays an AMR-NB stream ("#!AMR\n" and frames whose size follows from their header byte). */
    public Capture(InputStream amr) throws IOException {
        this.locator = "audio/amr";
        this.audio = true;
        int[] sizes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
        long frames = 0;
        amr.skip(6);
        for (int b; (b = amr.read()) != -1; frames++) {
            amr.skip(sizes[(b >> 3) & 15] - 1);
        }
        duration = frames * 20000;
    }

    // Player

    public void realize() throws MediaException {
        checkOpen();
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        if (duration != TIME_UNKNOWN) {
            playStart = System.currentTimeMillis();
            final long start = playStart;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep((duration - played) / 1000);
                    } catch (InterruptedException e) {
                    }
                    synchronized (Capture.this) {
                        if (state == STARTED && playStart == start) {
                            played = duration;
                            state = PREFETCHED;
                        }
                    }
                }
            }, "amr-player");
            t.setDaemon(true);
            t.start();
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            played = getMediaTime();
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture has no media time to set");
    }

    public synchronized long getMediaTime() {
        if (duration == TIME_UNKNOWN) {
            return TIME_UNKNOWN;
        }
        return state == STARTED ? Math.min(duration, played + (System.currentTimeMillis() - playStart) * 1000) : played;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return audio ? "audio/amr" : "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        String name = type.substring(type.lastIndexOf('.') + 1);
        return duration == TIME_UNKNOWN && (audio ? name.equals("RecordControl") : name.equals("VideoControl")) ? this : null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed: " + locator);
        }
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public int getSourceWidth() {
        return WIDTH;
    }

    public int getSourceHeight() {
        return HEIGHT;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        int w = size(imageType, "width=", WIDTH);
        int h = size(imageType, "height=", HEIGHT);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * w / bars.length, 0, w / bars.length + 1, h * 2 / 3);
        }
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.setColor(Color.WHITE);
        if (h < HEIGHT) {
            // a small picture (as for a video frame) carries only the time
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
            g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 3, h - 5);
        } else {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            g.drawString("KQQ camera", 6, h * 2 / 3 + 16);
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 6, h * 2 / 3 + 33);
        }
        g.dispose();
        boolean jpeg = imageType != null && imageType.toLowerCase().indexOf("jpeg") != -1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, jpeg ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    /** The width= or height= parameter of a snapshot type ("encoding=jpeg&width=80&height=60"), else dflt. */
    private static int size(String imageType, String key, int dflt) {
        int at = imageType == null ? -1 : imageType.indexOf(key);
        if (at < 0) {
            return dflt;
        }
        int end = imageType.indexOf('&', at);
        return Integer.parseInt(imageType.substring(at + key.length(), end < 0 ? imageType.length() : end));
    }

    // RecordControl

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        if (recordStart < 0) {
            recordStart = System.currentTimeMillis();
        }
    }

    public void stopRecord() {
        if (recordStart >= 0) {
            recorded += System.currentTimeMillis() - recordStart;
            recordStart = -1;
        }
    }

    public void commit() throws IOException {
        stopRecord();
        if (recordStream == null) {
            throw new IllegalStateException("no record stream set");
        }
        recordStream.write("#!AMR\n".getBytes("US-ASCII"));
        byte[] frame = new byte[32];
        frame[0] = 0x3C; // frame type 7 (12.2 kbit/s), quality bit set
        for (long t = 0; t < recorded; t += 20) {
            recordStream.write(frame);
        }
        recorded = 0;
    }
}
