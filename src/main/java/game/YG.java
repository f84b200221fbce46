package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class YG extends MIDlet implements CommandListener{
    /**
     * The canvas is built along with the MIDlet and gets this instance, so it exists before
     * startApp first runs.
     */
    BattleCanvas canvas = new BattleCanvas(this);
    Alert alert;
    String versionText = "This is a version 1.1.";

    public void commandAction(Command c, Displayable d){
    }

    /**
     * Let's get things going...
     *
     * @exception MIDletStateChangeException if the MIDlet cannot start.
     */
    protected void startApp() throws MIDletStateChangeException {

	// startApp runs again after pauseApp. The host hides a canvas that is made current again, so
	// only the first start makes it current; showNotify resumes it as a phone does after a call.
	if (Display.getDisplay(this).getCurrent() != canvas) {
	    Display.getDisplay(this).setCurrent(canvas);
	}
	canvas.showNotify();
    }

    /**
     * Let people pause us....
     */
    protected void pauseApp() {
	System.out.println("paused");
    	// Paused as when the canvas is hidden; startApp resumes it through showNotify.
    	canvas.hideNotify();
    }

    /**
     * Support the ending of this app...
     *
     * @param unconditional flag indicating whether or not the
     * destruction is unconditional
     *
     * @exception MIDletStateChangeException if the MIDlet refuses to be destroyed
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	// The unconditional flag is ignored, and this code never throws to refuse destruction.
	canvas.stopLoop();
    }
}
