package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// One socket:// connection. The thread opens it, writes the queued frames and hands every chunk read
// to the DataListener2; errors go to onEvent: 40 = cannot connect, 41 = read failed / closed by the peer, 42 = write failed.
// code/kind/status are the channel id given to open/connect (0 = IM link, 1 = file transfer).
public final class PacketInfo implements Runnable {
    public int code;
    public int kind;
    public int status;
    private String url;
    private int mode;
    private DataListener2 listener;
    private SocketConnection socket;
    private InputStream in;
    private OutputStream out;
    private Thread thread;
    private volatile boolean opened = false;
    private volatile boolean connected = false;
    private Vector pending = new Vector();

    // Called once at start-up: loads the connection classes before the first login.
    public static void prepare() {
        try {
            Class.forName("javax.microedition.io.SocketConnection");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void open(String url, int channel, int mode, DataListener2 listener) {
        close();
        this.url = url;
        this.code = channel;
        this.kind = channel;
        this.status = channel;
        this.mode = mode;
        this.listener = listener;
        this.pending.removeAllElements();
        this.opened = true;
    }

    public final void connect(String url, int channel, int mode, DataListener2 listener) {
        open(url, channel, mode, listener);
    }

    public final void start() {
        if (!opened || thread != null)
            return;
        thread = new Thread(this);
        thread.start();
    }

    public final boolean isOpen() {
        return opened;
    }

    // Frames sent before the socket is connected are written as soon as it is.
    public final void send(byte[] data) {
        if (!opened || data == null)
            return;
        synchronized (this) {
            if (!connected) {
                pending.addElement(data);
                return;
            }
        }
        write(data);
    }

    private void write(byte[] data) {
        try {
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        } catch (Exception e) {
            fail(42, e.toString());
        }
    }

    public final void reset() {
        close();
    }

    public final void close() {
        opened = false;
        connected = false;
        thread = null;
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
        }
        try {
            if (out != null)
                out.close();
        } catch (Exception e) {
        }
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
        }
        in = null;
        out = null;
        socket = null;
    }

    private void fail(int error, String text) {
        boolean report = opened;
        close();
        if (report && listener != null)
            listener.onEvent(error, text == null ? url : text, this);
    }

    public final void run() {
        Thread me = Thread.currentThread();
        try {
            SocketConnection s = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            InputStream i = s.openInputStream();
            OutputStream o = s.openOutputStream();
            synchronized (this) {
                if (thread != me) {
                    i.close();
                    o.close();
                    s.close();
                    return;
                }
                socket = s;
                in = i;
                out = o;
                connected = true;
                while (pending.size() > 0) {
                    out.write((byte[]) pending.elementAt(0));
                    pending.removeElementAt(0);
                }
                out.flush();
            }
        } catch (Exception e) {
            if (thread == me)
                fail(40, e.toString());
            return;
        }
        byte[] buf = new byte[2048];
        try {
            while (thread == me) {
                int n = in.read(buf, 0, buf.length);
                if (n < 0)
                    break;
                if (n > 0 && listener != null && thread == me)
                    listener.onData(buf, n, this);
            }
        } catch (Exception e) {
        }
        if (thread == me)
            fail(41, url);
    }
}
