package unnamed;

final class NoOpListener implements ScreenController {
    NoOpListener(MainCanvas canvas) {
    }

    public final int getState() {
        return 0;
    }

    public final void start(GameScreen2 screen, MainCanvas mainCanvas, AppEngine engine, SessionStats stats, ScreenEvent event, ServerConfig config, ResourceRegistry registry) {
    }

    public final boolean handleMessage(BaseComponent component) {
        return false;
    }

    public final void setVisible(boolean value) {
    }

    public final void setSize(int width, int height) {
    }

    public final void showText(String text) {
    }

    public final void showTitle(String text) {
    }

    public final void showEvent(int type, long time, String text) {
    }

    public final void pause() {
    }

    public final void stop() {
    }

    public final boolean handleScreen(Panel panel) {
        return false;
    }

    public final void setMode(int mode) {
    }

    public final void setEnabled(boolean enabled) {
    }
}
