/*
 * Turns a DOM element into XML text through an identity transform from the JDK's
 * javax.xml.transform API.
 */
package com.quanelix.common.utils;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Serialises the element and everything below it as an XML document in UTF-8.
	 */
	public static String getStringFromElement(Element element) throws TransformerException {
		// A transformer made with no stylesheet copies its source unchanged, and a fresh one per
		// call keeps calls independent, since Transformer objects are not thread-safe.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(element), new StreamResult(writer));
		return writer.toString();
	}
}
