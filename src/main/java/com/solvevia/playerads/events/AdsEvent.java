/*
 * Pairs an event type with the AdItem it concerns; listeners receive these through
 * OnAdsEventListener.
 */
package com.solvevia.playerads.events;

import app.vast.player.model.AdItem;

/**
 * An event of the ad views, with the ad it concerns or null.
 */
public interface AdsEvent {

    /**
     * The names match VAST Tracking event names exactly, since VastAdView looks them up with
     * valueOf.
     */
    enum AdsEventType {
        /**
         * Enum.valueOf is case-sensitive, so renaming or re-casing a constant such as
         * firstQuartile makes that lookup throw IllegalArgumentException.
         */
        loadError, linkRequestEmpty, noAdsToShow, creativeView, clicked, mute, unmute, pause, resume,
        contentpauserequested, contentresumerequested, adbuffering, adbreakready, loaded, adprogress,
        start, firstQuartile, midpoint, thirdQuartile, complete, skipped, playError, alladscompleted
    }

    AdsEventType getType();

    AdItem getAds();
}
