package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.RunningApp;

/**
 * Chat input: the text box's "表情" command (S40) opens the emoticon picker for the box the command came
 * from (while the command runs, the emulator's command menu, not the box, is the current screen), and the
 * picked face goes into the text as '\024' + its number.
 */
public class ChatEmoticonTest {

    private static Object field(Object o, String name) throws Exception {
        Field f = ChatScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theEmoticonCommandInsertsTheFaceIntoTheInputBox() throws Exception {
        RunningApp.started();
        MainCanvas canvas = AppContext.engine;
        ChatScreen chat = canvas.chatList != null ? canvas.chatList : new ChatScreen(canvas);
        TextBox box = (TextBox) field(chat, "inputBox");
        box.setString("");
        chat.commandAction((Command) field(chat, "attachCommand"), box);
        assertTrue(canvas.gameCanvas.getTopScreen() instanceof EmoticonPicker);

        ((ImageRenderer) field(chat, "editor")).onCancel(null);
        // the face the grid draws at the picked place, not the place
        assertEquals("\024" + (char) EmoticonPicker.emoticonIds[0], box.getString());
    }
}
