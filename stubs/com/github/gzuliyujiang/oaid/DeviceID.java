// Stand-in for the OAID library's DeviceID: a device with no OAID service, so every request
// ends in onOAIDGetError.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceID {

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new UnsupportedOperationException("no OAID service on this device"));
    }
}
