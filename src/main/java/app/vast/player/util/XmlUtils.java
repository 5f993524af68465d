/*
 * Static DOM helpers: parse turns XML text into a Document and folds every failure into null,
 * while getAttribute and getText read from a node found elsewhere, such as by AdItem's XPath
 * queries.
 */
package app.vast.player.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads VAST and VMAP documents with the DOM. Names are not namespace-aware, so "vmap:AdBreak"
 * matches as written.
 */
public class XmlUtils {

    private static final String TAG = "XmlUtils";

    /**
     * Returns the document of the given XML text, or null when it can't be parsed.
     */
    public static Document parse(String xml) {
        try {
            // Every exception is caught, so malformed XML, an empty string and null input all end
            // as a debug line and a null result.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.debug(TAG, "parse: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the attribute's value, or null when the node has no such attribute.
     */
    public static String getAttribute(Node node, String name) {
        NamedNodeMap attributes = node.getAttributes();
        // getAttributes is null for nodes that are not elements, such as a Document, and that
        // reads as a missing attribute.
        Node attribute = attributes == null ? null : attributes.getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * Returns the node's trimmed text, CDATA included.
     */
    public static String getText(Node node) {
        return node.getTextContent().trim();
    }
}
