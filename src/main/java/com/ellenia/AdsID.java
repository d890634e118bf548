/*
 * Holds ad unit ID strings as shared constants; SimpleAppApplication uses fullscreen_ad for the
 * interstitial ad it loads.
 */
package com.ellenia;

public class AdsID {
    public static final String banner_ad = "YOUR_BANNER_AD_UNIT_ID";
    public static final String fullscreen_ad = "YOUR_FULLSCREEN_AD_UNIT_ID";
    public static final String exit_fullscreen = "YOUR_EXIT_FULLSCREEN_AD_UNIT_ID";
    public static final String new_fullscreen_ad = "YOUR_NEW_FULLSCREEN_AD_UNIT_ID";
}
