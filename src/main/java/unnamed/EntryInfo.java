package unnamed;

/**
 * 浏览记录的滚动位置
 */
public class EntryInfo {
    public int first;
    public int second;
}
