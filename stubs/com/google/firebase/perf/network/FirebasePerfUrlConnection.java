package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's URL connection instrumentation (a monitoring service, not
 * served). Nothing is monitored here: it hands back the connection it is given.
 */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
