package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ImServer;

/**
 * Chat and group chat through the client's own classes: two Dispatchers log in to the IM
 * stand-in; what one sends the way ChannelHandler does (sendTo = cmd 85, sendEntryTo = cmd 109/10) reaches
 * the other as the cmd-86 packet ChannelHandler reads; the group member list is decoded from the stand-in's
 * reply the way SyncHandler reads it.
 */
public class ChatTest {
    private static final long GROUP = 20001L;
    private static ImServer server;
    private static Dispatcher xiaoming, xiaohong;
    private static final ImAccount toMing = new ImAccount(), toHong = new ImAccount();

    private static Dispatcher login(long uin, String password, ImAccount replies) throws Exception {
        Dispatcher d = ImAccount.login(server.getPort(), uin, password, replies, null);
        // the buddy states (113) make the stand-in deliver the messages kept for the account
        d.requestQueryStat((byte) 2, 0L, replies);
        assertNotNull("states reply", replies.await(113, 5000));
        return d;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new ImServer(0, "stubs/imserver-data.txt");
        server.setEcho(false);
        server.start();
        xiaoming = login(10001L, "abc123", toMing);
        xiaohong = login(10002L, "hong2009", toHong);
    }

    @AfterClass
    public static void stop() {
        if (xiaoming != null) {
            xiaoming.disconnect();
        }
        if (xiaohong != null) {
            xiaohong.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aChatMessageReachesTheBuddyAsAnIncomingText() throws Exception {
        xiaoming.sendTo(10002L, "明天见 http://a.cn", null);
        // ChannelHandler case 86 / 10: sender in lastLoginTime, text in nickname, level 0 = text
        UserProfile2 p = (UserProfile2) toHong.await(86, 10, 5000);
        assertNotNull("no message from 10001", p);
        assertEquals(10001L, p.lastLoginTime);
        assertEquals(0, p.level);
        assertEquals("明天见 http://a.cn", p.nickname);
    }

    @Test
    public void aGroupMessageReachesTheOtherOnlineMember() throws Exception {
        xiaohong.sendEntryTo(GROUP, "周六见", null);
        // ChannelHandler case 43: the record names the group, the sender (createdAt) and the text (label)
        UserProfile2 p = (UserProfile2) toMing.await(86, 43, 5000);
        assertNotNull("no group message", p);
        assertEquals(GROUP, p.groups.id);
        assertEquals(10002L, p.groups.createdAt);
        assertEquals(0, p.groups.count);
        assertEquals("周六见", p.groups.label);
    }

    @Test
    public void theGroupDetailsCarryOwnerNoticeAndMembers() throws Exception {
        xiaoming.requestInfo(GROUP, toMing);
        // SyncHandler case 4: what the group details (GameScreen.openGroup) show
        Packet2 reply;
        do {
            reply = toMing.await(109, 0, 5000);
            assertNotNull("no group details", reply);
        } while (((PayloadBase) reply).subCommand != 4);
        InfoResponse info = (InfoResponse) reply;
        assertEquals("周末爬山群", info.name);
        assertEquals(10001L, info.ownerId);
        assertEquals("本周六早上八点在山脚集合", info.notice);
        assertEquals(4, info.memberIds.length);
    }

    @Test
    public void theMemberListCarriesNamesAndTheTemporarySessionKind() throws Exception {
        xiaohong.requestNames(GROUP, new long[] {10001L, 10004L}, toHong);
        // SyncHandler case 12: ArchiveData size = group, offsets = members, kinds 1 buddy / 10 temporary session
        Packet2 reply;
        do {   // skips the answer to the group message of the other test (109 sub 10)
            reply = toHong.await(109, 0, 5000);
            assertNotNull("no member names", reply);
        } while (((PayloadBase) reply).subCommand == 10);
        assertEquals(((PayloadBase) reply).detail, 12, ((PayloadBase) reply).subCommand);
        ArchiveData names = (ArchiveData) reply;
        assertEquals(GROUP, names.size);
        assertEquals(2, names.offsets.length);
        assertEquals(10001L, names.offsets[0]);
        assertEquals("小明", names.names[0]);
        assertEquals(1, names.kinds[0]);
        assertEquals(10004L, names.offsets[1]);
        assertEquals("老王", names.names[1]);
        assertEquals(10, names.kinds[1]);
    }
}
