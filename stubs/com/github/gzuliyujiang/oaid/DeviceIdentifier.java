// Stand-in for the OAID library's DeviceIdentifier: a device with no OAID service, so there is
// never an OAID to give.
package com.github.gzuliyujiang.oaid;

import android.app.Application;

public class DeviceIdentifier {
    /** Nothing to register with on this device. */
    public static void register(Application application) {
    }

    /** The OAID found so far: none on this device. */
    public static String getOAID(android.content.Context context) {
        return "";
    }
}
