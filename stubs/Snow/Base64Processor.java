/*
 * Stand-in for the imaging library's Base64 coder, which cannot be had here; java.util.Base64
 * does the work and line breaks are allowed.
 */
package Snow;

import java.util.Base64;

public class Base64Processor {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
