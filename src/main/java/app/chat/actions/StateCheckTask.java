/*
 * Function0 whose result depends on a mode fixed at construction. Modes 0 and 1 return Unit
 * without doing further work. Any other mode reports whether the tracker's database is unusable
 * right now.
 */
package app.chat.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateCheckTask implements Function0 {
    public final int mode;
    public final InvalidationTracker tracker;

    public StateCheckTask(InvalidationTracker invalidationTracker, int mode) {
        this.mode = mode;
        this.tracker = invalidationTracker;
    }

    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.tracker.getClass();
                return Unit.INSTANCE;
            case 1:
                this.tracker.getClass();
                return Unit.INSTANCE;
            default:
                InvalidationTracker invalidationTracker = this.tracker;
                // Yields true when the database is closed or a transaction is open, for example
                // closed gives true and open with no transaction gives false.
                return Boolean.valueOf(!invalidationTracker.database.isOpen() || invalidationTracker.database.inTransaction());
        }
    }
}
