package org.cydera.mustar.ads;

import static org.junit.Assert.assertEquals;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.TestPromise;
import org.cydera.mustar.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdProviderTest {
    // Google's documented sample ad units; there is no ad network here, so every load fails.
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String REWARDED = "ca-app-pub-3940256099942544/5224354917";

    private static void assertRejectedWithSdkCode(TestPromise promise) throws InterruptedException {
        Wait.until("the ad SDK's answer", () -> promise.settled);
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
