/*
 * Whole-content I/O built in layers: readText uses readRawFromFile, which reads through
 * readRawFromStream, and writeText uses writeRawToFile. The file methods open and close their own
 * streams, and every result is held fully in memory, so very large files are bounded by the heap.
 */
package com.torbedor.ting.base.io;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file and whole-stream reads and writes. Text is UTF-8.
 */
public class StreamToolkit {
	private static final int BUFFER_SIZE = 8 * 1024;
	private static final String TEXT_ENCODING = "UTF-8";

	public static byte[] readRawFromFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return readRawFromStream(in);
		} finally {
			// Closing in finally releases the file even when the read throws.
			in.close();
		}
	}

	/**
	 * Reads to the end of the stream; the caller closes it.
	 */
	public static byte[] readRawFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[BUFFER_SIZE];
		int n;
		// The loop runs until read returns -1, because one read may return fewer bytes than the
		// stream still holds.
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/**
	 * Replaces the file's content. The parent directory must exist (callers' paths come from
	 * PATH and FlexDownloadCache, which create it).
	 */
	public static void writeRawToFile(byte[] raw, String path) throws IOException {
		// FileOutputStream creates a missing file and truncates an existing one before the write.
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(raw);
		} finally {
			out.close();
		}
	}

	public static String readText(String path) throws IOException {
		// Bytes are decoded as UTF-8; malformed sequences become replacement characters rather
		// than throwing.
		return new String(readRawFromFile(path), TEXT_ENCODING);
	}

	public static void writeText(String path, String text) throws IOException {
		writeRawToFile(text.getBytes(TEXT_ENCODING), path);
	}
}
