/*
 * Part of the imaging library stand-in (see Snowbnd): PDF documents, read, rendered and written
 * with Apache PDFBox.
 */
package Snow;

import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

final class PdfFiles {

	private PdfFiles() {
	}

	static PDDocument load(byte[] data) throws IOException {
		return Loader.loadPDF(data);
	}

	static int pageCount(byte[] data) {
		try (PDDocument doc = load(data)) {
			return doc.getNumberOfPages();
		} catch (IOException e) {
			return ErrorCodes.READ_ERROR;
		}
	}

	/** The page's shown width and height in points, after its /Rotate. */
	static double[] pageSize(PDPage page) {
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		return new double[] { turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight() };
	}

	/** Width and height in pixels at the dpi, or null for a page that does not exist. */
	static int[] pixelSize(byte[] data, int page, int dpi) throws IOException {
		try (PDDocument doc = load(data)) {
			if (page < 0 || page >= doc.getNumberOfPages()) {
				return null;
			}
			double[] size = pageSize(doc.getPage(page));
			return new int[] { (int) Math.round(size[0] * dpi / 72), (int) Math.round(size[1] * dpi / 72) };
		}
	}
}
