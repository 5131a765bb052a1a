// Stand-in for the Xiaomi account OAuth SDK (not served; called under its shortened names): the
// authorization builder. No Xiaomi account service can be had, so the future it starts answers with
// the access token of this device's local stand-in account.
package com.xiaomi.account.openauth;

import android.app.Activity;

public class g {
    private long appId;

    /** app id */
    public g a(long appId) {
        this.appId = appId;
        return this;
    }

    /** redirect URL */
    public g a(String redirectUrl) {
        return this;
    }

    /** scopes */
    public g a(int[] scopes) {
        return this;
    }

    public g a(boolean flag) {
        return this;
    }

    public g b(boolean flag) {
        return this;
    }

    public g c(boolean flag) {
        return this;
    }

    /** Starts getting the access token. */
    public c<e> a(Activity activity) {
        return new c<e>(new e("mi-local-" + appId));
    }
}
