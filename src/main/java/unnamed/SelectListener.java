/*
 * Callback that PopupMenu calls with the id of an activated item.
 */
package unnamed;

public interface SelectListener {
    void onSelect(int id);
}
