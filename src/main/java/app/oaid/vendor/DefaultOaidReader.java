/*
 * Builds the bind intent, adding the app's package name as an extra, and reads the id through
 * readMsaId with transaction 3. It returns "" on a refused bind and null on a failed call.
 */
package app.oaid.vendor;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the id from the Mobile Security Alliance (MSA) id service that ZTE, Freeme and SSUI ROMs
 * ship.
 */
public class DefaultOaidReader extends OaidConnector {

    public DefaultOaidReader(Context context) {
        super(context);
    }

    public String read() {
        Intent intent = new Intent("com.bun.msa.action.bindto.service");
        intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        intent.putExtra("com.bun.msa.param.pkgname", context.getPackageName());
        return readMsaId(intent, "com.bun.lib.MsaIdInterface");
    }
}
