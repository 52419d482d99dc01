// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that hands each
// MESSAGING_EVENT intent (its extras as a RemoteMessage) to onMessageReceived, and each NEW_TOKEN
// intent to onNewToken. No FCM connection exists here; a test delivers a push by starting the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Base class of the app's push service. */
public abstract class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** A message arrived (data and/or notification payload). */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The registration token changed. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Runs on the main thread inside onStartCommand; Firebase's own service calls
                // onMessageReceived on a background thread.
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
