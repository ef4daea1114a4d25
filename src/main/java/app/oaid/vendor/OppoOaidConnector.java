/*
 * Adds to the shared connection a way to compute the app's signing fingerprint, which the service
 * checks before it answers.
 */
package app.oaid.vendor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * The connection to the heytap id service of OPPO and OnePlus devices.
 */
public class OppoOaidConnector extends OaidConnector {

    public OppoOaidConnector(Context context) {
        super(context);
    }

    /**
     * The SHA-1 of the app's first signing certificate as lower-case hex, which the service checks;
     * null where it can't be had.
     */
    public String getSignature() {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed. A missing or empty signature array throws here,
            // and the catch turns that into null.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" rather than "a". SHA-1's 20
                // bytes always give 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
