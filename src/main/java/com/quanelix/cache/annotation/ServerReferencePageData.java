/*
 * Describes one page by the ID of the document it comes from and its zero-based index there, plus
 * a modified flag, on top of the display settings of BasePageData. toJson adds these three fields
 * to the base JSON and fromJson reads them back. fromJsonArray also restores the base settings and
 * an optional crop rectangle for each array element.
 */
package com.quanelix.cache.annotation;

import Snow.SnowURLEncoder;

import com.quanelix.common.utils.SnowLoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ServerReferencePageData extends BasePageData implements
        Serializable
{
	private short pageIndex = 0;
	private String documentId;
	private boolean modified = false;
	
	/**
	 * A logger for this class, separate from the base class's private LOG.
	 */
	private static Logger LOG2 = SnowLoggerFactory
		.getLogger(ServerReferencePageData.class);

	public ServerReferencePageData(int pageIndex, String documentId,
	        boolean modified)
	{
		super();
		// The index is narrowed to short, so values above 32767 wrap; e.g. 40000 becomes 40000 -
		// 65536 = -25536.
		this.pageIndex = (short) pageIndex;
		this.documentId = documentId;
		this.modified = modified;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public String getDocumentId()
	{
		return documentId;
	}

	public boolean isModified()
	{
		return modified;
	}

	/** The page model keeps no pan or zoom, so these report the defaults. */
	public int getOffsetX()
	{
		return 0;
	}

	public int getOffsetY()
	{
		return 0;
	}

	public int getZoomPercent()
	{
		return 100;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("ServerReferencePageData ");
		sb.append("DocumentId: ").append(documentId);
		sb.append(", Page Index: ").append(pageIndex);

		return sb.toString();

	}
	@Override
	public JSONObject toJson()
	{
		JSONObject jPd = super.toInternalJson();
		try
        {
	        // Encoded the same way as in DocumentJson; fromJson decodes it.
	        jPd.put("documentId", SnowURLEncoder.encodeURIComponent(documentId));
	        jPd.put("pageIndex", pageIndex);
	        jPd.put("isModified", modified);
        }
        catch (JSONException e)
        {
            LOG2.error("Exception while converting ServerReferencePageData to JSON",e);
        }
		return jPd;
	}
	public static List<ServerReferencePageData> fromJsonArray(JSONArray jsonList)
	{
		List<ServerReferencePageData> dataList = new ArrayList<ServerReferencePageData>();
		// A JSONException for one element, such as a missing field, is logged and the loop goes on
		// with the next element.
		for(int i = 0; i < jsonList.length(); i++){	
			try
            {            
				JSONObject jPd = jsonList.getJSONObject(i);	
				// Must be set after (instead of handled by) ServerReferencePageData.fromJson()
				int angle = jPd.getInt("rotateAngle");
				// Every base field is read with a strict getter, so each must be present in every
				// element.
				boolean invert = jPd.getBoolean("invertImage");
				int bright = jPd.getInt("brightness");
				int contrast = jPd.getInt("contrast");
				int gamma = jPd.getInt("gamma");
				int despeckle = jPd.getInt("despeckle");
				boolean antiOff = jPd.getBoolean("antiAliasOff");
				int[] cropRect = null;
				// A crop is restored only when cropTop is present, and then cropLeft, cropWidth
				// and cropHeight are required as well.
				if(jPd.has("cropTop"))
				{
					cropRect = new int[4];
					cropRect[0] = jPd.getInt("cropLeft");
					cropRect[1] = jPd.getInt("cropTop");
					cropRect[2] = jPd.getInt("cropWidth");
					cropRect[3] = jPd.getInt("cropHeight");
				}
				 
				ServerReferencePageData srpd = ServerReferencePageData.fromJson(jPd);
				if(srpd != null)
				{
					// On a fresh object the angle starts at 0, so this sets it to angle % 36000;
					// the object has no layer map yet, so no annotations are turned.
					srpd.rotate(angle, true);
					srpd.setInvertImage(invert);
					srpd.setBrightness(bright);
					srpd.setContrast(contrast);
					srpd.setGamma(gamma);
					srpd.setDespeckle(despeckle);
					srpd.setAntiAliasOff(antiOff);
					if(cropRect != null)
						srpd.setCropRect(cropRect);
				}
				dataList.add(srpd);
            }
            catch (JSONException e)
            {
                LOG2.error("Exception while creating list of pageData from JSON",e);
            }
		}
		return dataList;
	}
	public static ServerReferencePageData fromJson(JSONObject jsonPageData)
	{
		ServerReferencePageData pageData = null;
		try
		{
			// All three keys are required; a missing or mistyped one is logged and null is
			// returned.
			int pIndex =  jsonPageData.getInt("pageIndex");
			String docId = SnowURLEncoder.decodeURIComponent(jsonPageData.getString("documentId"));
			boolean modified = jsonPageData.getBoolean("isModified"); 

			pageData = new ServerReferencePageData(pIndex, docId, modified);
		}
		catch (JSONException e)
		{
			LOG2.error("Exception while creating server reference page data from JSON",e);
		}
		return pageData;
	}
}
