/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.solvevia.playerads.events;

/**
 * Receives the events of the ad views.
 */
public interface OnAdsEventListener {

    void onAdsEventListener(AdsEvent adsEvent);
}
