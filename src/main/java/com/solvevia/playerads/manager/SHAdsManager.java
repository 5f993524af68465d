/*
 * Wires a VastAdView into the player's ad container and drives it from player-facing calls. The
 * constructor loads the native "APIRequest" library, takes the container from the player and
 * builds the view once. requestAds validates the URL, copies it and the live flag into the view,
 * pauses the content player and starts a thread running the view's request runnable. The pause,
 * resume, skip, mute and release calls pass straight to that view. The listener lives both here
 * and in the view, so events from either side reach the same callback.
 */
package com.solvevia.playerads.manager;

import app.vast.player.model.AdItem;
import app.vast.ui.VastAdView;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SHAdsManager implements ISHAdsManager {
    public FrameLayout adsGroupContainer;
    public Context context;
    public String urlRequest;
    public IPlayer iPlayer;
    public OnAdsEventListener  onAdsEventListener;
    public VastAdView vastLayout;

    /**
     * An empty URL makes requestAds report linkRequestEmpty until setUrlRequest supplies one.
     */
    public SHAdsManager(Context context, IPlayer player, OnAdsEventListener onAdsEventListener) {
        this(context, "", player, onAdsEventListener);
    }

    public SHAdsManager(Context context, String urlRequest, IPlayer player, OnAdsEventListener onAdsEventListener) {
        try {
            // If loading fails, the listener gets loadError and construction stops with container,
            // context, player and view left null. Every later call that checks vastLayout then
            // does nothing.
            System.loadLibrary("APIRequest");
        } catch (Exception | UnsatisfiedLinkError e) {
            if (onAdsEventListener!= null) {
                onAdsEventListener.onAdsEventListener(new AdsEvent() {
                    @Override
                    public AdsEvent.AdsEventType getType() {
                        return AdsEvent.AdsEventType.loadError;
                    }

                    @Override
                    public AdItem getAds() {
                        return null;
                    }
                });
            }
            return;
        }
        // With a null player there is no container, so initAdsView builds no view.
        if (player != null) {
            adsGroupContainer = player.getAdsContainer();
        }
        this.iPlayer = player;
        this.context = context;
        this.urlRequest = urlRequest;
        // No view exists yet, so this only stores the field. initAdsView then copies the listener
        // into the new view.
        setOnAdsEventListener(onAdsEventListener);
        initAdsView();
    }

    /**
     * Without a container no view is built, and a view is built only once. It fills the container.
     */
    private void initAdsView() {
        if (adsGroupContainer == null) {
            return;
        }

        if (vastLayout == null) {
            vastLayout = new VastAdView(context);
            vastLayout.player = iPlayer;
            vastLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            adsGroupContainer.addView(vastLayout);
            if (onAdsEventListener != null) {
                vastLayout.adsEventListener = onAdsEventListener;
            }
        }
    }

    @Override
    public void setUrlRequest(String urlRequest) {
        this.urlRequest = urlRequest;
    }

    @Override
    public void requestAds() {
        // The default treats the player as custom, which resets the view first, and the content as
        // not live.
        requestAds(true, false);
    }

    @Override
    public void requestAds(boolean isCustomPlayer, boolean isLive) {
        // TextUtils.isEmpty is true for both null and "", so either reports linkRequestEmpty and
        // returns.
        if (TextUtils.isEmpty(urlRequest)) {
            if (onAdsEventListener != null) {
                AdsEvent adsEvent = new AdsEvent() {
                    @Override
                    public AdsEvent.AdsEventType getType() {
                        return AdsEvent.AdsEventType.linkRequestEmpty;
                    }

                    @Override
                    public AdItem getAds() {
                        return null;
                    }
                };
                onAdsEventListener.onAdsEventListener(adsEvent);
            }
            return;
        }
        if (vastLayout != null) {
            vastLayout.urlRequest = urlRequest;
            vastLayout.isLive = isLive;
            if (isCustomPlayer) {
                vastLayout.reset();
            }
            // Pauses the content player through the view's own player reference, which initAdsView
            // set to iPlayer.
            vastLayout.player.pause();
            try {
                // Clears pending adsChecker and progressUpdater callbacks before the new request
                // starts. Any exception here is swallowed so the request still proceeds.
                vastLayout.adContainer.removeCallbacks(vastLayout.adsChecker);
                vastLayout.removeCallbacks(vastLayout.progressUpdater);
            } catch (Exception e) {
                // ignored
            }
            // the ad request runs on its own thread
            vastLayout.requestThread = new Thread(vastLayout.requestAdsRunnable, "ThreadRequestAds");
            // Each call starts a fresh thread. The earlier thread is not stopped; only the field
            // is replaced.
            vastLayout.requestThread.start();
        }
    }

    @Override
    public void resumeAds() {
        if (vastLayout != null && vastLayout.videoView != null) {
            // Reports resume for the ad at currentAdIndex in currentAds before the video restarts.
            // This relies on that index being valid in the list.
            vastLayout.dispatchAdEvent(vastLayout.currentAds.get(vastLayout.currentAdIndex), AdsEvent.AdsEventType.resume);
            vastLayout.videoView.start();
        }
    }

    @Override
    public void pauseAds() {
        if (vastLayout != null && vastLayout.videoView != null) {
            vastLayout.dispatchAdEvent(vastLayout.currentAds.get(vastLayout.currentAdIndex), AdsEvent.AdsEventType.pause);
            vastLayout.videoView.pause();
        }
    }

    @Override
    public void skipAds() {
        if (vastLayout != null)
            vastLayout.skipCurrentAd();
    }

    @Override
    public void releaseAds() {
        // Only resets the view. It stays in the container and in this field, so a later requestAds
        // can reuse it.
        if (vastLayout != null)
            vastLayout.reset();
    }

    @Override
    public List<String> getMarkerShowAds(){
        if (vastLayout != null) {
            List<String> markers;
            // Returns the adsByTime keys copied into a new list, so callers can change it without
            // touching the map. With no view or no map, the list is empty.
            if (vastLayout.adsByTime == null)
                markers =  new CopyOnWriteArrayList<>();
            else
                markers = new ArrayList<>(vastLayout.adsByTime.keySet());
            return markers;
        }
        return new CopyOnWriteArrayList<>();
    }

    @Override
    public boolean isPlayingAds() {
        return vastLayout != null && vastLayout.adPlaying;
    }

    public OnAdsEventListener getOnAdsEventListener() {
        return onAdsEventListener;
    }

    @Override
    public void setOnAdsEventListener(OnAdsEventListener onAdsEventListener) {
        // Updates both the view and the field so that events after a swap reach the new listener.
        if (vastLayout != null) {
            vastLayout.adsEventListener = onAdsEventListener;
        }
        this.onAdsEventListener = onAdsEventListener;
    }

    @Override
    public void muteAds(boolean isMute) {
        // Without a view, muting is silently ignored.
        if (vastLayout == null) return;
        vastLayout.setMuted(isMute);
    }
}
