/*
 * Turns an XML string into a DOM and reads element text from it. getDomElement returns null on any
 * parse failure, which callers must check.
 */
package com.jaltenor.functions;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLParser {

	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("XMLParser", "Error: " + e.getMessage());
			return null;
		}
	}

	// Text of the first element named tag under item; "" when there is none.
	public String getValue(Element item, String tag) {
		// Searches all descendants, not only direct children, and takes the first match in
		// document order.
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}
}
