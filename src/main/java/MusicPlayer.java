/*
 * Plays one MIDI track at a time through a single shared MIDP Player. play closes the previous
 * player, records the new track and loop count, loads the resource, applies the stored volume and
 * starts playback. A currentTrack of -1 means no player is usable, and stop, resume, release and
 * setVolume then do nothing to the player. The volume survives track changes because play
 * reapplies it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	public static byte trackIdle = 0;
	public static byte trackBattle = 1;
	public static byte trackVictory = 2;
	public static byte trackDefeat = 3;
	public static byte trackTitle = 4;
	public static byte trackShop = 5;
	public static byte trackBoss = 6;
	public static byte trackEnding = 7;
	private static Player player;
	private static int currentTrack = -1;
	private static int currentLoops = -1;
	static int volume = 60;

	/**
	 * Loads "/mid/<trackId>.mid", for example "/mid/3.mid". Any failure is printed and swallowed,
	 * not rethrown, and leaves no track current, so the next play() of it loads it again.
	 */
	private static void loadMidi(int trackId, int loops) {
		InputStream input = MusicPlayer.class.getResourceAsStream(new StringBuffer("/mid/").append(trackId).append(".mid").toString());
		try {
			player = Manager.createPlayer(input, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
		} catch (Exception ex) {
			ex.printStackTrace();
			currentTrack = -1;
		}
	}

	public static void setVolume(int level) {
		volume = level;
		// Clamps the level to 0..100, so 130 becomes 100 and -5 becomes 0. It is stored even with
		// no track playing, and the next play uses it.
		volume = Math.max(0, volume);
		volume = Math.min(100, volume);
		if (currentTrack != -1)
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
	}

	public static void play(int trackId, int loops) {
		// Asking for the track already playing does nothing, so it is not restarted from the
		// beginning.
		if (trackId == -1 || trackId == currentTrack)
			return;
		if (currentTrack != -1)
			closePlayer();
		// Set before loading, so loadMidi's failure path can reset it to -1.
		currentTrack = trackId;
		currentLoops = loops;
		loadMidi(trackId, loops);
		try {
			setVolume(volume);
			player.start();
		} catch (Exception ex) {
		}
	}

	private static void closePlayer() {
		try {
			player.close();
		} catch (Exception ex) {
		}
	}

	public static void release() {
		if (currentTrack == -1)
			return;
		try {
			player.close();
			// currentTrack is reset only if close succeeds.
			currentTrack = -1;
		} catch (Exception ex) {
		}
	}

	public static void stop() {
		if (currentTrack == -1)
			return;
		try {
			// currentTrack is kept, so resume can start the same player again.
			player.stop();
		} catch (Exception ex) {
		}
	}

	public static void resume() {
		if (currentTrack == -1)
			return;
		try {
			player.start();
		} catch (Exception ex) {
		}
	}
}
