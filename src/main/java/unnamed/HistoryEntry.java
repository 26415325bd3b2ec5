package unnamed;

import java.util.Vector;

/**
 * 浏览历史的一项: 地址、POST 数据、位置
 */
public class HistoryEntry {
    public String name;
    public byte[] data;
    public EntryInfo info = new EntryInfo();
    public int index;
    public Vector extra;
}
