package org.cydera.mustar.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.TestPromise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdProviderTest {
    // Google's documented sample ad units; there is no ad network here, so every load fails.
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String REWARDED = "ca-app-pub-3940256099942544/5224354917";

    private static TestPromise settle(TestPromise promise) throws InterruptedException {
        for (int i = 0; i < 100 && !promise.settled; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            promise.await(50);
        }
        return promise;
    }

    private static void assertRejectedWithSdkCode(TestPromise promise) throws InterruptedException {
        settle(promise);
        assertEquals(promise.code + ": " + promise.message, "Error code = " + promise.code, promise.message);
        Integer.parseInt(promise.code);
    }

    @Test
    public void failedLoadsRejectLoadAndShowWithTheSdkErrorCode() throws InterruptedException {
        AdmobAdProvider provider = new AdmobAdProvider(Robolectric.buildActivity(MainActivity.class).setup().get());

        TestPromise load = new TestPromise();
        provider.loadInterstitial(INTERSTITIAL, load);
        assertRejectedWithSdkCode(load);
        TestPromise show = new TestPromise();
        provider.showInterstitial(INTERSTITIAL, show);
        assertRejectedWithSdkCode(show);

        load = new TestPromise();
        provider.loadRewardedVideo(REWARDED, load);
        assertRejectedWithSdkCode(load);
        show = new TestPromise();
        provider.showRewardedVideo(REWARDED, show);
        assertRejectedWithSdkCode(show);
    }
}
