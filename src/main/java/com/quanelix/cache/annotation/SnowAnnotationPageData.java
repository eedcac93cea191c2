package com.quanelix.cache.annotation;

import com.quanelix.common.transport.VirtualViewerSnowAnn;

import java.io.Serializable;

/**
 * Holds annotation data for a single page.
 * 
 */
public class SnowAnnotationPageData extends LayerSource implements Serializable
{
	private VirtualViewerSnowAnn annotation;

	@Override
	public boolean hasAnnotations()
	{
	 
		// A missing annotation object and one with zero objects both count as no annotations.
		if( annotation == null)
		{
			return false;
		}
		return( annotation.SANN_count_objects() > 0 );
	}
	
	/**
	 * Constructor
	 * 
	 * @param annotation the annotation object associated with this object
	 */
	public SnowAnnotationPageData(VirtualViewerSnowAnn annotation)
	{
		this.annotation = annotation;
	}
	
	/**
	 * Gets the annotation object
	 * 
	 * @return the VirtualViewerSnowAnn object associated with this object
	 */
	public VirtualViewerSnowAnn getAnnotations()
	{
		return annotation;
	}

}
