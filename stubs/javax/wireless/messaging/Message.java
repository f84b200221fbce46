/*
 * Stand-in for javax.wireless.messaging.Message (WMA, JSR 120), which MicroEmulator does not
 * ship. Only what the game uses; the game calls none of its members.
 */
package javax.wireless.messaging;

public interface Message {
}
