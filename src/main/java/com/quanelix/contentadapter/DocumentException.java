/*
 * Checked exception carrying only a message; DocumentService's SVG page-opening methods declare
 * it.
 */
package com.quanelix.contentadapter;

public class DocumentException extends Exception 
{
	public DocumentException(String message)
	{
		super(message);
		
	}
}
