/*
 * holds two shared colour tables of eight and eleven entries, which the static setters overwrite
 * in argument order; the arrays keep their identity, so code holding them sees new values
 */
package unnamed;

public final class SettingsScreen extends TreeNode
{
    // 输入框 (激活/普通) 与设置界面的配色
    static final int[] buttonColors = new int[8];
    static final int[] colors = new int[11];

    public static void setButtonColors(int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7)
    {
        int[] c = { c0, c1, c2, c3, c4, c5, c6, c7 };
        System.arraycopy(c, 0, buttonColors, 0, c.length);
    }

    public static void setColors(int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7, int c8, int c9, int c10)
    {
        int[] c = { c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10 };
        System.arraycopy(c, 0, colors, 0, c.length);
    }
}
