/*
 * Integration tests for writing BO rows through the form and data-template routes. setUp creates a
 * BO with name, amount and remark attributes through saveBo, plus a default form whose name must
 * be unique and a combination form. It also links the default form to the BO, makes a dataset over
 * the BO table and adds a list template that opens the default form and carries an append button.
 * Tests call the routes through the support methods json() and run(), then check the BO table and
 * IBPS_COMMON_LOG directly with jdbc.
 */
package com.lc.ibps.form.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.RouteTestSupport;

/** Writing BO data through a template's form. */
class DataTemplateWriteTest extends RouteTestSupport {
	String u, bo, tbl, form, tpl;

	@BeforeEach
	void setUp() throws Exception {
		// A base-36 nanoTime gives each test its own BO code, and from it the table, form and
		// template names.
		u = Long.toString(System.nanoTime(), 36);
		bo = "a8" + u;
		tbl = "T_" + bo.toUpperCase();
		form = "f" + bo;
		tpl = "t" + bo;
		// name is required (isNull N) and at most 64 characters, and amount is numeric; the
		// dataTrans test checks both limits.
		String def = "{\"code\":\"" + bo + "\",\"name\":\"A8\",\"attrList\":[{\"code\":\"name\",\"name\":\"名称\",\"attrLength\":64,\"isNull\":\"N\"},"
				+ "{\"code\":\"amount\",\"name\":\"数量\",\"dataType\":\"number\",\"attrLength\":10},{\"code\":\"remark\",\"name\":\"备注\",\"attrLength\":200}]}";
		// The tests query tbl for NAME_, AMOUNT_, REMARK_ and IS_DELETED_, so they need saveBo to
		// have built that table from def.
		String id = saveBo(def, true);
		// uniqueFields on name makes a second save with the same name fail.
		jdbc.update("INSERT INTO IBPS_FORM_DEF (ID_,KEY_,NAME_,FORM_TYPE_,ATTRS_) VALUES (?,?,?,?,?)", form, form, "表单", "default", "{\"uniqueFields\":[\"name\"]}");
		// This combination-type form is what the save and remove tests expect to be refused.
		jdbc.update("INSERT INTO IBPS_FORM_DEF (ID_,KEY_,NAME_,FORM_TYPE_) VALUES (?,?,?,?)", "c" + form, "c" + form, "组合", "combination");
		jdbc.update("INSERT INTO IBPS_FORM_BO (ID_,FORM_KEY_,BO_ID_,BO_CODE_) VALUES (?,?,?,?)", form, form, id, bo);
		// The dataset uses the template key tpl as its key and reads tbl.
		dataset(tpl, "ds", tbl);
		// The append button app fills name from the row's NAME_ and builds remark from the request
		// parameter src and the current user id. It fills amount from X, which no test row
		// carries.
		String button = "{\"code\":\"app\",\"button_type\":\"append\",\"boId\":\"" + bo + "\",\"mappingFields\":[{\"code\":\"name\",\"mapType\":\"field\",\"mapKey\":\"NAME_\",\"mapName\":\"名称\"},"
				+ "{\"code\":\"remark\",\"mapType\":\"params\",\"expr\":\"{{params:src}}-{{sys:currentUserId}}\"},{\"code\":\"amount\",\"mapType\":\"field\",\"mapKey\":\"X\"}]}";
		// ATTRS_ binds the template to the default form and DIALOGS_ holds the button. The column
		// labels 名称 and 数量 are the headers the dataTrans test sends.
		jdbc.update("INSERT INTO IBPS_DATA_TEMPLATE (ID_,KEY_,NAME_,TYPE_,SHOW_TYPE_,DATASET_KEY_,UNIQUE_,ATTRS_,DIALOGS_,TEMPLATES_) VALUES (?,?,?,?,?,?,?,?,?,?)",
				tpl, tpl, "模板", "dataTemplate", "list", tpl, "ID_", "{\"form_key\":\"" + form + "\"}", "{\"buttons\":{\"dialog_buttons\":[" + button + "]}}",
				"[{\"template_type\":\"list\",\"display_columns\":[{\"name\":\"NAME_\",\"label\":\"名称\"},{\"name\":\"AMOUNT_\",\"label\":\"数量\"}]}]");
	}

	/**
	 * Map.of throws on null values, so without a pk the key is left out rather than passed as
	 * null.
	 */
	JsonNode saveForm(String formKey, String pk, String data) throws Exception {
		return json("/data/template/saveFormDataVo", pk == null ? Map.of("formKey", formKey, "boCode", bo, "data", data)
				: Map.of("formKey", formKey, "boCode", bo, "pk", pk, "data", data));
	}

	Map<String, Object> row(String id) {
		// queryForMap throws when no row has this id, so a missing row fails the test.
		return jdbc.queryForMap("SELECT * FROM " + tbl + " WHERE ID_=?", id);
	}

	int count() {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + tbl, Integer.class);
	}

	@Test
	void saveFormDataAddsUpdatesAndLogs() throws Exception {
		// The add returns the new id in variables.id, and the update sends only amount.
		String id = saveForm(form, null, "{\"name\":\"张三\",\"amount\":5}").at("/variables/id").asText();
		assertEquals(200, saveForm(form, id, "{\"amount\":7}").get("state").asInt());
		// NAME_ keeps its value through an update that omitted it.
		assertEquals("张三", row(id).get("NAME_"));
		assertEquals(7, ((Number) row(id).get("AMOUNT_")).intValue());
		// OP_ breaks a tie when both entries share a CREATE_TIME_, and create sorts before update.
		assertEquals(List.of("create", "update"), jdbc.queryForList("SELECT OP_ FROM IBPS_COMMON_LOG WHERE BIZ_KEY_=? ORDER BY CREATE_TIME_,OP_", String.class, id));
	}

	@Test
	void saveFormDataRefusesDuplicateAndCombination() throws Exception {
		saveForm(form, null, "{\"name\":\"甲\"}");
		// The same name a second time breaks the uniqueFields rule.
		assertNotEquals(200, saveForm(form, null, "{\"name\":\"甲\"}").get("state").asInt());
		assertTrue(saveForm("c" + form, null, "{\"name\":\"乙\"}").get("cause").asText().contains("组合"));
		// Only the first save wrote a row.
		assertEquals(1, count());
	}

	@Test
	void removeFormData() throws Exception {
		String a = saveForm(form, null, "{\"name\":\"a\"}").at("/variables/id").asText();
		String b = saveForm(form, null, "{\"name\":\"b\"}").at("/variables/id").asText();
		// The form-encoded route takes one id; the /vo route below takes a JSON list.
		assertEquals(200, run(post("/data/template/removeFormData").param("formKey", form).param("ids", a)).get("state").asInt());
		assertEquals(200, json("/data/template/removeFormData/vo", Map.of("formKey", form, "ids", List.of(b))).get("state").asInt());
		assertEquals(0, count());
		assertNotEquals(200, json("/data/template/removeFormData/vo", Map.of("formKey", "c" + form, "ids", List.of(b))).get("state").asInt());
	}

	@Test
	void removeFormDataByLogicMarksRow() throws Exception {
		String a = saveForm(form, null, "{\"name\":\"a\"}").at("/variables/id").asText();
		assertEquals(200, json("/data/template/removeFormDataByLogic", Map.of("formKey", form, "ids", List.of(a))).get("state").asInt());
		// Logical removal keeps the row and sets IS_DELETED_ to Y.
		assertEquals("Y", row(a).get("IS_DELETED_"));
	}

	@Test
	void saveDataVoUpdatesOneField() throws Exception {
		String id = saveForm(form, null, "{\"name\":\"a\"}").at("/variables/id").asText();
		// saveDataVo takes column names such as REMARK_, not attribute codes.
		assertEquals(200, json("/data/template/saveDataVo", Map.of("dataTemplateKey", tpl, "pk", id, "data", "{\"REMARK_\":\"改\"}")).get("state").asInt());
		assertEquals("改", row(id).get("REMARK_"));
		// A column the table lacks makes the call fail.
		assertNotEquals(200, json("/data/template/saveDataVo", Map.of("dataTemplateKey", tpl, "pk", id, "data", "{\"NOPE\":1}")).get("state").asInt());
	}

	@Test
	void uploadReadsRows() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			var s = wb.createSheet();
			s.createRow(0).createCell(0).setCellValue("名称");
			s.getRow(0).createCell(1).setCellValue("数量");
			s.createRow(1).createCell(0).setCellValue("王五");
			// A numeric cell, which the response returns as the text 3.
			s.getRow(1).createCell(1).setCellValue(3);
			wb.write(bos);
		}
		JsonNode r = run(multipart("/data/template/upload").file(new MockMultipartFile("file", "a.xlsx", null, bos.toByteArray())));
		// Both rows come back, header row included, as lists of cell text.
		assertEquals("[[\"名称\",\"数量\"],[\"王五\",\"3\"]]", r.get("data").toString());
	}

	@Test
	void dataTransImportsValidRowsAndReportsInvalid() throws Exception {
		// The headers are the template's column labels, and other matches no column. 赵六 with an
		// empty amount is still imported, so 2 rows result.
		JsonNode r = json("/data/template/dataTrans", Map.of("dataTemplateKey", tpl, "data", "[[\"名称\",\"数量\",\"other\"],[\"王五\",\"3\",\"x\"],[\"赵六\",\"\",\"\"]]"));
		assertEquals(200, r.get("state").asInt());
		assertEquals(2, count());
		assertEquals(3, jdbc.queryForObject("SELECT AMOUNT_ FROM " + tbl + " WHERE NAME_='王五'", Integer.class));
		// data is a JSON string, so it is parsed again; the single row has an empty required name
		// and x under the numeric AMOUNT_, giving 2 errors.
		JsonNode bad = om.readTree(json("/data/template/dataTrans", Map.of("dataTemplateKey", tpl, "data", "[[\"名称\",\"AMOUNT_\"],[\"\",\"x\"]]")).get("data").asText());
		assertEquals(2, bad.get("errors").size());
		// Without a 名称 column, the required name is reported (必填).
		assertTrue(json("/data/template/dataTrans", Map.of("dataTemplateKey", tpl, "data", "[[\"数量\"],[\"1\"]]")).get("data").asText().contains("必填"));
		// 65 characters exceed name's attrLength of 64, and the whole call fails.
		assertNotEquals(200, json("/data/template/dataTrans", Map.of("dataTemplateKey", tpl, "data", "[[\"名称\"],[\"" + "x".repeat(65) + "\"]]")).get("state").asInt());
		// None of the failing calls added a row.
		assertEquals(2, count());
	}

	@Test
	void saveUploadVoAmountsAndRefusals() throws Exception {
		JsonNode r = json("/data/template/saveUploadVo", Map.of("formKey", form, "data", "[{\"name\":\"a\"},{\"name\":\"b\"}]"));
		// amount counts the saved rows: 2 here and 0 for an empty array.
		assertEquals(2, r.at("/variables/amount").asInt());
		assertEquals(0, json("/data/template/saveUploadVo", Map.of("formKey", form, "data", "[]")).at("/variables/amount").asInt());
		// Without formKey the call is refused.
		assertNotEquals(200, json("/data/template/saveUploadVo", Map.of("data", "[{\"name\":\"c\"}]")).get("state").asInt());
		assertEquals(2, count());
	}

	@Test
	void supplementThroughTemplateButtonMapsRows() throws Exception {
		// The expected REMARK_ 弹窗-1 is the src parameter and the current user id 1, joined by the
		// hyphen in the button's expression.
		JsonNode r = json("/data/template/saveSupplementDataVO", Map.of("dataTemplateKey", tpl, "buttonType", "append", "code", "app",
				"data", List.of(Map.of("NAME_", "钱七", "ID_", "z")), "params", Map.of("src", "弹窗")));
		assertEquals(200, r.get("state").asInt(), r.toString());
		// queryForMap over the whole table fails unless exactly one row exists, so this also
		// checks that a single row was inserted.
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM " + tbl);
		assertEquals("钱七", row.get("NAME_"));
		assertEquals("弹窗-1", row.get("REMARK_"));
		// An unknown button code and, below, an empty data list are both refused.
		assertNotEquals(200, json("/data/template/saveSupplementDataVO", Map.of("dataTemplateKey", tpl, "buttonType", "append", "code", "x", "data", List.of(Map.of("NAME_", "a")))).get("state").asInt());
		assertNotEquals(200, json("/data/template/saveSupplementDataVO", Map.of("dataTemplateKey", tpl, "buttonType", "append", "code", "app", "data", List.of())).get("state").asInt());
	}

	@Test
	void supplementWithButtonJson() throws Exception {
		// The button is passed as JSON instead of being read from a template, and remark takes
		// spring.application.name from the properties.
		String button = "{\"boId\":\"" + bo + "\",\"mappingFields\":[{\"code\":\"name\",\"mapType\":\"field\",\"mapKey\":\"n\",\"mapName\":\"n\"},{\"code\":\"remark\",\"mapType\":\"props\",\"expr\":\"{{props:spring.application.name}}\"}]}";
		assertEquals(200, json("/data/template/saveSupplementData", Map.of("appendButtonData", button, "data", List.of(Map.of("n", "a"), Map.of("n", "b")))).get("state").asInt());
		// Each of the two input rows gets the application name ibps-form-provider.
		assertEquals(List.of("ibps-form-provider", "ibps-form-provider"), jdbc.queryForList("SELECT REMARK_ FROM " + tbl, String.class));
	}
}
