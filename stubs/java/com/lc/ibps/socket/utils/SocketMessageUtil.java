// Stand-in for the socket server client: keeps each pushed message (to whom, what) and logs it;
// nothing is sent over a network.
package com.lc.ibps.socket.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Pushes messages to users (kept in memory here). */
public class SocketMessageUtil {
	private static final Logger LOG = LoggerFactory.getLogger(SocketMessageUtil.class);
	private static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());

	public static List<Map<String, Object>> getMessages() {
		return MESSAGES;
	}

	public static void pushSomebodyFiles(String userId, String md5, String fileName, String fromUserId, String filePath,
			String fileId, String storeType, String ext) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("to", Collections.singletonList(userId));
		m.put("from", fromUserId);
		m.put("type", "file");
		m.put("fileId", fileId);
		m.put("fileName", fileName);
		m.put("ext", ext);
		m.put("md5", md5);
		m.put("filePath", filePath);
		m.put("storeType", storeType);
		keep(m);
	}

	public static void pushSomebodiesMessage(List<String> toUserIds, String fromUserId, String type, String body, Object extra) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("to", toUserIds);
		m.put("from", fromUserId);
		m.put("type", type);
		m.put("body", body);
		keep(m);
	}

	private static void keep(Map<String, Object> m) {
		MESSAGES.add(m);
		LOG.info("socket message kept: {}", m);
	}
}
