/*
 * Declares the callbacks a chat screen implementation must provide: key and timed key events,
 * lifecycle hooks such as start, pause, resume, stop and destroy, navigation actions, accepting or
 * rejecting a Message2 for a ChannelItem, and setters for the item list, index, level and busy
 * state.
 */
package unnamed;

import java.util.Vector;

public interface ChatUi {
	public void onKey(short type);

	public void onKeyTimed(short type, long time);

	/**
	 * Returns a boolean per ChannelItem and Message2 pair; the paired rejectMessage below takes
	 * the same arguments.
	 */
	public boolean acceptMessage(ChannelItem item, Message2 msg);

	public void onReady();

	public void setBusy(boolean busy);

	public void onContact(ChannelItem item);

	public void onBack();

	public void onClose2();

	public void onOpen();

	public void onRefresh();

	public void onSave();

	public void appendText(StringBuffer buffer, boolean flag, int type);

	public void setItems(Vector items);

	public void onSelect();

	public boolean isEnabledAt(int index);

	public void onClear();

	public void onPause();

	public void onResume();

	public void showMessage(String text, boolean flag);

	public void onStart();

	public boolean rejectMessage(ChannelItem item, Message2 msg);

	public void setIndex(int index);

	public void onStop();

	public void onReset();

	public void onLoad();

	public void setLevel(int level);

	public void onEventNamed(short type, long time, String tag);

	public void onDestroy();
}
