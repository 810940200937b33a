// Plain stand-in for Yandex AppMetrica (an analytics service): records to android.util.Log.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {
    private static final String TAG = "AppMetrica";

    /**
     * This only logs the key, where AppMetrica would start its reporting SDK.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking");
    }

    public static void reportAppOpen(Activity activity) {
        Log.i(TAG, "reportAppOpen " + activity.getClass().getSimpleName());
    }
}
