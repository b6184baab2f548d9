// Stand-in for Firebase Cloud Messaging's client: Google's push service, and the Play services that the
// real SDK gets its token through, can't be had here. Only what the app calls: the push token, made once
// per app process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCIA = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCIA;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
