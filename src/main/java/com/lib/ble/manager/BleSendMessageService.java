/*
 * An IntentService that runs each queued request on its worker thread, reads an operation code
 * from the intent and passes it to the shared BleManager.
 */
package com.lib.ble.manager;

import android.app.IntentService;
import android.content.Intent;

public class BleSendMessageService extends IntentService {

    public BleSendMessageService() {
        super("BleSendMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the "operation" extra yields 0, which is still forwarded to
        // handleOperation.
        int oper = intent.getIntExtra("operation", 0);
        BleConfigurer.log("BleSendMessageService", "handleMessage intent " + oper);
        BleManager.getInstance().handleOperation(oper);
    }
}
