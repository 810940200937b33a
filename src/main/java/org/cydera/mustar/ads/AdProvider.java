/*
 * Defines an ad source that loads and shows interstitial and rewarded ads by unit id, settling a
 * React Native Promise.
 */
package org.cydera.mustar.ads;

import com.facebook.react.bridge.Promise;

public interface AdProvider {
    public void showInterstitial(String id, Promise promise);
    public void loadInterstitial(String id, Promise promise);
    public void loadRewardedVideo(String id, Promise promise);
    public void showRewardedVideo(String id, Promise promise);
    public String getName();
}
