/*
 * Stand-in for Firebase's FirebaseApp (Firebase Cloud Messaging needs Google's servers and Play
 * services): the default app, as in a build made with its Firebase config.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(DEFAULT);
    }
}
