/*
 * Mutable holder that AdItem.getCreatives fills, field by field, for each MediaFile.
 */
package app.vast.player.model;

/**
 * One MediaFile of an ad: its URL and its size in pixels.
 */
public class VastCreative {

    public String url;
    public int width;
    public int height;
}
