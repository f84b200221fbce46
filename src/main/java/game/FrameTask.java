/*
 * On each run, advances the held animation by one frame.
 */
package game;

import java.util.TimerTask;

class FrameTask extends TimerTask {
	private final Animation animation;

	FrameTask(Animation an) {
		animation = an;
	}

	public void run() {
		animation.nextFrame();
	}

}
