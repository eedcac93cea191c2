/*
 * Keeps one page's display settings (accumulated rotation, inversion, brightness, contrast, gamma
 * defaulting to 100, despeckle, anti-alias flag and an optional crop rectangle) along with a
 * lazily created map of annotation layers keyed by annotation ID. Rotation, release and
 * modification checks walk every layer in that map, and each method that reads the map treats a
 * null map as empty. Subclasses supply toJson and can build on toInternalJson, which writes the
 * settings and the layer map but not the crop rectangle.
 */
package com.quanelix.cache.annotation;

import com.quanelix.common.utils.SnowLoggerFactory;

import java.io.Serializable;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Holds basic information about a page of a collection of annotatable content.
 * 
 */
public abstract class BasePageData implements Serializable
{
	private int rotateAngle;
	private boolean invertImage;
	private int brightness;
	private int contrast;
	private int[] cropRect;
	private int gamma = 100;
	private int despeckle;
	private boolean antiAliasOff;
	/**
	 * Null until the first addAnnotationPageForLayer call, so every reader checks for null before
	 * using it.
	 */
	protected PageLayerMap annotationPages;
	private static Logger LOG = SnowLoggerFactory.getLogger(BasePageData.class);

	/**
	 * Rotates the page
	 * 
	 * @param angle the angle by which to rotate the page
	 * @param clear true also rotates the annotations of the page.
	 */
	public void rotate(int angle, boolean clear)
	{
		// The angle accumulates and is reduced modulo 36000; e.g. 35000 followed by 2000 gives
		// 37000 % 36000 = 1000. Java's remainder keeps the sign, so a negative total stays
		// negative.
		rotateAngle += angle;
		rotateAngle %= 36000;
		if (clear)
		{
			// Layers are turned by the step just applied, not by the accumulated total.
			applyToAnnotations(angle);
		}
	}
	
	/**
	 * Marks the annotation layers of this page as unmodified.
	 */
	public void releaseAnnotations()
	{
		if( annotationPages != null)
		{
			Enumeration keys = annotationPages.keys();
			while (keys.hasMoreElements())
			{
				String k = (String) keys.nextElement();
				// Only the modified mark of each layer is cleared; the layers stay in the map.
				annotationPages.getLayer(k).markUnmodified();
			}
		}
	}
	public abstract JSONObject toJson();

	public int getRotateAngle()
	{
		return rotateAngle;
	}

	public boolean isInvertImage()
	{
		return invertImage;
	}

	public void setInvertImage(boolean invertImage)
	{
		this.invertImage = invertImage;
	}

	public int getBrightness()
	{
		return brightness;
	}

	public void setBrightness(int brightness)
	{
		this.brightness = brightness;
	}

	public int getContrast()
	{
		return contrast;
	}

	public void setContrast(int contrast)
	{
		this.contrast = contrast;
	}

	public int getGamma()
	{
		return gamma;
	}

	public void setGamma(int gamma)
	{
		this.gamma = gamma;
	}

	public int getDespeckle()
	{
		return despeckle;
	}

	public void setDespeckle(int despeckle)
	{
		this.despeckle = despeckle;
	}

	public boolean isAntiAliasOff()
	{
		return antiAliasOff;
	}

	public void setAntiAliasOff(boolean antiAliasOff)
	{
		this.antiAliasOff = antiAliasOff;
	}

	public void addAnnotationPageForLayer(
	        AnnotationLayerInfo annotationLayer,
	        AnnotationPageLayer pageLayer)
	{
		if (annotationPages == null)
		{
			// The map is created on the first add, which is what makes every later null check
			// pass.
			annotationPages = new PageLayerMap();
		}
		
		try
        {
	        // An IllegalArgumentException from putLayer is logged rather than thrown, so the
	        // caller sees no failure.
	        annotationPages.putLayer(annotationLayer.getAnnotationId(), pageLayer);
        }
        catch (IllegalArgumentException e)
        {
	        LOG.error("Illegal argument in addAnnotationPageForLayer", e);
        }
	}

	public boolean hasModifiedAnnotations()
	{
		if (annotationPages == null)
		{
			return false;
		}
		Enumeration keys = annotationPages.keys();
		while (keys.hasMoreElements())
		{
			Object k = keys.nextElement();
			// Returns true at the first layer whose hasAnnotationIn(this) is true; a null or empty
			// map gives false.
			if (annotationPages.getLayer(k).hasAnnotationIn(this))
			{
				return true;
			}
		}
		return false;
	}

	public AnnotationPageLayer getAnnotationPage(String k)
	{
		if (annotationPages == null)
		{
			return null;
		}
		return annotationPages.getLayer(k); 
	}

	public void removeAnnotationPageForLayer(
	        AnnotationLayerInfo annotationLayer)
	{
		if (annotationPages == null)
		{
			return;
		}
		annotationPages.removeLayer(annotationLayer.getAnnotationId());
	}

	public AnnotationPageLayer getAnnotationPageForLayer(
	        AnnotationLayerInfo annotationLayer)
	{
		// A null layer or a null map gives null without touching the map.
		if ((annotationLayer == null) || (annotationPages == null))
		{
			return null;
		}
		return annotationPages.getLayer(annotationLayer.getAnnotationId());
	}

	public void applyToAnnotations(int angle)
	{
		if (annotationPages == null)
		{
			return;
		}
		Enumeration keys = annotationPages.keys();
		while (keys.hasMoreElements())
		{
			Object k = keys.nextElement();
			annotationPages.getLayer(k).rotate(angle);
		}
	}

	public void setCropRect(int[] cropRect)
	{
		if (this.cropRect == null)
		{
			this.cropRect = new int[4];
		}
		// The caller's array is cloned, so later changes to it do not reach this page; a null
		// argument throws NullPointerException from clone.
		this.cropRect = (int[]) cropRect.clone();
	}

	public int[] getCropRect()
	{
		// Returns the stored array itself, so a caller can change the page's crop in place.
		return cropRect;
	}
	
	public boolean hasCropRect()
	{
		// A -1 in any of the four slots means no crop; e.g. {10,20,300,400} gives true,
		// {-1,20,300,400} gives false.
		return (cropRect != null && cropRect[0]!=-1 && cropRect[1]!=-1 && cropRect[2]!=-1 && cropRect[3]!=-1);
	}

	public JSONObject toInternalJson() 
	{
		JSONObject jObj = new JSONObject();
		
		try 
		{
			jObj.put("rotateAngle", rotateAngle);
			jObj.put("invertImage", invertImage);
			jObj.put("brightness", brightness);
			jObj.put("contrast", contrast);
			jObj.put("gamma", gamma);
			jObj.put("despeckle", despeckle);
			jObj.put("antiAliasOff", antiAliasOff);
			if (annotationPages != null)
			{
				jObj.put("annotationHash", annotationPages.toJson());
			}
        }
        catch (JSONException e)
        {
            // A JSONException stops filling at that key; the object built so far is still
            // returned.
            LOG.error("JSONException while getting internal pageData JSON", e);
        }
		return jObj;
	}
}
