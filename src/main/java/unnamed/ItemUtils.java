package unnamed;

import java.util.Vector;

public final class ItemUtils {

    // insertion sort of channel items in list order (type, state, then id)
    public static void sort(Vector items) {
        if (items == null) {
            return;
        }
        ElementComparator comparator = ItemStore.getComparator();
        int size = items.size();
        for (int i = 1; i < size; i++) {
            Object item = items.elementAt(i);
            int j = i - 1;
            while (j >= 0 && comparator.compare(items.elementAt(j), item) > 0) {
                j--;
            }
            if (j + 1 != i) {
                items.removeElementAt(i);
                items.insertElementAt(item, j + 1);
            }
        }
    }
}
