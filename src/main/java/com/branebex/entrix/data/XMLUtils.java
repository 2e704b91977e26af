/*
 * Finds the first descendant element with a given tag name under a DOM node. It returns that
 * element's trimmed text as a string, an int or a boolean, or returns the element itself. A null
 * parent or a missing match gives the default, or null for the element lookup.
 */
package com.branebex.entrix.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    public static String getXMLChildAsString(Node parent, String tagName, String defaultValue){
        Element e = (Element) parent;
        if(e == null) return defaultValue;

        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so a nested tag with the same name can be the first match.
        NodeList list = e.getElementsByTagName(tagName);
        if(list == null || list.getLength() <= 0) return defaultValue;

        return list.item(0).getTextContent().trim();
    }

    public static int getXMLChildAsInt(Node parent, String tagName, int defaultValue){
        Element e = (Element) parent;
        if(e == null) return defaultValue;

        NodeList list = e.getElementsByTagName(tagName);
        if(list == null || list.getLength() <= 0) return defaultValue;

        // Text that isn't a decimal integer throws NumberFormatException rather than returning the
        // default.
        return Integer.parseInt( list.item(0).getTextContent().trim());
    }

    public static boolean getXMLChildAsBoolean(Node parent, String tagName, boolean defaultValue){
        Element e = (Element) parent;
        if(e == null) return defaultValue;

        NodeList list = e.getElementsByTagName(tagName);
        if(list == null || list.getLength() <= 0) return defaultValue;

        // Only "true", ignoring case, gives true. Any other text, including "1" or "yes", gives
        // false.
        return Boolean.parseBoolean( list.item(0).getTextContent().trim());
    }

    public static Element getXMLChildAsElement(Node parent, String tagName){
        Element e = (Element) parent;
        if(e == null) return null;

        NodeList list = e.getElementsByTagName(tagName);
        if(list == null || list.getLength() <= 0) return null;

        return (Element) list.item(0);
    }


}
