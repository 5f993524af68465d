/*
 * Fakes a content player with plain fields: pause and resume only flip playing, seekTo only stores
 * position, and nothing else moves position. The activity's whole content view is the ads
 * container, and the manager receives this activity both as its IPlayer and as its listener.
 */
package com.solvevia.playerads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.manager.SHAdsManager;

/**
 * The example host app: a FrameLayout as the ads container, a player over a simple content
 * position, and a SHAdsManager that requests the ads of the VAST URL in the intent's "url" extra
 * and prints each event type.
 */
public class ExampleHostActivity extends Activity implements IPlayer, OnAdsEventListener {

    public FrameLayout adsContainer;
    public SHAdsManager adsManager;
    public int position;
    /**
     * Thirty minutes in milliseconds, 1,800,000, reported by getDuration.
     */
    public int duration = 30 * 60 * 1000;
    public boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsContainer = new FrameLayout(this);
        // The container is already the content view when SHAdsManager is built, and the test
        // expects the ad view's parent to be this container.
        setContentView(adsContainer);
        // A missing "url" extra makes getStringExtra return null, and that null is passed on as
        // the request URL.
        adsManager = new SHAdsManager(this, getIntent().getStringExtra("url"), this, this);
        adsManager.requestAds();
    }

    @Override
    public void onAdsEventListener(AdsEvent adsEvent) {
        System.out.println("ads event: " + adsEvent.getType());
    }

    @Override
    public FrameLayout getAdsContainer() {
        return adsContainer;
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public void resume() {
        playing = true;
    }

    @Override
    public void seekTo(int position) {
        this.position = position;
    }

    @Override
    public int getCurentTime() {
        return position;
    }

    @Override
    public int getDuration() {
        return duration;
    }
}
