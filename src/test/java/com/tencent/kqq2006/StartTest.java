package com.tencent.kqq2006;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.LoginScreen;
import unnamed.Panel;
import unnamed.ScrollTextPanel;
import unnamed.SearchScreen;

/** The MIDlet starts in MicroEmulator and a user gets from the home page to the login form. */
public class StartTest {
    private static final int RIGHT_SOFT_KEY = -7;   // the default device's right soft key ("取消")

    @Test
    public void key5OnTheHomePageOpensTheLoginForm() throws InterruptedException {
        final Emulator app = RunningApp.started();
        assertTrue("the canvas is not shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof GameScreen2;
            }
        }, 5000));
        final GameScreen2 screen = (GameScreen2) app.current();
        assertTrue(screen.getCurrentScreen() instanceof SearchScreen);

        // the splash runs for some frames; on a first start "欢迎使用手机QQ！是否现在登录QQ？" follows
        if (RunningApp.paintUntil(dialogShown(true), 4000)) {
            app.key(RIGHT_SOFT_KEY);   // not now
            assertTrue("the dialog stays", RunningApp.paintUntil(dialogShown(false), 2000));
        }

        app.key('5');   // the "QQ" cell of the home grid
        assertTrue("the login form is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                Panel shown = screen.getCurrentScreen();
                return shown instanceof GameScreen && ((GameScreen) shown).getCurrentTab() instanceof LoginScreen;
            }
        }, 3000));
    }

    private static Emulator.Condition dialogShown(final boolean shown) {
        return new Emulator.Condition() {
            public boolean holds() {
                return ScrollTextPanel.isShown() == shown;
            }
        };
    }
}
