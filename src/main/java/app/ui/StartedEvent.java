/*
 * Value type carrying one start id, with equality, hash and toString all based on that id alone.
 */
package app.ui;

public final class StartedEvent implements ChatContext {
    public final long startId;

    public StartedEvent(long startId) {
        this.startId = startId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StartedEvent)) {
            return false;
        }
        long otherId = ((StartedEvent) other).startId;
        return this.startId == otherId;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.startId);
    }

    @Override
    public final String toString() {
        // Prints for example Started(id=42) for id 42.
        return "Started(id=" + this.startId + ")";
    }
}
