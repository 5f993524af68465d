/*
 * Forwards each message to Android's log at debug priority, with no switch to turn it off.
 */
package app.vast.player.util;

/**
 * Debug output of the ad views, sent to android.util.Log.
 */
public class Log {

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
