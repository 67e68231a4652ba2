/*
 * Stand-in for MicroEmulator's SMS connection (the jsr-120 jar's one is an empty placeholder that
 * returns null). Put ahead of that jar on the class path; sending prints
 * "SMS to <address>: <text>" instead of reaching a phone network.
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
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.address = address;
        return message;
    }

    /**
     * Always one segment here, whereas JSR 120 counts the segments the payload needs and gives 0
     * for a message that cannot be sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    /**
     * The text message that newMessage makes.
     */
    static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
