package unnamed;

import com.alcatelonetouchx.CanvasPlus;
import javax.microedition.lcdui.Graphics;

/** Shown for a moment so that the screen under the camera preview is drawn again. */
final class RefreshCanvas extends CanvasPlus {
    RefreshCanvas(VideoCapturer capturer) {
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
}
