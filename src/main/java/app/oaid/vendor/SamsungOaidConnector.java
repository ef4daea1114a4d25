/*
 * Inherits all of its behaviour from OaidConnector.
 */
package app.oaid.vendor;

import android.content.Context;

/**
 * The connection to the Samsung id service.
 */
public class SamsungOaidConnector extends OaidConnector {

    public SamsungOaidConnector(Context context) {
        super(context);
    }
}
