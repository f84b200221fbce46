/*
 * Tests the SmsListener receiver thread through the emulator's wireless messaging connections. A
 * text sent to port 6222 must be read within two seconds, and shutdown must end the receiver
 * thread and release the port. The @After hook calls shutdown(true) so no receiver outlives a
 * test. Whether the receiver is running is found by scanning live thread stacks for a
 * MessageReceiver frame.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;

public class SmsListenerTest {

    SmsListener sms = new SmsListener();

    @After
    public void shutdown() {
        sms.shutdown(true);
    }

    @Test
    public void receiverThreadReadsTextSentToPort6222() throws Exception {
        sms.open();
        CountDownLatch read = new CountDownLatch(1);
        // Sends to port 6222, the port the receiver listens on.
        MessageConnection out = (MessageConnection) Connector.open("sms://5550100:6222");
        out.send(text(read));
        out.close();
        // The latch counts down only when the receiver calls getPayloadText, so this proves the
        // text was read and not just delivered.
        assertTrue(read.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownEndsReceiverAndFreesPort() throws Exception {
        sms.open();
        awaitReceiverRunning(true);
        sms.shutdown(true);
        awaitReceiverRunning(false);
        // Opening a server connection on the same port succeeds once it is free again; it is
        // closed at once.
        Connector.open("sms://:6222").close();
    }

    /** A text whose reading counts down the latch; MessageReceiver reads every text it receives. */
    static TextMessage text(final CountDownLatch read) {
        return new TextMessage() {
            public String getPayloadText() {
                read.countDown();
                return "hello";
            }

            public void setPayloadText(String data) {
            }
        };
    }

    static void awaitReceiverRunning(boolean running) throws InterruptedException {
        // Polls every 10 ms for up to 200 tries, about two seconds; the final assert reports the
        // state if it never changed.
        for (int i = 0; i < 200 && receiverRunning() != running; i++) {
            Thread.sleep(10);
        }
        assertEquals(running, receiverRunning());
    }

    /**
     * Finds the receiver by a MessageReceiver frame on any thread's stack.
     */
    static boolean receiverRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(MessageReceiver.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
