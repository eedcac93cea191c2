/*
 * Part of the imaging library stand-in (see Snowbnd): plain text laid out on pages by the
 * AsciiAttributes values (sizes in thousandths of an inch), and the page descriptions that
 * IMGLOW_extract_text returns and the search calls read. A description is, in points from the
 * page's top left:
 *   %%Page <width> <height>
 *   for a raster page, its image: %%%%SOI <x> <y> <w> <h>, the PNG in Base64, %%EOI, each on its own line
 *   filled rectangles (redactions): %%Rect <x> <y> <w> <h> <RRGGBB>
 *   one run per word: /Xpos <x> / Ypos <baseline> / Width <w> / Height <h> / Text / <word>, each on
 *   its own line; a word that is not printable ASCII has %%SOTU in place of Text and is written as
 *   UTF-16LE after one pad byte, ended by a single newline byte
 *   %%%%EOF
 * as clientcontentserver/DocumentText parses it.
 */
package Snow;

import com.quanelix.rastermaster.AsciiAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;

final class TextPages {

	private TextPages() {
	}

	/** The lines of each page: tabs expanded, long lines wrapped, a form feed starts a page. */
	static List<List<String>> layout(String text, AsciiAttributes a) {
		int charsPerLine = Math.max(1, a.charsPerLine);
		int linesPerPage = Math.max(1, a.linesPerPage);
		int tab = Math.max(1, a.tabStop);
		List<List<String>> pages = new ArrayList<List<String>>();
		List<String> page = new ArrayList<String>();
		pages.add(page);
		String[] lines = text.split("\r\n|\r|\n", -1);
		int lineCount = lines.length > 1 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
		for (int l = 0; l < lineCount; l++) {
			String[] parts = lines[l].split("\f", -1);
			for (int p = 0; p < parts.length; p++) {
				if (p > 0) {
					page = new ArrayList<String>();
					pages.add(page);
				}
				StringBuilder line = new StringBuilder();
				for (char c : parts[p].toCharArray()) {
					if (c == '\t') {
						do {
							line.append(' ');
						} while (line.length() % tab != 0);
					} else {
						line.append(c);
					}
				}
				do {
					if (page.size() == linesPerPage) {
						page = new ArrayList<String>();
						pages.add(page);
					}
					int end = Math.min(charsPerLine, line.length());
					page.add(line.substring(0, end));
					line.delete(0, end);
				} while (line.length() > 0);
			}
		}
		return pages;
	}

	private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

	/** Points between baselines: from pointSize when set, else the printable height over linesPerPage. */
	private static float lineHeight(AsciiAttributes a) {
		if (a.pointSize > 0) {
			return a.pointSize * 1.2f + a.lineSpacing;
		}
		return (a.pageHeight - a.topMargin - a.bottomMargin) / 1000f * 72 / Math.max(1, a.linesPerPage);
	}

	static Font font(AsciiAttributes a) {
		float size = a.pointSize;
		if (size <= 0) {
			float charWidth = (a.pageWidth - a.leftMargin - a.rightMargin) / 1000f * 72 / Math.max(1, a.charsPerLine);
			size = Math.max(1, Math.min(lineHeight(a) / 1.2f, charWidth / 0.6f));
		}
		int style = (a.weight ? Font.BOLD : 0) | (a.italic ? Font.ITALIC : 0);
		return new Font(a.typeFace, style, 1).deriveFont(size);
	}

	/** The words of a page's lines, placed in points. */
	static List<PdfFiles.Run> runs(List<String> lines, AsciiAttributes a) {
		List<PdfFiles.Run> runs = new ArrayList<PdfFiles.Run>();
		Font font = font(a);
		float left = a.leftMargin / 1000f * 72;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			float baseline = a.topMargin / 1000f * 72 + i * lineHeight(a) + font.getSize2D();
			int start = 0;
			while (start < line.length()) {
				while (start < line.length() && line.charAt(start) == ' ') {
					start++;
				}
				int end = line.indexOf(' ', start);
				end = end < 0 ? line.length() : end;
				if (end > start) {
					float x = left + (float) font.getStringBounds(line.substring(0, start), CONTEXT).getWidth();
					float width = (float) font.getStringBounds(line.substring(start, end), CONTEXT).getWidth();
					runs.add(new PdfFiles.Run(x, baseline, width, font.getSize2D(), line.substring(start, end)));
				}
				start = end;
			}
		}
		return runs;
	}

	/** Draws a page's lines at the attributes' dpi, bilevel at 1 bit per pixel, gray at 8, else colour. */
	static BufferedImage render(List<String> lines, AsciiAttributes a, int bitsPerPixel) {
		int type = bitsPerPixel == 1 ? BufferedImage.TYPE_BYTE_BINARY : bitsPerPixel == 8 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
		BufferedImage image = new BufferedImage(Math.max(1, a.pageWidth * a.XDpi / 1000), Math.max(1, a.pageHeight * a.YDpi / 1000), type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.scale(a.XDpi / 72.0, a.YDpi / 72.0);
		g.setColor(Color.BLACK);
		g.setFont(font(a));
		for (PdfFiles.Run run : runs(lines, a)) {
			g.drawString(run.text, run.x, run.y);
		}
		g.dispose();
		return image;
	}

	private static boolean printable(String s) {
		for (char c : s.toCharArray()) {
			if (c < 0x20 || c > 0x7e) {
				return false;
			}
		}
		return true;
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}

	/** The description of a page. */
	static byte[] describe(Description d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, String.format(Locale.ROOT, "%%%%Page %.2f %.2f\n", d.width, d.height));
		for (Picture picture : d.pictures) {
			try {
				write(out, String.format(Locale.ROOT, "%%%%%%%%SOI %.2f %.2f %.2f %.2f\n%s\n%%%%EOI\n", picture.x, picture.y, picture.width,
						picture.height, Base64.getEncoder().encodeToString(Images.encode(picture.image, FormatHash.PNG, 72, 72))));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		for (float[] rect : d.rects) {
			write(out, String.format(Locale.ROOT, "%%%%Rect %.2f %.2f %.2f %.2f %06X\n", rect[0], rect[1], rect[2], rect[3], (int) rect[4]));
		}
		for (PdfFiles.Run run : d.runs) {
			write(out, String.format(Locale.ROOT, "/Xpos %.2f\nYpos %.2f\nWidth %.2f\nHeight %.2f\n", run.x, run.y, run.width, run.height));
			if (printable(run.text)) {
				write(out, "Text\n" + run.text + "\n");
			} else {
				write(out, "%%SOTU\n");
				byte[] text = run.text.getBytes(StandardCharsets.UTF_16LE);
				out.write(text, 0, text.length);
				out.write('\n');
			}
		}
		write(out, "%%%%EOF\n");
		return out.toByteArray();
	}

	/** An image placed on a page, in points. */
	static final class Picture {
		final float x;
		final float y;
		final float width;
		final float height;
		final BufferedImage image;

		Picture(float x, float y, float width, float height, BufferedImage image) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.image = image;
		}
	}

	/** A page description: its size in points, its images, filled rectangles (x, y, w, h, RGB) and runs. */
	static final class Description {
		double width;
		double height;
		final List<Picture> pictures = new ArrayList<Picture>();
		final List<float[]> rects = new ArrayList<float[]>();
		final List<PdfFiles.Run> runs = new ArrayList<PdfFiles.Run>();
	}

	/** Reads a description written by describe; text after a zero byte or %%%%EOF is ignored. */
	static Description parse(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length && data[i] != 0; i++) {
			if (startsAt(data, i, "%%SOTU")) {
				text.append("%%SOTU\n");
				for (i += 7; i + 1 < data.length && data[i] != '\n'; i += 2) {
					text.append((char) ((data[i] & 0xff) | ((data[i + 1] & 0xff) << 8)));
				}
			}
			text.append((char) (data[i] & 0xff));
		}
		Description description = new Description();
		String[] lines = text.toString().split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] words = lines[i].split(" ");
			if (words[0].equals("%%%%EOF")) {
				break;
			} else if (words[0].equals("%%Page")) {
				description.width = Double.parseDouble(words[1]);
				description.height = Double.parseDouble(words[2]);
			} else if (words[0].equals("%%%%SOI") && i + 1 < lines.length) {
				try {
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(lines[i + 1])));
					description.pictures.add(new Picture(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
							Float.parseFloat(words[4]), image));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				i++;
			} else if (words[0].equals("%%Rect")) {
				description.rects.add(new float[] { Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
						Float.parseFloat(words[4]), Integer.parseInt(words[5], 16) });
			} else if (words[0].equals("/Xpos") && i + 5 < lines.length) {
				description.runs.add(new PdfFiles.Run(Float.parseFloat(words[1]), value(lines[i + 1]), value(lines[i + 2]), value(lines[i + 3]),
						lines[i + 5]));
				i += 5;
			}
		}
		return description;
	}

	private static float value(String line) {
		return Float.parseFloat(line.substring(line.indexOf(' ') + 1));
	}

	private static boolean startsAt(byte[] data, int pos, String marker) {
		if (pos + marker.length() > data.length) {
			return false;
		}
		for (int i = 0; i < marker.length(); i++) {
			if (data[pos + i] != marker.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds the term, or the pattern (an invalid one is taken as plain text), in the words of a
	 * description joined by single spaces. Each hit holds a rectangle for each word it covers, in
	 * pixels at the dpi; part of a word gets its share of the word's width.
	 */
	static SNBD_SEARCH_RESULT[] search(byte[] data, String term, boolean pattern, boolean caseSensitive, int dpi) {
		List<PdfFiles.Run> runs = parse(data).runs;
		StringBuilder joined = new StringBuilder();
		int[] starts = new int[runs.size()];
		for (int i = 0; i < runs.size(); i++) {
			starts[i] = joined.length();
			joined.append(runs.get(i).text).append(' ');
		}
		Pattern p;
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		try {
			p = Pattern.compile(pattern ? term : Pattern.quote(term), flags);
		} catch (PatternSyntaxException e) {
			p = Pattern.compile(Pattern.quote(term), flags);
		}
		List<SNBD_SEARCH_RESULT> hits = new ArrayList<SNBD_SEARCH_RESULT>();
		Matcher m = p.matcher(joined);
		while (m.find()) {
			if (m.end() == m.start()) {
				continue;
			}
			List<IMG_RECT> rects = new ArrayList<IMG_RECT>();
			for (int i = 0; i < runs.size(); i++) {
				PdfFiles.Run run = runs.get(i);
				int from = Math.max(m.start(), starts[i]) - starts[i];
				int to = Math.min(m.end(), starts[i] + run.text.length()) - starts[i];
				if (from < to) {
					float scale = dpi / 72f;
					IMG_RECT rect = new IMG_RECT();
					rect.left = Math.round((run.x + run.width * from / run.text.length()) * scale);
					rect.right = Math.round((run.x + run.width * to / run.text.length()) * scale);
					rect.top = Math.round((run.y - 0.85f * run.height) * scale);
					rect.bottom = Math.round((run.y + 0.15f * run.height) * scale);
					rects.add(rect);
				}
			}
			SNBD_SEARCH_RESULT hit = new SNBD_SEARCH_RESULT();
			hit.rc = rects.toArray(new IMG_RECT[0]);
			hits.add(hit);
		}
		return hits.toArray(new SNBD_SEARCH_RESULT[0]);
	}
}
