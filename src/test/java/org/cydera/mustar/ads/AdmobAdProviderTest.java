/*
 * Tests AdmobAdProvider's load and show calls with TestPromise results. With the real ads SDK and
 * no network every load fails, and the first test checks that load and show both reject with the
 * SDK's numeric error code, including a show asked for during a pending load. The second test
 * shadows the SDK so loads succeed and every ad closes at once, and checks that repeated shows
 * each settle with the expected result.
 */
package org.cydera.mustar.ads;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.TestPromise;
import org.cydera.mustar.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Proxy;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdProviderTest {
    // Google's documented sample ad units; there is no ad network here, so every load fails.
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String REWARDED = "ca-app-pub-3940256099942544/5224354917";

    /**
     * Polls with the main looper running until the promise settles, since SDK callbacks arrive
     * there.
     */
    private static void assertRejectedWithSdkCode(TestPromise promise) throws InterruptedException {
        Wait.until("the ad SDK's answer", () -> promise.settled);
        // The message must read "Error code = " followed by the code, and the assertion text shows
        // both values on failure.
        assertEquals(promise.code + ": " + promise.message, "Error code = " + promise.code, promise.message);
        // Throws NumberFormatException, failing the test, unless the code is an integer.
        Integer.parseInt(promise.code);
    }

    @Test
    public void failedLoadsRejectLoadAndShowWithTheSdkErrorCode() throws InterruptedException {
        AdmobAdProvider provider = new AdmobAdProvider(Robolectric.buildActivity(MainActivity.class).setup().get());

        TestPromise load = new TestPromise();
        provider.loadInterstitial(INTERSTITIAL, load);
        assertRejectedWithSdkCode(load);
        // With no ad loaded, the show is expected to reject with an SDK code as well.
        TestPromise show = new TestPromise();
        provider.showInterstitial(INTERSTITIAL, show);
        assertRejectedWithSdkCode(show);

        load = new TestPromise();
        provider.loadRewardedVideo(REWARDED, load);
        assertRejectedWithSdkCode(load);
        show = new TestPromise();
        provider.showRewardedVideo(REWARDED, show);
        assertRejectedWithSdkCode(show);

        // a show asked for while a load with its own promise is still running
        load = new TestPromise();
        show = new TestPromise();
        provider.loadInterstitial(INTERSTITIAL, load);
        // Both promises, the load's and the show's, are expected to reject, and neither is left
        // pending.
        provider.showInterstitial(INTERSTITIAL, show);
        assertRejectedWithSdkCode(load);
        assertRejectedWithSdkCode(show);
        load = new TestPromise();
        show = new TestPromise();
        provider.loadRewardedVideo(REWARDED, load);
        provider.showRewardedVideo(REWARDED, show);
        assertRejectedWithSdkCode(load);
        assertRejectedWithSdkCode(show);
    }

    /** An ad network where every load succeeds and the user closes each ad as soon as it shows. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * The real ad, whose listener gets the callbacks.
         */
        @RealObject private InterstitialAd ad;
        private boolean loaded;

        @Implementation protected boolean isLoaded() { return loaded; }
        @Implementation protected void loadAd(AdRequest request) {
            // Posted to the main looper so the load completes later, as an asynchronous load
            // would; Wait.until delivers it.
            new Handler(Looper.getMainLooper()).post(() -> { loaded = true; ad.getAdListener().onAdLoaded(); });
        }
        /**
         * Clears loaded so the next show needs a new load, then closes the ad at once.
         */
        @Implementation protected void show() { loaded = false; ad.getAdListener().onAdClosed(); }
    }

    @Implements(MobileAds.class)
    public static class ShadowMobileAds {
        private static RewardedVideoAd rewarded;
        private static RewardedVideoAdListener listener;
        private static boolean loaded;

        @Implementation
        protected static RewardedVideoAd getRewardedVideoAdInstance(android.content.Context context) {
            // Created once and cached, so every call returns the same proxy, and the listener and
            // loaded flag persist.
            if (rewarded == null) rewarded = (RewardedVideoAd) Proxy.newProxyInstance(RewardedVideoAd.class.getClassLoader(),
                    new Class<?>[]{RewardedVideoAd.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "setRewardedVideoAdListener": listener = (RewardedVideoAdListener) args[0]; break;
                            case "loadAd": new Handler(Looper.getMainLooper()).post(() -> { loaded = true; listener.onRewardedVideoAdLoaded(); }); break;
                            case "isLoaded": return loaded;
                            case "show": loaded = false; listener.onRewardedVideoAdClosed(); break;
                        }
                        return null;
                    });
            return rewarded;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.ads", shadows = {ShadowInterstitialAd.class, ShadowMobileAds.class})
    public void everyShowAfterAClosedAdShowsAFreshOne() throws InterruptedException {
        AdmobAdProvider provider = new AdmobAdProvider(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The second pass shows that after a closed ad, whose show cleared loaded, the next show
        // still settles.
        for (int i = 1; i <= 2; i++) {
            TestPromise interstitial = new TestPromise();
            TestPromise rewarded = new TestPromise();
            provider.showInterstitial(INTERSTITIAL, interstitial);
            provider.showRewardedVideo(REWARDED, rewarded);
            Wait.until("interstitial show " + i + " to settle", () -> interstitial.settled);
            Wait.until("rewarded show " + i + " to settle", () -> rewarded.settled);
            // A closed interstitial is expected to report finished true; the rewarded ad closes
            // with no reward callback, so finished false.
            assertEquals(Map.of("finished", true), interstitial.value);
            assertEquals(Map.of("finished", false), rewarded.value);
        }
    }
}
