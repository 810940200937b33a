// Stand-in for React Native's ReactActivity (the real one extends AppCompatActivity and loads the bundle):
// on create it lets the application's ReactNativeHost build the bridge with this activity as current.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().onActivityCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ReactApplication) getApplication()).getReactNativeHost().onActivityCreated(this);
    }
}
