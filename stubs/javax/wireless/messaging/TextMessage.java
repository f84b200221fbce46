/*
 * Stand-in for javax.wireless.messaging.TextMessage (WMA, JSR 120), which MicroEmulator does not
 * ship. Only the members the game calls, with the WMA signatures.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
