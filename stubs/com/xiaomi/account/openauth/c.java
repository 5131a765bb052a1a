// Stand-in for the Xiaomi account OAuth SDK (not served; called under its shortened names): the
// future of an authorization, whose a() blocks until the result is there.
package com.xiaomi.account.openauth;

public class c<V> {
    private final V result;

    c(V result) {
        this.result = result;
    }

    /** The result; called off the main thread. */
    public V a() throws Exception {
        return result;
    }
}
