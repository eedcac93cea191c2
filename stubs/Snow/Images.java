/*
 * Part of the imaging library stand-in (see Snowbnd): format detection and the raster files TIFF,
 * PNG, JPEG, GIF and BMP, read and written with the JDK's ImageIO.
 */
package Snow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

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

	/** A decoded page with its resolution and the format code it was stored in. */
	static final class Page {
		final BufferedImage image;
		final int xdpi;
		final int ydpi;
		final int format;

		Page(BufferedImage image, int xdpi, int ydpi, int format) {
			this.image = image;
			this.xdpi = xdpi;
			this.ydpi = ydpi;
			this.format = format;
		}
	}

	/** Decodes one page of a raster file, or returns null when there is no such page. */
	static Page decode(byte[] data, int page) throws IOException {
		ImageReader reader = reader(data);
		try {
			if (page < 0 || page >= reader.getNumImages(true)) {
				return null;
			}
			IIOMetadata metadata = reader.getImageMetadata(page);
			int[] dpi = dpi(metadata);
			TIFFField compression = isTiff(data) ? TIFFDirectory.createFromMetadata(metadata).getTIFFField(259) : null;
			int format = !isTiff(data) ? detect(data) : tiffFormat(compression == null ? 0 : compression.getAsInt(0));
			return new Page(reader.read(page), dpi[0], dpi[1], format);
		} finally {
			reader.dispose();
		}
	}

	/** Every page of a raster file. */
	static List<Page> decodeAll(byte[] data) throws IOException {
		List<Page> pages = new ArrayList<Page>();
		int count = pageCount(data);
		for (int i = 0; i < count; i++) {
			pages.add(decode(data, i));
		}
		return pages;
	}

	static BufferedImage convert(BufferedImage image, int type) {
		if (image.getType() == type) {
			return image;
		}
		BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = converted.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return converted;
	}

	static BufferedImage scale(BufferedImage image, int width, int height) {
		int type = image.getType() == BufferedImage.TYPE_BYTE_BINARY || image.getType() == BufferedImage.TYPE_BYTE_GRAY ? image.getType()
				: BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(Math.max(1, width), Math.max(1, height), type);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		g.dispose();
		return scaled;
	}

	private static String tiffCompression(int format) {
		switch (format) {
		case FormatHash.TIFF_G3_FAX:
			return "CCITT T.4";
		case FormatHash.TIFF_G4_FAX:
			return "CCITT T.6";
		case FormatHash.TIFF_PACK:
			return "PackBits";
		case FormatHash.TIFF_JPEG:
			return "JPEG";
		case FormatHash.TIFF_UNCOMPRESSED:
			return null;
		default:
			return "LZW";
		}
	}

	/** The image as the format needs it: bilevel for fax TIFF, no alpha for JPEG and BMP. */
	private static BufferedImage forFormat(BufferedImage image, int format) {
		if (format == FormatHash.TIFF_G3_FAX || format == FormatHash.TIFF_G4_FAX) {
			return image.getType() == BufferedImage.TYPE_BYTE_BINARY && image.getColorModel().getPixelSize() == 1 ? image
					: convert(image, BufferedImage.TYPE_BYTE_BINARY);
		}
		boolean noAlpha = format == FormatHash.JPEG || format == FormatHash.TIFF_JPEG || format == FormatHash.BMP;
		if (noAlpha && image.getType() != BufferedImage.TYPE_BYTE_GRAY && image.getType() != BufferedImage.TYPE_INT_RGB) {
			return convert(image, image.getColorModel().getNumColorComponents() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		}
		return image;
	}

	private static IIOMetadata metadata(ImageWriter writer, BufferedImage image, ImageWriteParam param, int xdpi, int ydpi) {
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
		try {
			IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
			IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
			horizontal.setAttribute("value", Float.toString(25.4f / Math.max(1, xdpi)));
			IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
			vertical.setAttribute("value", Float.toString(25.4f / Math.max(1, ydpi)));
			dimension.appendChild(horizontal);
			dimension.appendChild(vertical);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			root.appendChild(dimension);
			metadata.mergeTree("javax_imageio_1.0", root);
		} catch (Exception e) {
			// a writer that takes no resolution writes the image without one
		}
		return metadata;
	}

	/** Writes the pages as one TIFF, each with the compression of its format code. */
	static byte[] writeTiff(List<Page> pages) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (Page page : pages) {
				BufferedImage image = forFormat(page.image, page.format);
				ImageWriteParam param = writer.getDefaultWriteParam();
				String compression = tiffCompression(page.format);
				if (compression != null) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionType(compression);
				}
				writer.writeToSequence(new IIOImage(image, null, metadata(writer, image, param, page.xdpi, page.ydpi)), param);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	/** Encodes an image as PNG, JPEG, GIF, BMP or a TIFF variant; null for any other format. */
	static byte[] encode(BufferedImage image, int format, int xdpi, int ydpi) throws IOException {
		Format f = FormatHash.getInstance().getFormat(format);
		if (f != null && f.isTiff()) {
			List<Page> pages = new ArrayList<Page>();
			pages.add(new Page(image, xdpi, ydpi, format));
			return writeTiff(pages);
		}
		String name = format == FormatHash.JPEG ? "jpeg" : format == FormatHash.PNG ? "png" : format == FormatHash.GIF ? "gif"
				: format == FormatHash.BMP ? "bmp" : null;
		if (name == null) {
			return null;
		}
		BufferedImage converted = forFormat(image, format);
		ImageWriter writer = ImageIO.getImageWritersByFormatName(name).next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			writer.write(null, new IIOImage(converted, null, metadata(writer, converted, param, xdpi, ydpi)), param);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}
}
