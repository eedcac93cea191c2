package com.quanelix.contenthandler;

import Snow.Format;
import Snow.FormatHash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Virtual Viewer FormatHash is modeled on a singleton pattern.<BR><BR>
 * It is created the first time getInstance is called.<BR><BR>
 *
 * At that point the Snow.FormatHash instance is obtained and saved as a member<BR>
 * of this class.<BR><BR>
 *
 * It is used to retrieve document formats by type and the known extensions.<BR>
 */
public class VirtualViewerFormatHash
{
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static VirtualViewerFormatHash instance = null;
    private FormatHash formatHash;

    // video file extensions, added to formatHash.getKnownExtensions in getKnownExtensions method
    private String [] videoExtensions = {"mp4","mkv","m4v","webm","ogg","ogv"};

    /**
     * Private, so instances come only from getInstance.
     */
    private VirtualViewerFormatHash()
    {
        if ( formatHash == null )
        {
            formatHash = FormatHash.getInstance();
        }
    }

    public static VirtualViewerFormatHash getInstance()
    {
        if ( instance == null )
        {
            instance = new VirtualViewerFormatHash();
        }

        return instance;
    }

    public List<String> getKnownExtensions()
    {
        String [] fileExts = formatHash.getKnownExtensions();
        // include video extensions (non-image formats)
        List<String> ext = new ArrayList<String>(fileExts.length+videoExtensions.length);
        // Builds a new list on each call, with the format library's extensions first and then the
        // six video ones, without removing duplicates. For example, 40 known extensions give a
        // list of 46 entries.
        ext.addAll(Arrays.asList(fileExts));
        ext.addAll(Arrays.asList(videoExtensions));
        // A caller may change the returned list without affecting later calls.
        return ext;
    }

    /**
     * Get the format for a file type.
     * @param filetype
     * @return the Format
     */
    public Format getFormat(int filetype)
    {
        return (formatHash.getFormat(filetype));
    }

}
