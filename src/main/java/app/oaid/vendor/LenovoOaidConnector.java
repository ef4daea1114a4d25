/*
 * A named subclass only; binding and the binder queue come from OaidConnector.
 */
package app.oaid.vendor;

import android.content.Context;

/**
 * The connection to the Lenovo/Motorola id service.
 */
public class LenovoOaidConnector extends OaidConnector {

    public LenovoOaidConnector(Context context) {
        super(context);
    }
}
