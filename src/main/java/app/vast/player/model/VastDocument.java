/*
 * Holds a DOM Document in a public field that callers may replace.
 */
package app.vast.player.model;

import org.w3c.dom.Document;

/**
 * A parsed VAST or VMAP document.
 */
public class VastDocument {

    public Document document;

    public VastDocument(Document document) {
        this.document = document;
    }
}
