// Stand-in for Firebase Performance's FirebasePerfUrlConnection: a small replacement written for
// this project. The app calls it only in code that never runs; it instruments nothing.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    /** Returns the connection it is given. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
