/*
 * Writes bytes to the servlet response as an attachment; the path variant reads the whole file
 * into memory and then hands the bytes on.
 */
package com.lc.ibps.base.web.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Sends a file or bytes to the client as a download. */
public class RequestUtil {
	public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName)
			throws IOException {
		downLoadFileByByte(request, response, Files.readAllBytes(Paths.get(filePath)), fileName);
	}

	public static void downLoadFileByByte(HttpServletRequest request, HttpServletResponse response, byte[] bytes, String fileName)
			throws IOException {
		// The name is URL-encoded and + is turned into %20, so spaces survive in both the quoted
		// filename and the UTF-8 filename* form.
		String name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		// reset clears headers and any buffered body already written; it throws
		// IllegalStateException if the response is already committed.
		response.reset();
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		// The stream is flushed but not closed here.
		out.flush();
	}
}
