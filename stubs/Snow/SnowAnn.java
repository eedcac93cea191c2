/*
 * Stand-in for the imaging library's annotation page, which cannot be had here: the objects of one
 * page of an annotation layer, in annotation pixels of a page ann_width by ann_height at ann_dpi.
 */
package Snow;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class SnowAnn implements Serializable {
	public ANN_GRAPHIC_STRUCT ann_fcs;
	public int ann_width;
	public int ann_height;
	public int ann_dpi = 72;
	public int pageNumber;
	/** Fill colour of redactions. */
	public int ann_fred;
	public int ann_fgreen;
	public int ann_fblue;
	public boolean ann_use_exact_points;
	public boolean isFilenet;
	public boolean isDaeja;
	public boolean double_byte;
	public int action;
	public boolean EnableProperties;
	public boolean EnableEditText;
	private int[] cropRect;
	private boolean autoDetect = true;

	public SnowAnn(int width, int height) {
		ann_width = width;
		ann_height = height;
	}

	public int SANN_read_ann(DataInputStream in, int page) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_count_objects() {
		int count = 0;
		for (ANN_GRAPHIC_STRUCT fcs = ann_fcs; fcs != null; fcs = fcs.next) {
			count++;
		}
		return count;
	}

	public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter writer) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter writer, String layerName) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public SnowXMLWriter SANN_write_ann_xml_document(SnowXMLWriter writer) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public int SANN_write_ann_xml(byte[] data, SnowXMLWriter writer) throws IOException {
		throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNSUPPORTED));
	}

	public int SANN_write_ann_pages(byte[] data, int offset, Object unused) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] SANN_write_ann_fnx(Object unused, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}

	public int SANN_rotate(int angle) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_flipx() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_flipy() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_set_size(int width, int height) {
		ann_width = width;
		ann_height = height;
		return 0;
	}

	public int SANN_recalc_size(int width, int height) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_recalc_size(int width, int height, int dpi) {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_set_croprect(int x, int y, int w, int h) {
		cropRect = new int[] { x, y, w, h };
		return 0;
	}

	public void setAutoDetect(boolean autoDetect) {
		this.autoDetect = autoDetect;
	}

	public int remove_text_objects() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int remove_non_text_objects() {
		return ErrorCodes.UNSUPPORTED;
	}

	public int SANN_merge_annotations(Snowbnd target, Object unused) {
		return ErrorCodes.UNSUPPORTED;
	}

	public byte[] SANN_output_pdf(int widthPoints, int heightPoints, int x, int y, int rotation, int[] error) {
		error[0] = ErrorCodes.UNSUPPORTED;
		return null;
	}
}
