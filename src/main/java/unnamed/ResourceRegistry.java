/*
 * Holds the server-supplied content tables in static fields and gives index-based access to them.
 * The constructor stores the display and network objects and creates the ConfigUpdater. It then
 * builds fourteen tables, each given a short value and its own slot number, lists them in items so
 * that slot n is items[n], and calls loadRecords last. applyConfig then asks the updater to
 * refresh a subset of the tables, or marks it finished when autoStart is false. Most slot getters
 * check the index range before casting an items entry to the type they expect there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ResourceRegistry {
  public static byte version = 3;
  public static byte revision = 1;
  public static AppEngine callback;
  public static UiActions network;

  public static ServerConfig display;

  public static ConfigUpdater store;

  static ServerList titleTable;
  static ServerList bodyTable;
  static ServerList idTable;
  static ServerList keyTable;
  static ServerList valueTable;
  static ServerList labelTable;
  static PresetList imageA;
  static PresetList imageB;
  static PresetList imageC;
  static PresetList imageD;
  static ChannelStore numberTable;
  static TableGroup storedTable;
  static ServiceMenu settings;
  static ServerList footerTable;

  static AbstractRecord[] items;

  /**
   * Decides in applyConfig between requesting a config refresh and marking the updater finished.
   */
  private boolean autoStart= true;

  public ResourceRegistry(ServerConfig display, UiActions network) {

    ResourceRegistry.network= network;
    ResourceRegistry.display= display;


    store= new ConfigUpdater();


    // Each byte argument equals that table's position in items, which the index-based getters rely
    // on.
    titleTable   = new ServerList((short) 0x0007, (byte) 0);
    bodyTable    = new ServerList((short) 0x0007, (byte) 1);
    idTable      = new ServerList((short) 0x000B, (byte) 2);
    keyTable     = new ServerList((short) 0x000B, (byte) 3);
    valueTable   = new ServerList((short) 0x0008, (byte) 4);
    labelTable   = new ServerList((short) 0x000E, (byte) 5);
    imageA       = new PresetList((short) 0x0001, (byte) 6);
    imageB       = new PresetList((short) 0x0002, (byte) 7);
    imageC       = new PresetList((short) 0x000A, (byte) 8);
    imageD       = new PresetList((short) 0x000C, (byte) 9);
    numberTable  = new ChannelStore((short) 0x0005, (byte) 10);
    storedTable  = new TableGroup((short) 0x0009, (byte) 11);
    settings      = new ServiceMenu((short) 0x0006, (byte) 12);
    footerTable    = new ServerList((short) 0x0007, (byte) 13);
    // The order must match the byte slots above: 0-5 and 13 are ServerList, 6-9 PresetList, 10
    // ChannelStore, 11 TableGroup and 12 ServiceMenu.
    items= new AbstractRecord[] { titleTable, bodyTable, idTable, keyTable, valueTable,
      labelTable, imageA, imageB, imageC, imageD, numberTable, storedTable, settings, footerTable };


    store.loadRecords();
  }

  /**
   * The refresh request leaves out bodyTable, idTable and footerTable.
   */
  public final void applyConfig() {

    if (autoStart) {

      store.requestConfig(new AbstractRecord[] { titleTable, keyTable, valueTable, labelTable, imageA, imageB,
        imageC, imageD, numberTable, storedTable, settings });
    } else
      store.markFinished();
  }



  public static void setCallback(AppEngine callback) {

    ResourceRegistry.callback= callback;
  }

  /**
   * Returns the child count of the table in slot index; an index outside 0-13 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int readIntItem(int index) {

    return items[index].getChildCount();
  }

  public static boolean isFlagSet(int index) {

    return items[6].isModified();
  }

  /**
   * Slots 6-10 are read as PresetList; any other slot returns null instead of throwing.
   */
  public static String getTextItem(int index, int sub) {

    if (index >= 6 && index <= 10) {
      return ((PresetList) items[index]).getTitle(sub);
    } else
      return null;
  }

  /**
   * Only slots 0-5 are read as ServerList here; other slots return null.
   */
  public static String getStringItem(int index, int sub) {

    if (index >= 0 && index <= 5) {
      return ((ServerList) items[index]).getServer(sub);
    } else
      return null;
  }

  public static Image getImageItem(int index, int sub) {

    if (index >= 6 && index <= 10) {
      return ((PresetList) items[index]).getImage(sub);
    } else
      return null;
  }

  /**
   * For slots 6-10, shows that entry's description through ConfigState.showText; other slots do
   * nothing.
   */
  public static void showItemText(int index, int sub) {

    if (index >= 6 && index <= 10) {
      String text;
      text = ((PresetList) items[index]).getDescription(sub);
      ConfigState.showText(text);
    }
  }

  /**
   * Slots outside 6-10 return 0 rather than an id.
   */
  public static long getLongItem(int index, int sub) {

    if (index >= 6 && index <= 10) {
      return ((PresetList) items[index]).getMessageId(sub);
    } else
      return 0;
  }

  /**
   * Random text from bodyTable, with a null key passed to pickRandomText.
   */
  public static String getHeaderText() {

    return ConfigUpdater.pickRandomText(bodyTable, (String) null);
  }

  public static String getTitleText() {

    return ConfigUpdater.pickRandomText(titleTable, (String) null);
  }

  public static String getFooterText() {
    return ConfigUpdater.pickRandomText(footerTable, (String) null);
  }

  /**
   * Same random pick from footerTable, but the given key is passed to pickRandomText.
   */
  public static String lookupFooter(String key) {

    return ConfigUpdater.pickRandomText(footerTable, key);
  }

  public static String lookupTitle(String key) {

    return ConfigUpdater.pickRandomText(titleTable, key);
  }

  public static long getTimeValue(int index) {

    return numberTable.getItemTime(index);
  }

  public static short getShortValue(int index) {

    return numberTable.getItemCode(index);
  }

  public static boolean isReady() {

    return store.isFinished();
  }

  /**
   * Does nothing while settings is still null, which is the case before a registry has been
   * constructed.
   */
  public static void storeLong(byte key, long value) {

    if (settings != null) {
      settings.confirmItem(key, value);
    }
  }

  public static String getStoredText(byte key) {

    return settings.getItemTitle(key);
  }

  /**
   * Falls back to an empty string when storedTable does not exist, while the array and value
   * getters below return null in that case.
   */
  public static String getStoredString(byte key) {

    if (storedTable != null)
      return storedTable.getText(key);
    else
      return "";
  }

  public static String[] getStoredArray(byte key) {

    if (storedTable != null)
      return storedTable.getTexts(key);
    else
      return null;
  }

  public static void setStoredArrays(int index, String[] names, String[] values) {

    if (storedTable != null) {
      storedTable.setEntries(50, names, values);
    }
  }

  public static String getStoredValue(byte key) {

    if (storedTable != null)
      return storedTable.getValue(key);
    else
      return null;
  }

  public static String[] getStoredList(byte key) {

    if (storedTable != null)
      return storedTable.getValues(key);
    else
      return null;
  }

  /**
   * Appends index to the stored text for key. It then adds sid parameters when a callback is set
   * and AppEngine reports offline, and key parameters otherwise.
   */
  public static String composeText(byte key, int index, String text) {

    String base= ConfigUpdater.appendQueryIndex(storedTable.getText(key), index);
    if (callback != null && AppEngine.isOffline()) {
      return ConfigUpdater.appendSidParams(base, text);
    } else
      return ConfigUpdater.appendKeyParams(base, text);
  }

  /**
   * Same as composeText, but starts from the given key string instead of the stored text.
   */
  public static String composeTextFromKey(String key, int index, String text) {

    String base= ConfigUpdater.appendQueryIndex(key, index);
    if (callback != null && AppEngine.isOffline()) {
      return ConfigUpdater.appendSidParams(base, text);
    } else
      return ConfigUpdater.appendKeyParams(base, text);
  }

  /**
   * Only storedTable is written here and read back in loadState, so the two must stay paired.
   */
  public static void saveState(DataOutputStream stream) {

    storedTable.write(stream);
  }

  public static void loadState(DataInputStream stream) {

    storedTable.read(stream);
  }

  /** The request for URL#key (composeText) with its parameters, sent without a listener. */
  public static HttpRequest buildRequest(byte key, int index, String text) {

    return new HttpRequest(composeText(key, index, text), null, null, true);
  }

  /**
   * Shows the same text as showItemText.
   */
  public static void open(int index, int sub) {

    showItemText(index, sub);
  }

  /** Offers SMS service `key` (table 12) for the given number. */
  public static void openPage(byte key, long id) {

    storeLong(key, id);
  }

  /** Offers SMS service `key` for the logged-in user (the service text puts in the session key itself). */
  public static void launch(byte key, byte[] token) {

    storeLong(key, AppEngine.getUserId());
  }

}
