/*
 * Small blocking helpers for reading a whole file into memory and copying a stream into a file.
 */
package com.galreno.toastic.widget;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

	private FileUtils() {
	}

	public static byte[] readFileBytes(String path) throws IOException {
		File file = new File(path);
		// The array is sized from the file's length at the time of the call; readFully throws
		// EOFException if fewer bytes can be read.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	/** Writes what the stream holds to the file, and closes both. */
	public static void writeFile(InputStream in, File file) throws IOException {
		// An existing file is truncated and overwritten.
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
