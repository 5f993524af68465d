// Stand-in for ExoMedia 4.x's listener of the same name (4.x is not served by Maven Central): only what VastAdView calls.
package com.devbrackets.android.exomedia.listener;

/**
 * Told when the video is ready to play.
 */
public interface OnPreparedListener {

    void onPrepared();
}
