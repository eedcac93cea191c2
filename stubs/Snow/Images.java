/*
 * Part of the imaging library stand-in (see Snowbnd): format detection and the raster files TIFF,
 * PNG, JPEG, GIF and BMP, read and written with the JDK's ImageIO.
 */
package Snow;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

final class Images {

	static final int DEFAULT_DPI = 72;

	private Images() {
	}

	/** Reads the whole stream from its start and leaves it at its start again. */
	static byte[] readAll(DataInputStream in) {
		if (in == null) {
			return null;
		}
		try {
			try {
				in.reset();
			} catch (IOException notMarkable) {
				// a stream without mark is read from where it stands
			}
			byte[] bytes = in.readAllBytes();
			try {
				in.reset();
			} catch (IOException notMarkable) {
				// nothing to go back to
			}
			return bytes;
		} catch (IOException e) {
			return null;
		}
	}

	static boolean startsWith(byte[] data, int... prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((data[i] & 0xff) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	static boolean isTiff(byte[] data) {
		return startsWith(data, 'I', 'I', 42, 0) || startsWith(data, 'M', 'M', 0, 42);
	}

	/** The format code of the data, or a negative ErrorCodes value. */
	static int detect(byte[] data) {
		if (data == null || data.length == 0) {
			return ErrorCodes.NO_SOURCE;
		}
		if (isTiff(data)) {
			int[] compression = new int[1];
			tiffTag(data, 0, 259, compression, null);
			return tiffFormat(compression[0]);
		}
		if (startsWith(data, 0x89, 'P', 'N', 'G')) {
			return FormatHash.PNG;
		}
		if (startsWith(data, 0xff, 0xd8, 0xff)) {
			return FormatHash.JPEG;
		}
		if (startsWith(data, 'G', 'I', 'F', '8')) {
			return FormatHash.GIF;
		}
		if (startsWith(data, 'B', 'M')) {
			return FormatHash.BMP;
		}
		if (startsWith(data, '%', 'P', 'D', 'F')) {
			return FormatHash.PDF;
		}
		for (int i = 0; i < Math.min(data.length, 8192); i++) {
			if (data[i] == 0) {
				return ErrorCodes.UNKNOWN_FORMAT;
			}
		}
		return FormatHash.ASCII;
	}

	/** Maps a TIFF compression value (tag 259) to a format code. */
	static int tiffFormat(int compression) {
		switch (compression) {
		case 2:
		case 3:
			return FormatHash.TIFF_G3_FAX;
		case 4:
			return FormatHash.TIFF_G4_FAX;
		case 5:
			return FormatHash.TIFF_LZW;
		case 6:
		case 7:
			return FormatHash.TIFF_JPEG;
		case 32773:
			return FormatHash.TIFF_PACK;
		case 1:
			return FormatHash.TIFF_UNCOMPRESSED;
		default:
			return FormatHash.TIFF_LZW;
		}
	}

	static ImageReader reader(byte[] data) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			throw new IOException(ErrorCodes.getErrorMessage(ErrorCodes.UNKNOWN_FORMAT));
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		return reader;
	}

	static int pageCount(byte[] data) {
		ImageReader reader = null;
		try {
			reader = reader(data);
			return reader.getNumImages(true);
		} catch (IOException e) {
			return ErrorCodes.READ_ERROR;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
	}

	/** Width, height, x dpi, y dpi and bits per pixel of a page, read without decoding it. */
	static int[] info(byte[] data, int page) throws IOException {
		ImageReader reader = reader(data);
		try {
			if (page < 0 || page >= reader.getNumImages(true)) {
				return null;
			}
			ImageTypeSpecifier type = reader.getImageTypes(page).next();
			int[] dpi = dpi(reader.getImageMetadata(page));
			return new int[] { reader.getWidth(page), reader.getHeight(page), dpi[0], dpi[1], bitsPerPixel(type.getColorModel().getPixelSize()) };
		} finally {
			reader.dispose();
		}
	}

	static int bitsPerPixel(int pixelSize) {
		return pixelSize == 1 ? 1 : pixelSize <= 8 ? 8 : pixelSize <= 24 ? 24 : 32;
	}

	/** The resolution the standard metadata gives, DEFAULT_DPI when it gives none. */
	static int[] dpi(IIOMetadata metadata) {
		int[] dpi = { DEFAULT_DPI, DEFAULT_DPI };
		if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
			return dpi;
		}
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
		String[] names = { "HorizontalPixelSize", "VerticalPixelSize" };
		for (int i = 0; i < 2; i++) {
			NodeList nodes = root.getElementsByTagName(names[i]);
			if (nodes.getLength() > 0) {
				float mm = Float.parseFloat(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
				if (mm > 0) {
					dpi[i] = Math.round(25.4f / mm);
				}
			}
		}
		return dpi;
	}

	/**
	 * Reads a TIFF tag of a page into value[0] (the first value, or the byte count of an undefined
	 * field, whose bytes go to buff when given). Returns 0, or a negative code when there is no such tag.
	 */
	static int tiffTag(byte[] data, int page, int tag, int[] value, byte[] buff) {
		if (data == null || !isTiff(data)) {
			return ErrorCodes.UNKNOWN_FORMAT;
		}
		ImageReader reader = null;
		try {
			reader = reader(data);
			if (page < 0 || page >= reader.getNumImages(true)) {
				return ErrorCodes.PAGE_NOT_FOUND;
			}
			TIFFField field = TIFFDirectory.createFromMetadata(reader.getImageMetadata(page)).getTIFFField(tag);
			if (field == null) {
				return ErrorCodes.UNSUPPORTED;
			}
			if (field.getType() == TIFFTag.TIFF_UNDEFINED || field.getType() == TIFFTag.TIFF_BYTE) {
				byte[] bytes = field.getAsBytes();
				value[0] = bytes.length;
				if (buff != null) {
					System.arraycopy(bytes, 0, buff, 0, Math.min(bytes.length, buff.length));
				}
			} else {
				value[0] = field.getAsInt(0);
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			return ErrorCodes.READ_ERROR;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
	}

	/** Text files are read as UTF-8 when they are valid UTF-8, as ISO-8859-1 otherwise. */
	static String text(byte[] data) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return new String(data, StandardCharsets.ISO_8859_1);
		}
	}
}
