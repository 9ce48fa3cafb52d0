/*
 * Checks syncing of MongoDB-stored BO data into its relational table. Each test makes a new BO
 * with the given storage flags and saves objects through the same routes a client uses. It then
 * polls the table or MongoDB until the expected state appears, or until about twenty seconds pass.
 * The cases are delayed and async syncs, a sync that fails because the table is missing, and the
 * manual sync route, including an unknown BO code.
 */
package com.lc.ibps.form.mq;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.RouteTestSupport;
import com.lc.ibps.api.base.constants.StateEnum;

/** BO data in MongoDB storage synced into its table through the real RabbitMQ, and the /data/template/sync/bo route. */
class DataSyncTest extends RouteTestSupport {
	@Autowired
	MongoTemplate mongo;

	/** A MongoDB-stored BO with the given storage settings; its table made when table is true. Returns its code. */
	String bo(Map<String, Object> flags, boolean table) throws Exception {
		// The code is a5 plus ten hex characters of a random UUID, so tests never share a BO or
		// table.
		String code = "a5" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		// Copied into a HashMap because Map.of is immutable. A flag with the same key as a default
		// replaces it.
		Map<String, Object> def = new HashMap<>(Map.of("code", code, "name", "同步" + code, "mongodbStorage", true, "attrList",
				new Object[] { Map.of("code", "name") }));
		def.putAll(flags);
		saveBo(om.writeValueAsString(def), table);
		return code;
	}

	/** Saves an object as a client does: the data object (with its definition) from createDataObject, then save. */
	String save(String code, String name) throws Exception {
		JsonNode model = json("/bo/instance/createDataObject/vo", Map.of("code", code, "version", 1, "data", "{\"name\":\"" + name + "\"}"))
				.get("data");
		JsonNode saved = json("/bo/instance/save", model);
		assertEquals(200, saved.get("state").asInt(), saved.toString());
		return saved.at("/data/resultId").asText();
	}

	int rows(String code) {
		// The table name is T_ plus the upper-cased code.
		return jdbc.queryForObject("SELECT COUNT(*) FROM T_" + code.toUpperCase(), Integer.class);
	}

	static void await(BooleanSupplier cond) throws InterruptedException {
		// Polls at most 100 times, 200 ms apart, for about 20 s in all. The final assert then
		// fails if the condition never held.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
		assertTrue(cond.getAsBoolean());
	}

	@Test
	void delayedLandsAfterTtl() throws Exception {
		// relativeMs 3000 means the row should appear only after about three seconds.
		String code = bo(Map.of("delayed", true, "relative", true, "relativeMs", 3000), true);
		long start = System.currentTimeMillis();
		save(code, "d");
		// Right after the save, the table is still empty.
		assertEquals(0, rows(code));
		await(() -> rows(code) == 1);
		// The row landed no earlier than 3000 ms after the save began.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		// Once the row has landed, the T_<CODE>_SYNC collection in MongoDB is expected to be
		// empty.
		await(() -> mongo.getCollection("T_" + code.toUpperCase() + "_SYNC").countDocuments() == 0);
	}

	@Test
	void asyncLands() throws Exception {
		String code = bo(Map.of("async", true), true);
		String id = save(code, "a");
		await(() -> rows(code) == 1);
		assertEquals("a", jdbc.queryForObject("SELECT NAME_ FROM T_" + code.toUpperCase() + " WHERE ID_=?", String.class, id));
	}

	@Test
	void failingSyncLeavesRecord() throws Exception {
		// No table is made, so the async sync has to fail.
		String code = bo(Map.of("async", true), false);
		String id = save(code, "f");
		// The record has to name the BO and version 1, and the object id. It also needs status N
		// and type mgToRDB, the saved value in DATA_, and the table name in CAUSE_.
		String sql = "SELECT COUNT(*) FROM IBPS_DATA_SYNC_RECORD WHERE BO_CODE_=? AND BO_NAME_=? AND BO_VERSION_=1 AND DATA_ID_=?"
				+ " AND STATUS_='N' AND SYNC_TYPE_='mgToRDB' AND DATA_ LIKE '%\"f\"%' AND CAUSE_ LIKE '%T_" + code.toUpperCase() + "%'";
		await(() -> jdbc.queryForObject(sql, Integer.class, code, "同步" + code, id) == 1);
	}

	@Test
	void syncRouteBringsAllObjects() throws Exception {
		// delayed without relative time: a save pushes nothing, the objects stay in MongoDB only
		String code = bo(Map.of("delayed", true), true);
		save(code, "s1");
		save(code, "s2");
		// The 1.5 s pause gives any push time to land, so the empty table shows nothing was
		// pushed.
		Thread.sleep(1500);
		assertEquals(0, rows(code));
		// The route pushes both stored objects. They land asynchronously, hence the wait.
		assertEquals(200, run(post("/data/template/sync/bo"), "boCode", code, "boVersion", "1").get("state").asInt());
		await(() -> rows(code) == 2);
	}

	@Test
	void syncRouteUnknownBo() throws Exception {
		// A code that no BO has answers with ERROR_DATA_TEMPLATE_SYNC.
		JsonNode r = run(post("/data/template/sync/bo"), "boCode", "a5none" + UUID.randomUUID(), "boVersion", "1");
		assertEquals(StateEnum.ERROR_DATA_TEMPLATE_SYNC.getCode(), r.get("state").asInt());
	}
}
