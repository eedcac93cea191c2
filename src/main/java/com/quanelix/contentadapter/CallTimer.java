/*
 * Logs one handler call at info level and, only when debug logging is on, tags it with a random id
 * and logs its elapsed wall-clock time. One instance covers one call: logStart must run before
 * logEnd, which reads the id and start time that logStart stored.
 */
package com.quanelix.contentadapter;

import Snow.Base64Processor;

import java.util.Random;

import org.slf4j.Logger;

class CallTimer
{
	private static final int		ID_LENGTH	= 8;
	private static Random			random		= new Random();

	private String					callName;
	private Logger					logger;
	
	private String					callId;
	private long					startTime;
	
	public CallTimer(String callName, Logger logger)
	{
		this.callName = callName;
		this.logger	= logger;
	}
	
	public void logStart()
	{
		logger.info("ContentHandler.{} call", callName);

		if (logger.isDebugEnabled())
		{			
			callId		= generateCallId();
			startTime	= System.currentTimeMillis();
			
			logger.debug(
				"ContentHandler.{} - callId: {} timing started",
				callName,
				callId);
		}
	}

	public void	logEnd()
	{
		if (logger.isDebugEnabled())
		{			
			long	endTime	= System.currentTimeMillis();
			logger.debug(
				"ContentHandler.{} - callId: {} ended. Execution time {} milliseconds",
				callName,
				callId,
				endTime - startTime);
		}		
	}
	
	private static String generateCallId()
	{
		byte[] idBytes = new byte[ID_LENGTH];

		random.nextBytes(idBytes);
		String encodedXmlId = Base64Processor.encode(idBytes);

		// The random bytes are Base64-encoded by Base64Processor, and the last two characters of
		// the encoded text are dropped.
		return	encodedXmlId.substring(0, encodedXmlId.length() - 2);
	}
}
