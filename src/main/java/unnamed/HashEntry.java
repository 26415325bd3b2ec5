package unnamed;

final class HashEntry {
    int hash;
    Object key;
    Object value;
    HashEntry next;
    int hits;
    int stamp;
}
