/*
 * Backs ContentConfig with a servlet: resources and real paths come from the ServletContext, and
 * settings come from the servlet's init parameters. The typed getters read the parameter as a
 * string and use the default only when it is absent; a present value is always parsed.
 */
package com.quanelix.contentadapter;

import com.quanelix.clientcontentserver.ContentConfig;
import com.quanelix.common.utils.SnowLoggerFactory;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;

public class ServletResourceProvider implements ContentConfig
{
	private ServletConfig config;

	public	ServletResourceProvider(ServletConfig config)
	{
		this.config	= config;
	}
	
	@Override
	public InputStream openStream(String path)
	{
		return config.getServletContext().getResourceAsStream(path);
	}

	@Override
	public String resolvePath(String path)
	{
		// Null when the container cannot translate the path to a real file system path.
		return config.getServletContext().getRealPath(path);
	}

	@Override
	public URL getResourceUrl(String path)
	{
		Logger logger = SnowLoggerFactory.getLogger(ServletResourceProvider.class);

		try
		{
			URL	resource	= config.getServletContext().getResource(path);
			
			if (resource == null)
			{
				// The context root is logged to show where the lookup was made; null is still
				// returned.
				logger.info("Resource: {} not found. Context Root is {}", path, config.getServletContext().getRealPath("/"));				
			}
			
			return	resource;
		}
		catch (MalformedURLException e)
		{
			logger.error("Could not retrieve resource due to malformed URL", e);

			return	null;
		}
	}

	@Override
	public String	getString(String name)
	{
		return	config.getInitParameter(name);
	}

	public ServletConfig getConfig()
	{
		return config;
	}
	
	@Override
	public	int	getInt(int defaultValue, String name)
	{
		String	result	= getString(name);
		
		if (result != null)
		{
			// A present but non-numeric value, such as "abc", throws NumberFormatException rather
			// than returning the default.
			return	Integer.parseInt(result);
		}
		else
		{
			return	defaultValue;
		}
	}

	@Override
	public	double	getDouble(double defaultValue, String name)
	{
		String	result	= getString(name);
		
		if (result != null)
		{
			return	Double.parseDouble(result);
		}
		else
		{
			return	defaultValue;
		}
	}

	@Override
	public	boolean	getBoolean(boolean defaultValue, String name)
	{
		String	result	= getString(name);
		
		if (result != null)
		{
			// Any value other than "true", in any letter case, gives false, so "yes" yields false
			// rather than the default.
			return	Boolean.valueOf(result);
		}
		else
		{
			return	defaultValue;
		}
	}

	@Override
	public String getStringOrDefault(String name, String defaultValue)
	{
		String	result	= getString(name);
		
		if (result != null)
		{
			return	result;
		}
		else
		{
			return	defaultValue;
		}
	}
}
