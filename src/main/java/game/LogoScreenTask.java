/*
 * On each run, calls the battle canvas's onResult(0, null).
 */
package game;

import java.util.TimerTask;

class LogoScreenTask extends TimerTask {
	private final BattleCanvas bc;

	LogoScreenTask(BattleCanvas b) {
		bc = b;
	}

	public void run() {
		bc.onResult(0, null);
	}

}
