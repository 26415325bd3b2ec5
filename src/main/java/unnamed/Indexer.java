package unnamed;

/**
 * Contract for objects that report the index of another object and expose a long sort key.
 */
public interface Indexer {
    int indexOf(Object objToFind);

    long getSortKey();
}
