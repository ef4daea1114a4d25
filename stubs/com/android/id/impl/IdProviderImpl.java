package com.android.id.impl;

import android.content.Context;

/**
 * Stand-in for the Xiaomi ROM's own id class, which only such ROMs ship. It answers the id that the
 * test gave the device.
 */
public class IdProviderImpl {

    public static String oaid;

    public String getOAID(Context context) {
        return oaid;
    }
}
