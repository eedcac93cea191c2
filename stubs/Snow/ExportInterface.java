/*
 * Stand-in for the imaging library's PDF export interface, which cannot be had here.
 */
package Snow;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public interface ExportInterface {

	/** Opens the given page of a PDF for drawing; the result is written to out on close. */
	int open(DataInputStream pdf, int page, ByteArrayOutputStream out) throws IOException;

	/** Draws what SnowAnn.SANN_output_pdf returned onto the open page. */
	void addContent(byte[] content) throws IOException;

	void close() throws IOException;
}
