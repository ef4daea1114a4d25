/*
 * Turns Android's asynchronous service binding into a blocking read. The binder arrives later
 * through connection on the main thread, which puts it in binderQueue, and the reading thread
 * blocks in take() until it is there. readMsaId runs the whole bind, call and unbind cycle for
 * services that answer transaction 3 with a string, and subclasses supply the intent and token.
 * Because take() blocks while the callback comes on the main thread, readMsaId must run off the
 * main thread.
 */
package app.oaid.vendor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The connection to a vendor's id service. connection hands the service's binder to binderQueue,
 * from which the reading thread takes it.
 */
public class OaidConnector {

    public final Context context;

    /**
     * Unbounded, so offer in the callback never blocks or fails.
     */
    public final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binderQueue.offer(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public OaidConnector(Context context) {
        this.context = context;
    }

    /**
     * Binds intent, sends transaction 3 (getOAID) with the interface token and unbinds. Returns ""
     * where the bind is refused and null where the call fails.
     */
    protected String readMsaId(Intent intent, String token) {
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return "";
        }
        String result = null;
        try {
            // Blocks with no timeout until onServiceConnected offers the binder. If the service
            // never connects, this thread waits until it is interrupted.
            IBinder binder = binderQueue.take();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(token);
                binder.transact(3, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reached on every path after a successful bind, including a failed transact or an
            // interrupted take, so the binding is always released.
            context.unbindService(connection);
        }
        return result;
    }
}
