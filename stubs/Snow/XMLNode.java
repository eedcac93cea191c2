/*
 * Stand-in for the imaging library's XML element, which cannot be had here: the inner XML of one
 * element and its attributes, as SnowXMLParser found them.
 */
package Snow;

import java.util.Hashtable;

public class XMLNode {
	private final String childXml;
	private final Hashtable<String, String> attributes;

	XMLNode(String childXml, Hashtable<String, String> attributes) {
		this.childXml = childXml;
		this.attributes = attributes;
	}

	public String getChildXML() {
		return childXml;
	}

	/** Attribute values without their quotes. */
	public Hashtable<String, String> getAtttrbutes() {
		return attributes;
	}
}
