/*
 * Plays one MIDI track at a time from /mid/<id>.mid and records the loaded id in currentTrack,
 * where -1 means none, so volume, stop, pause and resume act only when a player exists.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public static byte battleTrack = 4;
	private static Player player;
	private static int currentTrack = -1;
	static int volume = 60;
	
	/**
	 * Clamps to 0 to 100, so 150 becomes 100, and applies the level at once only if a track is
	 * loaded.
	 */
	public static void setVolume(int v){
		volume = v;
		volume = Math.max(0, volume);
		volume = Math.min(100, volume);
		if (currentTrack != -1) {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
		}
	}

	public static void playTrack(int trackId, int repeatCount) {

		// Asking for -1 or for the track already loaded does nothing, so that track does not
		// restart.
		if ((trackId != -1) && (trackId != currentTrack)) {

			if (currentTrack != -1) {
				try {
					player.close();
				} catch (Exception ex) {
				}
			}
			// Set before the player is built; a failed load clears it, so the track is asked again.
			currentTrack = trackId;
			InputStream is = "".getClass().getResourceAsStream(
					("/mid/" + trackId + ".mid"));
			try {
				player = Manager.createPlayer(is, "audio/midi");
				player.realize();
				player.prefetch();
				player.setLoopCount(repeatCount);
			} catch (Exception ex) {
				ex.printStackTrace();
				currentTrack = -1;
			}

			try {
				SoundPlayer.setVolume(volume);
				player.start();
			} catch (Exception ex) {
			}
		}
	}
	
	public static void stopTrack() {
		if (currentTrack == -1) {
			return;
		}
		try {
			player.close();
			currentTrack = -1;
		} catch (Exception ex) {
		}
	}

	/**
	 * Stopping keeps currentTrack, so resumeTrack can start the same player again.
	 */
	public static void pauseTrack() {
		if (currentTrack == -1) {
			return;
		}
		try {
			player.stop();
		} catch (Exception ex) {
		}
	}

	public static void resumeTrack() {
		if (currentTrack == -1) {
			return;
		}
		try {
			player.start();
		} catch (Exception ex) {
		}
	}
}
