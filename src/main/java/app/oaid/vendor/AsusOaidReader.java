/*
 * Binds an explicitly named service and reads the id through readMsaId. That gives "" when the
 * bind is refused and null when the call fails.
 */
package app.oaid.vendor;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the id from ASUS's id service.
 */
public class AsusOaidReader extends OaidConnector {

    public AsusOaidReader(Context context) {
        super(context);
    }

    public String read() {
        Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
        intent.setClassName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
        return readMsaId(intent, "com.asus.msa.SupplementaryDID.IDidAidlInterface");
    }
}
