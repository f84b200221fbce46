/*
 * Worker loop that waits on a counter raised by signal(), then blocks in receive() for one message
 * and reads its text, if it has any. The running flag is checked only at the top of each pass,
 * after any receive() has returned.
 */
package game;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class MessageReceiver implements Runnable {

	MessageConnection msg;

	boolean running;
	private int semaphore = 0;

	public MessageReceiver(MessageConnection m) {
		msg = m;
	}

	public synchronized void signal() {
		semaphore++;
		notify();
	}

	public void run() {
		running = true;
		while (running)

		{
			synchronized (this) {
				if (semaphore == 0) {
					try {
						wait();
					} catch (Exception e) {
					}
				}

				semaphore--;
			}

			try {
				Message message = msg.receive();
				if (message instanceof TextMessage) {

					((TextMessage) message).getPayloadText();

				}

			} catch (IOException ioe) {
			}
		}
	}

}
