package app.vast.player.util;

/**
 * Settings shared by the ad views.
 */
public class AdConfig {

    /**
     * Seconds before an ad can be skipped. VastAdView overwrites it from each ad's
     * Linear@skipoffset.
     */
    public static int defaultSkipOffset = 5;
}
