/*
 * Integration tests for the business-object definition routes under /bo/def, run through MockMvc
 * with helpers inherited from RouteTestSupport. setUp saves a fresh parent definition with one sub
 * definition, under codes unique to each run, and records both ids. Each test then calls routes
 * and checks the response's state, data, cause and variables fields, and sometimes reads the
 * database directly through jdbc. Several tests depend on call order, such as creating a new
 * version before generating tables or removing the sub before the parent.
 */
package com.lc.ibps.form.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.RouteTestSupport;

/** BO definitions through the /bo/def routes. */
class BoDefProviderTest extends RouteTestSupport {
	/**
	 * p and s are the parent and sub codes, and pid and sid their ids; setUp sets all four afresh
	 * before each test.
	 */
	String p, s, pid, sid;

	/**
	 * Posts form parameters, given as alternating key and value strings, to a /bo/def route and
	 * returns the parsed response body.
	 */
	JsonNode call(String route, String... kv) throws Exception {
		return run(post("/bo/def/" + route), kv);
	}

	/**
	 * Posts body as JSON to a /bo/def route.
	 */
	JsonNode body(String route, Object body) throws Exception {
		return json("/bo/def/" + route, body);
	}

	/**
	 * saveVo takes the definition as a JSON string in boDefs plus a saveType. The tests use save
	 * and newVersion, and an empty type, which is refused.
	 */
	JsonNode save(String json, String saveType) throws Exception {
		return body("saveVo", java.util.Map.of("boDefs", json, "saveType", saveType));
	}

	/**
	 * Builds definition JSON with three attributes: title (required, length 50), amount (number
	 * 10,2) and day (date). The given sub definitions are spliced into subDefList; pass an empty
	 * string for none.
	 */
	String def(String code, String subs) {
		return "{\"code\":\"" + code + "\",\"name\":\"N" + code + "\",\"attrList\":[{\"code\":\"title\",\"name\":\"标题\",\"attrLength\":50,\"isNull\":\"N\"},"
				+ "{\"code\":\"amount\",\"dataType\":\"number\",\"attrLength\":10,\"decimalLen\":2},{\"code\":\"day\",\"dataType\":\"date\"}],\"subDefList\":[" + subs + "]}";
	}

	@BeforeEach
	void setUp() throws Exception {
		// A base-36 nanoTime suffix keeps codes from clashing with definitions saved by earlier
		// tests or runs.
		String u = Long.toString(System.nanoTime(), 36);
		p = "a3p" + u;
		s = "a3s" + u;
		JsonNode r = save(def(p, "{\"code\":\"" + s + "\",\"name\":\"sub\",\"attrList\":[{\"code\":\"item\"}]}"), "save");
		assertEquals(200, r.get("state").asInt(), r.toString());
		pid = r.at("/variables/bodefId").asText();
		// The save response returns only the parent id, so the sub id is looked up by its code.
		sid = call("getByCode", "boCode", s).at("/data/id").asText();
	}

	/**
	 * Reads a column's SQL data type from information_schema for the current schema, using the
	 * MySQL DATABASE() function.
	 */
	String type(String table, String col) {
		return jdbc.queryForObject("SELECT DATA_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?", String.class, table, col);
	}

	@Test
	void lookUps() throws Exception {
		// Generated tables are named with this prefix followed by the upper-cased code, as the
		// tblName check below confirms.
		assertEquals("T_", call("getTableProfix").get("data").asText());
		JsonNode d = call("get", "boDefId", pid).get("data");
		assertEquals(p, d.get("code").asText());
		assertEquals(3, d.get("attrList").size());
		assertEquals(s, d.at("/subDefList/0/code").asText());
		assertEquals("T_" + p.toUpperCase(), d.get("tblName").asText());
		// The first save creates version 1, so the code plus version 1 resolves to the same id.
		assertEquals(pid, call("getByCodeVersion", "boCode", p, "boVersion", "1").at("/data/id").asText());
		assertFalse(call("getJson", "boDefId", pid).at("/data/dsName").isNull());
		// manage returns the definition serialised as a JSON string inside data, hence the second
		// parse.
		assertEquals(p, om.readTree(call("manage", "boDefId", pid).get("data").asText()).get("code").asText());
		assertFalse(call("isNew", "boDefId", pid).get("data").asBoolean());
		assertEquals(2, call("queryBoDefByIds", "boDefIds", pid + "," + sid).get("data").size());
		assertTrue(call("getByCode", "boCode", "nothing" + p).get("data").isNull());
	}

	@Test
	void checks() throws Exception {
		// With no id, the existing code p checks as false; with its own id it checks as true. The
		// vo variant maps each code to a flag: true for the existing p and false for an unused
		// one.
		assertFalse(call("checkCode", "boDefId", "", "boCode", p, "isMain", "Y").get("data").asBoolean());
		assertTrue(call("checkCode", "boDefId", pid, "boCode", p, "isMain", "Y").get("data").asBoolean());
		JsonNode m = body("checkCode/vo", java.util.Map.of("codes", java.util.Map.of(p, "", "free" + p, ""))).get("data");
		assertTrue(m.get(p).asBoolean());
		assertFalse(m.get("free" + p).asBoolean());
		// checkAttrCode receives an attribute id under the boDefId parameter. An existing
		// attribute id yields false and an unknown one yields true.
		String attrId = call("get", "boDefId", pid).at("/data/attrList/0/id").asText();
		assertFalse(call("checkAttrCode", "boDefId", attrId).get("data").asBoolean());
		assertTrue(call("checkAttrCode", "boDefId", "none").get("data").asBoolean());
	}

	@Test
	void saveRules() throws Exception {
		// An empty saveType is refused with state 620000 and a fixed cause. A duplicate code and a
		// code containing a hyphen are refused with causes that are checked by substring.
		JsonNode r = save(def(p + "x", ""), "");
		assertEquals(620000, r.get("state").asInt());
		assertEquals("业务对象保存类型为空", r.get("cause").asText());
		assertTrue(save(def(p, ""), "save").get("cause").asText().contains("已存在"));
		assertTrue(save(def("bad-code", ""), "save").get("cause").asText().contains("不合法"));
		// getJsonByTblVo echoes the parsed definition without saving it, which the getByCode
		// lookup that follows confirms.
		JsonNode b = body("getJsonByTblVo", java.util.Map.of("boDefs", def(p + "y", "")));
		assertEquals(p + "y", b.at("/data/code").asText());
		assertTrue(call("getByCode", "boCode", p + "y").get("data").isNull());
	}

	@Test
	void versions() throws Exception {
		// Saving the current JSON with newVersion creates version 2, which is not main. getByCode
		// therefore keeps returning the version 1 id until setMainVersion switches it.
		JsonNode r = save(call("getJson", "boDefId", pid).get("data").toString(), "newVersion");
		String v2 = r.at("/variables/bodefId").asText();
		JsonNode d = call("get", "boDefId", v2).get("data");
		assertEquals(2, d.get("version").asInt());
		assertEquals("N", d.get("isMain").asText());
		assertEquals(pid, call("getByCode", "boCode", p).at("/data/id").asText());
		// Filter keys take the form Q^column^operator. query groups both versions into one row
		// whose versionCount is 2, while queryByCode lists each version as its own row.
		JsonNode q = body("query", java.util.Map.of("parameters", java.util.List.of(java.util.Map.of("key", "Q^CODE_^S", "value", p))));
		assertEquals(1, q.at("/data/dataResult").size(), q.toString());
		assertEquals(2, q.at("/data/dataResult/0/versionCount").asInt());
		assertEquals(2, body("queryByCode", java.util.Map.of("parameters", java.util.List.of(java.util.Map.of("key", "code", "value", p)))).at("/data/dataResult").size());
		assertEquals(200, call("setMainVersion", "boDefId", v2).get("state").asInt());
		assertEquals(v2, call("getByCode", "boCode", p).at("/data/id").asText());
		assertEquals("N", call("get", "boDefId", pid).at("/data/isMain").asText());
		// version view: the main version is refused, another version may go
		assertEquals(300, call("remove", "boDefIds", v2, "rmType", "version").get("state").asInt());
		// pid, no longer main, is refused too, with the cause checked for a fixed substring. A new
		// version of the sub, which has no children, is then created and removed successfully.
		assertTrue(call("remove", "boDefIds", pid, "rmType", "version").get("cause").asText().contains("存在子对象"));
		String s2 = save(call("getJson", "boDefId", sid).get("data").toString(), "newVersion").at("/variables/bodefId").asText();
		assertEquals(200, call("remove", "boDefIds", s2, "rmType", "version").get("state").asInt());
		assertTrue(call("get", "boDefId", s2).get("data").isNull());
	}

	@Test
	void relations() throws Exception {
		// findBoDefBySid lists the parents of a sub and findBoDefByPid the subs of a parent.
		// queryBoDef with type up from the parent also returns the sub first.
		assertEquals(pid, call("findBoDefBySid", "boDefId", sid).at("/data/0/id").asText());
		assertEquals(sid, call("findBoDefByPid", "boDefId", pid).at("/data/0/id").asText());
		JsonNode q = body("queryBoDef", java.util.Map.of("parameters", java.util.List.of(java.util.Map.of("key", "boDefId", "value", pid), java.util.Map.of("key", "type", "value", "up")),
				"requestPage", java.util.Map.of("pageNo", 1, "limit", 10)));
		assertEquals(sid, q.at("/data/dataResult/0/id").asText(), q.toString());
		// For the parent code, getBoTree returns the parent and its sub, with the sub second and
		// parentId set to pid; without a code it returns an empty list.
		JsonNode t = call("getBoTree", "code", p).get("data");
		assertEquals(2, t.size());
		assertEquals(pid, t.get(1).get("parentId").asText());
		assertEquals(0, call("getBoTree").get("data").size());
	}

	@Test
	void tables() throws Exception {
		String pt = "T_" + p.toUpperCase(), st = "T_" + s.toUpperCase();
		// isNew is false for pid before any table exists (see lookUps). Once genBOTable has run
		// for pid, isNew is true for both pid and this second version.
		String v2 = save(call("getJson", "boDefId", pid).get("data").toString(), "newVersion").at("/variables/bodefId").asText();
		assertEquals(200, call("genBOTable", "boDefId", pid).get("state").asInt());
		assertTrue(call("isNew", "boDefId", v2).get("data").asBoolean());
		// Field names are the upper-cased attribute code plus an underscore, so amount becomes
		// AMOUNT_.
		assertEquals("AMOUNT_", call("getJsonByTbl", "boDefs", "{\"code\":\"" + p + "\",\"name\":\"x\"}").at("/data/attrList/1/fieldName").asText());
		// Attribute types map to column types: the default string becomes varchar, number becomes
		// decimal and date becomes datetime. The sub table also gets a varchar PARENT_ID_ column.
		assertEquals("varchar", type(pt, "TITLE_"));
		assertEquals("decimal", type(pt, "AMOUNT_"));
		assertEquals("datetime", type(pt, "DAY_"));
		assertEquals("varchar", type(st, "PARENT_ID_"));
		assertTrue(call("isNew", "boDefId", pid).get("data").asBoolean());
		// A second genBOTable call is refused because the table now exists, and the cause names
		// the table.
		assertTrue(call("genBOTable", "boDefId", pid).get("cause").asText().contains(pt));
		JsonNode tb = call("getTable", "tableName", pt).get("data");
		// The table reports four columns for the three attributes, and column index 3 carries the
		// datetime format string.
		assertEquals(4, tb.get("columns").size());
		assertEquals("yyyy-MM-dd HH:mm:ss", tb.at("/columns/3/format").asText());
		// queryTable matches the upper-cased code without the T_ prefix and returns the full table
		// name.
		assertEquals(pt, call("queryTable", "tableName", p.toUpperCase()).at("/data/dataResult/0/name").asText());
		JsonNode q = body("queryTable/vo", java.util.Map.of("parameters", java.util.List.of(java.util.Map.of("key", "tableName", "value", p)), "requestPage", java.util.Map.of("pageNo", 1, "limit", 5)));
		assertEquals(1, q.at("/data/pageResult/totalCount").asInt(), q.toString());
		// A column added directly to the table is pulled in by syncBoTable: NOTE_TEXT_ becomes the
		// attribute noteText, appended at index 3.
		jdbc.execute("ALTER TABLE " + pt + " ADD COLUMN NOTE_TEXT_ LONGTEXT");
		assertEquals(200, call("syncBoTable", "boDefId", pid).get("state").asInt());
		assertEquals("noteText", call("get", "boDefId", pid).at("/data/attrList/3/code").asText());
		// findDatasource lists datasources with the password field null in the response.
		JsonNode ds = body("findDatasource", java.util.Map.of()).get("data");
		assertEquals("actived", ds.at("/0/status").asText());
		assertTrue(ds.get(0).get("password").isNull());
		// Removing with clean=true also drops the tables. The sub goes first, because removing a
		// parent that still has a sub is refused (see deleteRefusals).
		assertEquals(200, call("remove", "boDefIds", sid, "clean", "true").get("state").asInt());
		assertEquals(200, call("remove", "boDefIds", pid, "clean", "true").get("state").asInt());
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME IN (?,?)", Integer.class, pt, st));
	}

	@Test
	void deleteRefusals() throws Exception {
		// Removing the parent while its sub exists is refused with state 300. The cause names the
		// sub, and canDeleteBoIds is left empty.
		JsonNode r = call("remove", "boDefIds", pid);
		assertEquals(300, r.get("state").asInt());
		assertTrue(r.get("cause").asText().contains(s), r.toString());
		assertEquals("", r.at("/variables/canDeleteBoIds").asText());
		String key = "f" + p;
		// A form definition and its form-to-BO link are inserted directly, binding the form to the
		// parent. That binding also blocks removing the sub, and the form key appears in the
		// cause. The rows are deleted again before the removal succeeds.
		jdbc.update("INSERT INTO IBPS_FORM_DEF (ID_,KEY_,NAME_,ATTRS_) VALUES (?,?,?,?)", key, key, "表单" + p, "{\"x\":1}");
		jdbc.update("INSERT INTO IBPS_FORM_BO (ID_,FORM_KEY_,BO_ID_) VALUES (?,?,?)", key, key, pid);
		assertEquals(pid, call("getByFormKey", "formKey", key).at("/data/id").asText());
		assertEquals(620000, call("getByFormKey", "formKey", "no" + key).get("state").asInt());
		r = call("remove", "boDefIds", sid);
		assertEquals(300, r.get("state").asInt());
		assertTrue(r.get("cause").asText().contains(key));
		jdbc.update("DELETE FROM IBPS_FORM_BO WHERE ID_=?", key);
		jdbc.update("DELETE FROM IBPS_FORM_DEF WHERE ID_=?", key);
		r = call("remove", "boDefIds", sid);
		assertEquals(200, r.get("state").asInt());
		// The successful removal still returns a warning naming the parent's name, N followed by
		// the parent code, as built by def.
		assertTrue(r.at("/variables/warning").asText().contains("N" + p));
		assertEquals(200, call("remove", "boDefIds", pid).get("state").asInt());
		assertTrue(call("get", "boDefId", pid).get("data").isNull());
	}

	@Test
	void copyCategoryRelation() throws Exception {
		// With cascade=true the sub is copied too, under the new code joined to the old sub code
		// by an underscore, and attributes get new ids. Without cascade the copy keeps pointing at
		// the original sub id.
		assertEquals(200, call("copy", "boDefId", pid, "boCode", p + "c", "defName", "copy", "cascade", "true").get("state").asInt());
		JsonNode c = call("getByCode", "boCode", p + "c").get("data");
		assertEquals(p + "c_" + s, c.at("/subDefList/0/code").asText());
		assertNotEquals(c.at("/attrList/0/id").asText(), call("get", "boDefId", pid).at("/data/attrList/0/id").asText());
		call("copy", "boDefId", pid, "boCode", p + "d", "defName", "copy2");
		assertEquals(sid, call("getByCode", "boCode", p + "d").at("/data/subDefList/0/id").asText());
		// setCategory takes comma-separated ids and sets typeId on each of them.
		assertEquals(200, call("setCategory", "typeId", "cat1", "boDefIds", pid + "," + sid).get("state").asInt());
		assertEquals("cat1", call("get", "boDefId", sid).at("/data/typeId").asText());
		// a new main version of the sub: keepRelation points the parent at it
		String s2 = save(call("getJson", "boDefId", sid).get("data").toString(), "newVersion").at("/variables/bodefId").asText();
		call("setMainVersion", "boDefId", s2);
		assertEquals(200, call("keepRelation", "boDefIds", pid).get("state").asInt());
		assertEquals(s2, call("get", "boDefId", pid).at("/data/subDefList/0/id").asText());
	}

	@Test
	void exportImport() throws Exception {
		// Exports both versions with v2 as main. After the sub and the parent are removed, import
		// recreates the definition at version 2 under typeId t9, with exactly one main row for the
		// code.
		String v2 = save(call("getJson", "boDefId", pid).get("data").toString(), "newVersion").at("/variables/bodefId").asText();
		call("setMainVersion", "boDefId", v2);
		// exportBo answers with raw bytes, so the response is read directly rather than through
		// run; the size check only shows that a non-trivial zip was produced.
		byte[] zip = mvc.perform(post("/bo/def/exportBo").param("boDefIds", pid + "," + v2)).andReturn().getResponse().getContentAsByteArray();
		assertTrue(zip.length > 100);
		call("remove", "boDefIds", sid);
		call("remove", "boDefIds", pid);
		assertTrue(call("getByCode", "boCode", p).get("data").isNull());
		JsonNode r = run(multipart("/bo/def/importBo").file(new MockMultipartFile("file", "bo.zip", "application/zip", zip)), "typeId", "t9");
		assertEquals(200, r.get("state").asInt(), r.toString());
		JsonNode d = call("getByCode", "boCode", p).get("data");
		assertEquals("t9", d.get("typeId").asText());
		assertEquals(s, d.at("/subDefList/0/code").asText());
		assertEquals(3, d.get("attrList").size());
		assertEquals(2, d.get("version").asInt());
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_BO_DEF WHERE CODE_=? AND IS_MAIN_='Y'", Integer.class, p));
	}
}
