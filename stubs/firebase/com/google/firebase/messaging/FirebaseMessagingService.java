// Stand-in for Firebase Cloud Messaging's service: the push service calls these when the token changes
// and when a message arrives. Only what the app overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage mensaje) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
