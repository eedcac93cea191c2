/*
 * Pairs a display name with a text, either set directly or read from the first DisplayName and
 * Text elements found under a DOM node.
 */
package com.quanelix.contentadapter;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores display name and text strings.
 */
@Deprecated
public class DisplayText	implements Serializable
{
	public DisplayText(String displayName, String text)
	{
		this.displayName	= displayName;
		this.text			= text;
	}
	
	/**
	 * The node must be an Element, or the cast throws ClassCastException. The tag search covers
	 * all descendants, so the first match in document order is used even when it is nested deeper.
	 * A missing tag leaves that field empty, never null.
	 */
	public DisplayText(Node node)
	{
		String	displayName	= "";
		String	text		= "";
		
		Element	element		= (Element)node;
		NodeList	childNodes	= element.getElementsByTagName("DisplayName");
		if (childNodes.getLength() > 0)
		{
			displayName	= childNodes.item(0).getTextContent().trim();
		}
		childNodes	= element.getElementsByTagName("Text");
		if (childNodes.getLength() > 0)
		{
			text		= childNodes.item(0).getTextContent().trim();
		}
		
		this.displayName	= displayName;
		this.text			= text;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String	displayName;
	public String	text;
}
