/*
 * Contract for one video format check: header matching, an enabled flag and a MIME type.
 */
package com.quanelix.clientcontentserver.video;

public interface VideoFormatDetector {
    boolean matches(byte[] header);

    boolean isEnabled();

    String getMimeType();
}
