package app.chat.actions;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds a counts array and a changed-flag array of the same constructor-given size, starting at
 * zero and false, plus a dirty flag and a reentrant lock.
 */
public final class SyncState {
    public final boolean[] changed;
    public boolean dirty;
    public final ReentrantLock lock = new ReentrantLock();
    public final long[] counts;

    public SyncState(int size) {
        this.counts = new long[size];
        this.changed = new boolean[size];
    }
}
