package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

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
        play(new ByteArrayInputStream(data));
    }

    public final void showImage(RewindableStream source) {
        play(source.stream);
    }

    private synchronized void play(InputStream in) {
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(in, "audio/amr");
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
