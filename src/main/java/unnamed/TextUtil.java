/*
 * Holds two separate things: a bounded back/forward history of HistoryEntry records, and static
 * helpers for big-endian integers, byte copying, hex, UTF-8, UTF-16, GB and modified-UTF text, URL
 * decoding and query-string parsing. The history is a Vector of entries plus a cursor on the
 * current one. addEntry, the getters, and the update and remove methods hold lock while they work.
 * back, forward, hasPrevious and hasNext touch the cursor without it. Callers check hasPrevious or
 * hasNext before calling back or forward, because those two move the cursor with no bounds check.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TextUtil {
    /**
     * Oldest entry at index 0; everything after cursor is forward history.
     */
    private Vector entries = new Vector();
    private int[] lock = new int[0];
    /**
     * Index of the current entry; -1 means there is no current entry.
     */
    private int cursor = -1;
    /**
     * Cap on stored entries; addEntry evicts the oldest once size reaches it.
     */
    private int maxSize = 20;

    public TextUtil(int capacity) {
    }

    /**
     * No bounds check; once cursor drops below 0, getCurrent returns null.
     */
    public final void back() {
        --this.cursor;
    }

    /**
     * Null while cursor is negative; a cursor past the end makes elementAt throw.
     */
    public final HistoryEntry getCurrent() {
        HistoryEntry entry = null;
        synchronized (this.lock) {
            if (this.cursor >= 0) {
                entry = (HistoryEntry)this.entries.elementAt(this.cursor);
            }
            return entry;
        }
    }

    public final String getCurrentUrl() {
        String url = null;
        HistoryEntry entry = this.getCurrent();
        if (entry != null) {
            url = entry.name;
        }
        return url;
    }

    /**
     * Scans from newest to oldest and updates only the first entry that matches both name and
     * data. It copies first and second into that entry's existing info object instead of replacing
     * it. With no match the history is untouched.
     */
    public final void updateEntryInfo(String name, byte[] data, EntryInfo info) {
        synchronized (this.lock) {
            for (int i = this.entries.size(); --i >= 0; ) {
                HistoryEntry entry = (HistoryEntry)this.entries.elementAt(i);
                if (!entry.name.equals(name) || !DataInputReader.equalArrays(entry.data, data)) continue;
                entry.info.first = info.first;
                entry.info.second = info.second;
                break;
            }
            return;
        }
    }

    /**
     * Uses the same newest-first match as updateEntryInfo, but replaces the entry's index and
     * extra.
     */
    public final void updateEntry(String name, byte[] data, int index, Vector extra) {
        synchronized (this.lock) {
            int i = this.entries.size();
            while (--i >= 0) {
                HistoryEntry entry = (HistoryEntry)this.entries.elementAt(i);
                if (!entry.name.equals(name) || !DataInputReader.equalArrays(entry.data, data)) continue;
                entry.index = index;
                entry.extra = extra;
                break;
            }
            return;
        }
    }

    private TextUtil() {
    }

    public static void copyRange(byte[] dest, int destPos, byte[] src, int length) {
        TextUtil.copyBytes(dest, destPos, src, 0, length);
    }

    /**
     * Destination comes first, which reverses System.arraycopy's order; bounds rules are those of
     * arraycopy.
     */
    public static void copyBytes(byte[] dest, int destPos, byte[] src, int srcPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Drops any forward entries past the cursor, evicts the oldest once maxSize is reached, then
     * appends and moves the cursor onto the new entry. Example: with 20 entries and cursor 19,
     * nothing is truncated. Index 0 is removed and cursor drops to 18, then the append brings size
     * back to 20 and cursor to 19.
     */
    public final void addEntry(HistoryEntry entry) {
        synchronized (this.lock) {
            HistoryEntry last;
            while (this.cursor < this.entries.size() - 1) {
                this.entries.removeElementAt(this.entries.size() - 1);
            }
            // Decrementing keeps cursor on the same entry after everything shifts left.
            if (this.entries.size() >= this.maxSize) {
                this.entries.removeElementAt(0);
                --this.cursor;
            }
            // skip adding when the entry repeats the current one (same name and same data)
            if (this.cursor < 0 || !DataInputReader.equalStrings((last = (HistoryEntry)this.entries.elementAt(this.cursor)).name, entry.name) || (last.data != null && last.data.length != 0 || entry.data != null && entry.data.length != 0) && (last.data == null || entry.data == null || !DataInputReader.equalStrings(new String(last.data), new String(entry.data)))) {
                this.entries.addElement(entry);
                ++this.cursor;
            }
            return;
        }
    }

    /**
     * High byte first; 0x1234 stores 0x12 then 0x34.
     */
    public static void writeShort(byte[] buf, int offset, short value) {
        buf[offset] = (byte)(value >> 8);
        buf[offset + 1] = (byte)value;
    }

    /**
     * Writes the low 32 bits big-endian and discards any higher bits.
     */
    public static void writeUnsignedInt(byte[] buf, int offset, long value) {
        buf[offset] = (byte)(value >> 24);
        buf[offset + 1] = (byte)(value >> 16);
        buf[offset + 2] = (byte)(value >> 8);
        buf[offset + 3] = (byte)value;
    }

    /**
     * Peeks at the entry after the cursor without moving it; null at the end.
     */
    public final HistoryEntry getNext() {
        HistoryEntry entry = null;
        synchronized (this.lock) {
            int next = this.cursor + 1;
            if (next < this.entries.size()) {
                entry = (HistoryEntry)this.entries.elementAt(next);
            }
            return entry;
        }
    }

    /**
     * Masks each byte to 0..255 before combining. {0x12, 0x34} gives 4660, and {0xFF, 0xFF} gives
     * 65535, which the short cast turns into -1.
     */
    public static short readShort(byte[] buf, int offset) {
        return (short)(((buf[offset] & 255) << 8) + (buf[offset + 1] & 255));
    }

    /**
     * Returns 0 to 4294967295 in a long; the long casts keep a high top byte from making the
     * result negative.
     */
    public static long readUnsignedInt(byte[] buf, int offset) {
        return (((long)buf[offset] & 255L) << 24) + (((long)buf[offset + 1] & 255L) << 16) + (((long)buf[offset + 2] & 255L) << 8) + ((long)buf[offset + 3] & 255L);
    }

    public final void forward() {
        ++this.cursor;
    }

    /**
     * Removes only the newest entry that matches name and data. Removing at or before the cursor
     * shifts cursor down one. With [A, B, C] and cursor 2, removing B leaves cursor 1 still on C,
     * while removing C moves it to B.
     */
    public final void removeEntry(HistoryEntry entry) {
        synchronized (this.lock) {
            for (int i = this.entries.size(); --i >= 0; ) {
                HistoryEntry existing = (HistoryEntry)this.entries.elementAt(i);
                if (existing.name.equals(entry.name) && DataInputReader.equalArrays(existing.data, entry.data)) {
                    this.entries.removeElementAt(i);
                    if (i <= this.cursor) {
                        --this.cursor;
                    }
                    break;
                }
            }
            return;
        }
    }

    /**
     * Peeks at the entry before the cursor; null when cursor is 0 or less.
     */
    public final HistoryEntry getPrevious() {
        HistoryEntry entry = null;
        synchronized (this.lock) {
            int previous = this.cursor - 1;
            if (previous >= 0) {
                entry = (HistoryEntry)this.entries.elementAt(previous);
            }
            return entry;
        }
    }

    /**
     * Reads cursor without taking the lock; true only when an entry exists before the current one.
     */
    public final boolean hasPrevious() {
        boolean result = false;
        if (this.cursor > 0) {
            result = true;
        }
        return result;
    }

    public final boolean hasNext() {
        boolean result = false;
        if (this.cursor < this.entries.size() - 1) {
            result = true;
        }
        return result;
    }

    public static void copyBytesTo(byte[] src, int srcPos, byte[] dst, int length) {
        TextUtil.copyBytes(dst, 0, src, srcPos, length);
    }

    public static String ipToString(long ip) {
        StringBuffer stringBuffer = new StringBuffer(16);
        int i = 3;
        while (i >= 0) {
            stringBuffer = stringBuffer.insert(0, ip % 256L);
            ip /= 256L;
            if (i != 0) {
                stringBuffer.insert(0, '.');
            }
            --i;
        }
        return stringBuffer.toString();
    }

    /**
     * Accepts only two-byte input and returns "" for anything else. The bytes go into the low half
     * of a zeroed four-byte buffer and are read unsigned, so {0x01, 0x02} gives "258".
     */
    public static String toUnsignedString(byte[] src) {
        String result = "";
        if (src != null && src.length == 2) {
            byte[] tmp = new byte[4];
            TextUtil.copyRange(tmp, 2, src, 2);
            long val = TextUtil.readUnsignedInt(tmp, 0);
            StringBuffer sb = new StringBuffer(String.valueOf(val));
            result = sb.toString();
        }
        return result;
    }

    /**
     * Emits two uppercase hex digits per byte, high nibble first, with 65 as 'A' and 48 as '0'.
     * Example: {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String toHexString(byte[] data) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (i < data.length) {
            char highDigit;
            char lowDigit;
            // Masking before the shift removes the sign extension of negative bytes.
            int highBits = data[i] & 240;
            int high = (byte)(highBits >>>= 4);
            int low = data[i] & 15;
            if (high > 9) {
                highDigit = (char)(high - 10 + 65);
                stringBuffer.append(String.valueOf(highDigit));
            } else {
                highDigit = (char)(high + 48);
                stringBuffer.append(String.valueOf(highDigit));
            }
            if (low > 9) {
                lowDigit = (char)(low - 10 + 65);
                stringBuffer.append(String.valueOf(lowDigit));
            } else {
                lowDigit = (char)(low + 48);
                stringBuffer.append(String.valueOf(lowDigit));
            }
            ++i;
        }
        return stringBuffer.toString();
    }

    /**
     * Reads count bytes as big-endian UTF-16 units, giving count/2 chars. Throws
     * IllegalArgumentException when count is odd or the range runs past source.
     */
    public static String decodeUtf16(byte[] source, int offset, int count) {
        if (offset + count > source.length || count % 2 != 0) {
            throw new IllegalArgumentException();
        }
        StringBuffer sb = new StringBuffer();
        int i = offset;
        // i runs over char positions from offset; the byte index is offset plus twice the distance
        // from offset.
        while (i < offset + count / 2) {
            // Combine high and low bytes to get 16-bit char
            int high = source[offset + (i - offset << 1)];
            int low = source[offset + (i - offset << 1) + 1] & 255;
            // high is not masked, so 0x80 sign-extends to -128. -128 << 8 is -32768, and the char
            // cast keeps the low 16 bits, 0x8000, which is correct.
            int ch = high << 8 | low;
            sb.append((char)ch);
            ++i;
        }
        return sb.toString();
    }

    /**
     * Two bytes per char, high byte first, with no byte-order mark; decodeUtf16 reverses it.
     */
    public static byte[] encodeUtf16(String s) {
        int count = s.length();
        byte[] out = new byte[count << 1];
        int pos = 0;
        int i = 0;
        while (i < count) {
            char ch = s.charAt(i);
            out[pos++] = (byte)(ch >> 8);
            out[pos++] = (byte)ch;
            ++i;
        }
        return out;
    }

    /**
     * Decodes length bytes through DataInputStream.readUTF, and any failure such as malformed
     * input yields "". Only the low 16 bits of length reach the prefix, so length has to stay
     * within 65535.
     */
    public static String readModifiedUtf(byte[] data, int offset, int length) {
        String result = "";
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // prefix the two-byte length that DataInputStream.readUTF expects
            byte[] tmp = new byte[length + 2];
            tmp[0] = (byte)(length >> 8);
            tmp[1] = (byte)length;
            System.arraycopy(data, offset, tmp, 2, length);
            bais = new ByteArrayInputStream(tmp);
            dis = new DataInputStream(bais);
            result = dis.readUTF();
        }
        catch (IOException ioe) {
        }
        catch (Exception e) {
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ioe) {}
            }
            if (bais != null) {
                try {
                    bais.close();
                }
                catch (IOException ioe) {}
            }
        }
        return result;
    }

    /**
     * Searches the unchanged source and edits a copy, so inserted text is never searched again.
     * offset tracks the running change in length: replacing "X" with "YY" in "aXbX" edits
     * positions 1 and then 4, giving "aYYbYY".
     */
    public static String replaceAll(String source, String pattern, String replacement) {
        StringBuffer result = null;
        int patLen = pattern.length();
        int replLen = replacement.length();
        int lenDiff = replLen - patLen;
        int offset = 0;
        result = new StringBuffer(source);
        int searchStart = 0;
        int idx = -1;
        while ((idx = source.indexOf(pattern, searchStart)) != -1) {
            int matchEnd = idx + patLen;
            searchStart = matchEnd;
            result.delete(idx + offset, searchStart + offset);
            result.insert(idx + offset, replacement);
            offset += lenDiff;
        }
        return result.toString();
    }

    /**
     * Returns s from index from onward with every searchStr replaced, recursing once per match.
     * Example: ("a-b-c", 0, "-", "+") gives "a+b+c".
     */
    public static String replaceFrom(String s, int from, String searchStr, String replacement) {
        int idx = s.indexOf(searchStr, from);
        if (idx == -1) {
            return s.substring(from);
        }
        int patLen = searchStr.length();
        String result = new StringBuffer().append(s.substring(from, idx)).append(replacement).append(TextUtil.replaceFrom(s, idx + patLen, searchStr, replacement)).toString();
        return result;
    }

    /**
     * Keeps empty pieces, including a trailing one: "a,,b," split on "," gives "a", "", "b", "".
     * Text without the delimiter gives a one-element array.
     */
    public static String[] split(String source, String delimiter) {
        Vector parts = new Vector();
        int lastEnd = 0;
        int idx;
        while ((idx = source.indexOf(delimiter, lastEnd)) != -1) {
            parts.addElement(source.substring(lastEnd, idx));
            lastEnd = idx + delimiter.length();
        }
        parts.addElement(source.substring(lastEnd, source.length()));
        String[] result = new String[parts.size()];
        int j = 0;
        while (j < result.length) {
            result[j] = (String)parts.elementAt(j);
            ++j;
        }
        return result;
    }

    /**
     * True when both arrays hold at least length bytes and those leading bytes match. A length of
     * 0 gives true, and an array that is too short gives false.
     */
    public static boolean startsWithBytes(byte[] a, byte[] b, int length) {
        boolean matches = true;
        if (a.length >= length && b.length >= length) {
            int i = 0;
            while (i < length) {
                if (a[i] != b[i]) {
                    matches = false;
                    break;
                }
                ++i;
            }
        } else {
            matches = false;
        }
        return matches;
    }

    /**
     * Turns each "%" followed by two hex digits into one char and copies other chars as they are,
     * leaving "+" unchanged. A bad or truncated escape becomes a space (32) and still consumes
     * three positions. Example: "a%41%zz" gives "aA ".
     */
    public static String urlDecode(String sourceStrings) {
        StringBuffer sb = new StringBuffer();
        if (sourceStrings == null) {
            return "";
        } else {
            char[] cChar = sourceStrings.toCharArray();
            int iLen = cChar.length;
            if (iLen == 0) {
                return sb.toString();
            }
            int i = 0;
            while (i < iLen) {
                if (cChar[i] == '%') {
                    int iValue = 0;
                    try {
                        String num = String.valueOf(cChar, i + 1, 2);
                        iValue = Integer.parseInt(num, 16);
                    }
                    catch (Exception e) {
                        iValue = 32;
                    }
                    sb.append((char)iValue);
                    i += 3;
                    continue;
                }
                sb.append(cChar[i]);
                ++i;
            }
            return sb.toString();
        }
    }

    /**
     * Lowercase hex, with a single digit padded by a zero: a newline gives "%0a" and 'A' gives
     * "%41". Chars above 0xFF give three or four digits.
     */
    public static String urlEncodeChar(char ch) {
        String result;
        String tempStr = Integer.toHexString(ch);
        if (tempStr.length() == 1) {
            result = new StringBuffer().append("%0").append(tempStr).toString();
        } else {
            result = new StringBuffer().append("%").append(tempStr).toString();
        }
        return result;
    }

    /**
     * Encodes each char independently into a buffer sized for four bytes per char, then copies out
     * the used prefix. Null gives null. Example: 'é' (0xE9) takes the two-byte branch, 192|3 =
     * 0xC3 and 128|0x29 = 0xA9.
     */
    public static byte[] encodeUtf8(String s) {
        byte[] result = null;
        if (s == null) {
            return null;
        }
        int len = s.length();
        byte[] tmpBuf = new byte[len << 2];
        int bufIdx = 0;
        int i = 0;
        while (i < len) {
            char ch = s.charAt(i);
            if (ch < 128) {
                tmpBuf[bufIdx++] = (byte)ch;
            } else if (ch < 2048) {
                tmpBuf[bufIdx++] = (byte)(192 | ch >> 6 & 31);
                tmpBuf[bufIdx++] = (byte)(128 | ch & 63);
            } else if (ch < 65536) {
                tmpBuf[bufIdx++] = (byte)(224 | ch >> 12 & 15);
                tmpBuf[bufIdx++] = (byte)(128 | ch >> 6 & 63);
                tmpBuf[bufIdx++] = (byte)(128 | ch & 63);
            } else if (ch < 2097152) {
                tmpBuf[bufIdx++] = (byte)(240 | ch >> 18 & 7);
                tmpBuf[bufIdx++] = (byte)(128 | ch >> 12 & 63);
                tmpBuf[bufIdx++] = (byte)(128 | ch >> 6 & 63);
                tmpBuf[bufIdx++] = (byte)(128 | ch & 63);
            }
            ++i;
        }
        result = new byte[bufIdx];
        int j = 0;
        while (j < bufIdx) {
            result[j] = tmpBuf[j];
            ++j;
        }
        return result;
    }

    /**
     * Tries gb2312, then gbk, then the platform default; an unsupported charset throws and falls
     * through to the next attempt.
     */
    public static byte[] encodeGb(String s) {
        byte[] bytes = null;
        try {
            bytes = s.getBytes("gb2312");
            if (bytes != null) {
                return bytes;
            }
        }
        catch (Exception e) {
        }
        try {
            bytes = s.getBytes("gbk");
            if (bytes != null) {
                return bytes;
            }
        }
        catch (Exception e) {
        }
        bytes = s.getBytes();
        return bytes;
    }

    /**
     * Tries gbk before gb2312, the reverse of encodeGb's order, then falls back to the platform
     * default.
     */
    public static String decodeGbk(byte[] srcBytes) {
        String result = null;
        try {
            result = new String(srcBytes, "gbk");
        }
        catch (Exception e) {
            try {
                result = new String(srcBytes, "gb2312");
            }
            catch (Exception ex) {
                result = new String(srcBytes);
            }
        }
        return result;
    }

    /**
     * Finds the first "name=" that starts the string or follows '&' or '?', and returns its value
     * up to the next '&' or the end. Returns "" when the key is absent or either argument is null
     * or empty. Example: ("b", "?a=1&b=2") finds index 5, starts the value at 7 and returns "2",
     * while "ab=3" would not match "b".
     */
    public static String getQueryParam(String paramName, String queryString) {
        String result = "";
        if (paramName == null || queryString == null || paramName.length() == 0 || queryString.length() == 0) {
            return result;
        }
        int i = 0;
        int pos1 = queryString.indexOf(new StringBuffer().append(paramName).append("=").toString());
        while (pos1 > 0 && queryString.charAt(pos1 - 1) != '&' && queryString.charAt(pos1 - 1) != '?') {
            pos1 = queryString.indexOf(new StringBuffer().append(paramName).append("=").toString(), pos1 + 1);
        }
        String tempStr = new StringBuffer().append("&").append(paramName).append("=").toString();
        int pos2 = queryString.indexOf(tempStr);
        tempStr = new StringBuffer().append(paramName).append("=").toString();
        boolean lastKv = queryString.startsWith(tempStr);
        if (pos1 != -1) {
            i += paramName.length();
            i = pos1 + i + 1;
        } else if (pos2 != -1) {
            tempStr = new StringBuffer().append("&").append(paramName).append("=").toString();
            i += tempStr.length();
            i = pos2 + i;
        } else if (lastKv) {
            i += paramName.length();
            i += 1;
        } else {
            return result;
        }
        // 38 is '&'; a key with an empty value returns "".
        int end = queryString.indexOf(38, i);
        if (end == -1) {
            result = queryString.substring(i);
        } else {
            result = queryString.substring(i, end);
        }
        return result;
    }

    /**
     * Splits on '&', keeping empty parts; null gives an empty Vector. Example: "a=1&&b" gives
     * "a=1", "", "b".
     */
    public static Vector splitQuery(String queryString) {
        Vector result = new Vector();
        if (queryString == null) {
            return result;
        }
        int pos = queryString.indexOf(38);
        if (pos == -1) {
            result.addElement(queryString);
            return result;
        }
        result.addElement(queryString.substring(0, pos));
        String remaining = queryString.substring(pos + 1);
        pos = remaining.indexOf(38);
        while (pos != -1) {
            result.addElement(remaining.substring(0, pos));
            remaining = remaining.substring(pos + 1);
            pos = remaining.indexOf(38);
        }
        result.addElement(remaining);
        return result;
    }

    /**
     * Like getQueryParam, but keeps the last "name=" found at a key boundary, so ("b", "b=1&b=2")
     * returns "2". Null input, an empty query, or no boundary match gives "".
     */
    public static String getLastQueryParam(String paramName, String queryString) {
        String result = "";
        if (paramName == null || queryString == null) {
            return result;
        }
        int startPos = 0;
        int nextPos = 0;
        String tempStr = new StringBuffer().append(paramName).append("=").toString();
        int p_len = tempStr.length();
        int qLen = queryString.length();
        if (qLen == 0) {
            return result;
        }
        if (p_len == 0) {
            return result;
        }
        int pos1 = queryString.indexOf(tempStr);
        startPos = -1;
        if (pos1 == -1) {
            return result;
        }
        while (pos1 != -1) {
            // A hit counts only at index 0 or after '&' or '?'; each later qualifying hit
            // overwrites startPos.
            if (pos1 == 0 || queryString.charAt(pos1 - 1) == '&' || queryString.charAt(pos1 - 1) == '?') {
                startPos = pos1;
            }
            pos1 = queryString.indexOf(tempStr, pos1 + 1);
        }
        if (startPos == -1) {
            return result;
        }
        startPos = pos1 = startPos;
        nextPos = queryString.indexOf(38, pos1);
        if (nextPos == -1) {
            result = queryString.substring(pos1 + p_len);
        } else {
            result = queryString.substring(pos1 + p_len, nextPos);
        }
        return result;
    }

    /**
     * Deletes every char below space, including tabs and newlines. i stays put after a delete
     * because the next char has shifted into its place. Null gives null.
     */
    public static String stripControlChars(String input) {
        if (input == null) {
            return null;
        }
        int i = 0;
        StringBuffer output = new StringBuffer(input);
        while (i < output.length() && output.length() > 0) {
            if (output.charAt(i) < ' ') {
                output.deleteCharAt(i);
                continue;
            }
            ++i;
        }
        return output.toString();
    }

    /**
     * Decodes as UTF-8 and falls back to the platform default charset if that throws.
     */
    public static String decode(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        }
        catch (Exception e) {
            return new String(data, offset, length);
        }
    }

    public static byte[] toBytes(String s) {
        return encodeUtf8(s);
    }

    public static String toHex(byte[] data) {
        return toHexString(data);
    }
}
