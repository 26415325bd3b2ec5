/*
 * Shows a compose form with a title field (region 0), a pick list for the description (region 1)
 * and a multi-line body (region 2). The body can hold emoticon codes and "/pic" plus one hex digit
 * markers that point at up to five picture slots in the draft store. Keys either move focus
 * between regions or, while active6 is true, act inside the focused region; soft keys open a popup
 * menu whose items come back through onSelect. Submitting checks title and body, uploads pictures
 * one at a time through tracked HTTP requests, turns uploaded markers into [img] tags and posts.
 * Responses and dialog outcomes come back through onPairAdded, onPairRemoved, onSuccess, onCancel
 * and onFailure, matched against stored request and dialog ids.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.tencent.kqq2006.SoftKeys;

public final class ComposeScreen extends Panel implements Callback, SelectListener, CommandListener, PairListener {
  /**
   * Host object, used here for the display, the scroll and progress panels, page loading, the page
   * host that tracks requests, and the history counters.
   */
  BrowserCanvas app;
  /**
   * Set to app.engine in the constructor; draws the top and bottom bars, buttons and the scroll
   * slider.
   */
  MainCanvas textRenderer;
  /**
   * Set true when the photo-link page is opened (menu item 11031), and set false by attachPicture,
   * by a right-soft-key submit and by the back item; isModified reports it.
   */
  private boolean modified = false;
  /**
   * Popup menu for the left soft key, rebuilt each time it opens so it only lists actions valid
   * for the focused region.
   */
  private PopupMenu menu;
  private PopupMenu subMenu;
  /**
   * Holds the draft: title (getName), body text (getLocale), description and five picture slots.
   * Every edit on this screen goes through it.
   */
  LocalStorage draft;
  /**
   * Focused region index into regions: 0 title, 1 list, 2 body. Moving up or down wraps around
   * regions.length.
   */
  private int focusIndex = 0;
  /**
   * True while keys act inside the focused region rather than moving focus. For region 1 it also
   * means the list is open: paint only draws the scroller when region 1 is focused and this is
   * true.
   */
  private boolean active6 = true;
  private Rect2[] regions;
  /**
   * Entries for the region 1 list, filled from the server reply in onPairAdded or, after a timeout
   * in paint, with a single fallback string.
   */
  private String[] pictureList;
  private int pictureIndex = 0;
  /**
   * Counts paint frames while the list load is pending. A value of 0 or more means counting, -1
   * means the list arrived and -2 means it timed out. showScreen only sends a load request while
   * this is exactly 0.
   */
  private int loadTimer = 0;
  private ScrollingListView scroller = new ScrollingListView(this);
  /**
   * Lays out the body text for region 2. scrollY, lineCount and visibleRows drive both the body
   * scroll keys and the slider.
   */
  private RichTextLayout slider;
  /**
   * Account of the current page, saved before the photo-link page is opened, so that the back item
   * can switch back to it if the page's account changed meanwhile.
   */
  private String pendingUrl = null;
  private Command okCommand;
  private Command cancelCommand;
  private Command clearCommand;
  private Command insertImageCommand;
  private Command lineBreakCommand;
  /**
   * Body editor, created on first use by showEditor and reused afterwards. commandAction and the
   * emoticon picker read it directly.
   */
  private TextBox editor;
  private EmoticonPicker emojiPicker;
  /**
   * Id of the pending list-load request, or -1 when there is none. submitRequestId and
   * uploadRequestId below follow the same rule. Responses are matched against these by tag.
   */
  private int loadRequestId = -1;
  private int submitRequestId = -1;
  private int uploadRequestId = -1;
  /**
   * Slot currently being uploaded. The search for the next picture starts from this value plus
   * one.
   */
  private int currentPicIndex = -1;
  /**
   * Uploads that succeeded in the current submit, shown in the progress hint and in the success
   * text.
   */
  private int uploadedCount = 0;
  private int totalPicCount = 0;
  /**
   * Post id from a successful publish, used to build the URL of the page that opens afterwards.
   */
  private int postId = 0;
  /**
   * Paint frames since the publish-success dialog appeared. After more than 50 frames, paint
   * leaves the screen by itself.
   */
  private int waitTicks = 0;
  /**
   * Dialog ids from ScrollTextPanel.nextId, each one distinct. They are passed to showSimple or
   * progressPanel.show and compared with getSelection later to tell which dialog a callback
   * belongs to.
   */
  private static final int errorRetryId = ScrollTextPanel.nextId();
  private static final int postCancelId = ScrollTextPanel.nextId();
  private static final int uploadCancelId = ScrollTextPanel.nextId();
  private static final int closeId = ScrollTextPanel.nextId();
  private static final int publishDoneId = ScrollTextPanel.nextId();
  private static final int addPicId = ScrollTextPanel.nextId();
  private static final int pictureLimitId = ScrollTextPanel.nextId();
  private static final int discardId = ScrollTextPanel.nextId();
  /**
   * Reused on each paint to build the picture count line, so paint does not allocate a new buffer
   * every frame.
   */
  private StringBuffer buffer = new StringBuffer();

  /**
   * app and textRenderer are set before EmoticonPicker is built from textRenderer. onBoundsChanged
   * runs last so regions and slider exist before the first paint or key. The Command type
   * arguments are MIDP constants: 4 is OK, 2 is BACK and 8 is ITEM.
   */
  public ComposeScreen(BrowserCanvas app) {
    super(app.display);
    this.okCommand = new Command(QqStringTable.getString(0), 4, 1);
    this.cancelCommand = new Command(QqStringTable.getString(1), 2, 2);
    this.clearCommand = new Command(QqStringTable.getString(35), 4, 2);
    this.insertImageCommand = new Command(QqStringTable.getString(40), 8, 3);
    this.lineBreakCommand = new Command(QqStringTable.getString(584), 8, 3);
    this.app = app;
    this.textRenderer = app.engine;
    this.setActive(true);
    this.menu = new PopupMenu(app.display);
    this.subMenu = new PopupMenu(app.display, 1);
    this.draft = new LocalStorage();
    this.emojiPicker = new EmoticonPicker(1, this.textRenderer);
    this.onBoundsChanged();
  }

  public final void onBoundsChanged() {
    // Regions 0 and 1 start 4 pixels plus the label's width from the left edge, so their values
    // line up to the right of the label column.
    int labelWidth = 4 + TextRenderer.font.stringWidth(QqStringTable.getString(281));
    // Region 2 runs from y 84 down to the area above the 24-pixel bottom bar and the 22-pixel
    // picture count line. For example, a height of 320 gives 320 - 24 - 22 - 84 = 190 pixels.
    this.regions = new Rect2[]{
        new Rect2(labelWidth, 26, super.bounds.width - labelWidth - 2, 20),
        new Rect2(labelWidth, 55, super.bounds.width - labelWidth - 2, 20),
        new Rect2(2, 84, super.bounds.width - 4, super.bounds.height - 24 - 22 - 84)
    };
    // The layout is 5 pixels narrower than the box because paint draws the slider in the rightmost
    // 5 pixels, and 4 pixels shorter to leave room for the border.
    this.slider = new RichTextLayout(this, this.regions[2].width - 5, this.regions[2].height - 4);
  }

  protected final void paint(Graphics g) {
    String leftLabel = QqStringTable.getString(30);
    String rightLabel = QqStringTable.getString(280);
    // List-load timeout: after 200 painted frames without a reply, the list falls back to one
    // built-in entry, which becomes the description. The timer is set to -2 so it stops counting.
    if (this.loadTimer >= 0) {
      ++this.loadTimer;
      if (this.loadTimer >= 200) {
        this.loadTimer = -2;
        this.pictureList = new String[]{QqStringTable.getString(322)};
        this.pictureIndex = 0;
        this.draft.setDescription(this.pictureList[0]);
      }
    }

    // Overlays come first: an open progress panel or scroll panel is painted above the bottom bar
    // in place of the form, and the bar shows the panel's own title and hint.
    if (this.app.progressPanel.isShown()) {
      String savedLeft = this.app.progressPanel.getTitle();
      String savedRight = this.app.progressPanel.getHint();
      this.app.progressPanel.paint(super.bounds.height - 24, g);
      this.textRenderer.drawBottomBar(false, savedLeft, savedRight, g);
    } else if (ScrollTextPanel.isShown()) {
      String savedLeft = this.app.scrollPanel.getTitle();
      String savedRight = this.app.scrollPanel.getHint();
      this.app.scrollPanel.paint(super.bounds.height - 24, g);
      // The publish-success dialog closes itself. After more than 50 frames it goes back and opens
      // the new post's page, the same as confirming it in onSuccess, except that composeText gets
      // 7 here and 4 there.
      if (this.app.scrollPanel.getSelection() == publishDoneId) {
        ++this.waitTicks;
        if (this.waitTicks > 50) {
          this.app.scrollPanel.reset();
          super.host.goBack();
          StringBuffer url = new StringBuffer();
          url.append("&B_UID=").append(AppEngine.getUserId())
              .append("&bId=").append(this.postId);
          String composedUrl = ResourceRegistry.composeText((byte) 21, 7, url.toString());
          this.app.loadPage(composedUrl, false);
        }
      }
      this.textRenderer.drawBottomBar(false, savedLeft, savedRight, g);
    } else {
      // While the popup menu stays open and nothing changed, the form is not redrawn, and only the
      // menu below is painted over the last frame.
      if (!this.menu.isVisible() || PopupMenu.isChanged()) {
        g.setColor(MainCanvas.skin.backgroundColor);
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        this.textRenderer.drawTopText(QqStringTable.getString(271), MainCanvas.modeSelect, g);
        int textY;
        g.setFont(TextRenderer.font);
        g.setColor(MainCanvas.skin.textColor);
        // Vertical offset that centres one line of text in a 20-pixel field; the same offset is
        // used for both labels because regions 0 and 1 have the same height.
        textY = (this.regions[0].height - TextRenderer.font.getHeight()) / 2;
        TextRenderer.drawText(QqStringTable.getString(281), 2, this.regions[0].y + textY, 20, g);
        TextRenderer.drawText(QqStringTable.getString(282), 2, this.regions[1].y + textY, 20, g);
        // Count line under the body: picture count, then total size in units of 1000 bytes out of
        // 100. For example, 2 pictures totalling 45600 bytes give 2, a fixed literal, then
        // "45/100K)".
        this.buffer.setLength(0);
        this.buffer.append(QqStringTable.getString(283)).append(this.draft.getCount())
            .append("\u5f20\u56fe\u7247(").append(this.draft.totalSize() / 1000).append("/")
            .append(100).append("K)");
        TextRenderer.drawText(this.buffer.toString(), 2, this.regions[2].y + this.regions[2].height + 2, 20, g);
        boolean focused = this.focusIndex == 0;
        Rect2 rect1 = this.regions[0];
        int valueWidth = g.getFont().stringWidth(this.draft.getName());
        String displayValue = this.draft.getName();
        // The placeholder for an empty title only shows while the field is unfocused, so a focused
        // empty field is drawn blank.
        if (!focused && displayValue.length() == 0) {
          displayValue = QqStringTable.getString(284);
        }
        // Titles wider than the field minus 8 pixels are drawn with the last drawButton flag set
        // to false; shorter ones pass true.
        if (valueWidth > rect1.width - 8) {
          this.textRenderer.drawButton(displayValue, TextRenderer.font, rect1.x,
              rect1.y, rect1.width, rect1.height, focused, true, false, g);
        } else {
          this.textRenderer.drawButton(displayValue, TextRenderer.font, rect1.x,
              rect1.y, rect1.width, rect1.height, focused, true, true, g);
        }
        if (focused) MainCanvas.drawFrame(rect1.x, rect1.y, rect1.width, rect1.height, g);
        // The body box's border colours follow focus. Drawing is clipped to the box, minus its
        // bottom 2 pixels, so long text does not spill over the count line.
        focused = this.focusIndex == 2;
        Rect2 clip = DrawUtil.captureClip(g);
        if (focused) {
          UiPaint.drawInsetBox(this.regions[2].x, this.regions[2].y, this.regions[2].width, this.regions[2].height,
              MainCanvas.skin.borderLight, MainCanvas.skin.borderDark, g);
          MainCanvas.drawFrame(this.regions[2].x, this.regions[2].y, this.regions[2].width, this.regions[2].height, g);
        } else {
          UiPaint.drawInsetBox(this.regions[2].x, this.regions[2].y, this.regions[2].width, this.regions[2].height,
              MainCanvas.skin.disabledBorderLight, MainCanvas.skin.disabledBorderDark, g);
        }
        g.setClip(this.regions[2].x, this.regions[2].y, this.regions[2].width, this.regions[2].height - 2);
        // Slider range is lineCount - visibleRows + 1 positions. For example, 12 lines with 5
        // visible give 8 positions, matching scrollY values 0 to 7.
        if (this.draft.getLocale().length() != 0) {
          if (focused) {
            g.setColor(MainCanvas.skin.valueColorOn);
          } else {
            g.setColor(MainCanvas.skin.valueColorOff);
          }
          this.slider.paint(g);
          this.textRenderer.drawSlider(this.slider.scrollY, this.slider.lineCount - this.slider.visibleRows + 1,
              this.regions[2].x + this.regions[2].width - 5, this.regions[2].y, this.regions[2].height, g);
        } else if (!focused) {
          g.setColor(MainCanvas.skin.valueColorOff);
          TextRenderer.drawText(QqStringTable.getString(286), this.regions[2].x + 2,
              this.regions[2].y + 2, 20, g);
        }
        DrawUtil.applyClip(clip, g);
        // Region 1 is drawn after the body so that its open list, painted by the scroller, lies on
        // top of the body box.
        focused = this.focusIndex == 1;
        rect1 = this.regions[1];
        String desc = this.draft.getDescription();
        this.textRenderer.drawButton(desc.length() == 0 ? QqStringTable.getString(285) : desc,
            TextRenderer.font, rect1.x, rect1.y, rect1.width, rect1.height, focused, false, true, g);
        // The radio mark fills a square at the right end of the field, as wide as the field is
        // high.
        MainCanvas.drawRadio(focused, rect1.x + rect1.width - rect1.height, rect1.y, rect1.height, rect1.height, g);
        if (focused) {
          MainCanvas.drawFrame(rect1.x, rect1.y, rect1.width, rect1.height, g);
        }
        // The list only shows while region 1 is focused and active6 is true. The bottom bar labels
        // then switch to the list's own actions.
        if (focused && this.active6) {
          this.scroller.paint(g);
        }
        g.setFont(TextRenderer.boldFont);
        if (active6) {
          switch (focusIndex) {
            case 1:
              leftLabel = QqStringTable.getString(218);
              rightLabel = QqStringTable.getString(2);
              break;
          }
        }

        // Resets the popup's change flag after a full repaint, so the next frame can skip the form
        // while the menu stays unchanged. A shadow darkens the form behind an open menu.
        PopupMenu.clearChanged();
        if (this.menu.isVisible()) {
          UiPaint.drawShadow(g, 0, 0, super.bounds.width, super.bounds.height - 24);
        }
      }

      // The menu sits right above the bottom bar, and the bar labels switch to the menu's select
      // and close texts.
      if (this.menu.isVisible()) {
        this.menu.paintAt(0, super.bounds.height - 24 - this.menu.getHeight(), g);
        leftLabel = QqStringTable.getString(218);
        rightLabel = QqStringTable.getString(238);
      }

      this.textRenderer.drawBottomBar(false, leftLabel, rightLabel, g);
    }

  }

  /**
   * Keys go to the first visible layer in this order: scroll panel, progress panel, sub menu,
   * popup menu. Only when none of these is visible do keys reach the form.
   */
  protected final void onCommand(int keyCode) {
    // Game action codes are MIDP Canvas constants: 1 is UP, 6 is DOWN and 8 is FIRE.
    int action = super.host.getGameAction(keyCode);
    if (ScrollTextPanel.isShown()) {
      this.app.scrollPanel.handleKey(keyCode);
    } else if (this.app.progressPanel.isShown()) {
      this.app.progressPanel.handleKey(keyCode);
    } else if (this.subMenu.isVisible()) {
      this.subMenu.handleKey(keyCode);
    } else if (this.menu.isVisible()) {
      this.menu.handleKey(keyCode);
    } else if (keyCode == SoftKeys.leftKey()) {
      // With the list open, the left soft key acts like FIRE inside the list instead of opening
      // the menu.
      if (this.focusIndex == 1 && this.active6) {
        this.scroller.onKey(8);
      } else {
        // Menu items per region: clear-title only for an active title; emoticon, picture submenu,
        // paste (only when TextInputHelper is active) and two slot prompts for an active body;
        // list reload for region 1 with the list closed.
        this.menu.clearItems();
        if (this.focusIndex == 0 && this.active6) {
          this.menu.addItem(new Tab(QqStringTable.getString(293), 11052, this, 0));
        }

        if (this.focusIndex == 2 && this.active6) {
          this.menu.addItem(new Tab(QqStringTable.getString(40), 11020, this, 0));
          this.menu.addItem(new Tab(QqStringTable.getString(294), 11021, this, 1));
          if (TextInputHelper.isActive()) {
            this.menu.addItem(new Tab(QqStringTable.getString(35), 11027, this, 0));
          }

          this.menu.addItem(new Tab(QqStringTable.getString(295), 11026, this, 0));
          this.menu.addItem(new Tab(QqStringTable.getString(296), 11024, this, 0));
        }

        if (this.focusIndex == 1) {
          this.menu.addItem(new Tab(QqStringTable.getString(297), 11040, this, 0));
        }

        // The last two items are added whatever the focus: 11038 opens the sub menu, and 11039
        // leaves the screen the same way the menu key does.
        this.menu.addItem(new Tab(QqStringTable.getString(148), 11038, this, 1));
        this.menu.addItem(new Tab(QqStringTable.getString(1), 11039, this, 0));
        this.menu.setVisible(true);
      }
    } else if (keyCode == SoftKeys.rightKey()) {
      // Right soft key closes an open list, and otherwise submits the post.
      if (this.focusIndex == 1 && this.active6) {
        this.active6 = false;
      } else {
        this.submitPost();
        this.modified = false;
      }
    } else if (keyCode == SoftKeys.menuKey()) {
      if (this.focusIndex == 1 && this.active6) {
        this.active6 = false;
      } else {
        this.onSelect(11039);
      }
    } else {
      String text;
      // The clear key deletes backwards in the title one character at a time. In the body it first
      // tries to remove a whole emoticon code or picture marker at the end, and only then a single
      // character.
      if (keyCode == SoftKeys.clearKey()) {
        if (this.active6) {
          String previous;
          if (this.focusIndex == 0) {
            text = this.draft.getName();
            if (text.length() > 0) {
              this.draft.setName(text.substring(0, text.length() - 1));
              return;
            }
          } else if (this.focusIndex == 2) {
            previous = this.draft.getLocale();
            if (previous.length() > 0) {
              String tag = null;

              int i;
              // Emoticon codes are tried before picture markers, and the first code in array order
              // that ends the text is removed.
              for (i = 0; i < EmoticonPicker.emoticonCodes.length; ++i) {
                if (previous.endsWith(EmoticonPicker.emoticonCodes[i])) {
                  tag = EmoticonPicker.emoticonCodes[i];
                  break;
                }
              }

              // Picture markers are "/pic0" to "/pic4", one for each of the five slots.
              if (tag == null) {
                for (i = 0; i < 5; ++i) {
                  StringBuffer pic = new StringBuffer();
                  this.slider.getClass();
                  pic.append("/pic");
                  pic.append(Integer.toHexString(i));
                  String picStr = pic.toString();
                  if (previous.endsWith(picStr)) {
                    tag = picStr;
                    break;
                  }
                }
              }

              // Example: "hello/pic2" becomes "hello", and "hello" becomes "hell".
              if (tag != null) {
                this.draft.setLocale(previous.substring(0, previous.length() - tag.length()));
              } else {
                this.draft.setLocale(previous.substring(0, previous.length() - 1));
              }

              // Re-syncing after a deletion lets a slot whose marker was just removed be passed to
              // takeSlot, and refreshes the layout and scroll position.
              this.syncPictureTags();
            }
          }
        }
      } else if (GameScreen2.isSelectKey(keyCode)) {
        if (this.focusIndex == 0) {
          this.showInputBox();
        } else if (this.focusIndex == 2 && this.active6) {
          this.showEditor();
        }
      } else if (action == 1) {
        if (this.active6) {
          switch (this.focusIndex) {
            case 0:
              this.focusIndex = this.regions.length - 1;
              break;
            case 1:
              this.scroller.onKey(action);
              break;
            case 2:
              // At the top of the body, UP leaves the region: active6 is cleared and the key is
              // handled again, which moves focus to region 1 with its list closed.
              if (this.slider.scrollY > 0) {
                --this.slider.scrollY;
              } else {
                this.active6 = false;
                this.onCommand(keyCode);
              }
          }
        } else {
          // UP while not active moves focus up with wrap-around. Every region except the list
          // becomes active at once; the list waits for FIRE.
          if (this.focusIndex > 0) {
            --this.focusIndex;
          } else {
            this.focusIndex = this.regions.length - 1;
          }

          if (this.focusIndex != 1) {
            this.active6 = true;
          }
        }
      } else if (action == 6) {
        if (this.active6) {
          switch (this.focusIndex) {
            case 0:
              this.active6 = false;
              this.focusIndex = 1;
              break;
            case 1:
              this.scroller.onKey(action);
              break;
            case 2:
              // The body scrolls down only while scrollY + visibleRows < lineCount. For example,
              // 12 lines with 5 visible stop at scrollY 7.
              if (this.slider.scrollY + this.slider.visibleRows < this.slider.lineCount) {
                ++this.slider.scrollY;
              } else {
                this.active6 = false;
                this.onCommand(keyCode);
              }
          }
        } else {
          // Leaving the body downward wraps focus to the title, which becomes active again.
          if (this.focusIndex < this.regions.length - 1) {
            ++this.focusIndex;
          } else {
            this.focusIndex = 0;
          }

          if (this.focusIndex != 1) {
            this.active6 = true;
          }
        }
      } else if (action == 8) {
        if (this.active6) {
          if (this.focusIndex == 0) {
            this.showInputBox();
          } else if (this.focusIndex == 1) {
            this.scroller.onKey(action);
          } else if (this.focusIndex == 2) {
            this.showEditor();
          }
        } else {
          this.active6 = true;
          if (this.focusIndex == 1) {
            this.scroller.selectNext();
          }
        }
      }
    }

  }

  /**
   * Handles the popup and sub-menu item ids built in onCommand, plus the back path that the menu
   * key takes through 11039.
   */
  public final void onSelect(int id) {
    String photoPath;
    switch (id) {
      case 11020:
        this.emojiPicker.showPicker(false, null, this);
        break;
      // The inner switch falls through on purpose from case 11021 to default, so the sub menu is
      // attached after its items are added. The camera item only appears when SoftKeys.hasFeature
      // is true.
      case 11021:
        this.subMenu.clearItems();
        switch (id) {
          case 11021:
            this.subMenu.addItem(new Tab(QqStringTable.getString(298), 11031, this, 0));
            if (SoftKeys.hasFeature()) {
              this.subMenu.addItem(new Tab(QqStringTable.getString(299), 11030, this, 0));
            }
          default:
            this.menu.attachSubMenu(this.subMenu, id);
        }
        break;
      // Bumps a usage counter in history and saves it, then asks for confirmation. Confirming in
      // onSuccess calls draft.clearSlots.
      case 11024:
        ++this.app.history.session;
        this.app.history.flush();
        this.app.scrollPanel.showSimple(1, addPicId, this);
        this.app.scrollPanel.setText(QqStringTable.getString(290));
        this.app.scrollPanel.setTitle(QqStringTable.getString(0));
        this.app.scrollPanel.setHint(QqStringTable.getString(2));
        break;
      // Discard prompt. Confirming (onSuccess) clears slots, title and body. Cancelling it
      // (onCancel) also clears title and body, and the sync then runs takeSlot on every slot no
      // longer referenced.
      case 11026:
        ++this.app.history.display;
        this.app.history.flush();
        this.app.scrollPanel.showSimple(2, discardId, this);
        this.app.scrollPanel.setText(QqStringTable.getString(287));
        this.app.scrollPanel.setTitle(QqStringTable.getString(288));
        this.app.scrollPanel.setHint(QqStringTable.getString(289));
        break;
      case 11027:
        String clipText;
        if ((clipText = TextInputHelper.getText()) != null) {
          // The 1000-character body limit is checked on the combined length. For example, 990
          // existing plus 15 pasted is 1005, so an error dialog is shown and nothing is appended.
          if (this.draft.getLocale().length() + clipText.length() > 1000) {
            this.app.scrollPanel.showSimple(3, errorRetryId, this);
            this.app.scrollPanel.setHint(QqStringTable.getString(1));
            this.app.scrollPanel.setText(QqStringTable.getString(307, new String[]{String.valueOf(1000)}));
          } else {
            this.draft.setLocale(this.draft.getLocale() + clipText);
            this.syncPictureTags();
          }
        }
        break;
      case 11030:
        ++this.app.history.engine;
        this.app.history.flush();
        Runtime runtime;
        // The picture preview is refused when total memory divided by 1000 is under 200. For
        // example, 150000 bytes gives 150, and the low-memory dialog is shown.
        if ((runtime = Runtime.getRuntime()).totalMemory() / 1000L < 200L) {
          this.app.scrollPanel.showSimple(3, BrowserCanvas.lowMemoryId, this);
          this.app.scrollPanel.setText(QqStringTable.getString(291));
          this.app.scrollPanel.setHint(QqStringTable.getString(1));
        } else if (SoftKeys.hasFeature()) {
          PicPreviewScreen.open(this.textRenderer, null, QqStringTable.getString(292), 
              QqStringTable.getString(265), this);
        } else {
          // Without the feature, the picture-limit dialog is shown instead of the preview.
          this.app.scrollPanel.showSimple(3, pictureLimitId, this);
          this.app.scrollPanel.setText(QqStringTable.getString(321));
          this.app.scrollPanel.setHint(QqStringTable.getString(0));
        }
        break;
      // The current page's account is recorded only on the first visit, so several trips to the
      // photo page still return to the original account.
      case 11031:
        ++this.app.history.photoLinkCount;
        this.app.history.flush();
        if (this.pendingUrl == null) {
          this.pendingUrl = this.app.currentPage().getTab().account;
        }

        StringBuffer photoUrl = new StringBuffer();
        photoUrl.append("&B_UID=").append(AppEngine.getUserId()).append("&img=");
        photoPath = ResourceRegistry.composeText((byte) 12, 4, photoUrl.toString());
        this.app.loadPage(photoPath);
        this.modified = true;
        break;
      // Opens the sub menu as a popup with id 1036 and attaches it to the main menu under this
      // item.
      case 11038:
        this.app.engine.showPopup(this.subMenu, 1036, true);
        this.subMenu.setVisible(true);
        this.menu.attachSubMenu(this.subMenu, id);
        break;
      // Back: goes back, then switches to the saved account if the current page now has another
      // one, and forgets it.
      case 11039:
        if (this.pendingUrl == null) {
          super.host.goBack();
        } else {
          super.host.goBack();
          if (!this.pendingUrl.equals(this.app.currentPage().getTab().account)) {
            this.app.switchAccount(this.pendingUrl);
          }
          this.pendingUrl = null;
        }

        if (this.modified) {
          this.modified = false;
        }
        break;
      // The list is reloaded only when no load is pending. Setting loadTimer to 0 restarts the
      // paint-frame timeout, and the description is cleared until a reply arrives.
      case 11040:
        if (this.loadRequestId == -1) {
          HttpRequest loadRequest;
          if ((loadRequest = HttpRequestFactory.createEmptyPost(
              ResourceRegistry.composeText((byte) 10, 4, (String) null), this)) != null) {
            this.loadRequestId = this.app.pageHost.track(loadRequest);
          }

          this.draft.setDescription(null);
          this.loadTimer = 0;
        }
        break;
      // Clears only the title; the body and pictures stay.
      case 11052:
        this.draft.setName("");
    }

  }

  /**
   * Shows the screen with focus on an active title. The list request is sent only while loadTimer
   * is still 0, so once a list has loaded (-1) or timed out (-2) it is not fetched again here.
   */
  public final void showScreen() {
    HttpRequest loadRequest;
    // composeText gets -1 here, whereas the reload item passes 4.
    if (this.loadTimer == 0 && (loadRequest = HttpRequestFactory.createEmptyPost(
        ResourceRegistry.composeText((byte) 10, -1, (String) null), this)) != null) {
      this.loadRequestId = this.app.pageHost.track(loadRequest);
    }

    this.focusIndex = 0;
    this.active6 = true;
    super.host.showScreen(this, true);
  }

  public final void open() {
    this.showScreen();
  }

  /**
   * Empties title, body and description, runs takeSlot on all five slots, then saves the draft.
   */
  public final void clear() {
    this.draft.setName("");
    this.draft.setLocale("");
    this.draft.setDescription(null);
    for (int i = 0; i < 5; ++i) {
      this.draft.takeSlot(i);
    }
    this.draft.save();
  }

  /**
   * Saves the draft, then re-syncs the layout and slots with the body text.
   */
  public final void resetContent() {
    this.draft.save();
    this.syncPictureTags();
  }

  private void showInputBox() {
    // Title input is limited to 20 characters; constraint 0 is TextField.ANY. The result arrives
    // in commandAction while focusIndex is 0.
    TextBox inputBox = new TextBox(QqStringTable.getString(300), this.draft.getName(), 20, 0);
    inputBox.addCommand(this.okCommand);
    inputBox.addCommand(this.cancelCommand);
    inputBox.setCommandListener(this);
    super.host.showScreen(inputBox, true);
  }

  /**
   * One listener serves both the title box and the body editor. OK tells them apart by focusIndex,
   * not by which screen fired.
   */
  public final void commandAction(Command cmd, Displayable displayable) {
    if (cmd.equals(this.cancelCommand)) {
      super.host.goBack();
    } else if (cmd.equals(this.okCommand)) {
      if (this.focusIndex == 0) {
        this.draft.setName(((TextBox) displayable).getString());
        super.host.goBack();
      } else if (this.focusIndex == 2) {
        // Body text is taken from the shared editor. The sync then runs takeSlot on slots whose
        // markers were edited out and strips markers of empty slots.
        this.draft.setLocale(this.editor.getString());
        this.syncPictureTags();
        super.host.goBack();
      }
    } else if (cmd.equals(this.insertImageCommand)) {
      this.emojiPicker.showPicker(true, this.editor, this);
    } else if (cmd.equals(this.lineBreakCommand)) {
      // A line break is typed as "[br/]" (5 characters). For example, 996 characters plus this tag
      // is 1001, so an alert is shown and the text is kept as it was.
      String newText = this.editor.getString() + "[br/]";
      if (newText.length() > 1000) {
        Alert alert = new Alert(QqStringTable.getString(310), 
            QqStringTable.getString(734, new String[]{String.valueOf(1000)}), 
            null, AlertType.ERROR);
        super.host.showScreen(alert);
      } else {
        this.editor.setString(newText);
      }
    } else if (cmd.equals(this.clearCommand) && TextInputHelper.insertIntoBox(this.editor) == -1) {
      Alert alert = new Alert(QqStringTable.getString(301), 
          QqStringTable.getString(302), null, AlertType.ERROR);
      this.app.display.showScreen(alert);
    }

  }

  /**
   * Adds a picture by its path. The path bytes go into a slot with flag 1, the value buildBodyText
   * looks for in byte 0 of a slot before treating the rest as a URL.
   */
  public final void attachPicture(String picturePath) {
    this.modified = false;
    // addSlot returns a slot index of 0 or more on success. The negative codes -1, -2 and -3 each
    // show their own error, and the -3 message quotes the limit of 5.
    int slotIndex = this.draft.addSlot(picturePath.getBytes(), (byte) 1);
    boolean hasSlot = slotIndex >= 0;
    String newLocale;
    if (hasSlot) {
      StringBuffer buffer = new StringBuffer(this.draft.getLocale());
      this.slider.getClass();
      buffer.append("/pic");
      buffer.append(Integer.toHexString(slotIndex));
      newLocale = buffer.toString();
      // If the marker would push the body past 1000 characters, the text is left as it was. The
      // following sync then runs takeSlot on the slot just filled, since no marker refers to it.
      if (newLocale.length() > 1000) {
        this.app.scrollPanel.showSimple(3, errorRetryId, this);
        this.app.scrollPanel.setHint(QqStringTable.getString(1));
        this.app.scrollPanel.setText(QqStringTable.getString(305, new String[]{String.valueOf(1000)}));
      } else {
        this.draft.setLocale(newLocale);
      }

      this.syncPictureTags();
    } else if (slotIndex == -1) {
      this.app.scrollPanel.showSimple(3, errorRetryId, this);
      this.app.scrollPanel.setHint(QqStringTable.getString(1));
      this.app.scrollPanel.setText(QqStringTable.getString(303));
    } else if (slotIndex == -2) {
      this.app.scrollPanel.showSimple(3, errorRetryId, this);
      this.app.scrollPanel.setHint(QqStringTable.getString(1));
      this.app.scrollPanel.setText(QqStringTable.getString(304));
    } else if (slotIndex == -3) {
      this.app.scrollPanel.showSimple(3, errorRetryId, this);
      this.app.scrollPanel.setHint(QqStringTable.getString(1));
      this.app.scrollPanel.setText(QqStringTable.getString(308, new String[]{String.valueOf(5)}));
    }

  }

  /**
   * Keeps the body text and the picture slots in agreement, in both directions, then lays the text
   * out again.
   */
  private void syncPictureTags() {
    RichTextLayout.rebuild(this.slider);
    // Scrolls to the end so the newest text is visible. For example, 12 lines with 5 visible give
    // scrollY 7, and 3 lines give 0.
    this.slider.scrollY = Math.max(this.slider.lineCount - this.slider.visibleRows, 0);
    Enumeration items = this.slider.items.elements();
    boolean[] usedSlots = new boolean[5];

    int i;
    int slotIdx;
    while (items.hasMoreElements()) {
      HttpRequestFactory request;
      // Layout items whose index is 2 are picture markers, and their target holds the slot number.
      // Numbers outside 0 to 4 are ignored.
      if ((request = (HttpRequestFactory) items.nextElement()).index == 2) {
        i = ((Integer) request.target).intValue();
        if (i >= 0 && i < 5) {
          usedSlots[i] = true;
        }
      }
    }

    StringBuffer text = new StringBuffer(this.draft.getLocale());

    for (slotIdx = 0; slotIdx < usedSlots.length; ++slotIdx) {
      StringBuffer fileList;
      // A slot that no marker refers to is passed to takeSlot. A referenced slot that holds
      // nothing has each of its markers deleted from the text.
      if (!usedSlots[slotIdx]) {
        this.draft.takeSlot(slotIdx);
      } else if (this.draft.getSlot(slotIdx) == null) {
        fileList = new StringBuffer();
        this.slider.getClass();
        fileList.append("/pic");
        fileList.append(Integer.toHexString(slotIdx));
        String token = fileList.toString();

        // each picture marker is "/pic" plus one hex digit
        for (String current = text.toString(); (i = current.indexOf(token)) != -1; current = text.toString()) {
          text.delete(i, i + 5);
        }
      }
    }

    // The layout is rebuilt a second time so it matches the text after markers were stripped.
    this.draft.setLocale(text.toString());
    RichTextLayout.rebuild(this.slider);
  }

  private void showEditor() {
    // Built once with a 1000-character limit. The fixed commands are added only at creation, and
    // the command listener stays this screen.
    if (this.editor == null) {
      this.editor = new TextBox(QqStringTable.getString(309), this.draft.getLocale(), 1000, 0);
      this.editor.addCommand(this.insertImageCommand);
      this.editor.addCommand(this.lineBreakCommand);
      this.editor.addCommand(this.okCommand);
      this.editor.addCommand(this.cancelCommand);
      this.editor.setCommandListener(this);
    }

    // The clear command is removed and added again on each open, so it appears only while
    // TextInputHelper is active at that moment.
    this.editor.removeCommand(this.clearCommand);
    if (TextInputHelper.isActive()) {
      this.editor.addCommand(this.clearCommand);
    }

    // The editor is refilled from the draft on each open, so text left from a cancelled edit does
    // not come back.
    this.editor.setString(this.draft.getLocale());
    this.app.display.showScreen(this.editor, true);
  }

  /**
   * Called with the object that finished: the picture preview, the emoticon picker or the scroll
   * panel. onCancel for the picker and every onFailure also land here.
   */
  public final void onSuccess(Object obj) {
    int slotIndex;
    if (obj instanceof PicPreviewScreen) {
      byte[] imageData = PicPreviewScreen.getImageBytes();
      // A captured image is stored with flag 0, so buildBodyText leaves its marker alone until an
      // upload replaces the slot with a flagged URL. The checks that follow match attachPicture.
      slotIndex = this.draft.addSlot(imageData, (byte) 0);
      PicPreviewScreen.dismiss();
      if (slotIndex >= 0) {
        StringBuffer buffer = new StringBuffer(this.draft.getLocale());
        this.slider.getClass();
        buffer.append("/pic");
        buffer.append(Integer.toHexString(slotIndex));
        String newLocale = buffer.toString();
        if (newLocale.length() > 1000) {
          this.app.scrollPanel.showSimple(3, errorRetryId, this);
          this.app.scrollPanel.setHint(QqStringTable.getString(1));
          this.app.scrollPanel.setText(QqStringTable.getString(305, new String[]{String.valueOf(1000)}));
        } else {
          this.draft.setLocale(newLocale);
        }

        this.syncPictureTags();
      } else if (slotIndex == -1) {
        this.app.scrollPanel.showSimple(3, errorRetryId, this);
        this.app.scrollPanel.setHint(QqStringTable.getString(1));
        this.app.scrollPanel.setText(QqStringTable.getString(303));
      } else if (slotIndex == -2) {
        this.app.scrollPanel.showSimple(3, errorRetryId, this);
        this.app.scrollPanel.setHint(QqStringTable.getString(1));
        this.app.scrollPanel.setText(QqStringTable.getString(304));
      } else if (slotIndex == -3) {
        this.app.scrollPanel.showSimple(3, errorRetryId, this);
        this.app.scrollPanel.setHint(QqStringTable.getString(1));
        this.app.scrollPanel.setText(QqStringTable.getString(308, new String[]{String.valueOf(5)}));
      }
    } else if (obj.equals(this.emojiPicker)) {
      ++this.app.history.hidden;
      this.app.history.flush();
      String newLocale;
      String tag;
      Alert alert;
      // In sending mode (opened from the editor), the code is appended to the editor's text, which
      // is then checked against 1000 characters and shown in an alert if it is longer.
      if (this.emojiPicker.isSending()) {
        newLocale = this.editor.getString() + EmoticonPicker.emoticonCodes[this.emojiPicker.getSelectedIndex()];
        this.emojiPicker.close();
        if (newLocale.length() > 1000) {
          alert = new Alert(QqStringTable.getString(310),
              QqStringTable.getString(306, new String[]{String.valueOf(1000)}), null, AlertType.ERROR);
          super.host.showScreen(alert);
        } else {
          this.editor.setString(newLocale);
        }
      } else {
        tag = EmoticonPicker.emoticonCodes[this.emojiPicker.getSelectedIndex()];
        if (this.draft.getLocale().length() + tag.length() > 1000) {
          this.app.scrollPanel.showSimple(3, errorRetryId, this);
          this.app.scrollPanel.setHint(QqStringTable.getString(1));
          this.app.scrollPanel.setText(QqStringTable.getString(306, new String[]{String.valueOf(1000)}));
        } else {
          this.draft.setLocale(this.draft.getLocale() + tag);
        }

        this.syncPictureTags();
        this.emojiPicker.close();
      }
    } else if (obj.equals(this.app.scrollPanel)) {
      // closeId is the dialog shown after a rejected publish, and confirming it submits again.
      // publishDoneId opens the new post at once instead of waiting for paint's timer.
      if ((slotIndex = this.app.scrollPanel.getSelection()) == closeId) {
        this.submitPost();
      } else if (slotIndex == publishDoneId) {
        this.app.scrollPanel.reset();
        super.host.goBack();
        StringBuffer publishUrl = new StringBuffer();
        publishUrl.append("&B_UID=").append(AppEngine.getUserId()).append("&bId=").append(this.postId);
        String composedUrl = ResourceRegistry.composeText((byte) 21, 4, publishUrl.toString());
        this.app.loadPage(composedUrl, false);
      } else if (slotIndex == addPicId) {
        this.app.scrollPanel.reset();
        this.draft.clearSlots();
      } else if (slotIndex == discardId) {
        this.draft.clearSlots();
        this.draft.setName("");
        this.draft.setLocale("");
        this.syncPictureTags();
        this.app.scrollPanel.reset();
      }
    }

  }

  /**
   * Entry point for publishing. Validates the draft, then starts either the upload chain or the
   * post request directly.
   */
  private void submitPost() {
    // An empty title is checked first, then an empty body. Each shows an error dialog with
    // errorRetryId, which onCancel only closes.
    if (this.draft.getName().equals("")) {
      this.app.scrollPanel.showSimple(1, errorRetryId, this);
      this.app.scrollPanel.setHint(QqStringTable.getString(1));
      this.app.scrollPanel.setText(QqStringTable.getString(311));
    } else if (this.draft.getLocale().equals("")) {
      this.app.scrollPanel.showSimple(1, errorRetryId, this);
      this.app.scrollPanel.setHint(QqStringTable.getString(1));
      this.app.scrollPanel.setText(QqStringTable.getString(312));
    } else {
      // Upload counters are reset before the first upload. totalPicCount comes from
      // countUnflaggedSlots(0) and is only used in the progress hint.
      int slot = this.draft.findSlotFrom(0);
      this.uploadedCount = 0;
      this.totalPicCount = this.draft.countUnflaggedSlots(0);
      if (slot != -1) {
        this.uploadPicture(slot);
      } else {
        this.sendPost();
      }
    }

  }

  /**
   * Builds the text sent to the server. Markers of slots whose first byte is 1 become [img] tags,
   * and newlines become [br/].
   */
  private String buildBodyText() {
    String loc = this.draft.getLocale();

    for (int i = 0; i < 5; ++i) {
      byte[] slot;
      if ((slot = this.draft.getSlot(i)) != null && slot[0] == 1) {
        // The URL is the slot's bytes after the flag byte, decoded with the platform default
        // encoding. For example, a slot holding 1 followed by the bytes of "u" turns "hi/pic0"
        // into "hi[img]u[/img]".
        String url = new String(slot, 1, slot.length - 1);
        StringBuffer marker = new StringBuffer();
        marker.append("/pic").append(Integer.toHexString(i));
        String pattern = marker.toString();
        String replacement = "[img]" + url + "[/img]";
        loc = TextUtil.replaceAll(loc, pattern, replacement);
      }
    }

    // Markers of slots without flag 1 are left in the text as they are.
    loc = TextUtil.replaceAll(loc, "\n", "[br/]");
    return loc;
  }

  public final void onCancel(Object obj) {
    int selection;
    // A preview that has already loaded is closed; otherwise it is dismissed.
    if (obj instanceof PicPreviewScreen) {
      if (PicPreviewScreen.isLoaded()) {
        PicPreviewScreen.close();
      } else {
        PicPreviewScreen.dismiss();
      }
    } else if (obj.equals(this.emojiPicker)) {
      this.onSuccess(obj);   // the picker's select keys (left soft, fire) report as onCancel (EmoticonPicker.onCommand)
    } else if (obj.equals(this.app.scrollPanel)) {
      // Of all these ids, only the discard prompt changes the draft when cancelled: title and body
      // are cleared and the sync runs takeSlot on slots no longer referenced. Every scroll dialog
      // is then reset.
      if ((selection = this.app.scrollPanel.getSelection()) != errorRetryId && 
          selection != closeId && 
          selection != publishDoneId && 
          selection != addPicId && 
          selection != pictureLimitId && 
          selection == discardId) {
        this.draft.setName("");
        this.draft.setLocale("");
        this.syncPictureTags();
      }

      this.app.scrollPanel.reset();
    } else if (obj.equals(this.app.progressPanel)) {
      if ((selection = this.app.progressPanel.getSelection()) == postCancelId) {
        this.app.pageHost.cancel(this.submitRequestId);
        this.submitRequestId = -1;
      } else if (selection == uploadCancelId) {
        this.app.pageHost.cancel(this.uploadRequestId);
        this.uploadRequestId = -1;
      }

      this.app.progressPanel.deactivate();
    }

  }

  /**
   * Failure is handled exactly like success for every source, so a scroll dialog ending this way
   * acts as if confirmed.
   */
  public final void onFailure(Object obj) {
    this.onSuccess(obj);
  }

  /**
   * Handles a completed request. The request's tag is compared with the three stored ids; tags of
   * 0 or less are ignored.
   */
  public final void onPairAdded(HttpRequest req, HttpRequest resp) {
    byte[] responseBody = resp.getBody();
    String[] parts;
    String resultStr;
    int i;
    if ((i = req.getTag()) > 0) {
      try {
        if (i == this.loadRequestId) {
          this.loadRequestId = -1;
          // A list reply is accepted only when the first field is "0". The second field gives the
          // entry count and the entries follow. For example, {"0","2","A","B"} gives the list
          // {"A","B"}, with "A" as description.
          if ((parts = HttpRequestFactory.parseListResponse(responseBody)) != null && 
              parts.length > 0 && parts[0].equals("0")) {
            this.pictureList = new String[Integer.parseInt(parts[1].trim())];
            System.arraycopy(parts, 2, this.pictureList, 0, this.pictureList.length);
            this.pictureIndex = 0;
            this.draft.setDescription(this.pictureList[0]);
            this.scroller.selectNext();
            // -1 stops paint's timeout from replacing the loaded list.
            this.loadTimer = -1;
          }
        }

        // Publish reply: the progress panel is hidden first. The body is read as modified UTF-8
        // and the "result" query parameter is taken; an empty result ends handling with no dialog.
        if (i == this.submitRequestId) {
          this.submitRequestId = -1;
          this.app.progressPanel.deactivate();
          String result = TextUtil.getQueryParam("result",
              TextUtil.readModifiedUtf(responseBody, 0, responseBody.length).trim());
          if (result.equals("")) {
            parts = null;
          } else {
            parts = new String[]{result};
          }

          if (parts != null && parts.length > 0) {
            int postId;
            // A result of 0 or more is the new post's id. Title and body are cleared, the sync
            // runs takeSlot on every slot left without a marker, and the success dialog starts
            // paint's auto-navigate timer.
            if ((postId = Integer.parseInt(parts[0].trim())) >= 0) {
              this.draft.setName("");
              this.draft.setLocale("");
              this.syncPictureTags();
              this.app.scrollPanel.showSimple(0, publishDoneId, this);
              this.app.scrollPanel.setTitle(QqStringTable.getString(323));
              this.app.scrollPanel.setHint(QqStringTable.getString(1));
              StringBuffer successMsg = new StringBuffer();
              successMsg.append(QqStringTable.getString(313, new String[]{String.valueOf(this.uploadedCount)}));
              this.app.scrollPanel.setText(successMsg.toString());
              this.postId = postId;
              this.waitTicks = 0;
              return;
            }

            // A negative result opens a dialog whose confirm retries through onSuccess with
            // closeId. The switch picks the message text, and some codes are shown as "(ID=code)".
            this.app.scrollPanel.showSimple(3, closeId, this);
            this.app.scrollPanel.setTitle(QqStringTable.getString(0));
            this.app.scrollPanel.setHint(QqStringTable.getString(2));
            switch (postId) {
              case -1105:
                resultStr = QqStringTable.getString(752) + "(ID=" + postId + ")";
                break;
              case -1104:
                resultStr = QqStringTable.getString(752) + "(ID=" + postId + ")";
                break;
              case -1103:
                resultStr = QqStringTable.getString(751);
                break;
              case -1102:
                resultStr = QqStringTable.getString(686);
                break;
              case -1101:
                resultStr = QqStringTable.getString(314);
                break;
              case -101:
                resultStr = QqStringTable.getString(314);
                break;
              case -11:
                resultStr = QqStringTable.getString(315);
                break;
              case -10:
                resultStr = QqStringTable.getString(316);
                break;
              case -6:
                resultStr = QqStringTable.getString(750);
                break;
              case -2:
                resultStr = QqStringTable.getString(752) + "(ID=" + postId + ")";
                break;
              case -1:
                resultStr = QqStringTable.getString(752) + "(ID=" + postId + ")";
                break;
              default:
                resultStr = QqStringTable.getString(752);
            }

            StringBuffer errorMsg = new StringBuffer();
            errorMsg.append(QqStringTable.getString(317));
            if (resultStr != null) {
              errorMsg.append('(').append(resultStr).append("),");
            }

            errorMsg.append(QqStringTable.getString(318));
            this.app.scrollPanel.setText(errorMsg.toString());
            return;
          }

          return;
        }

        // Any tag other than the three ids is ignored, so responses from earlier cancelled
        // requests do nothing.
        if (i != this.uploadRequestId) {
          return;
        }

        this.uploadRequestId = -1;
        this.app.scrollPanel.reset();
        int status;
        byte[] flagged;
        // Upload reply: status 1 means success, and parts[1] is the picture's URL.
        if ((parts = HttpRequestFactory.parseResponse(responseBody)) != null && parts.length > 0
            && (status = Integer.parseInt(parts[0].trim())) == 1) {
          resultStr = parts[1];
          byte[] data = resultStr.getBytes();
          // The URL is stored with a leading flag byte of 1 in the slot just uploaded, which is
          // how buildBodyText later recognises it. A failed upload leaves the slot unchanged.
          flagged = new byte[data.length + 1];
          System.arraycopy(data, 0, flagged, 1, data.length);
          flagged[0] = 1;
          this.draft.setSlot(flagged, this.currentPicIndex);
          ++this.uploadedCount;
        }

        int nextSlot;
        // The chain moves on to the next slot after currentPicIndex whether or not this upload
        // worked. After the last one the post is sent.
        if ((nextSlot = this.draft.findSlotFrom(this.currentPicIndex + 1)) != -1) {
          this.uploadPicture(nextSlot);
          return;
        }

        this.sendPost();
        return;
      } catch (Throwable e) {
        return;
      }
    }
  }

  /**
   * Handles a request dropped without a usable reply.
   */
  public final void onPairRemoved(HttpRequest req, HttpRequest resp) {
    int i;
    if ((i = req.getTag()) > 0) {
      // A dropped publish hides the progress panel and shows an error dialog with errorRetryId.
      if (i == this.submitRequestId) {
        this.submitRequestId = -1;
        this.app.progressPanel.deactivate();
        this.app.scrollPanel.showSimple(3, errorRetryId, this);
        this.app.scrollPanel.setHint(QqStringTable.getString(1));
        this.app.scrollPanel.setText(QqStringTable.getString(319));
      } else {
        int nextSlot;
        // A dropped upload is skipped like a failed one: its slot keeps its content and the chain
        // goes on to the next slot or the post.
        if (i == this.uploadRequestId) {
          this.app.scrollPanel.reset();
          this.uploadRequestId = -1;
          if ((nextSlot = this.draft.findSlotFrom(this.currentPicIndex + 1)) != -1) {
            this.uploadPicture(nextSlot);
          } else {
            this.sendPost();
          }
        } else if (i == this.loadRequestId) {
          this.loadRequestId = -1;
        }
      }
    }

  }

  /**
   * Accepts every request/response pair whatever its state.
   */
  public final boolean isPairValid(HttpRequest req, HttpRequest resp, int l) {
    return true;
  }

  private void sendPost() {
    String desc = this.draft.getDescription();
    // An empty description falls back to the same string paint uses when the list times out.
    if (desc.length() == 0) {
      desc = QqStringTable.getString(322);
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append("&B_UID=").append(AppEngine.getUserId());
    String url = ResourceRegistry.composeText((byte) 11, -1, buffer.toString());
    String newLocale = this.buildBodyText();
    // Body text comes from buildBodyText, so uploaded markers are already [img] tags; the fourth
    // argument is the fixed "0".
    HttpRequest request = HttpRequestFactory.createPostRequest(url, newLocale, this.draft.getName(), "0", desc, this);
    // The tracked id is kept so onPairAdded, onPairRemoved and the progress panel's cancel can
    // find this request.
    this.submitRequestId = this.app.pageHost.track(request);
    this.app.progressPanel.show(postCancelId, this);
    this.app.progressPanel.setTitle(QqStringTable.getString(2));
    this.app.progressPanel.setHint(QqStringTable.getString(320));
  }

  /**
   * Precondition: the slot at lineIdx holds data, as returned by findSlotFrom. Its first byte is
   * the flag and is dropped before sending.
   */
  private void uploadPicture(int lineIdx) {
    this.currentPicIndex = lineIdx;
    byte[] slot;
    byte[] imageData = new byte[(slot = this.draft.getSlot(lineIdx)).length - 1];
    System.arraycopy(slot, 1, imageData, 0, imageData.length);
    StringBuffer buffer = new StringBuffer();
    buffer.append("&B_UID=").append(AppEngine.getUserId());
    String url = ResourceRegistry.composeText((byte) 9, -1, buffer.toString());
    HttpRequest request = HttpRequestFactory.createMultipartRequest(url, imageData, this);
    this.uploadRequestId = this.app.pageHost.track(request);
    this.app.progressPanel.show(uploadCancelId, this);
    this.app.progressPanel.setTitle(QqStringTable.getString(2));
    // Hint shows finished uploads out of the total, for example "1/3)" while the second of three
    // pictures is uploading.
    StringBuffer buffer2 = new StringBuffer();
    buffer2.append(QqStringTable.getString(465));
    buffer2.append(this.uploadedCount);
    buffer2.append('/').append(this.totalPicCount).append(')');
    this.app.progressPanel.setHint(buffer2.toString());
  }

  public final boolean isModified() {
    return this.modified;
  }

  /**
   * Forgets the saved account; the argument is not used.
   */
  public final void clearPendingUrl(String str) {
    this.pendingUrl = null;
  }

  /**
   * With three regions, 2 % 3 gives focus to the body. The argument is not used, and nothing
   * happens before regions exist.
   */
  public final void resetFocus(int i) {
    if (this.regions != null) {
      this.focusIndex = 2 % this.regions.length;
    }
  }

  /**
   * Static accessors let other classes read and change these private fields on a given instance.
   */
  static String[] getPictureList(ComposeScreen instance) {
    return instance.pictureList;
  }

  static int getPictureIndex(ComposeScreen instance) {
    return instance.pictureIndex;
  }

  static Rect2[] getRegions(ComposeScreen instance) {
    return instance.regions;
  }

  static void setPictureIndex(ComposeScreen instance, int value) {
    instance.pictureIndex = value;
  }

  /**
   * Always sets active6 to false; the value argument is not read.
   */
  static void deactivate(ComposeScreen instance, boolean value) {
    instance.active6 = false;
  }
}
