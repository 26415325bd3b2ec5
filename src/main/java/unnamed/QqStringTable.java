package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 界面文字表: 从资源 /strings.txt 读入 (UTF-8, 每行 "编号<TAB>文字", "\n" 表示换行)。
 * 格式化文字中的 {0}、{1}… 由参数替换。
 */
public final class QqStringTable {
    private static Hashtable table = null;

    private QqStringTable() {
    }

    private static synchronized void load() {
        if (table != null) {
            return;
        }
        table = new Hashtable();
        try {
            InputStream in = QqStringTable.class.getResourceAsStream("/strings.txt");
            if (in == null) {
                return;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == -1 || c == '\n') {
                    addLine(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addLine(String line) {
        int tab = line.indexOf('\t');
        if (tab <= 0) {
            return;
        }
        try {
            int id = Integer.parseInt(line.substring(0, tab).trim());
            String text = line.substring(tab + 1);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\\' && i + 1 < text.length()) {
                    char next = text.charAt(++i);
                    sb.append(next == 'n' ? '\n' : next);
                } else {
                    sb.append(ch);
                }
            }
            table.put(new Integer(id), sb.toString());
        } catch (NumberFormatException e) {
        }
    }

    public static String getString(int id) {
        load();
        String s = (String) table.get(new Integer(id));
        return s == null ? "" : s;
    }

    public static String get(int id) {
        return getString(id);
    }

    public static String getString(int id, String[] args) {
        String s = getString(id);
        for (int i = 0; args != null && i < args.length; i++) {
            s = TextUtil.replaceAll(s, "{" + i + "}", args[i] == null ? "" : args[i]);
        }
        return s;
    }

    public static String getFormatted(int id, String[] args) {
        return getString(id, args);
    }

    public static String format(int id, String[] args) {
        return getString(id, args);
    }
}
