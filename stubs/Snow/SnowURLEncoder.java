/*
 * Stand-in for the imaging library's URI component encoder, which cannot be had here. It encodes
 * and decodes as JavaScript's encodeURIComponent and decodeURIComponent do, with UTF-8.
 */
package Snow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SnowURLEncoder {

	private static final String UNRESERVED = "-_.!~*'()";

	/** Every character but letters, digits and -_.!~*'() is percent-encoded; null stays null. */
	public static String encodeURIComponent(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	/** Decodes %XX sequences as UTF-8; '+' and malformed sequences are kept as they are. Never throws. */
	public static String decodeURIComponent(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			int hi = s.charAt(i) == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (lo >= 0) {
				pending.write(hi * 16 + lo);
				i += 2;
				continue;
			}
			sb.append(new String(pending.toByteArray(), StandardCharsets.UTF_8)).append(s.charAt(i));
			pending.reset();
		}
		return sb.append(new String(pending.toByteArray(), StandardCharsets.UTF_8)).toString();
	}
}
