package app.chat.actions;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy for the invalidation service. Each method writes the interface token,
 * then its arguments in declaration order, then sends a transaction whose code selects the method
 * on the remote stub. Two calls wait for a reply; broadcastInvalidation is fire-and-forget.
 */
public final class InvalidationServiceProxy implements InvalidationService {
    /**
     * Must be assigned before any method runs, since every method transacts on it.
     */
    public IBinder binder;

    @Override
    public final void addCallback(InvalidationCallback invalidationCallback, int clientId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(InvalidationService.DESCRIPTOR);
            // Writes the callback's binder so the service can call back into this process.
            data.writeStrongInterface(invalidationCallback);
            data.writeInt(clientId);
            // Blocks until the remote side answers, because flags are 0 and a reply parcel is
            // passed.
            this.binder.transact(2, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply; it must run before
            // reading results.
            reply.readException();
        } finally {
            // Both parcels are recycled in finally so a failed transact does not leak them.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public final int registerClient(InvalidationCallback invalidationCallback, String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(InvalidationService.DESCRIPTOR);
            data.writeStrongInterface(invalidationCallback);
            // The write order here must match the order the service reads, or the arguments are
            // misread.
            data.writeString(name);
            this.binder.transact(1, data, reply, 0);
            reply.readException();
            // The service's int result is read only after readException confirms no remote error.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void broadcastInvalidation(int clientId, String[] tables) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(InvalidationService.DESCRIPTOR);
            data.writeInt(clientId);
            data.writeStringArray(tables);
            // one-way transaction
            this.binder.transact(3, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
