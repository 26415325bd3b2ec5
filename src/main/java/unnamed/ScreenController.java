package unnamed;

public interface ScreenController {
    void start(GameScreen2 owner, MainCanvas gameCanvas, AppEngine logic, SessionStats account, ScreenEvent uiActions, ServerConfig setting, ResourceRegistry panelConfig);
    int getState();

    boolean handleMessage(BaseComponent message);
    boolean handleScreen(Panel panelLinker);

    void setVisible(boolean visible);
    void setSize(int w, int h);
    void showText(String text);
    void showTitle(String title);
    void showEvent(int count, long attachedSize, String subtitle);

    void stop();
    void pause();
    void setEnabled(boolean enabled);

    void setMode(int mode);
}
