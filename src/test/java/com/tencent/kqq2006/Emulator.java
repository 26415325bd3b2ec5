package com.tencent.kqq2006;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: runs a MIDlet in MicroEmulator in this JVM with no display (see shared notes host.md). */
public final class Emulator {
    public final MIDlet midlet;

    public Emulator(String midletClass, String jad) {
        System.setProperty("java.awt.headless", "true");
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        if (jad != null) {
            args.add("--propertiesjad");
            args.add(jad);
        }
        args.add(midletClass);
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public void key(int code) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        access.keyPressed(code);
        access.keyReleased(code);
    }

    /** Polls until the condition holds, at most the given time. */
    public static boolean waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            Thread.sleep(50);
        }
        return c.holds();
    }

    public interface Condition {
        boolean holds();
    }
}
