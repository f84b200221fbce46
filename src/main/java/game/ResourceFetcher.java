package game;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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

	HttpConnection t = null;
	InputStream in = null;
	try {
	    // Initialize connection
	    t = (HttpConnection)Connector.open(url,Connector.READ_WRITE,true);

	    // Open InputStream
	    in  = t.openInputStream();

	    // Read up to 50 bytes
	    byte[] raw = new byte[50];
	    // A single read may return fewer than 50 bytes, so reading goes on until 50 bytes or the
	    // end of the stream, and only the bytes read are passed on.
	    int n = 0;
	    for (int r; n < raw.length && (r = in.read(raw, n, raw.length - n)) > 0; n += r) {}
	    byte[] got = new byte[n];
	    System.arraycopy(raw, 0, got, 0, n);

	    // Cleaning up
	    in.close();
	    t.close();
	    in = null;
	    t = null;
	    System.gc();
	    listener.onResult(0, got);
	} catch (Exception e) {
	    // The stream and the connection are closed on a failure too.
	    try {
		if (in != null) in.close();
		if (t != null) t.close();
	    } catch (Exception x) {}
	    // A failure also reports code 0, so listeners can tell it apart only by the null result.
	    listener.onResult(0, null);
	    return;
	}
    }
}
