// Stand-in for the Tencent location SDK (not served; called under its shortened names): the location
// manager. No Tencent location service can be had: it answers with the phone's last known location
// from Android's LocationManager, without places around it, and nothing when there is none.
package com.tencent.b.a;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class e {
    private final Context context;

    private e(Context context) {
        this.context = context.getApplicationContext();
    }

    /** getInstance */
    public static e a(Context context) {
        return new e(context);
    }

    /** setCoordinateType */
    public void a(int coordinateType) {
    }

    /** requestLocationUpdates: one answer at once, if a location is known. */
    public int a(g request, d listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException ignored) {
        }
        if (best == null) {
            return 1;
        }
        listener.a(new c(best), 0, "OK");
        return 0;
    }

    /** removeUpdates */
    public void a(d listener) {
    }
}
