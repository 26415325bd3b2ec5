package unnamed;

import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.tencent.kqq2006.SoftKeys;

/** Transfer manager of the UI (MainCanvas.netHandler): starts and answers
 * file, voice, photo and video transfers through the Dispatcher's event sink
 * (Session), reports their progress to the chat screen and records their
 * outcome in the chat history. Received data kept in memory is held by name. */
public final class Objects implements MessageHandler, Runnable {
    private AppEngine session;
    private ChatScreen chat;
    private Dispatcher attached;
    private Hashtable received = new Hashtable();
    private SettingsRecord video;

    public Objects(AppEngine session, ChatScreen chat) {
        this.session = session;
        this.chat = chat;
        this.flush();
    }

    private Dispatcher dispatcher() {
        this.flush();
        return this.attached;
    }

    /** Attaches this handler to the dispatcher once it exists. */
    public final void flush() {
        Dispatcher dispatcher = AppEngine.getDispatcher(0);
        if (dispatcher != null && dispatcher != this.attached) {
            this.attached = dispatcher;
            dispatcher.setMessageHandler(this);
        }
    }

    public final SettingsRecord getItem(long key) {
        Dispatcher dispatcher = this.dispatcher();
        return dispatcher == null ? null : dispatcher.fetchItem(key);
    }

    public final void cancelItem(int id) {
        Dispatcher dispatcher = this.dispatcher();
        if (dispatcher != null) {
            dispatcher.onStatus(id);
        }
    }

    public final void removeItem(int id) {
        Dispatcher dispatcher = this.dispatcher();
        if (dispatcher != null) {
            dispatcher.notifyChange(false, id, null);
        }
    }

    /** Accepts an offer; a video session (kind 2) is accepted without a stream (ChatScreen key 224). */
    public final void addStream(int id, RecordStream stream) {
        Dispatcher dispatcher = this.dispatcher();
        if (dispatcher != null) {
            dispatcher.notifyChange(true, id, stream);
        }
    }

    public final void addData(long peer, int kind, String name, byte[] data) {
        this.addSource(peer, kind, name, new RewindableStream(data));
    }

    public final void addSource(long peer, int kind, String path, RewindableStream source) {
        Dispatcher dispatcher = this.dispatcher();
        if (dispatcher != null) {
            dispatcher.createItem(peer, kind, path.substring(path.lastIndexOf('/') + 1), source);
        }
    }

    public final boolean hasData(String name) {
        return name != null && this.received.containsKey(name);
    }

    public final byte[] loadData(String name) {
        return name == null ? null : (byte[]) this.received.get(name);
    }

    public final void reset() {
        this.received.clear();
    }

    public final void stop() {
        SettingsRecord item;
        for (int guard = 0; guard < 20 && (item = this.getItem(-1L)) != null; ++guard) {
            this.cancelItem(item.sessionId);
        }
        this.received.clear();
    }

    /** Called by the transfer tasks whenever a record changes its state (index). */
    public final void onMessage(SettingsRecord record) {
        long peer = record.deadline;
        switch (record.index) {
            case 28:
                this.chat.handleTask(peer, record);
                return;
            case 0:
                // the caller's chat shows its video invitation, and the session once it runs
                if (record.kind == 2) {
                    this.chat.handleTask(peer, record);
                }
                return;
            case 3:
                // a video session of this phone runs: its camera sends frames (run)
                if (record.kind == 2) {
                    this.video = record;
                    new Thread(this).start();
                }
                return;
            case 30:
                // a video session from the buddy: the chat shows each frame
                if (record.kind == 2) {
                    this.chat.onImageLoaded(peer, record, record.contact == null ? null : record.contact.toByteArray2());
                }
                return;
            case 31:
                byte[] data = record.contact != null ? record.contact.toByteArray2() : null;
                if (data != null) {
                    this.received.put(record.fileName, data);
                }
                this.addHistory(record, false);
                this.chat.onTaskDone(peer);
                return;
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                this.addHistory(record, true);
                this.chat.onTaskDone(peer);
                return;
            case 24:
            case 25:
            case 26:
            case 27:
                this.addHistory(record, false);
                this.chat.onTaskDone(peer);
                return;
            default:
                return;
        }
    }

    /** The camera of a video session this phone sends: a frame about every second for the session
     * (FileTransferSession sends record.config) while it lasts (state 3). */
    public final void run() {
        SettingsRecord record = this.video;
        try {
            Player camera = Manager.createPlayer(SoftKeys.getPlatformId() == 1 ? "capture://image" : "capture://video");
            camera.realize();
            VideoControl control = (VideoControl) camera.getControl("VideoControl");
            // JPEG when the phone offers it (as VideoCapturer), in frames small enough for the video bar of the
            // buddy's chat (ChatScreen taskBarArea, 68 pixels high)
            String encodings = System.getProperty("video.snapshot.encodings");
            String encoding = (encodings != null && encodings.indexOf("encoding=jpeg") != -1 ? "encoding=jpeg" : "encoding=png") + "&width=80&height=60";
            camera.start();
            while (record.index == 3) {
                record.config = new RewindableStream(control.getSnapshot(encoding));
                Thread.sleep(1000L);
            }
            camera.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a kind-2 message "state=..&filetype=..&filesize=..&filename=..&filepath=.." to the chat. */
    private void addHistory(SettingsRecord record, boolean sent) {
        String path = record.contact != null && record.contact.readData() != null ? record.contact.readData() : "";
        String text = "state=" + record.index + "&filetype=" + record.kind + "&filesize=" + record.bytesSent + "&filename=" + record.fileName + "&filepath=" + path;
        long self = AppEngine.getUserId();
        Message2 message = sent ? AppEngine.createRecord(0, self, record.deadline, 2, text) : AppEngine.createRecord(0, record.deadline, self, 2, text);
        // a transfer line in the chat (ChatScreen.buildBubble kind 2), stamped now
        message.setKind(2);
        message.setTime(System.currentTimeMillis());
        this.session.sendRecord(record.deadline, message);
    }
}
