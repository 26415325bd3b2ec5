package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.RunningApp;

/**
 * Temporary sessions: FIRE on a group member who is no buddy (MessageListScreen, the member list)
 * opens a chat of category 10 (ChatScreen contentKind 203); the cmd-134 answer reaches the
 * chat through ChatUi.setIndex (GameScreen) as ChatScreen.onDeliveryError: 0 frees the "sent too fast" lock and
 * leaves the open chat as it is.
 */
public class TempSessionTest {
    private static MainCanvas canvas;

    @BeforeClass
    public static void started() throws Exception {
        RunningApp.started();
        canvas = AppContext.engine;
        if (canvas.chatList == null) {
            canvas.initPanels();   // as the login does (LoginScreen)
        }
    }

    private static Field field(String name) throws Exception {
        Field f = ChatScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void theCmd134AnswerReachesTheOpenTemporaryChat() throws Exception {
        ChatScreen chats = canvas.chatList;
        while (chats.getMessageCount() > 0) {
            chats.removeMessage(chats.getMessages()[0]);
        }
        ChannelItem other = AppEngine.findOrCreateMessage(10003L);
        chats.openChat(other);
        // the group's member list (GameScreen.setup) with a member who is no buddy; FIRE on him
        Vector members = new Vector();
        members.addElement(new ChannelItem(10099L));
        MessageListScreen list = new MessageListScreen(canvas, "members", new PopupMenu(canvas.gameCanvas), members);
        canvas.messageBox.hide();   // a message box left by another test would take the key
        list.onCommand(-5);
        ChannelItem stranger = (ChannelItem) field("currentMessage").get(chats);
        assertEquals(10099L, stranger.getSortKey());
        assertEquals(10, stranger.getCategory());
        assertEquals(203, field("contentKind").getInt(chats));
        int shown = field("selectedMessageIndex").getInt(chats);

        field("pendingMessage").set(chats, stranger);
        field("pendingTicks").setInt(chats, 100);
        canvas.mainMenu.setIndex(0);
        assertNull("the lock is freed", field("pendingMessage").get(chats));
        assertEquals("the open chat stays", shown, field("selectedMessageIndex").getInt(chats));
        assertEquals(stranger, field("currentMessage").get(chats));
        chats.removeMessage(stranger);
        chats.removeMessage(other);
    }

    @Test
    public void aShorterMemberListSetWhileTheCursorIsLowerOpensItsOwnMember() throws Exception {
        Vector members = new Vector();
        members.addElement(new ChannelItem(10097L));
        members.addElement(new ChannelItem(10098L));
        members.addElement(new ChannelItem(10099L));
        MessageListScreen list = new MessageListScreen(canvas, "members", new PopupMenu(canvas.gameCanvas), members);
        canvas.messageBox.hide();
        list.onCommand(-2);
        list.onCommand(-2);   // down to the third member
        Vector fewer = new Vector();
        fewer.addElement(new ChannelItem(10096L));
        list.setItems(fewer);   // another group's members, as GameScreen.onItems sets them
        list.onCommand(-5);
        ChannelItem opened = (ChannelItem) field("currentMessage").get(canvas.chatList);
        assertEquals(10096L, opened.getSortKey());
        canvas.chatList.removeMessage(opened);
    }
}
