/*
 * Stand-in for javax.wireless.messaging.MessageConnection (WMA, JSR 120), which MicroEmulator does
 * not ship. Only the members the game calls, with the WMA signatures; close() comes from
 * javax.microedition.io.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
