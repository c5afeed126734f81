// Stand-in for the maker's runtime library (io.dcloud.common.util.XmlUtil): parses an XML stream (such as assets/data/dcloud_control.xml) into its root node.
package io.dcloud.common.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

public class XmlUtil {
	/** An element: its name and attributes. */
	public static class DHNode {
		final String name;
		final HashMap<String, String> attributes = new HashMap<String, String>();

		DHNode(String name) {
			this.name = name;
		}
	}

	/** The root element of the stream; null when it can't be read or parsed. */
	public static DHNode XML_Parser(InputStream in) {
		if (in == null) return null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int event = parser.getEventType();
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next();
			if (event != XmlPullParser.START_TAG) return null;
			DHNode node = new DHNode(parser.getName());
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			return node;
		} catch (Exception e) {
			return null;
		}
	}

	/** The attribute's value on node; null when node is null or has no such attribute. */
	public static String getAttributeValue(DHNode node, String name) {
		return node == null ? null : node.attributes.get(name);
	}
}
