/*
 * Shows a camera viewfinder on a GameScreen2 canvas through an MMAPI Player and passes results to
 * a PayloadListener. startCapture() creates and sizes the player once, then starts playback;
 * stopCapture() and releasePlayer() close it, and pauseDisplay() hides the video and starts a
 * CaptureThread on this object. Errors reach the listener's onString with code 102 for media, I/O
 * or other failures, 103 when capture is unsupported or refused for security, and 104 for out of
 * memory. On platform 2 the screen is swapped out and back after changes so it redraws.
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;
import com.tencent.kqq2006.SoftKeys;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCapturer implements PlayerListener, PayloadListener {
    /**
     * Displayed video size, 160 by 120 until startCapture fits the source into an area.
     */
    private int width = 160;
    private int height = 120;
    private Player player = null;
    private VideoControl videoControl = null;
    private boolean playing = false;
    private GameScreen2 display;
    private PayloadListener listener;
    /**
     * Temporary screen that is shown and immediately replaced by the display to force a redraw.
     */
    private CanvasPlus captureCanvas = new RefreshCanvas(this);
    /**
     * The jpeg entry of video.snapshot.encodings, or null when the property is missing or has no
     * such entry.
     */
    private String encoding = "";

    public VideoCapturer(GameScreen2 display, PayloadListener listener) {
        this.display = display;
        this.listener = listener;
        // For example, from "encoding=png encoding=jpeg&quality=80" the text from encoding=jpeg to
        // the end is kept and trimmed; a later encoding= entry would end it.
        String property = System.getProperty("video.snapshot.encodings");
        int jpegIndex;
        if (property != null && (jpegIndex = property.indexOf("encoding=jpeg")) != -1) {
            int nextIndex;
            if ((nextIndex = property.indexOf("encoding=", jpegIndex + 1)) != -1) {
                this.encoding = property.substring(jpegIndex, nextIndex);
            } else {
                this.encoding = property.substring(jpegIndex, property.length());
            }

            this.encoding = this.encoding.trim();
        } else {
            this.encoding = null;
        }

    }

    /**
     * Passes captured bytes straight to the listener, while onString ignores text results.
     */
    public final void onBytes(int type, byte[] data) {
        this.listener.onBytes(type, data);
    }

    public final void onString(int type, String text) {
    }

    /**
     * Player events are not acted on.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public final void reportError(int code, String message) {
        this.listener.onString(code, message);
    }

    public final void startCapture(Rect2 area) {
        if (this.player == null) {
            try {
                String supported;
                if ((supported = System.getProperty("supports.video.capture")) != null && supported.equals("true")) {
                    this.player = Manager.createPlayer(SoftKeys.getPlatformId() == 1 ? "capture://image" : "capture://video");
                    this.player.realize();
                    if ((this.videoControl = (VideoControl) ((Controllable) this.player).getControl("VideoControl")) == null) {
                        this.reportError(102, "");
                        this.releasePlayer();
                    } else {
                        // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video straight
                        // onto the display canvas.
                        this.videoControl.initDisplayMode(1, this.display);
                        int sourceWidth = this.videoControl.getSourceWidth();
                        int sourceHeight = this.videoControl.getSourceHeight();
                        int maxWidth = area.width;
                        int maxHeight = area.height;
                        // The width is capped to the area first; for example, a 320x240 source in
                        // a 176x200 area gives 176x132, centred 34 pixels down.
                        int fitWidth = sourceWidth;
                        if (sourceWidth > maxWidth) {
                            fitWidth = maxWidth;
                        }

                        // Scale to fit the area while keeping the source aspect ratio
                        if (fitWidth * sourceHeight / sourceWidth > maxHeight) {
                            // When the capped width still makes the image too tall, the height is
                            // capped instead; a 320x240 source in a 200x100 area gives 133x100.
                            int fitHeight = sourceHeight;
                            if (sourceHeight > maxHeight) {
                                fitHeight = maxHeight;
                            }

                            this.width = fitHeight * sourceWidth / sourceHeight;
                            this.height = fitHeight;
                        } else {
                            this.height = fitWidth * sourceHeight / sourceWidth;
                            this.width = fitWidth;
                        }

                        int left = area.x + (area.width - this.width) / 2;
                        int top = area.y + (area.height - this.height) / 2;
                        this.videoControl.setDisplayLocation(left, top);
                        this.videoControl.setDisplaySize(this.width, this.height);
                    }
                } else {
                    this.reportError(103, "不支持相机");
                }
            } catch (IOException e) {
                this.releasePlayer();
                this.reportError(102, "IO Exception");
            } catch (MediaException e) {
                this.releasePlayer();
                this.reportError(102, "MediaException");
            } catch (SecurityException e) {
                this.releasePlayer();
                this.reportError(103, "SecurityException");
            } catch (OutOfMemoryError e) {
                this.releasePlayer();
                this.reportError(104, "Out of Memory");
            } catch (Exception e) {
                this.releasePlayer();
                this.reportError(102, e.toString());
            }
        }

        // Starts playback once per player. A failure here reports the error but keeps the player,
        // and playing stays false, so a later call tries again.
        if (this.player != null && !this.playing) {
            try {
                this.videoControl.setVisible(true);
                this.player.prefetch();
                this.player.start();
                this.playing = true;
                // The redraw swap is skipped when the platform string contains the excluded model
                // name.
                if (SoftKeys.getPlatformId() == 2 && SoftKeys.getPlatform().toLowerCase().indexOf("g502") == -1) {
                    // Switch displays briefly to force the screen to redraw
                    this.display.e().setCurrent(this.captureCanvas);
                    this.display.e().setCurrent(this.display);
                }

                ((CanvasPlus) this.display).repaint();
            } catch (MediaException e) {
                this.reportError(102, "MediaException when start");
            } catch (OutOfMemoryError e) {
                this.reportError(104, "Out of memory when start");
            } catch (SecurityException e) {
                this.reportError(102, "SecurityException when start");
            }

        }
    }

    /**
     * Closes and drops the player and control after a failed setup, then forces a redraw whether
     * or not close succeeded.
     */
    private void releasePlayer() {
        try {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }

            this.videoControl = null;
        } catch (Exception e) {
            this.reportError(102, "关闭失败");
        }

        if (SoftKeys.getPlatformId() == 2) {
            this.display.e().setCurrent(this.captureCanvas);
            this.display.e().setCurrent(this.display);
        }

        ((CanvasPlus) this.display).repaint();
    }

    /**
     * Leaves the player alone unless playback is running. playing is cleared even when stop or
     * close throws, and the screen is redrawn in every case.
     */
    public final void stopCapture() {
        if (this.player != null && this.playing) {
            try {
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                }

                this.player.stop();
                this.player.close();
                this.player = null;
                this.videoControl = null;
            } catch (MediaException e) {
            }

            this.playing = false;
        }

        if (SoftKeys.getPlatformId() == 2) {
            this.display.e().setCurrent(this.captureCanvas);
            this.display.e().setCurrent(this.display);
        }

        ((CanvasPlus) this.display).repaint();
    }

    /**
     * The player and its control are set and cleared together, so the control exists whenever the
     * player does.
     */
    public final void pauseDisplay() {
        if (this.player != null) {
            this.videoControl.setVisible(false);
            CaptureThread thread;
            (thread = new CaptureThread(this)).start();
        }
    }

    /**
     * Let classes in the package read the private control and encoding; getEncoding returns null
     * when no jpeg encoding was found.
     */
    static VideoControl getVideoControl(VideoCapturer capturer) {
        return capturer.videoControl;
    }

    static String getEncoding(VideoCapturer capturer) {
        return capturer.encoding;
    }
}
