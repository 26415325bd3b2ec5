package unnamed;

/**
 * Package-private holder of a kind byte, two string arrays and an enabled flag that starts true.
 */
final class ListState {
    byte kind = 0;
    String[] itemsA = null;
    String[] itemsB = null;
    boolean enabled = true;

    ListState(TableGroup g) {
    }
}
