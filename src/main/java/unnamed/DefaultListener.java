package unnamed;

import java.util.Vector;

// ChatUi used until the main screen registers: nothing is shown, messages are left unread.
public final class DefaultListener implements ChatUi {
    public final void onKey(short type) {
    }

    public final void onKeyTimed(short type, long time) {
    }

    public final boolean acceptMessage(ChannelItem item, Message2 msg) {
        return false;
    }

    public final void onReady() {
    }

    public final void setBusy(boolean busy) {
    }

    public final void onContact(ChannelItem item) {
    }

    public final void onBack() {
    }

    public final void onClose2() {
    }

    public final void onOpen() {
    }

    public final void onRefresh() {
    }

    public final void onSave() {
    }

    public final void appendText(StringBuffer buffer, boolean flag, int type) {
    }

    public final void setItems(Vector items) {
    }

    public final void onSelect() {
    }

    public final boolean isEnabledAt(int index) {
        return false;
    }

    public final void onClear() {
    }

    public final void onPause() {
    }

    public final void onResume() {
    }

    public final void showMessage(String text, boolean flag) {
    }

    public final void onStart() {
    }

    public final boolean rejectMessage(ChannelItem item, Message2 msg) {
        return false;
    }

    public final void setIndex(int index) {
    }

    public final void onStop() {
    }

    public final void onReset() {
    }

    public final void onLoad() {
    }

    public final void setLevel(int level) {
    }

    public final void onEventNamed(short type, long time, String tag) {
    }

    public final void onDestroy() {
    }
}
