/*
 * Drives a portal start page in four bands: a top strip with a title, a ticker bar that rotates
 * text items, a grid or list of entries, and a search bar above the 24-pixel bottom bar. A splash
 * image or logo is shown first. The state field records which band has focus (search bar, entries
 * or ticker). onCommand changes that focus, and paint reads it each frame to pick highlights and
 * to step both the ticker marquee and the search-hint rotation, so speed depends on frame rate.
 * updateLayout builds the rectangles that setViewMode turns into cell sizes, which paintGrid,
 * paintList and the key handlers all share. ResourceRegistry groups 3 (hints), 6 (entries), 7
 * (ticker) and 9 (splash) feed the page; updateBounds loads them and sets ready, and onShow clears
 * them.
 */
package unnamed;

import com.tencent.kqq2006.SoftKeys;
import com.tencent.kqq2006.stats.Stats;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// Start page: search bar, rotating hint ticker and a grid or list of entries.

public final class SearchScreen extends Panel implements ChatListener, SelectListener, CommandListener {
  // Constants
  private static final int okId = ScrollTextPanel.nextId();
  /**
   * okId (above) and exitId tag the store-reset alert and the exit alert; onFailure and onCancel
   * compare the message box selection against them to know which alert was answered.
   */
  private static final int exitId = ScrollTextPanel.nextId();
  private static final int fontHeight = TextRenderer.font.getHeight();
  /**
   * Height of the search button box: font height plus 2 pixels above and below.
   */
  private static final int boxHeight = fontHeight + 4;
  /**
   * Label width plus 3 pixels on each side; the label is drawn at btnX + 3 to match.
   */
  private static final int searchButtonWidth = TextRenderer.font.stringWidth("搜索") + 6;
  /**
   * Record key under which the view mode is saved; the constructor reads it and every setViewMode
   * call writes it.
   */
  private static int prefKey = AppConfig.defaultPrefKey;
  /**
   * columns and rows are static, so setViewMode's last values are shared by every instance.
   */
  private static int columns = 3;
  private static int rows = 4;
  // QqStringTable
  private final String titleText = QqStringTable.getString(422);
  /**
   * Labels are looked up once per instance by string-table index.
   */
  private final String hintText = QqStringTable.getString(423);
  private final String searchLabel = QqStringTable.getString(424);
  private final String pasteLabel = QqStringTable.getString(425);
  private final String clearLabel = QqStringTable.getString(426);
  /**
   * Soft-key labels drawn in the bottom bar whenever the main menu is closed.
   */
  private final String loadingLabel = QqStringTable.getString(30);
  private final String loadingHint = QqStringTable.getString(3);
  // App reference
  private MainCanvas app;
  // UI components
  private int textHeight;
  /**
   * Rebuilt from the panel bounds by updateLayout; gridRect must exist before setViewMode runs
   * because it divides gridRect.
   */
  private Rect2 searchBarRect;
  private Rect2 textFieldRect = new Rect2();
  private Rect2 gridRect;
  private Rect2 titleRect;
  private Rect2 topBarRect;
  /**
   * Set only when the user confirms the text box. While false, paint replaces keyword with the
   * current hint every frame, so Fire searches for the visible hint; Fire on the search bar clears
   * it again.
   */
  private boolean inputEntered = false;
  private TextBox inputBox = null;
  /**
   * Types 4 and 2 are the MIDP OK and BACK command types; the last argument is priority.
   */
  private Command cmdOk = new Command(QqStringTable.getString(0), 4, 1);
  private Command cmdCancel = new Command(QqStringTable.getString(1), 2, 2);
  private Command cmdPaste = new Command(QqStringTable.getString(35), 4, 2);
  private PopupMenu mainMenu;
  private PopupMenu subMenu;
  /**
   * Frames of splash still owed; each splash paint decrements it, and the splash only ends once it
   * is at or below zero and app.splashShown is true.
   */
  private int splashTimer = 30;
  private int state = 1;           // 0=search bar, 1=grid, 2=hint ticker
  private String keyword = "";
  /**
   * Absolute index into group 6, not relative to the scrolled page.
   */
  private int selectedIndex = 0;
  /**
   * Replaced in the constructor by the saved value; setViewMode turns any value other than 10, 11
   * or 12 into 10.
   */
  private int viewMode = 0;        // 10=grid, 11=two columns, 12=list
  private int animTick = 0;
  // Grid mode
  private int thumbHeight = 0;
  /**
   * First visible row; the first visible entry is scrollRow * columns.
   */
  private int scrollRow = 0;
  private int cellWidth;
  private int rowHeight;
  /**
   * Rows that fit in gridRect, which can be fewer than rows when cells need more height.
   */
  private int visibleRows = 0;
  private Image defaultIcon;
  private String defaultText;
  // Ticker marquee
  private int scrollStep = 2;
  /**
   * scrollStep is horizontal pixels per frame for wide ticker text; scrollSpeed is vertical pixels
   * per frame for the slide in and out.
   */
  private int scrollSpeed = 2;
  /**
   * scrollOffset shifts text left; scrollPos is added to the text y only while the ticker is not
   * focused.
   */
  private int scrollOffset = 0;
  private int scrollPos = 0;
  /**
   * waitCount times the 50-frame rest for short text in mode 3; pauseCount times the 10- and
   * 50-frame pauses in modes 2, 3 and 4.
   */
  private int waitCount = 0;
  private int pauseCount = 0;
  private String scrollText = null;
  /**
   * Gates the marquee state machine. The machine clears it when there is one short item or none;
   * pressing Down from the ticker and updateBounds set it again.
   */
  private boolean scrollEnabled = true;
  private int textWidth = 0;
  /**
   * Ticker item count, re-read from group 7 on every ready frame.
   */
  private int itemCount = 0;
  /**
   * Index of the ticker item in group 7 that is currently shown.
   */
  private int currentIndex = 0;
  /**
   * Marquee phase 1 to 6 (see the cases in paint); updateBounds restarts it at 1 and resetScroll
   * puts it at 3.
   */
  private int scrollMode = 1;
  // Search hint rotation
  private int tickCounter = 0;      // counts draw frames
  /**
   * Index into group 3; paint shows that hint in the search field unless the user typed a keyword.
   */
  private int hintIndex = 0;       // index into hint list
  private int hintCount = 0;
  /**
   * Turned on and off by resumeHints and pauseHints, which only act when there is more than one
   * hint.
   */
  private boolean hintRotating = true;
  // Splash frames
  private Image[] splashImages = null;
  /**
   * Filled from group 9 by updateBounds; only element 0 of each array is drawn.
   */
  private String[] splashTexts = null;
  // Grid icons cache
  private Image[] gridIcons = null;
  /**
   * Static flag set by updateBounds and cleared by onShow; paint reads ticker and hint data only
   * while it is true.
   */
  private static boolean ready = false;
  /**
   * The first active paint clears this after checking the store-dirty alert; onCommand ignores
   * every key until then.
   */
  private boolean firstPaint = true;

  /**
   * Builds both menus, copies the default icon, restores the saved view mode and picks the first
   * selection, then lays out the page.
   */
  public SearchScreen(GameScreen2 host, MainCanvas app) {
    super(host);
    new Alert("");
    this.app = app;
    this.setActive(true);
    // Both menus draw on app.gameCanvas; onSelect refills subMenu for menu ids 1 and 47.
    mainMenu = new PopupMenu(app.gameCanvas);
    subMenu = new PopupMenu(app.gameCanvas, 1);
    // Tabs aimed at this screen carry ids 0, 47 and 1, which onSelect handles; the other two tabs
    // are aimed at app.
    mainMenu.addItem(new Tab(QqStringTable.getString(218), 0, this, 0));
    mainMenu.addItem(new Tab(QqStringTable.getString(561), 82, app, 0));
    mainMenu.addItem(new Tab(searchLabel, 47, this, 1));
    mainMenu.addItem(new Tab(QqStringTable.getString(260), -51, app, 0));
    mainMenu.addItem(new Tab(QqStringTable.getString(148), 1, this, 1));
    textHeight = TextRenderer.font.getHeight();
    try {
      // The sheet's height is used as both sides, so getRGB copies only the top-left size-by-size
      // square (the first icon) into an alpha-enabled image.
      Image iconSheet = Image.createImage("/mainpage32.png");
      int size = iconSheet.getHeight();
      int[] pixels = new int[size * size];
      iconSheet.getRGB(pixels, 0, size, 0, 0, size, size);
      defaultIcon = Image.createRGBImage(pixels, size, size, true);
      defaultText = QqStringTable.getString(427);
    } catch (Exception exc) {
      // On failure defaultIcon and defaultText stay null, and setViewMode then sizes rows from the
      // text height or the first group-6 image.
      exc.printStackTrace();
    }
    // A missing or odd saved value is normalised to 10 by setViewMode, which runs at the end of
    // updateLayout.
    viewMode = RecordStore2.readIntPref(prefKey);
    // Start on entry 4 only when group 6 holds at least five entries; otherwise the selection
    // stays at 0.
    int initialIndex = 4;
    if (initialIndex <= ResourceRegistry.readIntItem(6) - 1) {
      this.selectedIndex = initialIndex;
    }
    // Runs after viewMode is restored, because updateLayout finishes by applying it.
    this.updateLayout();
  }

  /**
   * Stacks the bands from the bounds. Example with a 240x320 panel and a 16-pixel font: the ticker
   * sits at y 24 with height 24. The search bar height is max(28, 26) = 28 at y 320 - 24 - 28 =
   * 268. The grid starts at y 54 with height 320 - 24 - 24 - 28 - 24 - 12 = 208.
   */
  public final void updateLayout() {
    this.topBarRect = new Rect2(0, 0, super.bounds.width, 24);
    this.titleRect = new Rect2(0, 24, super.bounds.width, textHeight + 8);
    int searchBarHeight = Math.max(fontHeight + 12, 26);
    this.searchBarRect = new Rect2(0, super.bounds.height - 24 - searchBarHeight, super.bounds.width, searchBarHeight);
    // The field starts at x 58, right of the search icon. Its width is width - 58 -
    // searchButtonWidth - 4, so the button drawn after it ends 4 pixels before the right edge.
    this.textFieldRect = new Rect2(58, searchBarRect.y + (searchBarHeight - fontHeight - 4) / 2,
      super.bounds.width - 50 - 8 - searchButtonWidth - 4, fontHeight + 4);
    // The grid height removes the top strip, ticker, search bar, the 24-pixel bottom bar and 6
    // pixels of margin above and below.
    this.gridRect = new Rect2(3, titleRect.y + titleRect.height + 3 + 3,
      super.bounds.width - 5 - 6,
      super.bounds.height - topBarRect.height - titleRect.height - searchBarRect.height - 24 - 6 - 6);
    // Reapplying the current mode recomputes cell sizes for the new gridRect.
    this.setViewMode(this.viewMode);
  }

  /**
   * Maps a mode to columns and rows, saves it, then derives cell width, row height, visible rows
   * and a scroll row that keeps the selection on screen.
   */
  private void setViewMode(int mode) {
    switch (mode) {
      case 10:
        this.viewMode = 10;
        columns = 3; rows = 4;
        break;
      case 11:
        this.viewMode = 11;
        columns = 2; rows = 6;
        break;
      case 12:
        this.viewMode = 12;
        columns = 1; rows = 12;
        break;
      default:
        this.viewMode = 10;
        columns = 3; rows = 4;
        break;
    }
    // Written on every call, including the fallback, so an unknown saved value is replaced by 10.
    RecordStore2.writeIntPref(prefKey, viewMode);
    // column width: grid width minus 6px padding, divided by columns
    cellWidth = (gridRect.width - 6) / columns;
    // thumb height: first icon height + 2, or fallback to text height
    if (ResourceRegistry.getImageItem(6, 0) != null) {
      thumbHeight = ResourceRegistry.getImageItem(6, 0).getHeight() + 2;
    } else if (defaultIcon != null) {
      thumbHeight = defaultIcon.getHeight() + 2;
    } else {
      thumbHeight = textHeight + 6;
    }
    // cell height: max(thumb, text+6)
    int minCellHeight = thumbHeight > textHeight + 6 ? thumbHeight : textHeight + 6;
    // The grid is first split evenly. If a row would be shorter than a cell needs, rows take the
    // minimum height, visibleRows counts how many fit, and rowHeight is widened to share the
    // leftover pixels. Example: grid height 208 in list mode gives 208 / 12 = 17; with a 34-pixel
    // minimum, visibleRows = 6 and rowHeight = 34.
    rowHeight = gridRect.height / rows;
    if (rowHeight < minCellHeight) {
      rowHeight = minCellHeight;
      visibleRows = gridRect.height / rowHeight;
      rowHeight = gridRect.height / visibleRows;
    } else {
      visibleRows = rows;
    }
    // If the selected row is at or beyond the last visible row, scroll so it sits on the last row.
    // Example: selectedIndex 4, one column, 3 visible rows gives scrollRow 4 - 3 + 1 = 2, so rows
    // 2 to 4 are shown.
    scrollRow = 0;
    if (selectedIndex / columns >= visibleRows - 1) {
      scrollRow = selectedIndex / columns - visibleRows + 1;
    }
  }

  /**
   * Draws the splash until it is over, then the whole page (skipped when an unchanged menu covers
   * it), then the menu and bottom bar. It also advances the marquee and hint rotation, so both
   * move once per frame.
   */
  protected final void paint(Graphics g) {
    // Splash is shown until the timer runs out and the app reports it ready
    if (splashTimer > 0 || !app.splashShown) {
      // --- Splash phase ---
      if (splashImages == null || splashImages.length == 0 || splashImages[0] == null) {
        // Logo splash
        g.setColor(1651016);
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        // Anchor 3 is HCENTER|VCENTER, so the two stacked logo images are centred on the panel.
        g.drawImage(ImageCache.concatVertical(ImageCache.loadImage("/logo.png"), ImageCache.loadImage("/logo1.png"), false),
          super.bounds.width / 2, super.bounds.height / 2, 3);
        // If app.splashShown is still false when the timer reaches zero, the timer goes negative
        // and the splash keeps drawing; the logos are evicted on the first frame where both
        // conditions hold.
        --this.splashTimer;
        if (this.splashTimer <= 0 && app.splashShown) {
          ImageCache.evict("/logo.png");
          ImageCache.evict("/logo1.png");
        }
      } else {
        // Image-based splash
        g.setColor(16777215);
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        int splashX = super.bounds.width / 2;
        int splashY;
        Font splashFont = TextRenderer.font;
        // With a caption, the image, a 3-pixel gap and one text line are centred as a block.
        // Example: height 320, image 100, font 16 gives splashY = (320 - 100 - 3 - 16) / 2 = 100,
        // with the caption at 203.
        if (this.splashTexts == null || this.splashTexts.length <= 0 || this.splashTexts[0] == null || this.splashTexts[0].length() <= 0) {
          splashY = (super.bounds.height - splashImages[0].getHeight()) / 2;
        } else {
          g.setFont(splashFont);
          int imageHeight = splashImages[0].getHeight();
          splashY = (super.bounds.height - imageHeight - 3 - splashFont.getHeight()) / 2;
          // Clamped so that an image taller than the panel starts at the top.
          if (splashY < 0) splashY = 0;
          int textY = super.bounds.y + splashY + imageHeight + 3;
          g.setColor(0);
          g.drawString(this.splashTexts[0], super.bounds.width / 2, textY, 17);
        }
        // Anchor 17 is HCENTER|TOP, so the image hangs down from splashY.
        g.drawImage(splashImages[0], splashX, splashY, 17);
        --this.splashTimer;
        if (this.splashTimer <= 0 && app.splashShown) {
          // Dropping the images frees them; the condition at the top of paint ends the splash on
          // the next frame.
          this.splashImages = null;
        }
      }
      // A splash frame draws nothing else.
      return;
    }
    // --- Active phase ---
    animTick = (animTick + 1) % 8;
    // Message box overlay
    if (ScrollTextPanel.isShown()) {
      // While the message box is up, it and its bottom bar replace the page for the frame.
      app.messageBox.paint(super.bounds.y + super.bounds.height - 24, g);
      app.drawBottomBar(false, app.messageBox.getTitle(), app.messageBox.getHint(), g);
      return;
    }
    // Redraw the page unless an unchanged menu covers it
    if (PopupMenu.isChanged() || !mainMenu.isVisible()) {
      // --- Paint background ---
      // First-paint store-dirty alert
      if (firstPaint) {
        // Cleared before the check, so the store-dirty alert is raised at most once per instance.
        firstPaint = false;
        if (AppEngine.hasStoreDirty()) {
          // Tagged okId, so onFailure and onCancel reset the store when this alert is answered.
          app.showAlert(QqStringTable.getString(565), QqStringTable.getString(562), QqStringTable.getString(2), 1, okId, this);
        }
      }
      g.setColor(MainCanvas.skin.background);
      g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

      // Top bar
      app.drawTopStrip(0, 0, g);
      // Title with icon
      DrawUtil.drawImageAligned(ImageCache.loadImage("/tencentspace.png"),
        topBarRect.x + 2, topBarRect.y + 4 - 1, 0, 0, 16, 16, 20, g);
      // The title is drawn 4 pixels right of the 16-pixel icon and vertically centred in the
      // 24-pixel strip.
      g.setColor(MainCanvas.skin.titleColor);
      g.setFont(TextRenderer.font);
      TextRenderer.drawText(titleText,
        topBarRect.x + 16 + 4,
        topBarRect.y + (24 - textHeight) / 2,
        20, g);

      // --- Search input bar ---
      // true when the search bar has focus
      boolean inputSelected = (state == 0);
      // Display keyword or current hint, cut to the field width
      String displayText = "";
      int usedWidth = 0;
      // An empty or unconfirmed keyword is overwritten by the current group-3 hint, so Clear or a
      // fresh search brings the hint back on the next frame.
      if (!inputEntered || keyword == null || keyword.length() == 0) {
        keyword = ResourceRegistry.getStringItem(3, hintIndex);
      }
      // Characters are appended while the running width stays below the field width minus 8 minus
      // the button width; the remainder is dropped with no ellipsis marker.
      char[] chars = keyword.toCharArray();
      for (int i = 0; i < chars.length; ++i) {
        int charWidth = TextRenderer.font.charWidth(chars[i]);
        if (usedWidth + charWidth >= textFieldRect.width - 8 - searchButtonWidth) break;
        usedWidth += charWidth;
        displayText = new StringBuffer(String.valueOf(displayText)).append(chars[i]).toString();
      }
      // Input field bar
      UiPaint.drawClipState(searchBarRect,
        MainCanvas.skin.searchTop, MainCanvas.skin.searchBottom,
        1, false, g);
      // Two one-pixel lines in two colours form the top edge of the bar.
      g.setColor(MainCanvas.skin.searchLineTop);
      g.drawLine(searchBarRect.x, searchBarRect.y,
        searchBarRect.width + searchBarRect.x - 1, searchBarRect.y);
      g.setColor(MainCanvas.skin.searchLineBottom);
      g.drawLine(searchBarRect.x, searchBarRect.y + 1,
        searchBarRect.width + searchBarRect.x - 1, searchBarRect.y + 1);
      // The 20-pixel icon is centred vertically at x 4; anchor 20 is TOP|LEFT.
      g.drawImage(ImageCache.loadImage("/soso.png"), 4, searchBarRect.y + (searchBarRect.height - 20) / 2, 20);
      // Field showing keyword
      String buttonLabel;
      // With focus, the field shows only the keyword text, even when empty; without focus, an
      // empty keyword shows hintText.
      if (inputSelected) {
        buttonLabel = displayText;
      } else {
        buttonLabel = (displayText != null && displayText.length() > 0) ? displayText : hintText;
      }
      // Width + 1 makes the field meet the search button drawn at its right edge.
      app.drawButtonShort(buttonLabel, TextRenderer.font,
        textFieldRect.x, textFieldRect.y, textFieldRect.width + 1, textFieldRect.height,
        inputSelected, g);
      // Search button (搜索)
      int btnX = textFieldRect.x + textFieldRect.width;
      int btnY = textFieldRect.y;
      // Two gradients inset by 1 and 2 pixels, then border lines that stop one pixel short at the
      // right corners, with single pixels at 305 and 306 rounding them.
      UiPaint.fillGradientClipped(btnX + 1, btnY + 1, searchButtonWidth - 2, boxHeight - 2,
        MainCanvas.skin.inputOuterTop, MainCanvas.skin.inputOuterBottom, 1, false, g);
      UiPaint.fillGradientClipped(btnX + 2, btnY + 2, searchButtonWidth - 4, boxHeight - 4,
        MainCanvas.skin.inputInnerTop, MainCanvas.skin.inputInnerBottom, 1, false, g);
      g.setColor(MainCanvas.skin.inputBorder);
      g.drawLine(btnX, btnY, btnX + searchButtonWidth - 2, btnY);
      g.drawLine(btnX, btnY + boxHeight - 1, btnX + searchButtonWidth - 2, btnY + boxHeight - 1);
      g.drawLine(btnX, btnY, btnX, btnY + boxHeight - 1);
      g.drawLine(btnX + searchButtonWidth - 1, btnY + 1, btnX + searchButtonWidth - 1, btnY + boxHeight - 2);
      g.drawLine(btnX + searchButtonWidth - 2, btnY + 1, btnX + searchButtonWidth - 2, btnY + 1);
      g.drawLine(btnX + searchButtonWidth - 2, btnY + boxHeight - 2, btnX + searchButtonWidth - 2, btnY + boxHeight - 2);
      g.setColor(MainCanvas.skin.searchText);
      TextRenderer.drawText("搜索", btnX + 3, btnY + (boxHeight - fontHeight) / 2, 20, g);

      // --- Hint ticker ---
      // 1 when the ticker has focus
      int tickerMode = (this.state == 2) ? 1 : 0;
      // Update ticker text (only once data is loaded)
      if (ready) {
        // Ticker data are re-read every frame; textWidth drives both the phase choices below and
        // the drawing.
        itemCount = ResourceRegistry.readIntItem(7);
        scrollText = ResourceRegistry.getTextItem(7, currentIndex);
        textWidth = TextRenderer.font.stringWidth(scrollText);

        // Marquee state machine (scrollMode: 1-6)
        if (scrollEnabled) {
          // The marquee only runs with several items or one item wider than the clip
          // (titleRect.width - 9). Otherwise scrollEnabled is cleared and stays off until Down
          // from the ticker or updateBounds sets it.
          if (itemCount > 1 || (itemCount == 1 && textWidth > titleRect.width - 9)) {
            if (!scrollEnabled) scrollEnabled = true;

            switch (scrollMode) {
              case 1:  // Slide new text in from below
                            // scrollPos starts positive (set by mode 5) and falls by scrollSpeed
                            // to 0. Example: ticker height 24, text 16 gives previewY 4, a start
                            // of 20, and 10 frames at speed 2.
                            scrollOffset = 0;
                            scrollPos -= scrollSpeed;
                            if (scrollPos < 0) {
                              scrollPos = 0;
                              scrollMode = 2;
                            }
                            break;
                        case 2:  // Pause, then decide whether to scroll horizontally
                            // Short text goes straight to mode 3. Wide text pauses for more than
                            // 10 frames, then scrolls, or is held in mode 6 when the ticker has
                            // focus.
                            if (textWidth < titleRect.width - 9) {
                              scrollMode = 3;
                            } else {
                              ++pauseCount;
                              if (pauseCount > 10) {
                                if (state == 2) {
                                  scrollOffset = 0;
                                  scrollMode = 6;
                                } else {
                                  pauseCount = 0;
                                  scrollMode = 3;
                                }
                              }
                            }
                            break;
                        case 3:  // Text wider than field — scroll horizontally
                            // Wide text moves left by scrollStep until its end is inside the clip
                            // (offset + clip > width), pauses 10 frames, then rewinds. Example:
                            // width 300, clip 231 stops at offset 70 after 35 frames at step 2.
                            if (textWidth > titleRect.width - 9) {
                              if (scrollOffset + titleRect.width - 9 > textWidth) {
                                ++pauseCount;
                                if (pauseCount > 10) {
                                  pauseCount = 0;
                                  if (state == 2) {
                                    scrollOffset = 0;
                                    scrollMode = 6;
                                  } else {
                                    scrollOffset = 0;
                                    scrollMode = 4;
                                  }
                                }
                              } else {
                                scrollOffset += scrollStep;
                              }
                            } else if (itemCount > 1) {
                              if (state == 2) {
                                scrollOffset = 0;
                                scrollMode = 6;
                              } else {
                                ++waitCount;
                                if (waitCount > 50) {
                                  waitCount = 0;
                                  scrollMode = 5;
                                }
                              }
                            }
                            break;
                        case 4:  // Pause before advancing
                            // Rests 50 frames at offset 0. With a single item the mode stays 4 and
                            // the count restarts, so the text remains at its start.
                            ++pauseCount;
                            if (state == 2) {
                              scrollOffset = 0;
                              scrollMode = 6;
                            } else if (pauseCount > 50) {
                              pauseCount = 0;
                              if (itemCount > 1) {
                                scrollMode = 5;
                              }
                            }
                            break;
                        case 5:  // Next text: scroll up and advance
                            // The text slides up until it is above -(previewY + textHeight), then
                            // restarts below at +(previewY + textHeight) with the next item.
                            // Example: previewY 4, text 16 switches once scrollPos drops below
                            // -20.
                            scrollPos -= scrollSpeed;
                            int previewY = (titleRect.height - textHeight) / 2;
                            if (scrollPos < -(previewY + textHeight)) {
                              scrollPos = previewY + textHeight;
                              advanceCurrentIndex();
                              // Every item brought in by the marquee is logged as shown and
                              // flushed at once.
                              Stats.logShow(ResourceRegistry.getLongItem(7, currentIndex));
                              Stats.flush();
                              scrollMode = 1;
                            }
                            break;
                        case 6:  // Held while the ticker has focus
                            // Motion is frozen while the ticker has focus; leaving it returns to
                            // mode 3 with the current offset.
                            if (state != 2) {
                              scrollMode = 3;
                            }
                            break;
            }
          } else {
            scrollEnabled = false;
          }
        }
      }

      // --- Draw ticker bar ---
      g.setColor(MainCanvas.skin.topBarColor);
      // Bar fill, then a shadow line and an edge line along the bottom two pixels.
      g.fillRect(titleRect.x, titleRect.y, titleRect.width, titleRect.height);
      g.setColor(MainCanvas.skin.topBarShadow);
      g.drawLine(titleRect.x, titleRect.y + titleRect.height - 2,
        titleRect.x + titleRect.width - 1, titleRect.y + titleRect.height - 2);
      g.setColor(MainCanvas.skin.topBarEdge);
      g.drawLine(titleRect.x, titleRect.y + titleRect.height - 1,
        titleRect.x + titleRect.width - 1, titleRect.y + titleRect.height - 1);

      // Clip region for scrolling text
      int clipX = titleRect.x + 6;
      // The clip leaves 6 pixels on the left and 3 on the right; clipW is the same titleRect.width
      // - 9 threshold the marquee uses.
      int clipW = titleRect.width - 9;
      g.setClip(clipX, titleRect.y, clipW, titleRect.height);
      g.setFont(TextRenderer.font);

      // Draw ticker text within clip
      if (tickerMode != 0) {
        // Focused: underlined
        if (textWidth > clipW) {
              // Focused text ignores scrollPos, so it sits level. Wide text shows from
              // scrollOffset, which the marquee resets to 0 on focus, and the underline spans the
              // clip.
              g.setColor(MainCanvas.skin.textHighlight);
              TextRenderer.drawText(scrollText, clipX - scrollOffset,
                  titleRect.y + (titleRect.height - fontHeight) / 2, 20, g);
              // Underline
              g.drawLine(clipX, titleRect.y + (titleRect.height + fontHeight) / 2,
                  clipX + clipW, titleRect.y + (titleRect.height + fontHeight) / 2);
        } else {
              g.setColor(MainCanvas.skin.textHighlight);
              // Short focused text is centred, with an underline exactly its own width.
              TextRenderer.drawText(scrollText, clipX + (clipW - textWidth) / 2,
                  titleRect.y + (titleRect.height - fontHeight) / 2, 20, g);
              g.drawLine(clipX + (clipW - textWidth) / 2,
                  titleRect.y + (titleRect.height + fontHeight) / 2,
                  clipX + (clipW + textWidth) / 2,
                  titleRect.y + (titleRect.height + fontHeight) / 2);
        }
      } else {
        // Not focused: vertical slide offset applies
        g.setColor(MainCanvas.skin.textNormal);
        // Unfocused text adds scrollPos, which produces the vertical slide in and out.
        if (textWidth > clipW) {
              TextRenderer.drawText(scrollText, clipX - scrollOffset,
                  titleRect.y + (titleRect.height - textHeight) / 2 + scrollPos, 20, g);
        } else {
              TextRenderer.drawText(scrollText, clipX + (clipW - textWidth) / 2,
                  titleRect.y + (titleRect.height - textHeight) / 2 + scrollPos, 20, g);
        }
      }
      // Reset clip
      g.setClip(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

      // --- Entries ---
      if (viewMode == 10) {
        paintGrid(g);
      } else {
        int unused = viewMode;
        paintList(g);
      }
      // Clear menu changed flag, draw shadow if menu visible
      PopupMenu.clearChanged();
      if (mainMenu.isVisible()) {
        UiPaint.drawShadow(g, 0, 0, super.bounds.width, super.bounds.height - 24);
      }
    }

    // --- Bottom bar ---
    if (mainMenu.isVisible()) {
      // The menu sits directly above the bottom bar and is repainted every frame, even when the
      // page was skipped.
      mainMenu.paintAt(0, super.bounds.height - 24 - mainMenu.getHeight(), g);
      app.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), g);
    } else {
      app.drawBottomBar(false, loadingLabel, loadingHint, g);
    }
    // Refresh hint count
    if (ready) {
      // Refreshed every ready frame; onCommand and nextHint depend on it.
      hintCount = ResourceRegistry.readIntItem(3);

      // Hint rotation (every 50 frames)
      if (hintRotating) {
        // Counts only frames where data are ready and rotation is on; updateBounds resets it to 0.
        ++tickCounter;
        if (tickCounter > 2147483647) {
          tickCounter = 0;
        }
        // Every 50th counted frame moves to the next hint.
        if (tickCounter % 50 == 0) {
          nextHint();
        }
      }
    }
  }

  /**
   * Wraps to 0 after the last item. The state-2 key handlers return early on an empty group before
   * calling this.
   */
  private void advanceCurrentIndex() {
    int count = ResourceRegistry.readIntItem(7);
    currentIndex = (currentIndex + 1) % count;
  }

  /**
   * Keys go first to whatever overlay is open (submenu, main menu, then message box), then to the
   * soft-key and KEY_NUM0 shortcuts, then to the focused band. Game actions: 1 UP, 2 LEFT, 5
   * RIGHT, 6 DOWN, 8 FIRE.
   */
  public final void onCommand(int key) {
    if (!app.splashShown || firstPaint) return;
    if (splashTimer > 0) return;
    if (subMenu.isVisible()) { subMenu.handleKey(key); return; }
    if (mainMenu.isVisible()) { mainMenu.handleKey(key); return; }
    if (ScrollTextPanel.isShown()) { app.messageBox.handleKey(key); return; }
    // Soft key shortcuts
    if (key == SoftKeys.leftSoftKey()) { mainMenu.setVisible(true); return; }
    // The right soft key raises the same exit confirmation as menu id 3.
    if (key == SoftKeys.rightSoftKey()) { onSelect(3); return; }
    // KEY_NUM0 advances to the next skin index.
    if (key == 48) { app.applySkin(app.getColorIndex() + 1); return; }
    // Every key reaching this point is also mapped to a game action for the state branches below.
    int action = super.host.getGameAction(key);
    // --- State 0: Search input ---
    if (state == 0) {
      // Up → back to grid
      if (action == 1) {
        // UP hands focus back to the entries and lets hints rotate again.
        state = 1;
        resumeHints();
        return;
      }
      // Clear keyword
      if (key == SoftKeys.clearKey()) {
        // keyword becomes empty but inputEntered is unchanged. If it is still false, paint shows
        // the current hint again on the next frame.
        keyword = "";
        return;
      }
      // Text input → open TextBox
      if (GameScreen2.isTextKey(key)) {
        // A TextBox with up to 30 characters and constraint 0 (ANY), seeded with keyword;
        // commandAction receives the answer. Paste is offered only when TextInputHelper is active.
        inputBox = new TextBox("SOSO", keyword, 30, 0);
        inputBox.addCommand(cmdOk);
        if (TextInputHelper.isActive()) {
          inputBox.addCommand(cmdPaste);
        }
        inputBox.addCommand(cmdCancel);
        inputBox.setCommandListener(this);
        super.host.getDisplay().setCurrent(inputBox);
        return;
      }
      // Fire → submit search URL
      if (action == 8) {
        // The search URL gets "?key=" when the stored base has no '?' (code 63), otherwise
        // "&key=", followed by the keyword encoded with Decoder.encode.
        inputEntered = false;
        String baseUrl = ResourceRegistry.getStoredString((byte) 0);
        if (baseUrl.indexOf(63) == -1) {
          app.openLink(new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 0))).append("?key=").append(Decoder.encode(keyword, true)).toString());
        } else {
          app.openLink(new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 0))).append("&key=").append(Decoder.encode(keyword, true)).toString());
        }
        return;
      }
      // Left/Right → cycle hints
      if (action == 2) {
        // LEFT steps back through the hints, wrapping from 0 to the last; RIGHT steps forward
        // through nextHint.
        if (hintCount > 0) {
          hintIndex--;
          if (hintIndex < 0) hintIndex = hintCount - 1;
        }
        return;
      }
      if (action == 5) {
        nextHint();
        return;
      }
      return;
    }
    // --- State 1: Entry grid/list ---
    if (state == 1) {
      // Grid mode handles its keys inline; steps of 3 match the three columns of mode 10.
      if (viewMode == 10) {
        // Grid selection (mode 10)
        int key2 = key;
        int action1 = action;
        // firstVisible is the first entry on screen, and cursorRow is the selected row relative to
        // the scroll. visibleCount is smaller on the last page.
        int totalCount = ResourceRegistry.readIntItem(6);
        int firstVisible = scrollRow * columns;
        int cursorRow = selectedIndex / columns - scrollRow;
        int visibleCount = Math.min(columns * visibleRows, totalCount - firstVisible);
        if (GameScreen2.isTextKey(key2)) {
          // Number key (1-9) select
          int digit = -1;
          // Keys 49 to 57 are KEY_NUM1 to KEY_NUM9. They pick the nth visible cell and open it at
          // once. Example: scrollRow 1 with 3 columns makes firstVisible 3, so key 5 (digit 4)
          // opens entry 7.
          switch (key2) {
            case 49: case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57:
              digit = Math.abs(key2 - 49);
              break;
          }
          if (digit > -1 && digit + firstVisible < totalCount) {
            selectedIndex = digit + firstVisible;
            onSelect(0);
          }
        } else if (action1 == 1) {
          // Up
          if (selectedIndex - 3 < 0) {
            // UP from the top row moves focus to the ticker and stops the marquee so the item
            // stays readable.
            state = 2;  // hint ticker
            scrollEnabled = false;
            return;
          }
          selectedIndex -= 3;
          // Leaving the first visible row upward scrolls one row.
          if (cursorRow == 0) scrollRow--;
        } else if (action1 == 6) {
          // Down
          int totalRows = totalCount / columns;
          // A partial last row counts as a row. Example: 10 entries in 3 columns gives 3 + 1 = 4
          // rows, and DOWN from row 3 moves focus to the search bar with hints paused.
          int partial = (totalCount % columns == 0) ? 0 : 1;
          int currentRow = cursorRow + scrollRow;
          if (currentRow >= totalRows + partial - 1) {
            state = 0;
            pauseHints();
            return;
          }
          // Hints resume whenever focus stays in the grid after DOWN.
          resumeHints();
          if (cursorRow == visibleRows - 1) scrollRow++;
          // A short last row clamps the selection to the final entry. Example: 10 entries, DOWN
          // from 7 gives 10, clamped to 9.
          selectedIndex = (selectedIndex + columns > totalCount - 1)
            ? totalCount - 1 : selectedIndex + columns;
        } else if (action1 == 2) {
          // Left
          if (selectedIndex > 0) {
            selectedIndex--;
            // LEFT off the first visible cell scrolls up one row.
            if (selectedIndex < firstVisible) scrollRow--;
          }
        } else if (action1 == 5) {
          // Right
          if (selectedIndex < totalCount - 1) {
            selectedIndex++;
            // RIGHT past the last visible cell scrolls down one row.
            if (selectedIndex > firstVisible + visibleCount - 1) scrollRow++;
          }
        } else if (action1 == 8) {
          // Fire
          onSelect(0);
        }
      } else if (viewMode == 12) {
        // Single column list (mode 12)
        handleGridKey(key);
      } else {
        // Modes 11 and 12 both use handleGridKey.
        handleGridKey(key);
      }
      return;
    }
    // --- State 2: Hint ticker ---
    if (state == 2) {
      // DOWN returns focus to the entries and restarts the marquee.
      if (action == 6) {
        // Down: back to grid
        state = 1;
        scrollEnabled = true;
        return;
      }
      // Left: previous item
      if (action == 2) {
        int count = ResourceRegistry.readIntItem(7);
        if (count == 0) return;
        // Adding count before the modulo keeps the result non-negative. Example: count 5, index 0
        // gives 4.
        currentIndex = (currentIndex + count - 1) % count;
        Stats.logShow(ResourceRegistry.getLongItem(7, currentIndex));
        Stats.flush();
        // Mode 3 with zero offsets shows the new item at rest, with no slide.
        resetScroll();
        return;
      }
      // Right: next item
      if (action == 5) {
        if (ResourceRegistry.readIntItem(7) == 0) return;
        advanceCurrentIndex();
        Stats.logShow(ResourceRegistry.getLongItem(7, currentIndex));
        Stats.flush();
        resetScroll();
        return;
      }
      // Fire: open ticker item
      if (action == 8) {
        // Opens the ticker item and logs a click for its id.
        ResourceRegistry.showItemText(7, currentIndex);
        Stats.logHintClick(ResourceRegistry.getLongItem(7, currentIndex));
        Stats.flush();
        return;
      }
    }
  }

  /**
   * Moves the selection in steps of columns for modes 11 and 12, scrolling when the cursor leaves
   * the visible rows. There are no digit shortcuts, and Fire waits for loading before opening.
   */
  private void handleGridKey(int key) {
    int action = super.host.getGameAction(key);
    int totalCount = ResourceRegistry.readIntItem(6);
    int firstVisible = scrollRow * columns;
    int cursorRow = selectedIndex / columns - scrollRow;

    switch (action) {
      case 1:  // Up
        if (selectedIndex - columns >= 0) {
          selectedIndex -= columns;
          if (cursorRow == 0) scrollRow--;
        } else {
          // UP from the first row hands focus to the ticker.
          state = 2;
          scrollEnabled = false;
        }
        return;
      case 2:  // Left
        if (selectedIndex > 0) {
          selectedIndex--;
          if (selectedIndex < firstVisible) scrollRow--;
        }
        return;
      case 5:  // Right
        if (selectedIndex < totalCount - 1) {
          selectedIndex++;
          // The right-scroll limit is a full page, visibleRows * columns cells from firstVisible.
          if (selectedIndex > firstVisible + visibleRows * columns - 1) scrollRow++;
        }
        return;
      case 6:  // Down
        // DOWN moves focus to the search bar when no entry lies a full row of columns ahead;
        // otherwise the selection moves down one row.
        if (selectedIndex + columns >= totalCount) {
          state = 0;
          pauseHints();
        } else {
          if (cursorRow == visibleRows - 1) scrollRow++;
          selectedIndex = (selectedIndex + columns > totalCount - 1)
            ? totalCount - 1 : selectedIndex + columns;
        }
        return;
      case 8:  // Fire
        // Polls app.loadedFlag every 100 ms and blocks the calling thread until it is set, then
        // opens the entry.
        while (!app.loadedFlag) {
          try { Thread.sleep(100L); } catch (Exception ignored) {}
        }
        onSelect(0);
        return;
      default:
        return;
    }
  }

  /**
   * Paints one page of mode-10 cells, with the selection framed and labelled, then the scrollbar.
   */
  private void paintGrid(Graphics g) {
    int firstVisible = scrollRow * columns;
    int totalCount = ResourceRegistry.readIntItem(6);
    int visibleCount = Math.min(columns * visibleRows, totalCount - firstVisible);
    // These offsets centre the block of cells inside gridRect.
    int offsetX = (gridRect.width - cellWidth * columns) / 2;
    int offsetY = (gridRect.height - rowHeight * visibleRows) / 2;
    g.setFont(TextRenderer.font);
    // When group 6's flag is set, icons come from the shared sheet: a 32x32 cell at x (itemIndex +
    // 1) << 5. Example: entry 2 uses x 96, leaving x 0 to the default icon square.
    boolean flat = ResourceRegistry.isFlagSet(6);
    for (int i = 0; i < visibleCount; ++i) {
      int itemIndex = i + firstVisible;
      // Resolve icon and text
      Image icon = null;
      if (gridIcons != null && gridIcons.length > itemIndex) {
        icon = gridIcons[itemIndex];
      }
      String label = ResourceRegistry.getTextItem(6, itemIndex);
      if (icon == null) icon = defaultIcon;
      if (label == null) label = defaultText;
      // Status overlays
      if (label.indexOf("邮") != -1) {
        // Labels containing these substrings get a bracketed number from AppEngine appended while
        // app.online is true.
        long mailTime = AppEngine.getLastUpdate();
        if (app.online) label = new StringBuffer(String.valueOf(label)).append("[").append(mailTime).append("]").toString();
      }
      if (label.indexOf("空间") != -1) {
        long spaceTime = AppEngine.getLastSync();
        if (app.online) label = new StringBuffer(String.valueOf(label)).append("[").append(spaceTime).append("]").toString();
      }
      // Cell position: three columns
      int cellX = gridRect.x + i % 3 * cellWidth + offsetX;
      int cellY = gridRect.y + i / 3 * rowHeight + offsetY;
      // Selected cell: panel border
      if (i + firstVisible == selectedIndex && state == 1) {
        // The frame extends 3 pixels above and below the row. The icon is raised 9 pixels to leave
        // room for the label at the cell bottom.
        MainCanvas.drawPanelFrame(cellX, cellY - 3, cellWidth, rowHeight + 6, g);
        g.setColor(MainCanvas.skin.selectedColor);
      } else {
        g.setColor(MainCanvas.skin.itemColor);
      }
      // Only the selected cell shows its label; other cells show the icon alone.
      if (i + firstVisible == selectedIndex && state == 1) {
        // Selected: raised icon with label
        if (flat) {
          // Anchor 3 centres the sheet cell on the given point.
          DrawUtil.drawImageAligned(ImageCache.loadImage("/mainpage32.png"),
            cellX + cellWidth / 2, cellY + rowHeight / 2 - 9,
            itemIndex + 1 << 5, 0, 32, 32, 3, g);
        } else if (icon != null) {
          g.drawImage(icon, cellX + cellWidth / 2, cellY + rowHeight / 2 - 9, 3);
        }
        if (label != null) {
          TextRenderer.drawText(label, cellX + cellWidth / 2, cellY + rowHeight - 4, 65, g);
        }
      } else {
        // Unselected: icon only
        if (flat) {
          DrawUtil.drawImageAligned(ImageCache.loadImage("/mainpage32.png"),
            cellX + cellWidth / 2, cellY + rowHeight / 2,
            itemIndex + 1 << 5, 0, 32, 32, 3, g);
        } else if (icon != null) {
          g.drawImage(icon, cellX + cellWidth / 2, cellY + rowHeight / 2, 3);
        }
      }
    }
    // Scrollbar
    totalCount = ResourceRegistry.readIntItem(6);
    MainCanvas.drawSliderTrack(selectedIndex / columns,
        totalCount / columns + (totalCount % columns == 0 ? 0 : 1),
        visibleRows,
        super.bounds.x + super.bounds.width - 5, gridRect.y - 3 - 3,
        gridRect.height + 6 + 6, g);
  }

  /**
   * Paints modes 11 and 12: each visible cell shows its icon at the left, centred vertically, with
   * the label 2 pixels to its right.
   */
  private void paintList(Graphics g) {
    g.setFont(TextRenderer.font);
    boolean flat = ResourceRegistry.isFlagSet(6);
    for (int i = 0; i < visibleRows * columns; ++i) {
      int itemIndex = i + scrollRow * columns;
      // Stops at the last entry, so a short final page leaves the remaining cells empty.
      if (itemIndex >= ResourceRegistry.readIntItem(6)) break;
      // Resolve icon and text
      Image icon = null;
      if (gridIcons != null && gridIcons.length > itemIndex) {
        icon = gridIcons[itemIndex];
      }
      String label = ResourceRegistry.getTextItem(6, itemIndex);
      if (icon == null) icon = defaultIcon;
      if (label == null) label = defaultText;
      // Status overlays
      if (label.indexOf("邮") != -1) {
        long mailTime = AppEngine.getLastUpdate();
        if (app.online) label = new StringBuffer(String.valueOf(label)).append("[").append(mailTime).append("]").toString();
      }
      if (label.indexOf("空间") != -1) {
        long spaceTime = AppEngine.getLastSync();
        if (app.online) label = new StringBuffer(String.valueOf(label)).append("[").append(spaceTime).append("]").toString();
      }
      // Cell position
      int cellX = gridRect.x + cellWidth * (i % columns);
      int cellY = gridRect.y + rowHeight * (i / columns);
      if (itemIndex == selectedIndex && state == 1) {
        // Selected cell: panel border
        MainCanvas.drawPanelFrame(cellX, cellY, cellWidth, rowHeight, g);
        g.setColor(MainCanvas.skin.selectedColor);
      } else {
        g.setColor(MainCanvas.skin.itemColor);
      }
      // In sheet mode the vertical centring uses the height of the resolved icon, not of the
      // 32-pixel cell.
      if (flat) {
        // Icon from the shared sheet
        DrawUtil.drawImageAligned(ImageCache.loadImage("/mainpage32.png"),
          cellX + 2, cellY + (rowHeight - icon.getHeight()) / 2,
          itemIndex + 1 << 5, 0, 32, 32, 20, g);
      } else if (icon != null) {
        g.drawImage(icon, cellX + 2, (rowHeight - icon.getHeight()) / 2 + cellY, 20);
      }
      if (label != null) {
        // The label x depends on the resolved icon's width plus 2-pixel gaps on both sides.
        TextRenderer.drawText(label, cellX + 2 + icon.getWidth() + 2,
          cellY + (rowHeight - textHeight) / 2, 20, g);
      }
    }
    // Scrollbar
    MainCanvas.drawSliderTrack(selectedIndex / columns,
        ResourceRegistry.readIntItem(6) / columns,
        visibleRows,
        super.bounds.x + super.bounds.width - 5, gridRect.y - 3 - 3,
        gridRect.height + 6 + 6, g);
  }

  /**
   * Used after LEFT or RIGHT in the ticker. Mode 3 then scrolls wide text or waits with short
   * text.
   */
  private void resetScroll() {
    scrollOffset = 0;
    scrollPos = 0;
    pauseCount = 0;
    scrollMode = 3;
  }

  /**
   * OK stores the text and sets inputEntered so paint keeps it. OK and Cancel both return the
   * display to the host.
   */
  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd.equals(cmdOk)) {
      inputEntered = true;
      keyword = ((TextBox) disp).getString();
      super.host.getDisplay().setCurrent(super.host);
    } else if (cmd.equals(cmdCancel)) {
      super.host.getDisplay().setCurrent(super.host);
    } else if (cmd.equals(cmdPaste)) {
      // A result of -1 raises an error alert while the text box stays current.
      int result = TextInputHelper.insertIntoBox(inputBox);
      if (result == -1) {
        super.host.showAlert(new Alert("错误", "超过输入框最大允许长度，粘贴失败！",
          null, AlertType.ERROR));
      }
    }
  }

  /**
   * Id 0 acts on the focused band after loading completes. Other ids open submenus, the exit
   * alert, view modes or help.
   */
  public final void onSelect(int menuId) {
    switch (menuId) {
      case 0:
        // Blocks the calling thread, polling every 100 ms until app.loadedFlag is set.
        while (!app.loadedFlag) {
          try { Thread.sleep(100L); } catch (Exception ignored) {}
        }
        // Opens the selected entry and logs an item click with its id.
        if (state == 1) {
          // Grid: open selected entry
          ResourceRegistry.showItemText(6, selectedIndex);
          Stats.logItemClick(ResourceRegistry.getLongItem(6, selectedIndex));
          Stats.flush();
          return;
        }
        if (state == 0) {
          // Search: submit URL
          String baseUrl = ResourceRegistry.getStoredString((byte) 0);
          if (baseUrl.indexOf(63) == -1) {
            app.openLink(new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 0))).append("?key=").append(Decoder.encode(keyword, true)).toString());
          } else {
            app.openLink(new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 0))).append("&key=").append(Decoder.encode(keyword, true)).toString());
          }
          return;
        }
        if (state == 2) {
          // Hint ticker: open current item
          ResourceRegistry.showItemText(7, currentIndex);
          Stats.logHintClick(ResourceRegistry.getLongItem(7, currentIndex));
          Stats.flush();
          return;
        }
        break;
      case 1:   // Submenu built by the app
        // app fills subMenu under id 1036, and it is attached to the main tab with id 1.
        app.buildMenu(subMenu, 1036, false);
        subMenu.setVisible(true);
        mainMenu.attachSubMenu(subMenu, 1);
        break;
      case 3:  // Exit confirmation
        // Tagged exitId, so answering it runs onFailure or onCancel.
        app.showAlert(QqStringTable.getString(610), QqStringTable.getString(0),
          QqStringTable.getString(2), 1, exitId, this);
        return;
      case 47:  // View mode submenu
        // Offers two tabs, ids 48 and 49, which the cases below map to modes 10 and 12.
        subMenu.clear();
        if (menuId == 47) {
          subMenu.addItem(new Tab(pasteLabel, 48, this, 0));
          subMenu.addItem(new Tab(clearLabel, 49, this, 0));
        }
        subMenu.setVisible(true);
        mainMenu.attachSubMenu(subMenu, menuId);
        return;
      case 48:
        // setViewMode also saves the mode and resets scrolling around the selection.
        setViewMode(10);
        return;
      case 49:
        setViewMode(12);
        return;
      case 50:
        setViewMode(11);
        return;
      case 83:
        HelpPage.open(app);
        return;
      case 1005:
        return;
      default:
        break;
    }
  }

  /**
   * With one hint or none the flag is left as it is.
   */
  private void resumeHints() {
    if (hintCount > 1) hintRotating = true;
  }

  private void pauseHints() {
    if (hintCount > 1) hintRotating = false;
  }

  /**
   * Steps forward and wraps to 0 after the last hint; does nothing without hints.
   */
  private void nextHint() {
    if (hintCount > 0) {
      hintIndex++;
      if (hintIndex > hintCount - 1) hintIndex = 0;
    }
  }

  /**
   * Clears ready and the cached images, so paint skips ticker and hint updates until updateBounds
   * reloads them.
   */
  protected final void onShow() {
    ready = false;
    scrollEnabled = false;
    pauseHints();
    gridIcons = null;
    splashImages = null;
  }

  /**
   * Loads splash and entry images, marks data ready, restores focus-dependent animation and
   * restarts the ticker; viewFlag false also counts a page view.
   */
  protected final void updateBounds(boolean viewFlag) {
    super.updateBounds(viewFlag);
    ready = true;
    // Splash data are loaded only while the splash is still pending; only the first image's id is
    // logged as shown.
    if (splashTimer > 0) {
      int count = ResourceRegistry.readIntItem(9);
      splashImages = new Image[count];
      long[] ids = new long[count];
      splashTexts = new String[count];
      for (int i = 0; i < count; ++i) {
        splashImages[i] = ResourceRegistry.getImageItem(9, i);
        ids[i] = ResourceRegistry.getLongItem(9, i);
        splashTexts[i] = ResourceRegistry.getTextItem(9, i);
      }
      // Without a first image both arrays are dropped, so paint falls back to the logo splash.
      if (splashImages == null || splashImages.length == 0 || splashImages[0] == null) {
        splashImages = null;
        splashTexts = null;
      } else if (ids.length > 0) {
        Stats.logShow(ids[0]);
        Stats.flush();
      }
    }
    // Per-entry images are cached only when entries do not draw from the shared sheet.
    if (!ResourceRegistry.isFlagSet(6)) {
      int count = ResourceRegistry.readIntItem(6);
      gridIcons = new Image[count];
      for (int i = 0; i < count; ++i) {
        gridIcons[i] = ResourceRegistry.getImageItem(6, i);
      }
    }
    // The marquee runs unless the ticker has focus, and hints rotate unless the search bar has
    // focus.
    if (state != 2) {
      scrollEnabled = true;
    }
    if (state != 0) {
      resumeHints();
    }
    // Restarts the hint counter and brings the ticker text in from below.
    tickCounter = 0;
    scrollMode = 1;
    // When viewFlag is false, counts a page view and logs the current ticker item as shown.
    if (!viewFlag) {
      Stats.pageViews++;
      Stats.logShow(ResourceRegistry.getLongItem(7, currentIndex));
      Stats.flush();
    }
  }

  /**
   * Both outcomes go to one handler; the message box selection decides what happens.
   */
  public final void onSuccess(Object arg) { onFailure(arg); }
  public final void onFailure(Object arg) {
    // The store-dirty alert resets the store, clears the box and navigates away through Navigator.
    if (app.messageBox.getSelection() == okId) {
      AppEngine.resetStore();
      app.messageBox.reset();
      Navigator.navigate(app, null, null);
      return;
    }
    // The exit alert ends the app and then tells the MIDlet it is destroyed.
    if (app.messageBox.getSelection() == exitId) {
      app.messageBox.reset();
      app.exitGame();
      super.host.getMidlet().notifyDestroyed();
    }
  }
  /**
   * Cancelling the store-dirty alert still resets the store, without navigating; cancelling the
   * exit alert only dismisses it.
   */
  public final void onCancel(Object arg) {
    if (app.messageBox.getSelection() == okId) {
      AppEngine.resetStore();
      app.messageBox.reset();
    } else if (app.messageBox.getSelection() == exitId) {
      app.messageBox.reset();
    }
  }
}
