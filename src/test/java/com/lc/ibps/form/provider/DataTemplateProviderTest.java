/*
 * Integration tests for data template management under /data/template, mixing route calls with
 * direct repository and DataTemplateUtil calls. setUp creates three things under a per-test
 * prefix: a dataset over T_A6_CITY, a dialog template, and a valueSource list template. The list
 * template's column opens that dialog, and one of its two buttons is limited by rights. Tests then
 * check the saving rules, built output, queries, dialog references, copy, category, removal and
 * the zip round trip.
 */
package com.lc.ibps.form.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.RouteTestSupport;
import com.lc.ibps.form.data.persistence.entity.DataTemplatePo;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.form.utils.DataTemplateUtil;

/** Data template management, dialogs and zip export/import through the /data/template routes. */
class DataTemplateProviderTest extends RouteTestSupport {
	@Autowired
	DataTemplateRepository repo;
	/**
	 * u is the per-test prefix; ds, dlg and list are keys built from it, and dlgId and listId are
	 * the saved ids.
	 */
	String u, ds, dlg, list, dlgId, listId;

	JsonNode call(String route, String... kv) throws Exception {
		return run(post("/data/template/" + route), kv);
	}

	JsonNode body(String route, Object body) throws Exception {
		return json("/data/template/" + route, body);
	}

	/**
	 * Turns alternating key and value strings into the parameters list and requests the first page
	 * of up to 20 rows.
	 */
	JsonNode req(String route, String... kv) throws Exception {
		List<Object> ps = new java.util.ArrayList<>();
		for (int i = 0; i < kv.length; i += 2) {
			ps.add(Map.of("key", kv[i], "value", kv[i + 1]));
		}
		return body(route, Map.of("parameters", ps, "requestPage", Map.of("pageNo", 1, "limit", 20)));
	}

	JsonNode saveVo(String json) throws Exception {
		return body("saveVo", Map.of("data", json));
	}

	/**
	 * Builds template JSON with the list show type over the test dataset; attrs and tpls are
	 * inserted as raw JSON.
	 */
	String tpl(String key, String type, String attrs, String tpls) {
		return "{\"key\":\"" + key + "\",\"name\":\"N" + key + "\",\"type\":\"" + type + "\",\"showType\":\"list\",\"datasetKey\":\"" + ds
				+ "\",\"attrs\":" + attrs + ",\"templates\":" + tpls + "}";
	}

	@BeforeEach
	void setUp() throws Exception {
		u = "a6" + Long.toString(System.nanoTime(), 36);
		ds = u + "ds";
		dlg = u + "dlg";
		list = u + "list";
		dataset(ds, "城市", "T_A6_CITY");
		dlgId = saveVo(tpl(dlg, "dialog", "{}", "[{\"template_type\":\"list\",\"display_columns\":[{\"name\":\"NAME_\"}]}]")).at("/variables/id").asText();
		listId = saveVo(tpl(list, "valueSource", "{}", "[{\"template_type\":\"list\",\"display_columns\":[{\"name\":\"CODE_\",\"field_options\":{\"dialog\":\""
				+ dlg + "\"}}],\"buttons\":[{\"code\":\"add\"},{\"code\":\"hide\",\"rights\":[\"u9\"]}]}]")).at("/variables/id").asText();
	}

	@Test
	void saveAndRead() throws Exception {
		assertEquals(ds + "", jdbc.queryForObject("SELECT DATASET_KEY_ FROM IBPS_DATA_TEMPLATE WHERE ID_=?", String.class, listId));
		// saveVo refuses an existing key and names it in the cause. The save route instead answers
		// 0 for an existing key and 1 for a new one.
		JsonNode dup = saveVo(tpl(list, "dialog", "{}", "[]"));
		assertNotEquals(200, dup.get("state").asInt());
		assertTrue(dup.get("cause").asText().contains(list));
		assertEquals("0", call("save", "data", tpl(dlg, "dialog", "{}", "[]")).get("data").asText());
		assertEquals("1", call("save", "data", tpl(u + "old", "dialog", "{}", "[]")).get("data").asText());
		assertEquals("ID_", call("get", "dataTemplateId", listId).at("/data/unique").asText());
		JsonNode byKey = om.readTree(call("getByKey", "dataTemplateKey", list).get("data").asText());
		assertEquals(ds, byKey.at("/dataset/key").asText());
		// getByKey returns one of the two buttons, whereas getBuildDataById in buildData returns
		// both unless isRightsFilter is set.
		assertEquals(1, byKey.at("/templates/0/buttons").size());
		assertNotEquals(200, call("getByKey", "dataTemplateKey", u + "none").get("state").asInt());
		assertEquals(list, om.readTree(call("getById", "dataTemplateId", listId).get("data").asText()).get("key").asText());
		assertTrue(call("isKeyExists", "dataTemplateKey", list).get("data").asBoolean());
		// isKeyExists returns false when the key belongs to the given template id, so a template's
		// own key does not count as taken.
		assertFalse(call("isKeyExists", "dataTemplateKey", list, "dataTemplateId", listId).get("data").asBoolean());
		// dataTemplateKeys maps aliases to keys, and each alias's template comes back as a JSON
		// string under data.data.
		JsonNode several = call("getTemplateData", "dataTemplateKeys", "{\"a\":\"" + list + "\",\"b\":\"" + dlg + "\"}");
		assertEquals(dlg, om.readTree(several.at("/data/data/b").asText()).get("key").asText());
	}

	@Test
	void buildData() throws Exception {
		JsonNode all = om.readTree(call("getBuildDataById", "dataTemplateId", listId).get("data").asText());
		assertEquals(2, all.at("/templates/0/buttons").size());
		JsonNode rights = om.readTree(call("getBuildDataById", "dataTemplateId", listId, "isRightsFilter", "true").get("data").asText());
		assertEquals(1, rights.at("/templates/0/buttons").size());
		// A bo form row is inserted with ext in its attrs, and a template that names it by
		// form_key gets those attrs merged into its built data.
		jdbc.update("INSERT INTO IBPS_FORM_DEF (ID_,KEY_,NAME_,FORM_TYPE_,ATTRS_) VALUES (?,?,'F','bo','{\"ext\":\"x\"}')", u + "f", u + "f");
		saveVo(tpl(u + "f", "dialog", "{\"form_key\":\"" + u + "f\"}", "[]"));
		JsonNode merged = om.readTree(call("getBuildDataByKey", "dataTemplateKey", u + "f").get("data").asText());
		assertEquals("x", merged.at("/attrs/ext").asText());
		assertNotEquals(200, call("getBuildDataByKey", "dataTemplateKey", u + "none").get("state").asInt());
	}

	@Test
	void querySkipsAndBuildsInternal() throws Exception {
		JsonNode plain = req("query", "Q^KEY_^SL", u);
		assertEquals(2, plain.at("/data/pageResult/totalCount").asInt());
		// A plain query leaves templates null, adding showType list builds them, and an unknown
		// column in a Q^ filter makes the query fail.
		assertTrue(plain.at("/data/dataResult/0/templates").isNull());
		assertEquals(ds, plain.at("/data/dataResult/0/datasetPo/key").asText());
		JsonNode built = req("query", "Q^KEY_^SL", u, "showType", "list");
		assertTrue(built.at("/data/dataResult/0/templates").asText().contains("template_type"));
		assertNotEquals(200, req("query", "Q^NOPE_^S", "x").get("state").asInt());
		assertFalse(req("querySelectorData", "queryName", "N" + u).at("/data/0/templates").isNull());
		// buildInternal fills templates only between setBuildInternal and removeBuildInternal;
		// outside that window the po is left unchanged.
		List<DataTemplatePo> pos = List.of(new DataTemplatePo());
		pos.get(0).setId(listId);
		repo.buildInternal(pos);
		assertNull(pos.get(0).getTemplates());
		repo.setBuildInternal();
		repo.buildInternal(pos);
		repo.removeBuildInternal();
		assertTrue(pos.get(0).getTemplates().contains(dlg));
	}

	@Test
	void dialogsAndSelectors() throws Exception {
		// The selector vo resolves the list template's dialog reference into refs and carries the
		// dataset's table name.
		JsonNode vo = req("querySelectorDataByKey", "key", list).get("data");
		assertEquals(dlg, vo.at("/refs/0/key").asText());
		assertEquals("T_A6_CITY", vo.at("/datasetPo/tableName").asText());
		assertEquals(dlg, call("getSelectorDataByKey", "dataTemplateKey", list).at("/data/refs/0/key").asText());
		// Both templates' names start with N plus u. With cascade, only the dialog comes back;
		// with isSkipInternal, attrs are left null.
		JsonNode dialogs = req("querySelectorData", "queryName", "N" + u, "cascade", "true");
		assertEquals(1, dialogs.get("data").size());
		assertEquals(dlg, dialogs.at("/data/0/key").asText());
		JsonNode sources = req("querySelectorData", "type", "valueSource", "queryName", "N" + u, "isSkipInternal", "true");
		assertTrue(sources.at("/data/0/attrs").isNull());
		assertEquals(dlg, om.readTree(call("customDialog", "dataTemplateKey", dlg).get("data").asText()).get("key").asText());
		assertNotEquals(200, call("customDialog", "dataTemplateKey", u + "none").get("state").asInt());
	}

	@Test
	void copyCategoryRemove() throws Exception {
		// copy refuses an existing key, while a new key copies the templates text unchanged.
		assertNotEquals(200, body("copy", Map.of("id", listId, "key", dlg)).get("state").asInt());
		String id = body("copy", Map.of("id", listId, "key", u + "cp", "name", "copy")).at("/variables/id").asText();
		DataTemplatePo cp = repo.getByKey(u + "cp");
		assertEquals(id, cp.getId());
		assertEquals(repo.getByKey(list).getTemplates(), cp.getTemplates());
		// dataTemplateIds may be repeated as a parameter to update several templates at once.
		assertEquals(200, call("setCategory", "typeId", u, "dataTemplateIds", id, "dataTemplateIds", listId).get("state").asInt());
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM IBPS_DATA_TEMPLATE WHERE TYPE_ID_=?", Integer.class, u));
		call("remove", "dataTemplateIds", id);
		assertNull(repo.get(id));
	}

	@Test
	void exportImport() throws Exception {
		// After both templates and the dataset are deleted, importing the zip recreates them under
		// the given typeId, with the dataset's table name and the dialog reference restored.
		byte[] zip = mvc.perform(post("/data/template/exportTemplate").param("templateIds", listId, dlgId)).andReturn()
				.getResponse().getContentAsByteArray();
		assertTrue(zip.length > 0);
		call("remove", "dataTemplateIds", listId, "dataTemplateIds", dlgId);
		jdbc.update("DELETE FROM IBPS_DATASET WHERE KEY_=?", ds);
		MockMultipartFile file = new MockMultipartFile("file", "t.zip", "application/zip", zip);
		assertEquals(200, run(multipart("/data/template/importTemplate").file(file).param("typeId", u)).get("state").asInt());
		DataTemplatePo po = repo.getByKey(list);
		assertEquals(u, po.getTypeId());
		assertEquals("T_A6_CITY", po.getDatasetPo().getTableName());
		assertEquals(dlg, repo.getCascadeData(po).getRefs().get(0).getKey());
	}

	@Test
	void composeListBinding() throws Exception {
		// A composeList template with bind_template_key resolves through getDataPoMap to the bound
		// list template, while a plain dialog resolves to itself.
		saveVo(tpl(u + "c", "valueSource", "{}", "[{\"template_type\":\"list\"},{\"template_type\":\"composeList\",\"attrs\":{\"bind_template_key\":\"" + list + "\"}}]"));
		assertEquals(list, DataTemplateUtil.getDataPoMap(repo, repo.getByKey(u + "c"), u + "c").getKey());
		assertEquals(dlg, DataTemplateUtil.getDataPoMap(repo, repo.getByKey(dlg), dlg).getKey());
	}
}
