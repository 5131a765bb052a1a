// Stand-in for the Tencent location SDK (not served; called under its shortened names): the location
// listener.
package com.tencent.b.a;

public interface d {
    /** onLocationChanged */
    void a(c location, int error, String reason);
}
