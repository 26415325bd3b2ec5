/*
 * Implements ScreenController with a constructor that ignores its canvas and methods that do
 * nothing, where getState returns 0 and handleMessage and handleScreen return false, so callers
 * can use it where no real controller applies.
 */
package unnamed;

final class NoOpListener implements ScreenController {
    NoOpListener(MainCanvas canvas) {
    }

    public final int getState() {
        return 0;
    }

    public final void init(GameScreen2 screen, MainCanvas mainCanvas, AppEngine engine, SessionStats stats, ScreenEvent event, ServerConfig config, ResourceRegistry registry) {
    }

    public final boolean handleMessage(BaseComponent component) {
        return false;
    }

    public final void setVisible(boolean value) {
    }

    public final void openCommand(int width, int height) {
    }

    public final void openText(String text) {
    }

    public final void openUrl(String text) {
    }

    public final void request(int type, long time, String text) {
    }

    public final void pause() {
    }

    public final void reset() {
    }

    public final boolean handleScreen(Panel panel) {
        return false;
    }

    public final void setMode(int mode) {
    }

    public final void setSilent(boolean enabled) {
    }

    public final void applySkin() {
    }
}
