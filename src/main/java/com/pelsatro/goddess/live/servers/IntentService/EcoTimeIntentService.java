/*
 * Runs each intent delivered to this IntentService on its background worker thread, reading the
 * intent's "port" string extra.
 */
package com.pelsatro.goddess.live.servers.IntentService;

import android.app.IntentService;
import android.content.Intent;

public class EcoTimeIntentService extends IntentService {
    public EcoTimeIntentService() {
        super("EcoTimeIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        intent.getStringExtra("port");
    }
}
