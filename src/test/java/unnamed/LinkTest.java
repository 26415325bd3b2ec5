package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.RunningApp;

/**
 * "Extract links" on a message: SmartLinkScreen.parseAndShow, as the chat's S229 (225) calls it with the
 * bubble's text, lists each number, http URL and e-mail address of a mixed message with its kind, and "copy"
 * (700) hands the chosen one to the paste buffer the text boxes insert from.
 */
public class LinkTest {
    private static MainCanvas canvas;

    @BeforeClass
    public static void started() throws Exception {
        RunningApp.started();
        canvas = AppContext.engine;
    }

    private static Vector field(Object o, String name) throws Exception {
        Field f = SmartLinkScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Vector) f.get(o);
    }

    @Test
    public void aMixedMessageListsNumberUrlAndEmail() throws Exception {
        SmartLinkScreen.parseAndShow(canvas, "加我10002，看http://wap.qq.com/a?x=1 或写信给 xiaohong@qq.com 电话13800138000");
        SmartLinkScreen screen = (SmartLinkScreen) canvas.gameCanvas.getTopScreen();
        Vector items = field(screen, "items");
        Vector types = field(screen, "itemTypes");
        assertEquals("[10002, http://wap.qq.com/a?x=1, xiaohong@qq.com, 13800138000]", items.toString());
        assertEquals("[NUMBER, URL, EMAIL, NUMBER]", types.toString());

        screen.onSelect(700);
        assertEquals("10002", TextInputHelper.getText());
        assertEquals(true, TextInputHelper.isNumeric());
    }
}
