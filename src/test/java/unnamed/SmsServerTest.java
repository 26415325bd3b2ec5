package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ImServer;

/**
 * The IM-server route of an SMS through the client's own classes (as ChatTest): two Dispatchers log in to
 * the IM stand-in; 10001 sends an SMS (cmd 99) to the phone number bound to 10002 the way
 * ChannelHandler.sendWithParams sends a typed number; 10002 gets it as the received SMS (cmd 86 type 11) whose
 * fields ChannelHandler.handleType reads, and answers the sender the way the reply form does for a buddy (type
 * 100: by QQ number, no phone). (The program's 5 key and reply form on top of this were run in the emulator.)
 */
public class SmsServerTest {
    private static ImServer im;
    private static Dispatcher ming, hong;
    private static final ImAccount toMing = new ImAccount(), toHong = new ImAccount();

    @BeforeClass
    public static void start() throws Exception {
        im = new ImServer(0, "stubs/imserver-data.txt");
        im.setEcho(false);
        im.start();
        ming = login(10001L, "abc123", toMing);
        hong = login(10002L, "hong2009", toHong);
    }

    @AfterClass
    public static void stop() {
        if (ming != null) {
            ming.disconnect();
        }
        if (hong != null) {
            hong.disconnect();
        }
        im.stop();
    }

    @Test
    public void anSmsToABoundPhoneReachesItsAccountWhichAnswersByTheServer() throws Exception {
        ming.sendWithParamsTo(0L, "小明", (byte) 1, "13800138002", "周六爬山带水", toMing);
        assertNotNull("no cmd-99 answer", toMing.await(99, 5000));
        assertNotNull(im.waitForLog("SMS from=10001 name='小明' phones=[13800138002] uins=[]: 周六爬山带水", 5000));
        UserProfile2 sms = (UserProfile2) toHong.await(86, 5000);
        assertNotNull("the SMS did not reach 10002", sms);
        assertEquals(11, sms.status);
        assertEquals(10001L, sms.sender.id);
        assertEquals("小明", sms.sender.name);
        assertEquals("周六爬山带水", sms.sender.text);

        hong.sendWithParamsTo(10001L, "小红", (byte) 1, "", "好的", toHong);
        assertNotNull("no cmd-99 answer", toHong.await(99, 5000));
        assertNotNull(im.waitForLog("SMS from=10002 name='小红' phones=[] uins=[10001]: 好的", 5000));
    }

    private static Dispatcher login(long uin, String password, ImAccount replies) throws Exception {
        Dispatcher d = ImAccount.login(im.getPort(), uin, password, replies, null);
        // the buddy states (113) make the stand-in hand on what it keeps for the account
        d.requestQueryStat((byte) 2, 0L, replies);
        assertNotNull("states reply", replies.await(113, 5000));
        return d;
    }
}
