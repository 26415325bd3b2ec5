package com.tencent.kqq2006;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: the one KQQ MIDlet of this JVM, started in MicroEmulator on first use (MicroEmulator and the
 * program keep static state, so the tests that need the running program share this start).
 */
public final class RunningApp {
    private static Emulator emulator;

    private RunningApp() {
    }

    /** Starts MainMIDlet with the project's kqq.jad (the working directory is the project root under Maven). */
    public static synchronized Emulator get() {
        if (emulator == null) {
            emulator = new Emulator("com.tencent.kqq2006.MainMIDlet", "kqq.jad");
        }
        return emulator;
    }

    /** Waits until the program's start-up thread (InitTask) has built the engine (AppEngine and its stores). */
    public static Emulator started() throws InterruptedException {
        Emulator e = get();
        if (!Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return AppContext.connection != null;
            }
        }, 10000)) {
            throw new AssertionError("InitTask did not finish");
        }
        return e;
    }

    /**
     * Paints the current Displayable once, the way the emulator's window does on a repaint (the headless
     * display never paints by itself, and the program's screens advance their splash and dialogs on paint).
     * The paint runs on the emulator's event thread, serialized with the key events as MIDP guarantees.
     */
    public static void frame() throws InterruptedException {
        final CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(get().midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
                    BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    display.paintDisplayable(g, 0, 0, display.getFullWidth(), display.getFullHeight());
                    g.dispose();
                } finally {
                    painted.countDown();
                }
            }
        });
        painted.await(2, TimeUnit.SECONDS);
    }

    /** Paints frames (about 20 a second) until the condition holds or the time is up. */
    public static boolean paintUntil(Emulator.Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }
}
