/*
 * React Native host activity that renders the JavaScript component "MuStar" and ties the app
 * lifecycle to native services. A fresh creation reports an app open to AppMetrica and initializes
 * Google Mobile Ads. On pause, resume and destroy, InstanceRegistry is notified first and the
 * MusicPlayer second. Activity results go to the Facebook CallbackManager, and recording
 * permission results go to the recording module.
 */
package org.cydera.mustar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.google.android.gms.ads.MobileAds;
import com.yandex.metrica.YandexMetrica;

import org.cydera.mustar.music.MusicPlayer;
import org.cydera.mustar.recording.MuRecordingModule;

public class MainActivity extends ReactActivity {

    /**
     * Returns null once the weak reference held by MainApplication has been cleared.
     */
    public static Context getAppContext() {
      return MainApplication.getContext();
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component. e.g. "MuStar"
     */
    @Override
    protected String getMainComponentName() {
        return "MuStar";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null only on a fresh creation, so recreation after a configuration change
        // is not counted as another app open; reopenings that reuse this activity are reported by
        // onNewIntent.
        if (savedInstanceState == null) {
            YandexMetrica.reportAppOpen(this);
        }

        MobileAds.initialize(this, getString(R.string.admob_app_id));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InstanceRegistry.getInstance().detachAll();
        MusicPlayer musicPlayer = MusicPlayer.getInstance(this);
        musicPlayer.onAppDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YandexMetrica.reportAppOpen(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InstanceRegistry.getInstance().removeViews();
        MusicPlayer musicPlayer = MusicPlayer.getInstance(this);
        musicPlayer.onAppPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The module is fetched through get() and may be gone, in which case the result is
            // dropped; other request codes go to ReactActivity.
            case MuRecordingModule.REQUEST_PERMISSIONS_CODE:
                MuRecordingModule module = MuRecordingModule.sModule.get();
                if (module != null) {
                    module.onRequestPermissionsResult();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        InstanceRegistry.getInstance().restoreViews();
        MusicPlayer musicPlayer = MusicPlayer.getInstance(this);
        musicPlayer.onAppResume();
    }
}
