/*
 * Mutable width and height pair. DocumentSource reads the public fields directly, and no range
 * check is made, so zero or negative values pass.
 */
package com.quanelix.contentadapter;

public class PageSize
{
	public PageSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int	width;
	public int	height;
}
