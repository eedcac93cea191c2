/*
 * Builds XML text in a public StringBuffer, appending tags and values in call order; toString
 * returns everything written so far.
 */
package com.quanelix.cache;

public class XmlWriter {

	public StringBuffer buffer = new StringBuffer();

	@Override
	public String toString() {
		return buffer.toString();
	}
	
	public void append(Object o) {
		buffer.append(o);
	}
	
	/**
	 * Behaves exactly like append.
	 */
	public void appendText(Object o) {
		buffer.append(o);
	}

	/**
	 * The value goes through StringBuffer.append(Object), so a null value writes the text null
	 * between the tags.
	 */
	public void writeElement(String name, Object value) {		
		openTag(name);
			buffer.append(value);
		closeTag(name);
	}

	public void writeBooleanElement(String name, boolean b) {	
		writeElement(name, String.valueOf(b));
	}

	public void writeIntElement(String name, int i) {
		writeElement(name, String.valueOf(i));
	}

	/**
	 * Writes a bare tag with no attributes; text with attributes has to go through append.
	 */
	public void openTag(String tag) {
		buffer.append("<");
		buffer.append(tag);
		buffer.append(">");
	}
    
	public void closeTag(String tag) {
		buffer.append("</");
		buffer.append(tag);
		buffer.append(">");
	}
}
