/*
 * Gives the ad views a container to draw into and control over the host's content playback.
 */
package com.solvevia.playerads.events;

import android.widget.FrameLayout;

/**
 * The host app's content player that ads are shown over. Times are in milliseconds.
 */
public interface IPlayer {

    FrameLayout getAdsContainer();

    void pause();

    void resume();

    void seekTo(int position);

    int getCurentTime();

    int getDuration();
}
