/*
 * Routes every send into a static per-port queue shared by all connections, so tests can read back
 * what the game sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, which these machines lack. It replaces the host's empty
 * WMA class of the same name (its open returns null): the stubs compile into target/classes,
 * ahead of the host's jar, so Connector.open("sms://...") reaches this one. It serves one device:
 * a text message sent to "sms://+number:port" is delivered to this device's inbox for that port,
 * and a server connection "sms://:port" receives the oldest message delivered to its port.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /** This device's inbox: port -> Vector of delivered messages, oldest first. */
    private static final Hashtable inbox = new Hashtable();

    /** The address this connection was opened for; null once closed. */
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, this.address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    /** Delivers the message to the inbox for the port in its address. */
    public void send(Message message) throws IOException {
        checkOpen();
        String port = port(message.getAddress());
        synchronized (inbox) {
            Vector queue = (Vector) inbox.get(port);
            if (queue == null) {
                queue = new Vector();
                inbox.put(port, queue);
            }
            queue.addElement(message);
        }
    }

    /** Takes the oldest message delivered to this connection's port; none there is an interruption. */
    public Message receive() throws IOException {
        // Unlike a JSR 120 MessageConnection, whose receive blocks until a message arrives, this
        // one throws InterruptedIOException at once when the port's queue is empty.
        checkOpen();
        String port = port(this.address);
        synchronized (inbox) {
            Vector queue = (Vector) inbox.get(port);
            if (queue == null || queue.isEmpty()) {
                throw new InterruptedIOException("no message on " + this.address);
            }
            Message message = (Message) queue.firstElement();
            queue.removeElementAt(0);
            return message;
        }
    }

    /**
     * The listener is ignored here, whereas the standard connection notifies it of incoming
     * messages.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
        this.address = null;
    }

    private void checkOpen() throws IOException {
        if (this.address == null) {
            throw new IOException("connection closed");
        }
    }

    /** The port of "sms://[+number]:port", or "" when it names none. */
    private static String port(String address) {
        int colon = address.lastIndexOf(':');
        return colon > "sms:".length() ? address.substring(colon + 1) : "";
    }

    /** A text message: its address and payload. */
    private static class Text implements TextMessage {
        private String address;
        private String payload;

        public String getAddress() {
            return this.address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return this.payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
