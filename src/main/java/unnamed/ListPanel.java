package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 播放收到的语音消息 (AMR)
 */
public final class ListPanel {
    private Player player;
    private MainCanvas app;

    private ListPanel(MainCanvas app) {
        this.app = app;
    }

    public static ListPanel create(MainCanvas app) {
        return new ListPanel(app);
    }

    public final void showImage(byte[] data) {
        play(new RewindableStream(data));
    }

    public final void showImage(RewindableStream source) {
        play(source);
    }

    private synchronized void play(RewindableStream source) {
        try {
            if (player != null) {
                player.close();
            }
            // the message is read whole and a saved one's file let go (FileStore handle), so that it can be played again
            byte[] data = new byte[(int) source.getLength()];
            new DataInputStream(source.stream).readFully(data);
            source.close();
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/amr");
            player.prefetch();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            // the chat's error path for voice: 101 = 播放失败 (ChatScreen.handleErrorCode)
            if (app != null && app.chatList != null) {
                app.chatList.handleErrorCode(101);
            }
        }
    }
}
