package unnamed;

public interface ElementComparator {
    int compare(Object o1, Object o2);
}
