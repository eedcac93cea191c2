/*
 * Part of the imaging library stand-in (see Snowbnd): character recognition, handed on to the
 * tesseract program (Debian's tesseract-ocr), which writes a searchable PDF of the pages.
 */
package Snow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Ocr {

	private static Boolean available;

	private Ocr() {
	}

	/** True when the tesseract program runs. */
	static synchronized boolean available() {
		if (available == null) {
			try {
				Process process = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start();
				process.getInputStream().readAllBytes();
				available = process.waitFor() == 0;
			} catch (IOException e) {
				available = false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				available = false;
			}
		}
		return available;
	}

	/** A searchable PDF of the pages, recognised in the language, with the tessdata folder when it exists. */
	static byte[] recognise(List<Images.Page> pages, String language, String tessdata) throws IOException {
		File dir = Files.createTempDirectory("ocr").toFile();
		try {
			File input = new File(dir, "pages.tif");
			Files.write(input.toPath(), Images.writeTiff(pages));
			List<String> command = new ArrayList<String>();
			command.add("tesseract");
			command.add(input.getPath());
			command.add(new File(dir, "out").getPath());
			if (language != null) {
				command.add("-l");
				command.add(language);
			}
			if (tessdata != null && new File(tessdata).isDirectory()) {
				command.add("--tessdata-dir");
				command.add(tessdata);
			}
			command.add("pdf");
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			File pdf = new File(dir, "out.pdf");
			if (process.waitFor() != 0 || !pdf.isFile()) {
				throw new IOException("tesseract failed: " + output);
			}
			return Files.readAllBytes(pdf.toPath());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} finally {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}
}
