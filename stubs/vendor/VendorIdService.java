package vendor;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendors' device id services, system apps on a real device. It checks the
 * interface token, reads what its service reads and answers the id request with the id that the
 * device holds, and Huawei's transaction 2 with the limit flag.
 */
public class VendorIdService extends Binder {

    private final String token;
    private final int idCode;
    private final String id;

    // The signature that the heytap service holds for the app.
    public String appSignature;

    public boolean trackLimited;

    public VendorIdService(String token, int idCode, String id) {
        this.token = token;
        this.idCode = idCode;
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface(token);
        if (code == idCode) {
            if ("com.heytap.openid.IOpenID".equals(token)) {
                String packageName = data.readString();
                String signature = data.readString();
                if (signature == null || !signature.equals(appSignature) || !"OUID".equals(data.readString())) {
                    reply.writeException(new SecurityException("unknown caller " + packageName));
                    return true;
                }
            }
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            reply.writeNoException();
            reply.writeInt(trackLimited ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
