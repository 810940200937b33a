/*
 * Loads and shows AdMob interstitial and rewarded video ads for React Native callers. Each kind
 * keeps one current ad plus an optional show listener. A load creates a fresh ad, makes it current
 * and clears the show listener. A show reuses the current ad or starts a load, then registers its
 * listener. When the ad is ready it attaches that listener and displays the ad, resolving the
 * promise when the ad closes. Identity checks against the current ad make callbacks from
 * superseded loads do nothing.
 */
package org.cydera.mustar.ads;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobAdProvider implements AdProvider {
    private final Context context;
    /**
     * The current interstitial, loading or loaded; null means the next show must start a new load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Callbacks of a waiting show request; each load resets it to null.
     */
    private AdListener interstitialListener;
    private RewardedVideoAd rewardedAd;
    private RewardedVideoAdListener rewardedListener;

    public AdmobAdProvider(Context context) {
        this.context = context;
    }

    @Override
    public void showInterstitial(String id, Promise promise) {
        // The load resets interstitialListener, so this call must come before the listener below
        // is assigned, or the show request would be dropped.
        if (interstitialAd == null) {
            loadInterstitial(id, null);
        }

        interstitialListener = new AdListener() {
            // Both close and failure may fire, so this flag settles the promise at most once.
            boolean handled = false;

            @Override
            public void onAdClosed() {
                Log.d("AdmobAds", "onAdClosed");
                // A shown ad can't show again, so the next show loads a new one, unless a newer
                // load has already replaced it.
                if (interstitialAd != null && interstitialAd.getAdListener() == this) {
                    interstitialAd = null;
                }
                if (!handled) {
                    handled = true;
                    promise.resolve(events.params.EventParams.create()
                            .putBoolean("finished", true).build());
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("AdmobAds", "onInterstitialFailedToLoad; " + errorCode);
                if (!handled) {
                    handled = true;
                    // For errorCode 3 the promise is rejected with code "3" and message "Error
                    // code = 3".
                    promise.reject(Integer.toString(errorCode), "Error code = " + errorCode, (Throwable) null);
                }
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("AdmobAds", "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                Log.d("AdmobAds", "onInterstitialLoaded");
                interstitialAd.show();
            }

            @Override
            public void onAdOpened() {
                Log.d("AdmobAds", "onAdOpened");
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression() {
            }
        };

        // If the ad is not loaded yet, only the listener is registered; the load's onAdLoaded then
        // attaches it and shows the ad once ready.
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(interstitialListener);
            interstitialAd.show();
        }
    }

    @Override
    public void loadInterstitial(String id, Promise promise) {
        // Each load builds a new ad object, so stale callbacks can be recognised by comparing it
        // with interstitialAd.
        final InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(id);
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("AdmobAds", "onInterstitialLoaded");
                if (promise != null) {
                    promise.resolve(null);
                }
                // Shows only if a show request is waiting and this ad is still current; a later
                // load replaces interstitialAd and clears the listener, so a superseded load does
                // nothing here.
                if (interstitialListener != null && interstitialAd == interstitial) {
                    interstitial.setAdListener(interstitialListener);
                    interstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("AdmobAds", "onInterstitialFailedToLoad; " + errorCode);
                // A failure rejects the load's own promise and any show request pending on this ad.
                if (promise != null) {
                    promise.reject(Integer.toString(errorCode), "Error code = " + errorCode, (Throwable) null);
                }
                if (interstitialListener != null && interstitialAd == interstitial) {
                    interstitialListener.onAdFailedToLoad(errorCode);
                }
                // Clearing the failed ad lets the next show start a fresh load.
                if (interstitialAd == interstitial) {
                    interstitialAd = null;
                }
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression() {
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
        // Registering the ad as current makes all earlier loads stale. Clearing the listener means
        // only a show issued after this point will display it.
        interstitialAd = interstitial;
        interstitialListener = null;
    }

    @Override
    public void loadRewardedVideo(final String id, Promise promise) {
        // The listener set here is swapped for the show request's listener once the ad is ready,
        // mirroring the interstitial flow.
        final RewardedVideoAd rewarded = MobileAds.getRewardedVideoAdInstance(context);
        rewarded.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("AdmobAds", "onAdLoaded");
                if (promise != null) {
                    promise.resolve(null);
                }
                // Only a waiting show on the still-current ad displays it, the same stale-load
                // guard as for interstitials.
                if (rewardedListener != null && rewardedAd == rewarded) {
                    rewarded.setRewardedVideoAdListener(rewardedListener);
                    rewarded.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                if (promise != null) {
                    promise.reject(Integer.toString(errorCode), "Error code = " + errorCode, (Throwable) null);
                }
                if (rewardedListener != null && rewardedAd == rewarded) {
                    rewardedListener.onRewardedVideoAdFailedToLoad(errorCode);
                }
                // Clearing the failed ad lets the next show start a fresh load.
                if (rewardedAd == rewarded) {
                    rewardedAd = null;
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
        // Unlike the interstitial, the unit id is passed with each load call rather than set on
        // the ad object.
        rewarded.loadAd(id, new AdRequest.Builder().build());
        rewardedAd = rewarded;
        rewardedListener = null;
    }

    @Override
    public void showRewardedVideo(String id, Promise promise) {
        if (rewardedAd == null) {
            // This load clears rewardedListener, so it must run before the listener below is
            // assigned.
            loadRewardedVideo(id, null);
        }

        rewardedListener = new RewardedVideoAdListener() {
            // Stays null unless onRewarded fires before the ad closes; that decides which result
            // is resolved.
            RewardItem rewardItem;
            boolean handled = false;

            @Override
            public void onRewarded(RewardItem reward) {
                rewardItem = reward;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // The shown ad can't show again; the next show loads a new one.
                rewardedAd = null;
                if (!handled) {
                    handled = true;

                    if (rewardItem != null) {
                        // A reward of type "coins" with amount 10 resolves finished true, type
                        // "coins", value 10; closing without a reward resolves only finished
                        // false.
                        promise.resolve(events.params.EventParams.create()
                                .putBoolean("finished", true)
                                .putString("type", rewardItem.getType())
                                .putInt("value", rewardItem.getAmount())
                                .build());
                    } else {
                        promise.resolve(events.params.EventParams.create()
                                .putBoolean("finished", false)
                                .build());
                    }
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                if (!handled) {
                    handled = true;
                    promise.reject(Integer.toString(errorCode), "Error code = " + errorCode, (Throwable) null);
                }
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                rewardedAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        };
        // An ad still loading gets the listener later, from the load's onRewardedVideoAdLoaded.
        if (rewardedAd.isLoaded()) {
            rewardedAd.setRewardedVideoAdListener(rewardedListener);
            rewardedAd.show();
        }
    }

    @Override
    public String getName() {
        return "admob";
    }
}
