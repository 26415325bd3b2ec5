package unnamed;

/**
 * Contract for a screen controller: init wires it to the screen, canvas, engine, stats, events,
 * config and registry it uses. The remaining methods route messages and panels to it, open
 * content, report its state, and switch visibility, mode and skin.
 */
public interface ScreenController {
    void init(GameScreen2 owner, MainCanvas gameCanvas, AppEngine logic, SessionStats account, ScreenEvent uiActions, ServerConfig setting, ResourceRegistry panelConfig);
    int getState();

    boolean handleMessage(BaseComponent message);
    boolean handleScreen(Panel panelLinker);

    void setVisible(boolean visible);
    void openCommand(int w, int h);
    void openText(String text);
    void openUrl(String title);
    void request(int count, long attachedSize, String subtitle);

    void reset();
    void pause();
    void setSilent(boolean enabled);

    void setMode(int mode);
    void applySkin();
}
