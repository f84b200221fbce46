/*
 * On each run, calls the battle canvas's updateBattle() method.
 */
package game;

import java.util.TimerTask;

class BattleUpdateTask extends TimerTask {
	private final BattleCanvas bc;

	BattleUpdateTask(BattleCanvas b) {
		bc = b;
	}

	public void run() {
		bc.updateBattle();
	}

}
