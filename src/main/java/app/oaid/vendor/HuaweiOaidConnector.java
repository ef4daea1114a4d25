/*
 * Adds nothing to OaidConnector; it only gives this connection its own type.
 */
package app.oaid.vendor;

import android.content.Context;

/**
 * The connection to the Huawei/Honor id service.
 */
public class HuaweiOaidConnector extends OaidConnector {

    public HuaweiOaidConnector(Context context) {
        super(context);
    }
}
