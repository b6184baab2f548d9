// Stand-in for Firebase Cloud Messaging's message: the app reads none of its contents.
package com.google.firebase.messaging;

public class RemoteMessage {}
