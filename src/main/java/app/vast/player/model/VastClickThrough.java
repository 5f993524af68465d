/*
 * Immutable holder of one URL, which is null when AdItem finds no ClickThrough element.
 */
package app.vast.player.model;

/**
 * The page that an ad's VideoClicks/ClickThrough opens.
 */
public class VastClickThrough {

    private final String url;

    public VastClickThrough(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
