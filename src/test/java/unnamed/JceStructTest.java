package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** A browser-protocol struct written by TlvWriter and read back by DataInputReader. */
public class JceStructTest {

    @Test
    public void keywordResponseRoundTrip() throws Exception {
        TlvWriter writer = new TlvWriter();
        Vector words = new Vector();
        words.addElement("手机QQ");
        words.addElement("music");
        writer.writeVector(words, 0);
        writer.writeInt(2, 1);

        KeywordRsp read = new KeywordRsp();
        read.readFrom(new DataInputReader(writer.toByteArray()));

        TlvWriter again = new TlvWriter();
        read.writeTo(again);
        assertEquals(hex(writer.toByteArray()), hex(again.toByteArray()));
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        return s.toString();
    }
}
