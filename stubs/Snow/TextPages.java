/*
 * Part of the imaging library stand-in (see Snowbnd): plain text laid out on pages by the
 * AsciiAttributes values (sizes in thousandths of an inch).
 */
package Snow;

import com.quanelix.rastermaster.AsciiAttributes;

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
}
