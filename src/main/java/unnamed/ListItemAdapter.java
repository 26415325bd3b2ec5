/*
 * Adapts a BrowserCanvas to the Panel callbacks. Each callback forwards to a static BrowserCanvas
 * method together with the browser stored at construction, so commands, painting, refresh and
 * scrolling all act on that one browser.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ListItemAdapter extends Panel
{

    public ListItemAdapter(BrowserCanvas browser, GameScreen2 screen)
    {
        super(screen);
        target = browser;
        // The panel is marked active at construction rather than being left for the caller to
        // activate.
        setActive(true);
    }

    protected final void onCommand(int cmd)
    {
        BrowserCanvas.handleCommand(target, cmd, false, false);
    }

    public final void dispatchCommand(int cmd, boolean param)
    {
        // Same forward as onCommand, except that the last flag passed to handleCommand is true
        // instead of false.
        BrowserCanvas.handleCommand(target, cmd, false, true);
    }

    protected final void paint(Graphics g)
    {
        BrowserCanvas.paintContent(target, g, false);
    }

    public final void updateBounds(boolean flag)
    {
        // touches the current page; throws if it is missing
        target.pages[BrowserCanvas.currentPageIndex(target)].hashCode();
        // Runs only after the page lookup above has succeeded, so a missing page stops the
        // refresh.
        target.refresh();
    }

    public final void onBoundsChanged()
    {
        // Re-applies the browser's own position after the panel bounds change.
        BrowserCanvas.scrollTo(target, target.getPosition());
    }

    private BrowserCanvas target;
}
