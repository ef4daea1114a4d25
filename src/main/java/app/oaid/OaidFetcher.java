/*
 * Reads the device's OAID once per run. It picks a reader from Build.MANUFACTURER and stores the
 * outcome in the shared static OaidHolder.oaid. Most private readers bind a service, take an
 * IBinder from their connector's binderQueue, make one proxy call or raw binder transaction, and
 * unbind. Others query a content provider, call a system class by reflection, or delegate to a
 * reader class. The private readers report failure as "" or null rather than a value. run then
 * either persists a non-empty id or reports an empty result to OaidHolder, and finally releases
 * OaidHolder and clears its fetching flag.
 */
package app.oaid;

import app.oaid.util.OaidLog;
import app.oaid.vendor.DefaultOaidReader;
import app.oaid.vendor.HuaweiOaidConnector;
import app.oaid.vendor.AsusOaidReader;
import app.oaid.vendor.LenovoOaidConnector;
import app.oaid.vendor.OppoOaidConnector;
import app.oaid.vendor.SamsungOaidConnector;
import app.oaid.aidl.OaidInterface;
import monitorsdk.storage.KeyValueStore;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

/**
 * As a Runnable it can be handed to a thread or executor. run does all its work on the calling
 * thread, including binding services and taking binders from each connector's binderQueue.
 */
public class OaidFetcher implements Runnable {

    /**
     * Passed to every reader and to KeyValueStore. The binder readers bind and unbind through
     * connector.context instead, the connector having been built from this context.
     */
    public final Context context;

    public OaidFetcher(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Start time for the elapsed-time log after the switch, so the logged time covers only the
        // lookup.
        long startTime = System.currentTimeMillis();
        // Upper-casing lets each case label match however the build capitalises the maker's name.
        // Matching is still exact, so a value with extra text falls through to default.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        switch (manufacturer) {
            case "HUAWEI":
            case "HONOR":
                OaidHolder.oaid = getHWID(context);
                break;
            case "XIAOMI":
            case "BLACKSHARK":
                OaidHolder.oaid = getXiaomiID(context);
                break;
            case "ONEPLUS":
            case "OPPO":
                OaidHolder.oaid = getOppoID(context);
                break;
            case "VIVO":
                OaidHolder.oaid = getVivoID(context);
                break;
            case "SSUI":
            case "FERRMEOS":
            case "ZTE":
                // These makers share the generic DefaultOaidReader rather than a private method of
                // this class.
                OaidHolder.oaid = new DefaultOaidReader(context).read();
                break;
            case "MOTOROLA":
            case "LENOVO":
                OaidHolder.oaid = getLenovoID(context);
                break;
            case "MEIZU":
                OaidHolder.oaid = getMeizuID(context);
                break;
            case "NUBIA":
                OaidHolder.oaid = getNubiaID(context);
                break;
            case "SAMSUNG":
                OaidHolder.oaid = getSamsungID(context);
                break;
            case "ASUS":
                OaidHolder.oaid = getAsusID(context);
                break;
            default:
                // Unlisted makers still get the generic reader when OaidHolder detects either ROM
                // type. Otherwise OaidHolder.oaid is not assigned here and keeps whatever value it
                // already held.
                if (OaidHolder.isFreemeRom() || OaidHolder.isSsuiRom()) {
                    OaidHolder.oaid = new DefaultOaidReader(context).read();
                }
                break;
        }
        OaidLog.log("OAIDHelper", "time:" + (System.currentTimeMillis() - startTime));
        OaidLog.log("OAIDHelper", "manufacturer:" + manufacturer + "--OAID:" + OaidHolder.oaid);
        // TextUtils.isEmpty covers both null and "", so readers that end with null also land here.
        // For example, a throwing transact in getOppoID leaves result null and oaid null, and
        // onResult(true) is called. Only a non-empty id is written under "ks_oaid".
        if (TextUtils.isEmpty(OaidHolder.oaid)) {
            OaidHolder.onResult(true);
        } else {
            KeyValueStore.put(context, "ks_oaid", OaidHolder.oaid);
        }
        // Cleanup runs on both branches. setFetching(false) comes last, so the flag clears only
        // after the result has been stored or reported.
        OaidHolder.release();
        OaidHolder.setFetching(false);
    }


    /**
     * 华为获取oaid
     */
    private String getHWID(Context context) {
        // Starts as "", so the early return and the outer catch both yield an empty string.
        String oaid = "";
        HuaweiOaidConnector connector = new HuaweiOaidConnector(context);
        try {
            Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
            intent.setPackage("com.huawei.hwid");
            // A false return means no matching service was bound, so "" is returned and there is
            // nothing to unbind.
            if (!connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                return oaid;
            }
            String result = "";
            try {
                // take() on the connector's binderQueue yields the IBinder the connection
                // received. The AIDL proxy then calls the service through it.
                IBinder binder = connector.binderQueue.take();
                OaidInterface.Proxy proxy = new OaidInterface.Proxy(binder);
                result = proxy.getOaid();
                OaidLog.log("HWDeviceIDHelper", "getOAID oaid:" + result + "--boos:" + proxy.isTrackLimited());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Assigned in finally, so a failed proxy call still yields the "" held in result.
                // The service is unbound whether or not the call succeeded.
                oaid = result;
                connector.context.unbindService(connector.connection);
            }
        } catch (Exception e) {
            // Reached when building the intent or bindService throws, and then "" is returned. If
            // only unbindService throws, the oaid already assigned in the finally is returned.
            OaidLog.log("HWDeviceIDHelper", "getOAID hw service not found");
            e.printStackTrace();
        }
        return oaid;
    }

    /**
     * 小米获取oaid（通过反射调用系统实现）
     */
    private String getXiaomiID(Context context) {
        String oaid = "";
        try {
            // The id comes from a system class loaded by name and invoked reflectively. A missing
            // class or method, or a failed invoke, lands in the catch and leaves oaid as "".
            Class<?> idProvider = Class.forName("com.android.id.impl.IdProviderImpl");
            Object instance = idProvider.newInstance();
            oaid = (String) idProvider.getMethod("getOAID", Context.class).invoke(instance, context);
            OaidLog.log("XiaomiDeviceIDHelper", "getOAID oaid:" + oaid);
        } catch (Exception e) {
            e.printStackTrace();
            OaidLog.log("XiaomiDeviceIDHelper", "getOAID fail");
        }
        return oaid;
    }

    /**
     * oppo获取oaid
     */
    private String getOppoID(Context context) {
        String oaid = "";
        OppoOaidConnector connector = new OppoOaidConnector(context);
        try {
            Intent intent = new Intent();
            // Addressed by explicit component plus action. The binder reached this way is driven
            // with a raw transaction instead of an AIDL proxy.
            intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
            intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
            boolean isBound = connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE);
            OaidLog.log("OppoDeviceIDHelper", "getOAID isBin=" + isBound);
            if (!isBound) {
                return oaid;
            }
            // Starts as null, not "", so a failed transaction makes this method return null.
            String result = null;
            try {
                IBinder binder = connector.binderQueue.take();
                String packageName = connector.context.getPackageName();
                String signature = connector.getSignature();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The request is written as interface token, caller package name, caller
                    // signature from the connector, then the literal id-type string. Parcel fields
                    // are read back in write order, so reordering these writes would change the
                    // request.
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(packageName);
                    data.writeString(signature);
                    data.writeString("OUID");
                    // The first call code with flag 0 is a two-way call, so the reply is filled
                    // before transact returns.
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // readException rethrows any error the service wrote into the reply before the
                    // string is read. Such an error is caught below and leaves result null.
                    reply.readException();
                    result = reply.readString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both parcels come from the pool via obtain and are returned here on success
                    // and on failure.
                    data.recycle();
                    reply.recycle();
                }
                oaid = result;
                OaidLog.log("OppoDeviceIDHelper", "getOAID oaid" + result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs only after bindService returned true, because the early return above comes
                // before this try.
                connector.context.unbindService(connector.connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            OaidLog.log("OppoDeviceIDHelper", "getOAID service not found");
        }
        return oaid;
    }

    /**
     * 摩托罗拉获取oaid
     */
    private String getLenovoID(Context context) {
        String oaid = "";
        LenovoOaidConnector connector = new LenovoOaidConnector(context);
        try {
            Intent intent = new Intent();
            // Bound by explicit package and class. Unlike getOppoID, no caller details are sent;
            // the request holds only the interface token.
            intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
            if (!connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                return oaid;
            }
            String result = null;
            try {
                IBinder binder = connector.binderQueue.take();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both recycles sit in finally, so a throwing transact does not keep the
                    // pooled parcels. Their order does not matter.
                    reply.recycle();
                    data.recycle();
                }
                oaid = result;
                OaidLog.log("LenovoDeviceIDHelper", "getOAID oaid:" + result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connector.context.unbindService(connector.connection);
            }
        } catch (Exception e) {
            OaidLog.log("LenovoDeviceIDHelper", "getOAID Lenovo service not found");
            e.printStackTrace();
        }
        return oaid;
    }

    /**
     * vivo获取oaid
     */
    private String getVivoID(Context context) {
        String oaid = "";
        Cursor cursor = null;
        try {
            // The query passes no projection or selection. The id is read from the "value" column
            // of the first row.
            Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                // If the column is absent, getColumnIndex gives -1 and getString on it may throw.
                // The catch then leaves the result as "".
                oaid = cursor.getString(cursor.getColumnIndex("value"));
                OaidLog.log("VivoDeviceIDHelper", "getOAID oaid:" + oaid);
            }
        } catch (Exception e) {
            OaidLog.log("VivoDeviceIDHelper", "getOAID fail");
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released after success, an empty cursor or an
            // exception.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return oaid;
    }

    private String getMeizuID(Context context) {
        String oaid = "";
        Cursor cursor = null;
        try {
            try {
                Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                // The literal "oaid" is passed as the selection argument, with a null selection.
                cursor = context.getContentResolver().query(uri, null,
                        null, new String[]{"oaid"}, null);
                // The result of moveToFirst is not checked, so on an empty cursor the getters can
                // throw. The Throwable catch below then keeps oaid at "".
                if (cursor != null && !cursor.isClosed()) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex("value");
                    // Each column is read only when its index is greater than 0; otherwise value
                    // is "", code -1 and expiry -1. Only the value becomes the result.
                    String value = index > 0 ? cursor.getString(index) : "";
                    int code = cursor.getColumnIndex("code");
                    int codeValue = code > 0 ? cursor.getInt(code) : -1;
                    int expired = cursor.getColumnIndex("expired");
                    long expiredDate = expired > 0 ? cursor.getLong(expired) : -1;
                    oaid = value;
                }
                OaidLog.log("MeizuDeviceIDHelper", "getOAID oaid:" + oaid);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } catch (Exception e) {
            OaidLog.log("MeizuDeviceIDHelper", "getOAID service not found;");
            e.printStackTrace();
        }
        return oaid;
    }

    private String getNubiaID(Context context) {
        String result = "";
        try {
            Uri uri = Uri.parse("content://cn.nubia.identity/identity");
            Bundle bundle = null;
            // Above API 17 the call goes through a ContentProviderClient, freed with close on API
            // 24 and later and with release before that. Older versions call the provider through
            // the ContentResolver directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // acquireContentProviderClient returns null when no provider matches the URI. The
                // NullPointerException from calling it is caught below, and "" is returned.
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
                bundle = client.call("getOAID", null, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.close();
                } else {
                    client.release();
                }
            } else {
                bundle = context.getContentResolver().call(uri, "getOAID", null, null);
            }

            if (bundle != null) {
                // The provider reports its status in "code". Only 0 accepts the "id" string, so a
                // missing code (default -1) or any other value keeps result "". The message is
                // logged either way.
                int code = bundle.getInt("code", -1);
                if (code == 0) {
                    result = bundle.getString("id");
                }
                OaidLog.log("NubiaDeviceIDHelper", "getOAID oaid:" + result + "faledMsg:" + bundle.getString("message"));
            }
        } catch (Exception e) {
            OaidLog.log("NubiaDeviceIDHelper", "getOAID fail");
            e.printStackTrace();
        }
        return result;
    }

    private String getSamsungID(Context context) {
        String oaid = "";
        SamsungOaidConnector connector = new SamsungOaidConnector(context);
        try {
            Intent intent = new Intent();
            intent.setClassName("com.samsung.android.deviceidservice",
                    "com.samsung.android.deviceidservice.DeviceIdService");
            // Same bind, take, transact, unbind sequence as getLenovoID, with a different target
            // service and interface token.
            if (!connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                return oaid;
            }
            String result = null;
            try {
                IBinder binder = connector.binderQueue.take();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // The first call code with only the interface token asks for the id. Any
                    // Throwable from the call leaves result null.
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Recycling sits after the Throwable catch rather than in finally. Because that
                // catch takes everything the transaction can throw, both parcels are still
                // returned to the pool.
                reply.recycle();
                data.recycle();
                oaid = result;
                OaidLog.log("SamsungDeviceIDHelper", "getOAID oaid:" + result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connector.context.unbindService(connector.connection);
            }
        } catch (Exception e) {
            OaidLog.log("SamsungDeviceIDHelper", "getOAID service not found");
            e.printStackTrace();
        }
        return oaid;
    }


    /**
     * Delegates entirely to the reader built here with the same context; the result is whatever
     * its read() returns.
     */
    private String getAsusID(Context context) {
        return new AsusOaidReader(context).read();
    }
}
