package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.RunningApp;
import com.tencent.kqq2006.SoftKeys;

/**
 * Rules of J29/J31 on the receiving chat (ChatScreen): a phone without a file system (SoftKeys.legacyLayout
 * false, as in this JVM) refuses an offered file of kind 0 (S377) and any offer over 100000 bytes (S378) in
 * ChatScreen.handleTask; a received voice message that cannot be played (no AMR player: Manager gives none)
 * ends in the chat's own error path, handleErrorCode(101) = S348, through ListPanel.
 */
public class MediaLimitsTest {
    private static MainCanvas canvas;
    private ChannelItem buddy;

    @BeforeClass
    public static void started() throws Exception {
        RunningApp.started();
        canvas = AppContext.engine;
        // the chat screens are built when the program leaves its start screens (as after a login)
        canvas.initPanels();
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
    public void aVoiceMessageThatCannotBePlayedShowsPlaybackFailed() throws Exception {
        byte[] amr = new byte[6 + 32 * 10];
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, amr, 0, 6);
        canvas.listPanel.showImage(amr);
        assertEquals(QqStringTable.getString(348), lastNotice());
    }
}
