/*
 * Reads a stream to its end in 4 KB chunks into memory, then decodes the bytes as UTF-8.
 */
package com.obnotor.zplus.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String convertStreamToString(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} finally {
			// Closes the input even when a read throws.
			input.close();
		}
		return output.toString("UTF-8");
	}
}
