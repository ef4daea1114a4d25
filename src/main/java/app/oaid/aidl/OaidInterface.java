/*
 * Lets a caller read an id and a tracking-limit flag through a service's IBinder. Proxy wraps the
 * binder, and each method sends a transaction code (1 for the id, 2 for the flag) that carries
 * only the descriptor token, then reads the single value in the reply. The shared transact helper
 * owns the data parcel and hands the reply back. The calling method recycles the reply in its own
 * finally block.
 */
package app.oaid.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Huawei/Honor id service's binder interface, written by hand in the form that aidl gives.
 */
public interface OaidInterface extends IInterface {

    /**
     * Written as the interface token of every call. A service that calls enforceInterface rejects
     * any call whose token differs.
     */
    String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";

    String getOaid() throws RemoteException;

    boolean isTrackLimited() throws RemoteException;

    class Proxy implements OaidInterface {

        private final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getOaid() throws RemoteException {
            Parcel reply = transact(1);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean isTrackLimited() throws RemoteException {
            Parcel reply = transact(2);
            try {
                // The flag comes back as an int, and any non-zero value reads as true.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        // Sends the call with only the interface token and returns the reply past its exception
        // header. The caller recycles the reply.
        private Parcel transact(int code) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(code, data, reply, 0);
                // Throws if the service wrote an exception header, so a failed call never reaches
                // readString or readInt.
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                // On failure the reply never reaches the caller, so it must be recycled here. On
                // success only data is recycled, and the caller owns the reply.
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }
    }
}
