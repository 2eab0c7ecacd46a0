/*
 * Keeps one shared set of eight progress counters and one unlocked flag per row of
 * GameData.achievementTable. recordEvent and recordProgress raise a counter, then checkUnlocks
 * looks for a row whose column 0 names that counter and whose column 1 threshold is met, marks it
 * and queues its index; pollUnlocked drains that queue while hasPending is true. dirty remembers
 * an unlock until consumeDirty or hasPending clears it, and flagged is set whenever an unlock is
 * polled. load and save stream counters, then flags, in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class AchievementTracker {
	private int[] counters = new int[8];
	private boolean[] unlocked;
	private Vector pending;
	private int lastId;
	private boolean dirty;
	private boolean flagged;
	private static AchievementTracker instance = null;

	protected AchievementTracker() {
		for(int idx = 0; idx < 8; ++idx) {
			this.counters[idx] = 0;
		}

		// Sized from GameData.achievementTable, so that table must exist before the first
		// getInstance call.
		this.unlocked = new boolean[GameData.achievementTable.length];

		for(int idx = 0; idx < GameData.achievementTable.length; ++idx) {
			this.unlocked[idx] = false;
		}

		this.pending = null;
		this.dirty = false;
		this.flagged = false;
	}

	public static AchievementTracker getInstance() {
		if(instance == null) {
			instance = new AchievementTracker();
		}

		return instance;
	}

	/**
	 * Stops at the first exception without reporting it; values read before it keep their new
	 * contents and the rest keep their old ones.
	 */
	public final void load(DataInputStream stream) {
		try {
			for(int idx = 0; idx < 8; ++idx) {
				this.counters[idx] = stream.readInt();
			}

			for(int idx = 0; idx < GameData.achievementTable.length; ++idx) {
				this.unlocked[idx] = stream.readBoolean();
			}
		} catch (Exception e) {
			;
		}
	}

	public final void save(DataOutputStream stream) {
		try {
			for(int idx = 0; idx < 8; ++idx) {
				stream.writeInt(this.counters[idx]);
			}

			for(int idx = 0; idx < GameData.achievementTable.length; ++idx) {
				stream.writeBoolean(this.unlocked[idx]);
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Clears the counters, flags, queue and flagged, but leaves dirty as it was.
	 */
	public final void reset() {
		for(int idx = 0; idx < 8; ++idx) {
			this.counters[idx] = 0;
		}

		for(int idx = 0; idx < GameData.achievementTable.length; ++idx) {
			this.unlocked[idx] = false;
		}

		if(this.pending != null) {
			this.pending.removeAllElements();
		}

		this.flagged = false;
	}

	// always counts into counter 2, whatever the argument
	public final boolean recordEvent(int eventId) {
		++this.counters[2];
		boolean unlockedNow = this.checkUnlocks(2);
		if(!this.dirty) {
			// dirty is sticky: a call that unlocks nothing never turns it back off.
			this.dirty = unlockedNow;
		}

		return this.dirty;
	}

	public final boolean recordProgress(int counterId, int value) {
		// Counters only rise: with counter 3 at 10, a value of 7 leaves it at 10. The unlock check
		// runs either way.
		if(counterId != -1 && counterId < 8 && value > this.counters[counterId]) {
			this.counters[counterId] = value;
		}

		boolean unlockedNow = this.checkUnlocks(counterId);
		if(!this.dirty) {
			this.dirty = unlockedNow;
		}

		return this.dirty;
	}

	// unlocks at most one achievement tied to the counter and queues it
	private boolean checkUnlocks(int counterId) {
		// Scans from the last row down and stops at the first match, so the highest qualifying
		// index wins; if rows 4 and 6 both qualify, 6 unlocks now and 4 waits for a later call on
		// that counter.
		int index = GameData.achievementTable.length;

		do {
			--index;
			if(index < 0) {
				return false;
			}
		} while(this.unlocked[index] || GameData.achievementTable[index][0] != counterId || this.counters[counterId] < GameData.achievementTable[index][1]);

		this.unlocked[index] = true;
		if(this.pending == null) {
			this.pending = new Vector();
		}

		this.pending.addElement(new Integer(index));
		return true;
	}

	public final int pollUnlocked() {
		if(this.pending != null && this.pending.size() != 0) {
			// The queue is first in, first out; the id is also kept in lastId.
			this.lastId = ((Integer)this.pending.elementAt(0)).intValue();
			this.pending.removeElementAt(0);
			this.flagged = true;
			return this.lastId;
		} else {
			return -1;
		}
	}

	public final void clearPending() {
		if(this.pending != null) {
			this.pending.removeAllElements();
		}

	}

	public final void clearFlag() {
		this.flagged = false;
	}

	public final boolean isFlagged() {
		return this.flagged;
	}

	public final boolean hasPending() {
		// Clears dirty as a side effect, so looping on this also discards the unlock notice.
		this.dirty = false;
		return this.pending != null && this.pending.size() != 0;
	}

	public final boolean consumeDirty() {
		boolean wasDirty = this.dirty;
		this.dirty = false;
		return wasDirty;
	}

	public final boolean isUnlocked(int index) {
		return this.unlocked[index];
	}

	public final int getCounter(int counterId) {
		return this.counters[counterId];
	}

	public static AnimationPlayer createLargeIcon() {
		return new AnimationPlayer(ImageCache.loadAnimation(131436, true), true);
	}

	public static AnimationPlayer createSmallIcon() {
		return new AnimationPlayer(ImageCache.loadAnimation(131435, true), true);
	}
}
