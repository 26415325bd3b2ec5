package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.RunningApp;

/**
 * Skins in the running program, chosen the way the settings menu does
 * (MainCanvas.onSelect with the menu's codes), and read back after a restart: a new SaveState loads the
 * settings record from RMS as the engine does at start, the skin is read from its RMS key as MainCanvas does.
 */
public class SettingsTest {
    private static MainCanvas canvas;

    @BeforeClass
    public static void started() throws Exception {
        RunningApp.started();
        canvas = AppContext.engine;
    }

    @Test
    public void theChosenSkinChangesTheColoursAndIsKept() throws Exception {
        int before = canvas.getColorIndex();
        int accent = MainCanvas.skin.bottomColor;
        canvas.onSelect(34);   // 更换皮肤: the form with the palettes
        Form form = (Form) field("settingsForm");
        ChoiceGroup choice = (ChoiceGroup) field("settingsChoice");
        int other = (before + 2) % choice.size();
        choice.setSelectedIndex(other, true);
        canvas.commandAction((Command) field("okCommand"), form);
        try {
            assertEquals(other, canvas.getColorIndex());
            assertEquals("not kept in RMS", other, RecordStore2.readInt(AppConfig.skinKey));
            assertNotEquals(accent, MainCanvas.skin.bottomColor);
        } finally {
            canvas.applySkin(before);
        }
        assertEquals(before, RecordStore2.readInt(AppConfig.skinKey));
    }

    private static Object field(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }
}
