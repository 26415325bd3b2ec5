/*
 * Keeps one piece of pending text in static state and inserts it at the caret of a TextBox or
 * TextField, cut to the room left. mode is -1 until setPendingText stores text and sets it to 1.
 * No method here sets it back, so from then on isActive and the clipboard-style aliases report
 * true. An insert returns -2 when it refuses the text for the field's constraint and 0 in every
 * other case.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 向 TextBox / TextField 插入待定文本
 */
public final class TextInputHelper {

    private static int mode = -1;

    private static String text = "";

    // mode 不为 -1 时返回 true
    public static boolean isActive() {
        switch(mode) {
            case -1:
                return false;
            default:
                return true;
        }
    }

    // 获取模式
    public static int getMode() {
        return mode;
    }

    public static boolean setPendingText(String value) {
        text = value;
        mode = 1;
        return true;
    }

    // 获取文本
    public static String getText() {
        return text;
    }

    // 如果 mode 为 1，并且有内容，并且可转换成数字，返回 true，否则返回 false
    public static boolean isNumeric() {
        // Parses the whole pending text as a long: "-42" passes, while "12.5", "1e3" and numbers
        // beyond the long range fail.
        if (mode == 1 && text != null && text.length() > 0) {
            try {
                Long.parseLong(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static int insertIntoBox(TextBox box) {
        if (mode == 1) {
            String current = box.getString();
            String pending = text;
            // The mask leaves only the base constraint: 0 is TextField.ANY, 2 is NUMERIC and 4 is
            // URL.
            int constraints = box.getConstraints() & TextField.CONSTRAINT_MASK;
            if (pending != null) {
                // The text is cut to the free space. With maxSize 10 and 7 characters already
                // present, "abcdef" becomes "abc".
                if (pending.length() > box.getMaxSize() - current.length()) {
                    pending = pending.substring(0, box.getMaxSize() - current.length());
                }

                switch(constraints) {
                    case 0:
                        box.insert(pending, box.getCaretPosition());
                        break;
                    case 2:
                        // isNumeric tests the full pending text, not the shortened copy that is
                        // inserted.
                        if (isNumeric()) {
                            box.insert(pending, box.getCaretPosition());
                            break;
                        }

                        return -2;
                    case 4:
                        // URL boxes accept any non-empty pending text. Other constraint values
                        // reach return 0 without inserting anything.
                        if (mode == 1 && text != null && text.length() > 0) {
                            box.insert(pending, box.getCaretPosition());
                            break;
                        }

                        return -2;
                }
            }
        }

        return 0;
    }

    public static int insertIntoField(TextField field) {
        if (mode == 1) {
            String current = field.getString();
            String pending = text;
            int constraints = field.getConstraints() & TextField.CONSTRAINT_MASK;
            if (pending != null) {
                if (pending.length() > field.getMaxSize() - current.length()) {
                    pending = pending.substring(0, field.getMaxSize() - current.length());
                }

                switch(constraints) {
                    case 0:
                        field.insert(pending, field.getCaretPosition());
                        break;
                    case 2:
                        if (isNumeric()) {
                            field.insert(pending, field.getCaretPosition());
                            break;
                        }

                        return -2;
                    // Unlike insertIntoBox, here every constraint other than ANY and NUMERIC, URL
                    // included, returns -2.
                    default:
                        return -2;
                }
            }
        }

        return 0;
    }

    /**
     * This and the following methods only call isActive, setPendingText or insertIntoBox, so a
     * copy replaces the pending text rather than adding to it.
     */
    public static boolean hasClipboard() {
        return isActive();
    }

    public static boolean isClipboardAvailable() {
        return isActive();
    }

    public static boolean copyText(String value) {
        return setPendingText(value);
    }

    public static boolean copy(String value) {
        return setPendingText(value);
    }

    public static int pasteInto(TextBox box) {
        return insertIntoBox(box);
    }
}
