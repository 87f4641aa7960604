/*
 * Plays preloaded WAV clips one at a time through the MIDP media API. loadSound keeps a stream
 * over each clip's bytes, keyed by its id; play rewinds it and opens a new Player after stopping
 * the current one. stop and the end-of-media callback both release the player and null it, which
 * is all isPlaying checks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	private Player player;
	private boolean enabled;
	private Hashtable sounds;

	public SoundPlayer() {
		player = null;
		enabled = true;
		sounds = new Hashtable();
	}

	public final void loadSound(int sound) {
		byte[] data = ResourceLoader.loadBytes(sound);
		sounds.put(new Integer(sound), new DataInputStream(
				new ByteArrayInputStream(data)));
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!this.enabled)
			stop();
	}

	/**
	 * The id must have been loaded first: an unknown id gives a null stream, and the resulting
	 * exception is caught and printed, as is any player failure.
	 */
	public final synchronized void play(int sound, int loops) {
		if (enabled) {
			stop();
			try {
				DataInputStream in = (DataInputStream) sounds.get(new Integer(
						sound));
				in.reset();
				player = Manager.createPlayer(in, "audio/x-wav");
				player.addPlayerListener(this);
				player.start();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public final synchronized void stop() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Throwable e) {
		}
		try {
			player.deallocate();
		} catch (Throwable e) {
		}
		try {
			player.close();
		} catch (Throwable e) {
		}
		player = null;
	}

	public final synchronized void playerUpdate(Player p, String event, Object eventData) {
		// The identity check ignores events from a player that play or stop has already replaced.
		if ((event == "endOfMedia") && (p == player)) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
			try {
				player.deallocate();
			} catch (Throwable e) {
			}
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}

	public final boolean isPlaying() {
		if (player != null)
			return true;
		return false;
	}
}
