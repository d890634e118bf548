// Stand-in for Google Mobile Ads' InterstitialAd, which is not served here: no ad is fetched or
// drawn. A load reports onAdLoaded later on the main looper; showing a loaded ad closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded = false;

    /**
     * The context is ignored here; the library uses it to build and display the ad.
     */
    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here, while the library throws IllegalStateException from loadAd when no ad unit ID
     * was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Always succeeds with no network fetch, so onAdFailedToLoad is never called, unlike the
        // library.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Displays nothing and closes at once; the library shows a full-screen ad and calls onAdClosed
     * only when the user dismisses it.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
