package game;

import java.util.TimerTask;

/**
 * Timer task that calls the canvas's onResult with 0 and no source.
 */
class ScreenTask3 extends TimerTask {
	private final BattleCanvas bc;

	ScreenTask3(BattleCanvas b) {
		bc = b;
	}

	public void run() {
		bc.onResult(0, null);
	}

}
