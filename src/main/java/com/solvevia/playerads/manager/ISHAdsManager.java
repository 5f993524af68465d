/*
 * Declares the operations for requesting, controlling, muting, skipping and releasing ads,
 * reporting whether one plays, and getting ad markers.
 */
package com.solvevia.playerads.manager;

import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.List;

public interface ISHAdsManager {
    void requestAds();
    /**
     * The no-argument overload in SHAdsManager calls this with true and false.
     */
    void requestAds(boolean isCustomPlayer, boolean isLive);
    void resumeAds();
    void pauseAds();
    void muteAds(boolean isMute);
    void skipAds();
    void releaseAds();
    void setUrlRequest(String urlRequest);
    boolean isPlayingAds();
    void setOnAdsEventListener(OnAdsEventListener onAdsEventListener);
    List<String> getMarkerShowAds();
}
