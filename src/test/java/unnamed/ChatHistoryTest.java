package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.RunningApp;

/**
 * The chat history: what a chat keeps in RMS (ChannelItem.flushPending / drainAll through
 * ContactManager.saveMessages) is what the chat and the history viewer (MessageListScreen2.showFolder) read
 * back, as text bubbles; the viewer's "delete history" (AppEngine.clearStatus) empties it. Needs MicroEmulator's
 * record stores, so it runs in the one started program (RunningApp).
 */
public class ChatHistoryTest {
    private static final long BUDDY = 10002L;

    @BeforeClass
    public static void start() throws InterruptedException {
        RunningApp.started();
    }

    @Test
    public void keptMessagesAreReadBackAndDeleted() {
        Vector queue = new Vector();
        // as ChannelItem.enqueue keeps them: newest first; the way ChannelHandler makes them
        queue.addElement(new Message2(0, AppEngine.getUserId(), BUDDY, "second", (byte) 0));
        queue.insertElementAt(new Message2(0, BUDDY, AppEngine.getUserId(), "first", (byte) 0), 0);
        AppEngine.session.saveMessages(BUDDY, queue);

        Vector back = AppEngine.session.loadAllMessages(BUDDY);
        assertEquals(2, back.size());
        assertEquals("first", ((Message2) back.elementAt(0)).getText());
        assertEquals(BUDDY, ((Message2) back.elementAt(0)).getSenderId());
        Message2 m = (Message2) back.elementAt(1);
        assertEquals("second", m.getText());
        assertEquals("a text bubble (ChatScreen.buildBubble kind 1)", 1, m.getKind());

        AppEngine.clearStatus();
        assertEquals(0, AppEngine.session.loadAllMessages(BUDDY).size());
    }
}
