// Stand-in for the Tencent location SDK (not served; called under its shortened names): a location
// request.
package com.tencent.b.a;

public class g {
    private long interval;
    private int level;

    /** create */
    public static g a() {
        return new g();
    }

    /** setInterval */
    public g a(long interval) {
        this.interval = interval;
        return this;
    }

    /** setRequestLevel */
    public g a(int level) {
        this.level = level;
        return this;
    }
}
