/*
 * Stand-in for the SMS network and its billing; not part of MicroEmulator. MicroEmulator's
 * Connector opens "scheme://..." with the class org.microemu.cldc.<scheme>.Connection, so this
 * class serves the game's sms:// connections.
 *
 * - "sms://:port" opens a server connection on this device's port (one per port).
 * - "sms://number" (no port) is a premium text: send throws IOException unless paid is set.
 * - "sms://number:port" sends to that port on this device (the only phone on this network);
 *   the text is queued for receive() and the port's MessageListener is notified. A text to a
 *   port that is not open is dropped.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Whether the operator accepts premium texts. Unpaid by default; only tests set it. */
    public static boolean paid;

    /** Open server connections by port. */
    static final Hashtable<String, Connection> ports = new Hashtable<String, Connection>();

    String port;
    final Vector<Message> inbox = new Vector<Message>();
    MessageListener listener;
    boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String address = name.substring("sms://".length());
        int colon = address.indexOf(':');
        if (colon >= 0) {
            port = address.substring(colon + 1);
        }
        if (colon == 0) {
            synchronized (ports) {
                if (ports.containsKey(port)) {
                    throw new IOException("port in use: " + port);
                }
                ports.put(port, this);
            }
        }
        return this;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        if (port == null) {
            if (!paid) {
                throw new IOException("unpaid");
            }
            return;
        }
        Connection to = ports.get(port);
        if (to != null) {
            to.deliver(msg);
        }
    }

    void deliver(Message msg) {
        MessageListener l;
        synchronized (this) {
            inbox.addElement(msg);
            notifyAll();
            l = listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    /** Blocks until a text arrives; throws IOException once the connection is closed. */
    public synchronized Message receive() throws IOException {
        while (!closed) {
            if (!inbox.isEmpty()) {
                Message msg = inbox.firstElement();
                inbox.removeElementAt(0);
                return msg;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        throw new IOException("closed");
    }

    public synchronized void setMessageListener(MessageListener l) {
        listener = l;
    }

    public void close() {
        synchronized (ports) {
            if (port != null && ports.get(port) == this) {
                ports.remove(port);
            }
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    static class Text implements TextMessage {

        String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
