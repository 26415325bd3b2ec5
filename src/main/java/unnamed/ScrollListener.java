/*
 * Callback that receives a new width and height through onSize.
 */
package unnamed;

public interface ScrollListener {

    void onSize(int width, int height);
}
