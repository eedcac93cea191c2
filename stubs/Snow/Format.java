/*
 * Stand-in for the imaging library's file format description, which cannot be had here.
 */
package Snow;

public class Format {
	private final int code;
	private final String name;
	private final String extension;
	private final boolean tiff;
	private final boolean vector;

	Format(int code, String name, String extension, boolean tiff, boolean vector) {
		this.code = code;
		this.name = name;
		this.extension = extension;
		this.tiff = tiff;
		this.vector = vector;
	}

	public int getFormatCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/** The extension without its dot. */
	public String getExtension() {
		return extension;
	}

	public boolean isTiff() {
		return tiff;
	}

	public boolean isVectorFormat() {
		return vector;
	}

	/** Only PDF pages are drawn as SVG. */
	public boolean isSVGable() {
		return code == FormatHash.PDF;
	}
}
