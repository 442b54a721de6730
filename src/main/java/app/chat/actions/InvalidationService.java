package app.chat.actions;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for the invalidation service: clients register a callback, attach callbacks to
 * a client id, and broadcast invalidated table names to other clients.
 */
public interface InvalidationService extends IInterface {
    public static final String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationService".replace('$', '.');

    void addCallback(InvalidationCallback invalidationCallback, int clientId) throws RemoteException;

    int registerClient(InvalidationCallback invalidationCallback, String name) throws RemoteException;

    void broadcastInvalidation(int clientId, String[] tables) throws RemoteException;
}
