/*
 * Mutable string pair with public fields and accessors; equals is not overridden, so pairs compare
 * by identity.
 */
package com.quanelix.contentadapter;

public class	KeyValue
{
	public	KeyValue(String key, String value)
	{
		this.key	= key;
		this.value	= value;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public String	key;
	public String	value;
}
