/*
 * Static on/off logging to standard output: both overloads do nothing until enabled is set to
 * true, and the second also prints the throwable's stack trace to standard error.
 */
package app.vast.player.model;

/**
 * Prints the VAST reading's messages, only while enabled.
 */
public class VastLogger {

    public static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            System.out.println(tag + " : " + message);
        }
    }

    public static void log(String tag, String message, Throwable throwable) {
        if (enabled) {
            System.out.println(tag + " : " + message);
            throwable.printStackTrace();
        }
    }
}
