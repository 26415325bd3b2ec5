/*
 * Shows a full-screen preview of image bytes obtained through a VideoCapturer, with at most one
 * static instance at a time. open builds a new instance, shows it on the host and starts capture
 * into its bounds. The capturer calls back onBytes with message 2: the bytes are decoded, shrunk
 * to fit between the 24-pixel top and bottom bars when enough memory is free, and the screen is
 * marked loaded. onString handles failures by showing an error and then either pausing the host or
 * falling back to a placeholder image. Keys act differently before loading (request a capture
 * pause, or dismiss) and after it (menu or callback).
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;
import com.tencent.kqq2006.SoftKeys;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PicPreviewScreen extends Panel implements PayloadListener {
    private static String errOutOfMemory = QqStringTable.getString(326);
    private static String errLoad = QqStringTable.getString(327);
    private static String errDecode = QqStringTable.getString(328);
    /**
     * Used as the message id for errors caught while decoding or scaling; onString maps it to a
     * fixed low-memory text.
     */
    private static int lastErrorCode = -1;
    private MainCanvas owner = null;
    /**
     * When null, paint shows the caption and hint bar and the left key reports onFailure. When
     * set, the left key shows this menu instead.
     */
    private PopupMenu cursor = null;
    /**
     * Switches paint and key handling from waiting mode to preview mode. It becomes true after a
     * successful onBytes or after the fallback in onString.
     */
    private boolean loaded = false;
    private byte[] imageBytes;
    private Image image;
    private VideoCapturer loader = null;
    private Callback listener;
    private String caption;
    private String hint;
    private boolean active;
    /**
     * Replaced by a new object on each open and cleared to null by reset, after which the static
     * accessors return defaults.
     */
    private static PicPreviewScreen instance = null;
    /**
     * Set when select asks the capturer to pause, and cleared by onBytes or onString, so repeated
     * presses are ignored until a reply arrives.
     */
    private boolean busy = false;

    private PicPreviewScreen(GameScreen2 host, MainCanvas gameCanvas) {
        super(host);
        this.owner = gameCanvas;
        this.loader = new VideoCapturer(host, this);
    }

    /**
     * Restarts capture: it stops the capturer, returns the screen to waiting mode by clearing
     * loaded, and starts capture again into the same bounds.
     */
    public static void close() {
        if (instance != null) {
            instance.loader.stopCapture();
            instance.loaded = false;
            instance.active = true;
            instance.loader.startCapture(instance.bounds);
        }
    }

    public static PicPreviewScreen open(MainCanvas gameCanvas, PopupMenu cursor, String title, String hint, Callback listener) {
        // The instance is always new, so active is still false and the block below always runs.
        instance = new PicPreviewScreen(gameCanvas.gameCanvas, gameCanvas);
        PicPreviewScreen r = instance;
        if (!r.active) {
            r.active = true;
            r.cursor = null;
            r.caption = title;
            r.hint = hint;
            r.listener = listener;
            r.host.showPanel(r, true);
            r.loader.startCapture(r.bounds);
        }
        return instance;
    }

    /**
     * Hides the host before tearing down; calling reset alone releases the state without hiding
     * anything.
     */
    public static void dismiss() {
        if (instance != null) { instance.host.hide(); }
        reset();
    }

    /**
     * Stops the capturer and drops the image references and the static instance. Later static
     * calls then find nothing and do nothing.
     */
    public static void reset() {
        if (instance != null) {
            instance.active = false;
            instance.cursor = null;
            instance.caption = null;
            instance.hint = null;
            instance.listener = null;
            instance.loaded = false;
            if (instance.loader != null) {
                instance.loader.stopCapture();
                instance.loader = null;
            }
            instance.imageBytes = null;
            instance.image = null;
            instance = null;
        }
    }

    public static boolean isLoaded() {
        if (instance != null) { return instance.loaded; }
        return false;
    }

    public final void paint(Graphics g) {
        // While the message box is up, it takes over the screen above the 24-pixel bottom bar.
        if (ScrollTextPanel.isShown()) {
            this.owner.messageBox.paint(this.bounds.height - 24, g);
            MainCanvas.drawTextBar(this.bounds, this.owner.messageBox.getTitle(), this.owner.messageBox.getHint(), g);
            return;
        }
        g.setColor(MainCanvas.skin.screenBackground);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        if (this.loaded) {
            this.owner.drawLabel(QqStringTable.getString(329), MainCanvas.modeSelect, g);
            if (this.image != null) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centred in the area between the
                // bars. With a height of 320, y = 24 + (320 − 48) / 2 = 160.
                g.drawImage(this.image, this.bounds.width / 2, 24 + ((this.bounds.height - 24) - 24) / 2, 3);
            } else {
                // Placeholder drawn when loading finished without a decodable image. Anchor 20 is
                // TOP|LEFT, just below the top bar.
                g.drawImage(ImageCache.loadImage("/nofile.png"), 2, 26, 20);
            }
            if (this.cursor == null) {
                MainCanvas.drawTextBar(this.bounds, this.caption == null ? "" : this.caption, this.hint == null ? "" : this.hint, g);
                return;
            }
            if (this.cursor.isVisible()) {
                // The menu is drawn flush against the bottom edge of the screen.
                this.cursor.paintAt(0, this.bounds.height - this.cursor.getHeight(), g);
                MainCanvas.drawTextBar(this.bounds, QqStringTable.getString(218), QqStringTable.getString(238), g);
                return;
            }
            MainCanvas.drawTextBar(this.bounds, QqStringTable.getString(30), this.hint == null ? "" : this.hint, g);
            return;
        }
        // Waiting mode: nothing has been delivered yet.
        this.owner.drawLabel(QqStringTable.getString(330), 0, g);
        MainCanvas.drawTextBar(this.bounds, QqStringTable.getString(330), QqStringTable.getString(1), g);
    }

    protected final void onCommand(int keyCode) {
        // A game action of 8 is Canvas.FIRE, treated the same as the left soft key below.
        int act = this.host.getGameAction(keyCode);
        if (ScrollTextPanel.isShown()) {
            this.owner.messageBox.handleKey(keyCode);
        } else if (this.loaded) {
            // The visible menu gets the action first, and the same key then still goes through the
            // soft-key checks below.
            if (this.cursor != null && this.cursor.isVisible()) { this.cursor.handleKey(act); }
            if (keyCode == SoftKeys.leftKey() || act == 8) {
                if (this.cursor != null) {
                    this.cursor.setVisible(true);
                } else if (this.listener != null) {
                    this.listener.onFailure(this);
                }
            } else if (keyCode == SoftKeys.rightKey() && this.listener != null) {
                this.listener.onCancel(this);
            }
        } else if (keyCode == SoftKeys.leftKey() || act == 8) {
            // Only the first press before a reply reaches the capturer; busy blocks the rest.
            if (!this.busy) {
                this.busy = true;
                this.loader.pauseDisplay();
            }
        } else if (keyCode == SoftKeys.rightKey() || keyCode == SoftKeys.okKey()) {
            // After this, instance is null, but the repaint below still goes through this object's
            // host.
            dismiss();
        }
        ((CanvasPlus) this.host).repaint();
    }

    public final void onBytes(int msgId, byte[] data) {
        // Only message 2 is handled, but busy is cleared for any id.
        switch (msgId) {
            case 2:
                this.imageBytes = data;
                // Null or empty bytes skip decoding, yet loaded still becomes true, so paint shows
                // the placeholder.
                if (this.imageBytes != null && this.imageBytes.length > 0) {
                    try {
                        // Frees memory before the full-size decode, which is the largest
                        // allocation here.
                        this.owner.resetController();
                        System.gc();
                        this.image = Image.createImage(this.imageBytes, 0, this.imageBytes.length);
                    } catch (OutOfMemoryError e) {
                        // Id 104 maps to the decode-error text. The break skips loaded, and
                        // onString then sets the fallback because bytes exist.
                        onString(104, "Create Pic Error");
                        break;
                    } catch (Throwable th) {
                        onString(lastErrorCode, th.toString());
                        break;
                    }
                    try {
                        // scale the image down to the preview area only when enough memory is free
                        long freeMemory = Runtime.getRuntime().freeMemory();
                        int w = this.image.getWidth();
                        int h = this.image.getHeight();
                        int maxW = this.bounds.width;
                        int maxH = (this.bounds.height - 24) - 24;
                        // Scales only if free memory exceeds 100000 plus eight times the area's
                        // pixel count. For a 240×272 area that is 100000 + 65280 × 8 = 622240
                        // bytes.
                        if (freeMemory > 100000 + (maxW * maxH << 2 << 1)) {
                            // Width is fitted first, keeping the aspect ratio. With a 240×272
                            // area, a 480×640 image becomes 240×320, and then the check below
                            // makes it 204×272.
                            if (w > maxW) { this.image = DrawUtil.scaleImage(this.image, maxW, (this.image.getHeight() * maxW) / this.image.getWidth()); }
                            System.gc();
                            if (this.image.getHeight() > maxH) { this.image = DrawUtil.scaleImage(this.image, (this.image.getWidth() * maxH) / this.image.getHeight(), maxH); }
                        }
                    } catch (Exception e2) {
                        onString(lastErrorCode, e2.toString());
                        break;
                    }
                }
                this.loaded = true;
                ((CanvasPlus) this.host).repaint();
                break;
        }
        this.busy = false;
    }

    /**
     * Ids 102, 103, 104 and lastErrorCode each show their own text. Any other id shows nothing but
     * still goes through the fallback below.
     */
    public final void onString(int msgId, String text) {
        this.busy = false;
        if (msgId == 102) {
            this.owner.showInfo(errOutOfMemory, 3);
        } else if (msgId == 103) {
            this.owner.showInfo(errLoad, 3);
        } else if (msgId == 104) {
            this.owner.showInfo(errDecode, 3);
        } else if (msgId == lastErrorCode) {
            this.owner.showInfo("内存不足，预览图片失败!", 3);
        }
        // Without bytes the host is paused. With bytes the preview falls back to the placeholder
        // in loaded mode.
        if (this.imageBytes == null || this.imageBytes.length <= 0) {
            this.host.pause();
        } else {
            this.image = null;
            this.loaded = true;
        }
        this.owner.setStatus("", 0L);
    }

    public static byte[] getImageBytes() {
        // Returns the raw bytes of the current instance, or null when there is none.
        if (instance != null) { return instance.imageBytes; }
        return null;
    }
}
