/*
 * Initializes the Mobile Ads SDK once per process and keeps one interstitial ad loaded for the
 * whole app. The static instance gives other code access to showAds, which shows the ad on the
 * main thread; each closed ad starts loading the next one.
 */
package com.ellenia;

import android.app.Application;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SimpleAppApplication extends Application {
    /**
     * Set in onCreate; getSimpleAppApplication returns null before that runs.
     */
    private static SimpleAppApplication instance;
    InterstitialAd interstitialAd;
    /**
     * Created while the Application is built on the main thread, so posted work runs there.
     */
    Handler handler = new Handler();

    public static SimpleAppApplication getSimpleAppApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MobileAds.initialize(instance,"YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(instance);
        interstitialAd.setAdUnitId(AdsID.fullscreen_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                System.out.println("FAILED ADS: " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                System.out.println("ADS LOADED ============");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // An interstitial is shown only once, so a new request is loaded after each close
                // for the next showAds call.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });
    }

    public void showAds(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("Show ADS:=======");
                try {
                    // Any exception is printed and dropped, and no new load is started here.
                    interstitialAd.show();
                }catch (Exception ex){
                    System.out.println("FAILED ADS:=======");
                }

            }
        });
    }
}
