/*
 * Writes the regular files under a folder, or a single file, into a zip named path plus .zip
 * beside it, then optionally deletes the source.
 */
package com.lc.ibps.base.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips a folder (entries relative to it) or a file into path + ".zip". */
public final class ZipUtil {
	private ZipUtil() {
	}

	public static void zip(String path, boolean deleteSource) {
		Path src = Paths.get(path);
		// Entry names are relative to the folder itself or to a file's parent, so zipping a/b.txt
		// gives the single entry b.txt.
		Path base = Files.isDirectory(src) ? src : src.getParent();
		try (Stream<Path> s = Files.walk(src);
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path + ".zip"))) {
			List<Path> files = s.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path f : files) {
				// Platform separators become '/', as zip entry names require.
				zos.putNextEntry(new ZipEntry(base.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, zos);
				zos.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (deleteSource) {
			FileUtil.deleteDir(src.toFile());
		}
	}
}
