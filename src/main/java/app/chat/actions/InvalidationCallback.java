package app.chat.actions;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for receiving table-invalidation notices; its descriptor string resolves to the
 * Room multi-instance callback name, so both processes agree on it.
 */
public interface InvalidationCallback extends IInterface {
    public static final String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationCallback".replace('$', '.');

    void onInvalidated(String[] tables) throws RemoteException;
}
