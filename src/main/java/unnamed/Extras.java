package unnamed;

/**
 * 关于菜单中的附加项 (帮助)
 */
public final class Extras {

    public static void init() {
    }

    public static void open(MainCanvas app) {
        HelpPage.open(app);
    }
}
