package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in for the push SDK's receiving service (no push service here): a Service whose onMessageReceived
 * a caller invokes with the sender and the message's data.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, android.os.Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
