/*
 * Stand-in for the imaging library's small XML reader, which cannot be had here. It finds elements
 * by tag name in XML text with regular expressions; nested elements of the same name are not
 * supported.
 */
package Snow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnowXMLParser {

	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

	/** Every element of the tag, in document order; an empty element has empty inner XML. */
	public static List<XMLNode> getXMLTagValue(String xml, String tag) {
		List<XMLNode> nodes = new ArrayList<XMLNode>();
		String name = Pattern.quote(tag);
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*?)?(/>|>(.*?)</" + name + "\\s*>)", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			Hashtable<String, String> attributes = new Hashtable<String, String>();
			if (m.group(1) != null) {
				Matcher a = ATTRIBUTE.matcher(m.group(1));
				while (a.find()) {
					attributes.put(a.group(1), a.group(2));
				}
			}
			nodes.add(new XMLNode(m.group(3) == null ? "" : m.group(3), attributes));
		}
		return nodes;
	}

	/** The inner XML of the first element of the tag, or null when there is none. */
	public static String getSingleValue(String xml, String tag) {
		List<XMLNode> nodes = getXMLTagValue(xml, tag);
		return nodes.isEmpty() ? null : nodes.get(0).getChildXML();
	}

	public static boolean getSingleBoolean(String xml, String tag) {
		String value = getSingleValue(xml, tag);
		return value != null && Boolean.parseBoolean(value.trim());
	}
}
