/*
 * Stand-in for the JSR-120 "sms://" handler of microemu-jsr-120 (same class name, which MicroEmulator's
 * ConnectorImpl loads for the scheme "sms"; the jar's own one opens nothing). It must come before that jar
 * on the classpath. A client connection (sms://NUMBER[:PORT]) makes text messages and "sends" them to
 * stubs.SmsLog, which records them; nothing leaves the machine. No incoming messages, no binary ones.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type + " is not stood in");
        }
        Text m = new Text();
        m.address = address;
        return m;
    }

    public int numberOfSegments(Message msg) {
        String text = ((TextMessage) msg).getPayloadText();
        int len = text == null ? 0 : text.length();
        boolean gsm = true;
        for (int i = 0; i < len; i++) {
            gsm &= text.charAt(i) < 128;
        }
        int one = gsm ? 160 : 70;
        int part = gsm ? 153 : 67;
        return len <= one ? 1 : (len + part - 1) / part;
    }

    public Message receive() throws IOException {
        throw new IOException("client connection: no incoming messages");
    }

    public void send(Message msg) throws IOException {
        if (msg.getAddress() == null) {
            throw new IllegalArgumentException("no address");
        }
        stubs.SmsLog.record(msg.getAddress(), ((TextMessage) msg).getPayloadText());
    }

    public void setMessageListener(MessageListener l) throws IOException {
        throw new IOException("client connection: no incoming messages");
    }

    public void close() throws IOException {
    }

    static final class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
