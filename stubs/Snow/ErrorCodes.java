/*
 * Stand-in for the imaging library's error texts, which cannot be had here. Results of zero or more
 * succeed; these negative codes are the failures the stand-in returns.
 */
package Snow;

public class ErrorCodes {
	public static final int UNKNOWN_FORMAT = -2;
	public static final int READ_ERROR = -3;
	public static final int WRITE_ERROR = -4;
	public static final int PAGE_NOT_FOUND = -11;
	public static final int NOT_LICENSED = -24;
	public static final int NO_SOURCE = -38;
	public static final int NO_IMAGE = -40;
	public static final int UNSUPPORTED = -50;

	public static String getErrorMessage(int code) {
		switch (code) {
		case UNKNOWN_FORMAT:
			return "Unknown or unsupported file format";
		case READ_ERROR:
			return "Error reading the image data";
		case WRITE_ERROR:
			return "Error writing the image data";
		case PAGE_NOT_FOUND:
			return "Page not found";
		case NOT_LICENSED:
			return "Office document support is not available";
		case NO_SOURCE:
			return "No source data";
		case NO_IMAGE:
			return "No image in memory";
		case UNSUPPORTED:
			return "Not supported by the imaging library stand-in";
		default:
			return code < 0 ? "Error " + code : "No error";
		}
	}
}
