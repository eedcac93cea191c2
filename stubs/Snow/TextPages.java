/*
 * Part of the imaging library stand-in (see Snowbnd): plain text laid out on pages by the
 * AsciiAttributes values (sizes in thousandths of an inch).
 */
package Snow;

import com.quanelix.rastermaster.AsciiAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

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
}
