/*
 * Answers questions about one ad by running XPath queries against the node it holds. getChildAds
 * splits a parsed Document into one AdItem per Ad, and the other getters read from whatever node
 * the item holds. The .// paths search all descendants, so an item on a Document sees every Ad in
 * it, while an item on an Ad sees only its own; firstText keeps only the first match.
 */
package app.vast.player.model;

import app.vast.player.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An ad read from a DOM node: a whole VAST document, or one of its Ad elements.
 */
public class AdItem {

    public static final String TAG = "AdItem";

    public Node node;
    public String timeOffset;

    public AdItem(Node node) {
        this.node = node;
    }

    /**
     * One item per /VAST/Ad of a document; empty for anything else.
     */
    public List<AdItem> getChildAds() {
        List<AdItem> ads = new ArrayList<>();
        // Only a Document yields children; an item already on an Ad element, or on any other node,
        // gets an empty list.
        if (node instanceof Document) {
            NodeList nodes = find("/VAST/Ad");
            for (int i = 0; i < nodes.getLength(); i++) {
                ads.add(new AdItem(nodes.item(i)));
            }
        }
        return ads;
    }

    /**
     * The id of the Ad; for a document, of its first Ad.
     */
    public String getId() {
        List<AdItem> ads = getChildAds();
        // With no child Ads the item's own node is read; a Document has no attributes, so a
        // document without Ads gives a null id.
        return XmlUtils.getAttribute(ads.isEmpty() ? node : ads.get(0).node, "id");
    }

    public String getTitle() {
        return firstText(".//AdTitle");
    }

    /**
     * A new list with one creative per MediaFile under the node.
     */
    public List<VastCreative> getCreatives() {
        List<VastCreative> creatives = new ArrayList<>();
        NodeList nodes = find(".//MediaFile");
        for (int i = 0; i < nodes.getLength(); i++) {
            VastCreative creative = new VastCreative();
            creative.url = XmlUtils.getText(nodes.item(i));
            // A MediaFile without width or height makes getAttribute return null, and
            // Integer.parseInt(null) throws NumberFormatException, so one such file aborts the
            // whole list.
            creative.width = Integer.parseInt(XmlUtils.getAttribute(nodes.item(i), "width"));
            creative.height = Integer.parseInt(XmlUtils.getAttribute(nodes.item(i), "height"));
            creatives.add(creative);
        }
        return creatives;
    }

    public VastClickThrough getClickThrough() {
        return new VastClickThrough(firstText(".//VideoClicks/ClickThrough"));
    }

    private String firstText(String path) {
        NodeList nodes = find(path);
        return nodes.getLength() > 0 ? XmlUtils.getText(nodes.item(0)) : null;
    }

    private NodeList find(String path) {
        try {
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(path, e);
        }
    }
}
