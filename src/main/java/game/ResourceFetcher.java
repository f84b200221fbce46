package game;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public class ResourceFetcher implements Runnable {

    String url;
    Thread thread;
    Listener listener;
    
    public ResourceFetcher (String url, Listener listener) {

	this.url = url;
	this.listener = listener;

	// The fields are assigned before the thread starts, so run always sees url and listener.
	thread = new Thread(this);
	thread.start();
    }

    void joinThread () {

	try {
	    if (thread.isAlive()) {
		thread.join();
	    }
	} catch (Exception e) {}
    }

    public void run () {

	try {
	    // Initialize connection
	    HttpConnection t = (HttpConnection)Connector.open(url,Connector.READ_WRITE,true);

	    // Open InputStream
	    InputStream in  = ((InputConnection)t).openInputStream();

	    // Read up to 50 bytes
	    byte[] raw = new byte[50];
	    // A single read may return fewer than 50 bytes. The unread tail stays zero, and the buffer
	    // is passed on at full length.
	    in.read(raw);

	    // Cleaning up
	    in.close();
	    t.close();
	    in = null;
	    t = null;
	    System.gc();
	    listener.onResult(0, raw);
	} catch (Exception e) {
	    // A failure also reports code 0, so listeners can tell it apart only by the null result.
	    listener.onResult(0, null);
	    return;
	}
    }
}
