package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;
import com.tencent.kqq2006.SoftKeys;

/**
 * Rules of voice and photo messages on the receiving chat (ChatScreen): a phone without a file system (SoftKeys.legacyLayout
 * false, as in this JVM) refuses an offered file of kind 0 (S377) and any offer over 100000 bytes (S378) in
 * ChatScreen.handleTask. A received voice message plays through ListPanel on the phone's AMR player (the Manager
 * stand-in) to its end, also when fire is pressed on the 播放 of its bubble.
 */
public class MediaLimitsTest {
    private static MainCanvas canvas;
    /** A voice message: 10 AMR-NB frames (12.2 kbit/s, 32 bytes, 20 ms each). */
    private static final byte[] AMR = new byte[6 + 32 * 10];
    private ChannelItem buddy;

    @BeforeClass
    public static void started() throws Exception {
        RunningApp.started();
        canvas = AppContext.engine;
        // the chat screens are built when the program leaves its start screens (as after a login)
        canvas.initPanels();
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, AMR, 0, 6);
        for (int i = 6; i < AMR.length; i += 32) {
            AMR[i] = 0x3C;
        }
    }

    @Before
    public void openChat() {
        buddy = AppEngine.findOrCreateMessage(10002L);
        canvas.chatList.openChat(buddy);
    }

    @After
    public void closeChat() {
        canvas.chatList.removeMessage(buddy);
    }

    private static String lastNotice() throws Exception {
        Field f = ChatScreen.class.getDeclaredField("bubbleList");
        f.setAccessible(true);
        return ((ScrollList) f.get(canvas.chatList)).getCurrent().text;
    }

    private static SettingsRecord offer(int kind, long size) {
        SettingsRecord entry = new SettingsRecord();
        entry.index = 28;
        entry.kind = kind;
        entry.bytesSent = size;
        entry.deadline = 10002L;
        entry.fileName = "x.jpg";
        return entry;
    }

    @Test
    public void withoutFileSystemFilesAndOffersOver100000BytesAreRefused() throws Exception {
        assumeFalse("this JVM has a file system", SoftKeys.legacyLayout);
        assertTrue(canvas.chatList.handleTask(10002L, offer(0, 10L)));
        assertEquals(QqStringTable.getString(377), lastNotice());

        assertTrue(canvas.chatList.handleTask(10002L, offer(3, 100001L)));
        assertEquals(QqStringTable.getString(378), lastNotice());
    }

    @Test
    public void aReceivedVoiceMessagePlaysToItsEnd() throws Exception {
        canvas.listPanel.showImage(AMR);
        final Player player = (Player) playerField().get(canvas.listPanel);
        assertEquals(200000L, player.getDuration());
        assertTrue("not played to its end", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return player.getState() == Player.PREFETCHED && player.getMediaTime() == 200000L;
            }
        }, 3000));
    }

    /** Fire on the 播放 of a voice bubble plays the message, as its menu item does. */
    @Test
    public void fireOnThePlayOfAVoiceBubblePlaysIt() throws Exception {
        SettingsRecord voice = offer(1, AMR.length);
        voice.index = 31;
        voice.fileName = "v.amr";
        voice.contact = new RecordStream(new ByteArrayOutputStream());
        voice.contact.stream.write(AMR);
        canvas.netHandler.onMessage(voice);   // the transfer manager keeps the received voice in memory
        Message2 line = AppEngine.createRecord(0, 10002L, AppEngine.getUserId(), 2, "state=31&filetype=1&filesize=326&filename=v.amr&filepath=");
        line.setKind(2);
        canvas.chatList.acceptMessage(buddy, line);
        Field f = playerField();
        f.set(canvas.listPanel, null);
        canvas.chatList.onCommand(-1);   // up: the bubbles, the last one chosen
        canvas.chatList.onCommand(-5);   // fire
        assertNotNull("fire did not play the voice", f.get(canvas.listPanel));
    }

    /** A photo of the camera, opened with 查看 (ImageMessageView, 消息详情), shows as the picture. */
    @Test
    public void aReceivedPhotoShowsInTheMessageDetail() throws Exception {
        Player camera = Manager.createPlayer("capture://video");
        camera.realize();
        byte[] photo = ((VideoControl) camera.getControl("VideoControl")).getSnapshot("encoding=jpeg");
        camera.close();
        ImageMessageView view = new ImageMessageView(canvas);
        view.loadImage(new RewindableStream(photo), photo.length);
        Field f = ImageMessageView.class.getDeclaredField("image");
        f.setAccessible(true);
        assertNotNull("the placeholder instead of the picture", f.get(view));
    }

    private static Field playerField() throws Exception {
        Field f = ListPanel.class.getDeclaredField("player");
        f.setAccessible(true);
        return f;
    }
}
