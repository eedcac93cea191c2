/*
 * Stand-in for the imaging library's XML text builder, which cannot be had here. The annotation
 * writers append their elements to it; toString gives the text written so far.
 */
package Snow;

public class SnowXMLWriter {
	private final StringBuilder text = new StringBuilder();

	public SnowXMLWriter append(String s) {
		text.append(s);
		return this;
	}

	/** Puts the text written so far between the two strings. */
	public SnowXMLWriter wrap(String before, String after) {
		text.insert(0, before).append(after);
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
