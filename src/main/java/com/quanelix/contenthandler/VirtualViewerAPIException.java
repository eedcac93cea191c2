package com.quanelix.contenthandler;

/**
 * A checked exception. Each constructor only passes its arguments to Exception, so getCause
 * returns the wrapped exception.
 */
public class VirtualViewerAPIException extends Exception
{
    /**
     * Constructs a VirtualViewerAPIException from an underlying
     * exception.
     *
     * @param se the original exception
     */
    public VirtualViewerAPIException(Exception se)
    {
        // Throwable sets the message to se.toString(), or to null when se is null.
        super(se);
    }

    /**
     * Constructs a VirtualViewerAPIException from a detail message
     * and underlying exception.
     *
     * @param message the detail message
     * @param se the original exception
     */
    public VirtualViewerAPIException(String message, Exception se)
    {
        super(message, se);
    }

    /**
     * Constructs a VirtualViewerAPIException from a detail message.
     *
     * @param message the detail message
     */
    public VirtualViewerAPIException(String message)
    {
        super(message);
    }
}
