package com.solvevia.playerads.natives;

/**
 * HTTP requests of the native library APIRequest (src/main/c), which SHAdsManager loads.
 */
public class APIRequest {

    /**
     * Returns the body fetched with a GET, or an empty string when the request fails.
     */
    public static native String getRequest(String url);

    /**
     * Sends a POST with an empty body; the answer is ignored.
     */
    public static native void postRequest(String url);
}
