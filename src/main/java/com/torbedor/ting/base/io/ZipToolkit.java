/*
 * Extracts a zip archive into a directory, entry by entry, copying each file through one shared 8
 * KB buffer. Before anything is written, each entry's resolved path is checked to stay inside the
 * destination.
 */
package com.torbedor.ting.base.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipToolkit {
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Unpacks every entry of the zip under destDir, creating the directories on the way. Files
	 * already there are overwritten.
	 */
	public static void decompress(File zipFile, String destDir) throws IOException {
		File destDirF = new File(destDir);
		destDirF.mkdirs();
		// The canonical form resolves ".." and symbolic links, so the containment check compares
		// real paths.
		String destCanon = destDirF.getCanonicalPath();
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buf = new byte[BUFFER_SIZE];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDirF, entry.getName());
				String targetCanon = target.getCanonicalPath();
				// Appending the separator stops a sibling such as /data/out2 from passing as
				// inside /data/out; the equals case allows an entry that names the directory
				// itself. An entry like "../x" makes the whole call throw, and entries extracted
				// before it stay on disk.
				if (!targetCanon.equals(destCanon) && !targetCanon.startsWith(destCanon + File.separator)) {
					throw new IOException("Zip entry outside destination directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				// Parents are created for file entries too, because an archive need not list its
				// directory entries first, or at all.
				if (parent != null && !parent.isDirectory()) {
					parent.mkdirs();
				}
				InputStream in = zip.getInputStream(entry);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
