package com.lc.ibps.base.web.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.web.multipart.MultipartFile;

/** Files of the service: paths under java.io.tmpdir, unzipping uploads, files as multipart files. */
public class AppFileUtil {
	public static final String TEMP_PATH = "ibps-temp";

	/** The absolute path of path under java.io.tmpdir. */
	public static String getRealPath(String path) {
		// File(parent, child) joins a child that starts with "/" under tmpdir too. A null path
		// gives tmpdir itself.
		return new File(System.getProperty("java.io.tmpdir"), path == null ? "" : path).getAbsolutePath();
	}

	/** Unzips the upload into a new folder under TEMP_PATH and returns that folder's path. */
	public static String unZipFile(MultipartFile file) throws IOException {
		// A random folder per call keeps concurrent unzips apart. It is normalized so the
		// startsWith check below compares normalized paths.
		Path dir = new File(getRealPath("/" + TEMP_PATH), "unzip_" + UUID.randomUUID()).toPath().normalize();
		Files.createDirectories(dir);
		try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
				// A name such as "../x" normalizes to a path outside dir. Such an entry aborts the
				// unzip, and files already written stay in place.
				Path target = dir.resolve(e.getName()).normalize();
				if (!target.startsWith(dir)) {
					throw new IOException("zip entry outside the folder: " + e.getName());
				}
				if (e.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Entries may come without their directory entries, so parent folders are
					// created first.
					Files.createDirectories(target.getParent());
					// Copies only the current entry, because the zip stream ends at that entry's
					// end. A later entry with the same name overwrites the earlier one.
					Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return dir.toString();
	}

	/** The file's content as a MultipartFile named name (original name = the file's name). */
	public static MultipartFile getMockMultipartFile(String name, File file) throws IOException {
		// The whole file is read into memory once, and every method below serves these bytes.
		byte[] bytes = Files.readAllBytes(file.toPath());
		// May be null, in which case getContentType falls back to application/octet-stream.
		String type = Files.probeContentType(file.toPath());
		return new MultipartFile() {
			public String getName() {
				return name;
			}

			public String getOriginalFilename() {
				return file.getName();
			}

			public String getContentType() {
				return type != null ? type : "application/octet-stream";
			}

			public boolean isEmpty() {
				return bytes.length == 0;
			}

			public long getSize() {
				return bytes.length;
			}

			public byte[] getBytes() {
				return bytes;
			}

			public InputStream getInputStream() {
				// A new stream per call, so the content can be read more than once.
				return new ByteArrayInputStream(bytes);
			}

			public void transferTo(File dest) throws IOException {
				// Creates dest or overwrites it.
				Files.write(dest.toPath(), bytes);
			}
		};
	}
}
