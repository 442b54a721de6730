package app.chat.actions;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy that forwards onInvalidated to a remote callback by writing the
 * descriptor and table names into a parcel and sending it one-way.
 */
public final class InvalidationCallbackProxy implements InvalidationCallback {
    /**
     * Must be set before any call, since both methods read it directly.
     */
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public final void onInvalidated(String[] tables) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The token is written first so the receiving stub can check the parcel is meant for
            // this interface before reading the string array.
            data.writeInterfaceToken(InvalidationCallback.DESCRIPTOR);
            data.writeStringArray(tables);
            // one-way transaction
            this.binder.transact(1, data, null, 1);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            data.recycle();
        }
    }
}
