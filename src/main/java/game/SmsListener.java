package game;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Listens for SMS on port 6222 and passes each arrival to a receiver thread.
 */
public class SmsListener implements MessageListener {

	MessageConnection c;

	MessageReceiver rec;

	boolean closed;

	/**
	 * The listener is removed before closing, so no further notifications arrive. The receiver
	 * thread is then woken to end its loop.
	 */
	public void shutdown(boolean immediate) {

		closed = true;
		try {
			// c stays null when open() failed.
			if (c != null) {
				c.setMessageListener(null);
				c.close();
			}
		} catch (IOException ex) {
		}
		if (rec != null) {
			rec.running = false;
			rec.signal();
		}
	}

	public void notifyIncomingMessage(MessageConnection conn) {
		if (conn == c) {

			rec.signal();
		}
	}

	public void closeConnection() {
		closed = true;
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * An IOException here is swallowed, and no receiver thread is started.
	 */
	public void open() {
		try {

			c = (MessageConnection) (Connector
					.open("sms://:6222"));
			c.setMessageListener(this);
			closed = false;
			rec = new MessageReceiver(c);
			Thread t = new Thread(rec);
			t.start();

		} catch (IOException io) {
		}
	}


}
