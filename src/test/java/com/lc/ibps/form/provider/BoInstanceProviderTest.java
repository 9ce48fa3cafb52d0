/*
 * Integration tests for business-object data under /bo/instance, plus direct calls into the
 * instance service, the transaction service and the helper. A definition with a main object and
 * one sub object is saved once for the whole class, because of the per-class lifecycle. Each test
 * therefore writes its own rows and checks them in the generated T_ tables, the data log table or
 * MongoDB. Tests that change a service field or the definition's storage flag restore it in a
 * finally block, since all tests share the definition and the beans.
 */
package com.lc.ibps.form.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.lc.ibps.RouteTestSupport;
import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.DataSqlVo;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.form.tx.service.BoInstanceTxService;

/** BO data through the /bo/instance routes: data objects, save (insert/update, sub rows), read, remove, MongoDB storage, uniqueness. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BoInstanceProviderTest extends RouteTestSupport {
	@Autowired
	MongoTemplate mongo;
	@Autowired
	BoInstaneHelper helper;
	@Autowired
	DefaultBoInstanceService service;
	@Autowired
	BoInstanceTxService tx;
	/**
	 * code and sub are the main and sub object codes; defJson and defId describe the shared
	 * definition saved in bo.
	 */
	String code, sub, defJson, defId;

	@BeforeAll
	void bo() throws Exception {
		// An eight-character random suffix keeps the codes distinct from those of earlier runs.
		String s = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
		code = "a4m" + s;
		sub = "a4s" + s;
		defJson = "{\"code\":\"" + code + "\",\"name\":\"m\",\"attrList\":[{\"code\":\"name\"},{\"code\":\"amount\",\"dataType\":\"number\"}],"
				+ "\"subDefList\":[{\"code\":\"" + sub + "\",\"name\":\"s\",\"attrList\":[{\"code\":\"item\"}]}]}";
		defId = saveBo(defJson, true);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> call(String route, Object body) throws Exception {
		return om.convertValue(json(route, body), Map.class);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> call(MockHttpServletRequestBuilder req) throws Exception {
		return om.convertValue(run(req), Map.class);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> data(Map<String, Object> result) throws Exception {
		// The route puts a JSON string under data.data, so it is parsed a second time into a map.
		return om.readValue((String) ((Map<String, Object>) result.get("data")).get("data"), Map.class);
	}

	Map<String, Object> save(String data, String options) throws Exception {
		return save(data, options, false);
	}

	/**
	 * Addresses the definition by code and version 1 with the MongoDB flag, and copies the row's
	 * id into the request so that a row carrying an id is saved as an update. A HashMap is used
	 * because options and id may be null, which Map.of rejects.
	 */
	Map<String, Object> save(String data, String options, boolean mongodb) throws Exception {
		Map<String, Object> model = new HashMap<>(Map.of("boDef", Map.of("code", code, "version", 1, "mongodbStorage", mongodb), "data", data));
		model.put("formOptions", options);
		model.put("id", om.readValue(data, Map.class).get("id"));
		return call("/bo/instance/save", model);
	}

	int count(String table, String where, Object arg) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where, Integer.class, arg);
	}

	/**
	 * Requires state 200, printing the whole response on failure, and returns data.resultId, the
	 * id of the saved main row.
	 */
	String id(Map<String, Object> saved) {
		assertEquals(200, saved.get("state"), String.valueOf(saved));
		return (String) ((Map<?, ?>) saved.get("data")).get("resultId");
	}

	@Test
	void createDataObject() throws Exception {
		// An empty data object has a key for each main attribute and a list under the sub code.
		// The vo variant fills the object from the given JSON.
		Map<String, Object> empty = data(call(post("/bo/instance/createDataObject").param("boCode", code).param("boVersion", "1")));
		assertTrue(empty.containsKey("name") && empty.get(sub) instanceof List);
		Map<String, Object> filled = data(call("/bo/instance/createDataObject/vo", Map.of("code", code, "version", 1, "data", "{\"name\":\"x\"}")));
		assertEquals("x", filled.get("name"));
	}

	@Test
	void saveReadUpdateRemove() throws Exception {
		// Inserts one main row and two sub rows, linked by PARENT_ID_.
		String id = id(save("{\"name\":\"a\",\"amount\":3,\"" + sub + "\":[{\"item\":\"i1\"},{\"item\":\"i2\"}]}", null));
		assertEquals(1, count("T_" + code.toUpperCase(), "ID_=?", id));
		assertEquals(2, count("T_" + sub.toUpperCase(), "PARENT_ID_=?", id));
		Map<String, Object> read = data(call(post("/bo/instance/getDataObject").param("saveMode", "table").param("bizId", id)
				.param("boCode", code).param("boVersion", "1")));
		assertEquals("a", read.get("name"));
		List<?> rows = (List<?>) read.get(sub);
		assertEquals(2, rows.size());
		// update: same id, changed name, one sub row kept and one dropped
		String again = om.writeValueAsString(Map.of("id", id, "name", "b", sub, List.of(rows.get(0))));
		Map<String, Object> updated = save(again, null);
		assertEquals(id, id(updated));
		assertEquals("update", ((Map<?, ?>) updated.get("data")).get("op"));
		assertEquals("b", jdbc.queryForObject("SELECT NAME_ FROM T_" + code.toUpperCase() + " WHERE ID_=?", String.class, id));
		assertEquals(1, count("T_" + sub.toUpperCase(), "PARENT_ID_=?", id));
		// extendMap filters sub rows by field value; item none matches no row, so the sub list
		// comes back empty.
		Map<String, Object> filtered = data(call("/bo/instance/getDataObject/vo", Map.of("saveMode", "table", "bizId", id, "boCode", code,
				"boVersion", 1, "extendMap", "{\"" + sub + "\":{\"item\":\"none\"}}")));
		assertEquals(0, ((List<?>) filtered.get(sub)).size());
		// removeDataObject deletes the main row together with its sub rows.
		assertEquals(200, call(post("/bo/instance/removeDataObject").param("saveMode", "table").param("boCode", code).param("boVersion", "1")
				.param("ids", id)).get("state"));
		assertEquals(0, count("T_" + code.toUpperCase(), "ID_=?", id));
		assertEquals(0, count("T_" + sub.toUpperCase(), "PARENT_ID_=?", id));
	}

	@Test
	void logicalDeleteMarksRowsAndSubRows() throws Exception {
		String id = id(save("{\"name\":\"l\",\"" + sub + "\":[{\"item\":\"i\"}]}", null));
		// The helper builds the statements that the service runs under the name removeLogic. Rows
		// stay in both tables and are marked IS_DELETED_='Y'.
		service.execute("removeLogic", null, helper.createRemoveDataObjectByLogicSql("all", code, 1, new String[] { id }, false), null);
		assertEquals(1, count("T_" + code.toUpperCase(), "IS_DELETED_='Y' AND ID_=?", id));
		assertEquals(1, count("T_" + sub.toUpperCase(), "IS_DELETED_='Y' AND PARENT_ID_=?", id));
	}

	@Test
	void updateLogRecordsOldAndNewData() throws Exception {
		// updateLog is set on the unwrapped target in case the autowired bean is a proxy. It is
		// reset afterwards because other tests share the bean.
		Object target = AopTestUtils.getTargetObject(service);
		ReflectionTestUtils.setField(target, "updateLog", true);
		try {
			String id = id(save("{\"name\":\"o\"}", null));
			id(save("{\"id\":\"" + id + "\",\"name\":\"p\"}", null));
			// An update logs both the old and the new row JSON, and the first save logs exactly
			// one add entry.
			Map<String, Object> log = jdbc.queryForMap("SELECT * FROM IBPS_BO_DATA_LOG WHERE DATA_ID_=? AND OP_='update'", id);
			assertTrue(((String) log.get("OLD_DATA_")).contains("\"o\"") && ((String) log.get("NEW_DATA_")).contains("\"p\""));
			assertEquals(1, count("IBPS_BO_DATA_LOG", "OP_='add' AND DATA_ID_=?", id));
		} finally {
			ReflectionTestUtils.setField(target, "updateLog", false);
		}
	}

	@Test
	void uploadRowsByCodeOrColumn() throws Exception {
		String id = id(save("{\"name\":\"up\"}", null));
		// The transaction service returns nested pairs, and the innermost second item holds the
		// models and SQL that executeUpload runs. Rows may name fields by column (NAME_) or by
		// attribute code (name), and a row with an existing id is updated rather than inserted.
		DataSqlVo vo = tx.createSaveUploadDataSqlByBo(helper.def(code, 1), "[{\"NAME_\":\"up1\"},{\"id\":\"" + id + "\",\"name\":\"up2\"}]")
				.getSecond().getSecond().getSecond();
		service.executeUpload(vo.getModels(), vo.getSqls());
		assertEquals(1, count("T_" + code.toUpperCase(), "NAME_=?", "up1"));
		assertEquals("up2", jdbc.queryForObject("SELECT NAME_ FROM T_" + code.toUpperCase() + " WHERE ID_=?", String.class, id));
	}

	@Test
	void uniqueFieldRefusesDuplicate() throws Exception {
		// uniqueFields makes name unique. Re-saving the same row with its own id passes, while a
		// new row with the same name is refused and nothing is inserted.
		String options = "{\"boCode\":\"" + code + "\",\"uniqueFields\":[\"name\"]}";
		String id = id(save("{\"name\":\"u1\"}", options));
		assertEquals(id, id(save("{\"id\":\"" + id + "\",\"name\":\"u1\"}", options)));
		Map<String, Object> dup = save("{\"name\":\"u1\"}", options);
		assertNotEquals(200, dup.get("state"));
		assertEquals(1, count("T_" + code.toUpperCase(), "NAME_=?", "u1"));
	}

	@Test
	void modelsUnderKey() throws Exception {
		// The model addresses sub rows by key, the sub code. putDataObjectModel adds item as a row
		// under that key and returns the new data, which the later calls read back.
		Map<String, Object> model = Map.of("boDef", Map.of("code", code, "subDefList", List.of(Map.of("code", sub))), "data", "{\"name\":\"m\"}",
				"key", sub, "item", Map.of("item", "p1"));
		@SuppressWarnings("unchecked")
		Map<String, Object> put = (Map<String, Object>) call("/bo/instance/putDataObjectModel", model).get("data");
		Map<String, Object> withRow = new HashMap<>(model);
		withRow.put("data", put.get("data"));
		// The returned map is turned back into JSON text by string replacement, which fits a
		// single flat string entry such as this one.
		assertEquals("{\"item\":\"p1\"}", data(call("/bo/instance/getDataObjectModel", withRow)).toString().replace("=", "\":\"")
				.replace("{", "{\"").replace("}", "\"}"));
		assertEquals(1, ((List<?>) call("/bo/instance/getDataObjectModels", withRow).get("data")).size());
		withRow.put("newData", "{\"name\":\"n\"}");
		// mergeDataObject merges newData into data, so name becomes n.
		assertEquals("n", data(call("/bo/instance/mergeDataObject", withRow)).get("name"));
		assertEquals("x", data(call("/bo/instance/createSubDataObjectModel", Map.of("code", sub, "data", "{\"item\":\"x\"}"))).get("item"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void mongodbStorageSyncsToTable() throws Exception {
		// mongodbStorage is switched on in the saved definition itself through saveVo, then
		// switched off in finally so that the other tests keep table storage.
		Map<String, Object> def = (Map<String, Object>) call(post("/bo/def/get").param("boDefId", defId)).get("data");
		def.put("mongodbStorage", true);
		assertEquals(200, call("/bo/def/saveVo", Map.of("boDefs", om.writeValueAsString(def), "saveType", "save")).get("state"));
		try {
			String id = id(save("{\"name\":\"g\",\"" + sub + "\":[{\"item\":\"gi\"}]}", null, true));
			String coll = "T_" + code.toUpperCase();
			// With MongoDB storage the row lands in a collection named like the table and also
			// appears in both SQL tables. The _SYNC collection is expected to be empty afterwards.
			assertNotNull(mongo.findById(id, Map.class, coll));
			assertEquals(1, count(coll, "ID_=?", id));
			assertEquals(1, count("T_" + sub.toUpperCase(), "PARENT_ID_=?", id));
			assertEquals(0, mongo.getCollection(coll + "_SYNC").countDocuments());
			assertEquals("g", data(call(post("/bo/instance/getDataObject").param("saveMode", "table").param("bizId", id)
					.param("boCode", code).param("boVersion", "1"))).get("name"));
		} finally {
			def.put("mongodbStorage", false);
			call("/bo/def/saveVo", Map.of("boDefs", om.writeValueAsString(def), "saveType", "save"));
		}
	}
}
