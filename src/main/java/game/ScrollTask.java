/*
 * On each run, calls the scroller's advance() on the timer thread.
 */
package game;

import java.util.TimerTask;

class ScrollTask extends TimerTask {
	private final TextScroller scr;

	ScrollTask(TextScroller s) {
		scr = s;
	}

	public void run() {
		scr.advance();
	}

}
