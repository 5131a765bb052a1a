/* Stand-in for okhttputils' delivery (see OkHttpUtils): runs a task on the main thread. */
package com.zhy.http.okhttp.utils;

import android.os.Handler;
import android.os.Looper;

public class Platform {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
