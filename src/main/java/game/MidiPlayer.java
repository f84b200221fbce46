package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Bank 1 holds music players, created anew for each play and tracked as currentPlayer.
 */
public class MidiPlayer implements javax.microedition.media.PlayerListener {

	public MidiPlayer(BattleCanvas battleCanvas) {
		canvas = battleCanvas;
	}

	Player currentPlayer;

	void releaseAll() {
		try {
			for (int buff = 0; buff < 2; buff++) {
				for (int i = 0; i < players[buff].length; i++) {
					if (players[buff][i] != null) {
						players[buff][i].close();
						players[buff][i] = null;
					}
				}
			}
			currentPlayer = null;
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	Player[][] players = new Player[2][];

	BattleCanvas canvas;

	void init() {
		try {
			// Bank 0 holds the effects that play() is asked for, 0 to 5.
			players[0] = new Player[6];
			players[1] = new Player[3];
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void play(int soundIndex, int loop, int bankIndex) {
		try {
			// Negative flags mute everything. Otherwise bit "bankIndex" must be set for that bank to
			// sound.
			if (canvas.optionBits < 0 || (canvas.optionBits & (1 << bankIndex)) == 0)
				return;

			// The previous music player is closed first, so only one music stream stays open. The
			// resource is the index plus 6, so index 0 loads "/6" under resourcePath.
			if (bankIndex == 1) {
				if (currentPlayer != null)
					this.stopPlayer();

				Class c = this.getClass();

				players[bankIndex][soundIndex] = Manager.createPlayer(c
						.getResourceAsStream(canvas.resourcePath + "/"
								+ (soundIndex + 6)), "audio/midi");
				players[bankIndex][soundIndex].realize();
				players[bankIndex][soundIndex].prefetch();
				players[bankIndex][soundIndex].addPlayerListener(this);
				currentPlayer = players[bankIndex][soundIndex];
			}

			VolumeControl vol = (VolumeControl) players[bankIndex][soundIndex]
					.getControl("VolumeControl");
			// Music uses musicVolume and the other bank uses effects.
			vol.setLevel(((bankIndex == 1) ? canvas.musicVolume : canvas.effects));

			players[bankIndex][soundIndex].start();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void playerUpdate(Player player, String str, Object obj) {
		// Finishing a track sets trackPending on the canvas.
		if (str == PlayerListener.END_OF_MEDIA) {
			canvas.trackPending = true;
		}
	}
	
	/**
	 * Closing the current player also clears trackPending.
	 */
	void stopPlayer(){
		try {
			if (currentPlayer != null) {
				currentPlayer.close();
				currentPlayer=null;
			}
			canvas.trackPending=false;
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}

	}

}
