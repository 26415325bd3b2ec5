/*
 * Draws a drop-down list of the owner's picture names just below the owner's second region, shows
 * up to three rows, and lets keys move the selection and pick a picture. updateLayout reads the
 * list and current index from ComposeScreen and recomputes the counts and bounds that paint and
 * handleKey use. It therefore has to run again whenever the owner's list or index changes. A
 * selected line wider than its row scrolls sideways as a marquee.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollingListView {
  private ComposeScreen owner;


  private Font font;

  private int padding;

  private int fontHeight;

  private int rowHeight;

  private Rect2 bounds;

  private int itemCount;

  private int visibleCount;

  private int scrollOffset;

  private int selectedIndex;

  private String scrollText;

  private int scrollWidth;

  private int scrollPos;

  ScrollingListView(ComposeScreen owner) {

    this.owner= owner;
    this.font= TextRenderer.listFont;
    this.padding= 2;
    this.fontHeight= font.getHeight();
    // Row height is the font height plus padding above and below; for example, a 14 px font gives
    // 14 + 2*2 = 18.
    this.rowHeight= this.fontHeight + (this.padding << 1);
    this.bounds= new Rect2();
    this.itemCount= 0;
    this.visibleCount= 0;
    this.scrollOffset= 0;
    this.selectedIndex= 0;
    this.scrollText= "";
    this.scrollWidth= 0;
    this.scrollPos= 0;
  }

  public final void updateLayout() {

    if (ComposeScreen.getPictureList(owner) == null) {

      itemCount= 0;
      visibleCount= 0;
      scrollOffset= 0;
      selectedIndex= 0;
    } else {

      itemCount= ComposeScreen.getPictureList(owner).length;
      visibleCount= Math.min(itemCount, 3);
      selectedIndex= ComposeScreen.getPictureIndex(owner);
      // Scrolls only when the selection falls outside the visible window, putting it at the top
      // unless that would leave empty rows. For example, 10 items with index 9 give offset min(9,
      // 7) = 7.
      if (selectedIndex < scrollOffset || selectedIndex > scrollOffset + visibleCount - 1) {
        scrollOffset= Math.min(selectedIndex, itemCount - visibleCount);
      }
    }
    bounds.x= ComposeScreen.getRegions(owner)[1].x;
    bounds.y= ComposeScreen.getRegions(owner)[1].y + ComposeScreen.getRegions(owner)[1].height + 1;
    bounds.width= ComposeScreen.getRegions(owner)[1].width;
    // Height fits the visible rows plus padding at the top and bottom, so an empty list is just
    // 2*padding tall.
    bounds.height= visibleCount * rowHeight + 2 * padding;
  }

  public final void selectNext() {
    updateLayout();
  }

  public final void onKey(int key) {
    handleKey(key);
  }

  /**
   * Key 1 moves up and key 6 moves down, shifting the window one row when the selection leaves it.
   * Key 8 stores the selection in the owner and its draft when it is valid, and then closes the
   * list in every case.
   */
  public final void handleKey(int key) {

    switch (key) {
      case 1:
        if (selectedIndex > 0) {
          selectedIndex--;
          if (selectedIndex < scrollOffset) {
            scrollOffset--;
          }
        }
        break;
      case 6:
        if (selectedIndex < itemCount - 1) {
          selectedIndex++;
          if (selectedIndex > scrollOffset + visibleCount - 1) {
            scrollOffset++;
          }
        }
        break;
      case 8:
        if (ComposeScreen.getPictureList(owner) != null && selectedIndex < ComposeScreen.getPictureList(owner).length) {

          ComposeScreen.setPictureIndex(owner, selectedIndex);
          owner.draft.setPicture(ComposeScreen.getPictureList(owner)[ComposeScreen.getPictureIndex(owner)]);
        }

        ComposeScreen.deactivate(owner, false);
        break;
    }
  }

  public final void paint(Graphics graphics) {

    graphics.setColor(MainCanvas.skin.listBgColor);
    graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

    graphics.setColor(MainCanvas.skin.listBorderColor);
    graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);

    graphics.setColor(MainCanvas.skin.textColor);
    graphics.setFont(font);

    Rect2 savedClip= DrawUtil.captureClip(graphics);
    for (int index= 0; index < itemCount; index++) {
      // Only rows inside the scroll window are drawn, and row is the position within that window.
      if (index >= scrollOffset && index - scrollOffset < visibleCount) {
        if (ComposeScreen.getPictureList(owner) != null && index < ComposeScreen.getPictureList(owner).length) {
          int row= index - scrollOffset;

          String line= new StringBuffer(String.valueOf(index)).append(". ").append(
            ComposeScreen.getPictureList(owner)[index]).toString();


          int textX= bounds.x + (padding << 1);
          // Keeps padding on both sides and leaves 6 px at the right edge, where the scroll track
          // is drawn.
          int textWidth= bounds.width - (padding << 2) - 6;
          int rowH= rowHeight;
          int rowY= bounds.y + row * rowHeight + padding;
          int textY= rowY + padding;

          if (index == selectedIndex) {
            graphics.setColor(MainCanvas.skin.highlightColor);
            graphics.fillRect(bounds.x + padding, rowY, textWidth + 2 * padding, rowH);
            graphics.setClip(textX, rowY, textWidth, rowH);
            graphics.setColor(MainCanvas.skin.highlightTextColor);

            // Resets the marquee whenever the selected line changes, so a new line starts
            // unscrolled.
            if (!line.equals(scrollText)) {
              scrollText= line;
              scrollWidth= font.stringWidth(scrollText);
              scrollPos= 0;
            }

            if (scrollWidth <= textWidth) {
              TextRenderer.drawString(line, textX, textY, 20, graphics);
            } else {

              // marquee: draw the text twice, 50 px apart, shifted by the scroll position
              int offset= -(-scrollPos % (scrollWidth + 50));
              TextRenderer.drawString(scrollText, offset, textY, 20, graphics);
              TextRenderer.drawString(scrollText, offset + scrollWidth + 50, textY, 20, graphics);
              // Resets before subtracting 3 could push scrollPos past Integer.MIN_VALUE.
              if (scrollPos < -2147483548)
                scrollPos= 0;
              // Moves the text 3 px left on each paint, so its speed follows the repaint rate.
              scrollPos -= 3;
            }
          } else {
            graphics.setClip(textX, rowY, textWidth, rowH);
            graphics.setColor(MainCanvas.skin.textColor);
            TextRenderer.drawString(line, textX, textY, 20, graphics);
          }
        }
        // Restores the clip after each visible row so the next row and the scroll track are not
        // cut off.
        DrawUtil.applyClip(savedClip, graphics);
      }
    }

    MainCanvas.drawScrollTrack(selectedIndex, itemCount, visibleCount, bounds.x + bounds.width - 4, bounds.y,
      bounds.height, graphics);
    // Puts the default font back for whatever paints next.
    graphics.setFont(TextRenderer.defaultFont);
  }
}
