// Stand-in for the phone's SMS centre: the text messages that KQQ sends through JSR-120
// (Connector.open("sms://NUMBER"), see org.microemu.cldc.sms.Connection) end here and are never sent.
// Each one is kept in memory (sent(), for a test in the same JVM) and appended as a line
// "NUMBER<TAB>TEXT" (line breaks in TEXT written as \n) to the file named by -Dkqq.sms.log,
// default sms-sent.txt in the working directory.
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class SmsLog {
    private static final List<String> SENT = new ArrayList<String>();

    private SmsLog() {
    }

    /** The messages sent so far in this JVM, oldest first, each "NUMBER<TAB>TEXT". */
    public static synchronized List<String> sent() {
        return new ArrayList<String>(SENT);
    }

    public static synchronized void record(String address, String text) throws IOException {
        String number = address.startsWith("sms://") ? address.substring(6) : address;
        String line = number + "\t" + (text == null ? "" : text);
        SENT.add(line);
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("kqq.sms.log", "sms-sent.txt"), true), "UTF-8");
        try {
            out.write(line.replace("\r", "\\r").replace("\n", "\\n") + "\n");
        } finally {
            out.close();
        }
    }
}
