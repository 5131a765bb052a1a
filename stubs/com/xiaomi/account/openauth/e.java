// Stand-in for the Xiaomi account OAuth SDK (not served; called under its shortened names): the
// authorization result.
package com.xiaomi.account.openauth;

public class e {
    private final String accessToken;

    e(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The access token. */
    public String a() {
        return accessToken;
    }
}
