/*
 * Stand-in for javax.wireless.messaging.MessageListener (WMA, JSR 120), which MicroEmulator does
 * not ship.
 */
package javax.wireless.messaging;

public interface MessageListener {

    void notifyIncomingMessage(MessageConnection conn);
}
