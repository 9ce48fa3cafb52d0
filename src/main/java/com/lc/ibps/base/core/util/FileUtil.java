/*
 * Writes text as UTF-8 or raw bytes to a path, creating missing parent folders first. Files and
 * folders are deleted recursively. IOException is rethrown as UncheckedIOException.
 */
package com.lc.ibps.base.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** File helpers; parent folders are created on write; IO errors are unchecked. */
public final class FileUtil {
	private FileUtil() {
	}

	public static void writeFile(String path, String content) {
		// Null content writes an empty file.
		writeByte(path, content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeByte(String filePath, byte[] bytes) {
		try {
			Path p = Paths.get(filePath);
			// A bare file name has no parent, so no folder is created.
			if (p.getParent() != null) {
				Files.createDirectories(p.getParent());
			}
			Files.write(p, bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void createFile(String dir, String fileName) {
		File f = new File(dir, fileName);
		// An existing file is left as it is, not truncated.
		if (!f.exists()) {
			writeByte(f.getPath(), new byte[0]);
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteDir(File dir) {
		// listFiles is null for a plain file, which ends the recursion.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteDir(c);
			}
		}
		// The result reflects only the delete of this entry, not of its children.
		return dir.delete();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
