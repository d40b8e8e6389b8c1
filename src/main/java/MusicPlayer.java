/*
 * Wraps one MMAPI Player per track, with static state tracking the track currently playing, its
 * VolumeControl, and a pending volume step. load builds a Player from bytes, using the MIME type
 * picked by the type index. play starts the track, subject to priority, after stopping the
 * previous current track. adjustVolume, called repeatedly, applies the pending step as a fade:
 * fading out stops the track at zero, and fading in is capped at the option-based default level.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	/**
	 * Indexed by type in parallel with mimeTypes. The default level is (option 1 + 1) times this
	 * scale; for example, option value 1 with type 1 gives 2 × 20 = 40.
	 */
	private static final int[] volumeScale = {40, 20, 20};
	private static final String[] mimeTypes = {"audio/amr", "audio/midi", "audio/x-tone-seq"};

	private Player player;
	private static MusicPlayer current = null;
	private static VolumeControl volumeControl = null;
	private int type;
	private byte priority;
	private static int pendingVolume = 0;

	public MusicPlayer() {
		player = null;
		type = 0;
		priority = 0;
	}

	public MusicPlayer(byte[] data, int defaultType) throws IOException {
		load(data, defaultType);
	}

	public final static void reset() {
		current = null;
		volumeControl = null;
	}

	/**
	 * MediaException is rethrown as IOException, so callers handle a single exception type.
	 * defaultType must be 0–2.
	 */
	public final void load(byte[] data, int defaultType) throws IOException {
		try {
			type = defaultType;
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[type]);
		} catch (MediaException e) {
			e.printStackTrace();
			throw new IOException("Music exception");
		}
	}

	public final void setLoopCount(int count) {
		if (player != null) {
			player.setLoopCount(count);
		}
	}

	public final void play(boolean restart, byte newPriority, int volume) {
		if (player == null) {
			return;
		}
		try {
			// a playing player of equal or higher priority is not interrupted
			if (current != null &&
				current.priority >= newPriority &&
				current.player.getState() == Player.STARTED)
			{
				return;
			}
			priority = newPriority;
			// Resuming the current track without a restart skips re-prefetching and leaves its
			// volume as it was.
			if (this == current && !restart) {
				player.start();
			} else {
				stopCurrent();
				current = this;
				player.realize();
				player.prefetch();
				// Waits for PREFETCHED before asking for the VolumeControl.
				while (player.getState() != Player.PREFETCHED) {
					Thread.yield();
				}
				volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
				// A positive volume is both the starting level and the fade-in step. For example,
				// 5 starts at 5 and rises by 5 each adjustVolume call up to the default level.
				if (volume > 0) {
					setVolume(volume);
					setVolumeDelta(volume);
				} else {
					applyDefaultVolume();
				}
				player.start();
			}
		} catch (MediaException e) {
		}
	}

	public final boolean isCurrent() {
		if (current == this) {
			return true;
		}
		return false;
	}

	// Namespace methods

	public static final MusicPlayer getCurrent() {
		return current;
	}

	public static final void stopCurrent() {
		if (current != null) {
			if (current.player != null) {
				try {
					current.player.stop();
					current.player.deallocate();
					// Yields until the player has left STARTED before current is cleared.
					while (current.player.getState() == Player.STARTED) {
						Thread.yield();
					}
				} catch (MediaException e) {
				}
			}
			current = null;
			volumeControl = null;
		}
	}

	public static final void applyDefaultVolume() {
		if (volumeControl != null && current != null) {
			volumeControl.setLevel((GameStore.getOption(1) + 1) * volumeScale[current.type]);
		}
	}

	public static final void setVolume(int value) {
		if (volumeControl != null) {
			volumeControl.setLevel(value);
		}
	}

	public static final void setVolumeDelta(int newDelta) {
		pendingVolume = newDelta;
	}

	/** Steps the volume by the pending delta; fading out to zero stops the player. */
	public static final void adjustVolume() {
		if (current != null) {
			if (volumeControl != null) {
				// With no pending step, each call reapplies the default level.
				if (pendingVolume == 0) {
					applyDefaultVolume();
					return;
				}
				int newLevel = volumeControl.getLevel() + pendingVolume;
				if (pendingVolume < 0) {
					if (newLevel > 0) {
						setVolume(newLevel);
						// If the control did not accept the lowered level, it is treated as zero
						// and the track stops.
						if (volumeControl.getLevel() != newLevel) {
							newLevel = 0;
						}
					}
					if (newLevel <= 0) {
						stopCurrent();
						pendingVolume = 0;
						return;
					}
				} else {
					int max = (GameStore.getOption(1) + 1) * volumeScale[current.type];
					// Fading in ends when the level reaches the cap or when the control does not
					// accept the new level.
					if (newLevel > max) {
						newLevel = max;
						pendingVolume = 0;
					}
					setVolume(newLevel);
					if (volumeControl.getLevel() != newLevel) {
						pendingVolume = 0;
						return;
					}
				}
			} else if (pendingVolume < 0) {
				stopCurrent();
				pendingVolume = 0;
			}
		}
	}
}
