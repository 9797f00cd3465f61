/*
 * Walks the XML once with a pull parser and keeps at most one target element open at a time: an
 * element of the requested name, or a meta element found outside any such element. While a target
 * is open, each child that closes with no children of its own is stored under its tag name with
 * its collected text. Closing the target ends the capture. parse resets both public results first,
 * so they reflect only the last stream read.
 */
package com.ixroren.android;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XML answer of the server into property maps. Every element with the requested name
 * becomes one map of child-element name to text (for example each "command" with its "result"
 * and "message"), and the children of a "meta" element become the meta map.
 */
public class ResponseParser {

    /** One map per element of the requested name, in document order. Empty when none was found. */
    public FileMapList items = new FileMapList();

    /** The children of the "meta" element, or null when the answer has none. */
    public PropertyMap meta;

    /**
     * Names are compared exactly. A meta element inside an item is not read as the meta map, and a
     * second top-level meta replaces the first.
     */
    public void parse(InputStream stream, String elementName) throws XmlPullParserException, IOException {
        items = new FileMapList();
        meta = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);

        PropertyMap current = null;
        int currentDepth = 0;
        // True from a start tag until the next end tag, so it is still true at an end tag only
        // when no child element came between them.
        boolean leaf = false;
        StringBuilder text = new StringBuilder();

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (current == null && name.equals(elementName)) {
                    current = new PropertyMap();
                    currentDepth = parser.getDepth();
                    items.add(current);
                } else if (current == null && name.equals("meta")) {
                    meta = new PropertyMap();
                    current = meta;
                    currentDepth = parser.getDepth();
                }
                leaf = true;
                // Text is collected per element: in <result>ok</result> only "ok" reaches the map,
                // not whitespace that came before the tag.
                text.setLength(0);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                if (current != null) {
                    // At an end tag the depth equals the depth of its start tag, so this matches
                    // the target's own closing tag and not a child's.
                    if (parser.getDepth() == currentDepth) {
                        current = null;
                    } else if (leaf) {
                        // Only elements without children carry a value; nested rows are flattened.
                        current.put(parser.getName(), text.toString());
                    }
                }
                leaf = false;
            }
            event = parser.next();
        }
    }
}
