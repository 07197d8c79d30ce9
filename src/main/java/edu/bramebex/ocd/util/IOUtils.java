package edu.bramebex.ocd.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class IOUtils {
	private IOUtils() { }

	/** Closes the stream, if any, ignoring errors. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/** The first file prefix-n.ext (n = 0, 1, ...) that does not exist yet in the current directory. */
	public static File getUniqueFile(String prefix, String ext) {
		return getUniqueFile(prefix, ext, new File("."));
	}

	/** The first file prefix-n.ext (n = 0, 1, ...) that does not exist yet in dir, which is created when missing. */
	public static File getUniqueFile(String prefix, String ext, File dir) {
		dir.mkdirs();
		for (int n = 0; ; n++) {
			File file = new File(dir, prefix + '-' + n + '.' + ext);
			if (!file.exists()) {
				return file;
			}
		}
	}
}
