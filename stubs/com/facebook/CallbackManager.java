// Plain stand-in for the Facebook SDK's CallbackManager (a sign-in service): no sign-in flow runs here,
// so no activity result is Facebook's.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                Log.i("CallbackManager", "onActivityResult " + requestCode);
                return false;
            };
        }
    }
}
