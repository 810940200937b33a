// Plain stand-in for Firebase's FirebaseApp (a crash-reporting service that needs a Firebase project's keys):
// it records the start to android.util.Log.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
        return new FirebaseApp();
    }
}
