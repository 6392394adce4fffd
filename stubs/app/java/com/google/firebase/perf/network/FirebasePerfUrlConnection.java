package com.google.firebase.perf.network;

/**
 * Stands in for Firebase Performance Monitoring's FirebasePerfUrlConnection (firebase-perf, not
 * served by a registry). Nothing is recorded: the connection is returned as it is.
 */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
