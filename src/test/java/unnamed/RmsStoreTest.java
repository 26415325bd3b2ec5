package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.RunningApp;

/**
 * The saved accounts of the login form: what the login stores in RMS ("qq_rms_global": the account list and
 * one record per account) and what the next start reads back. Needs MicroEmulator's record stores, so it runs
 * in the one started program (RunningApp).
 */
public class RmsStoreTest {
    private static final long UIN = 987654321L;

    @BeforeClass
    public static void start() throws InterruptedException {
        RunningApp.started();
    }

    @After
    public void forgetAccount() {
        AppEngine.hasRecord(UIN);   // the login form's "delete account"
    }

    @Test
    public void savedAccountAndPasswordAreReadBackAfterARestart() {
        // what AccountSession.applyFlags does once the login succeeded ("remember password", active account)
        AppEngine.session.setLoginInfo(UIN, "pass1234", true, true);
        RecordStorage.closeStores();

        long[] ids = new long[3];
        String[] passwords = new String[3];
        SaveState running = AppEngine.saveState;
        AppEngine.saveState = new SaveState();   // as AppEngine's constructor on the next start: read from RMS
        try {
            // what LoginScreen.reloadAccounts reads to fill the account list
            assertTrue(AppEngine.readRecords(ids, passwords, new int[3], new byte[3], new byte[3][], new String[3]));
        } finally {
            AppEngine.saveState = running;
        }
        assertEquals(UIN, ids[0]);
        assertEquals("pass1234", passwords[0]);
    }
}
