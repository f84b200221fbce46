package game;

import java.util.TimerTask;

/**
 * Timer task that runs one battle update on the canvas each time it fires.
 */
class ScreenTask6 extends TimerTask {
	private final BattleCanvas bc;

	ScreenTask6(BattleCanvas b) {
		bc = b;
	}

	public void run() {
		bc.updateBattle();
	}

}
