// Stand-in for Facebook's SoLoader: it loads React Native's native libraries, which this JVM build has none of.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
