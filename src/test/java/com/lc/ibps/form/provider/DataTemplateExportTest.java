/*
 * Integration tests for exporting a data template's rows to Excel through the /data/template
 * export routes. Each test creates a fresh two-row table, a dataset over it and a list template
 * with two display columns, and prebuilds the request body from the template's response data.
 * Export records in IBPS_FORM_DATA_EXPORT_REC are checked by their status sequence. Settings are
 * changed per test by pushing a property source named a8 to the front of the environment, and
 * tearDown removes it along with the template's export records.
 */
package com.lc.ibps.form.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lc.ibps.RouteTestSupport;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.form.data.helper.JacksonDataTemplateBuilder;
import com.lc.ibps.form.data.repository.DataTemplateRepository;
import com.lc.ibps.socket.utils.SocketMessageUtil;

/** Export of a template's rows to Excel. */
class DataTemplateExportTest extends RouteTestSupport {
	@Autowired
	ConfigurableEnvironment env;
	@Autowired
	DataTemplateRepository repo;
	@Autowired
	DataTemplateProvider provider;
	@Autowired
	DisruptorEngine disruptor;
	/**
	 * tpl is the per-test key used for the table, the dataset and the template; req is the JSON
	 * body that call sends, and some tests edit it.
	 */
	String tpl, req;

	@BeforeEach
	void setUp() throws Exception {
		tpl = "a8x" + Long.toString(System.nanoTime(), 36);
		jdbc.execute("CREATE TABLE T_" + tpl + " (ID_ VARCHAR(64) PRIMARY KEY, NAME_ VARCHAR(64), AMOUNT_ INT)");
		jdbc.update("INSERT INTO T_" + tpl + " VALUES ('1','甲',1),('2','乙',2)");
		dataset(tpl, "ds", "T_" + tpl);
		jdbc.update("INSERT INTO IBPS_DATA_TEMPLATE (ID_,KEY_,NAME_,TYPE_,SHOW_TYPE_,DATASET_KEY_,UNIQUE_,TEMPLATES_) VALUES (?,?,?,?,?,?,?,?)", tpl, tpl, "导出", "dataTemplate",
				"list", tpl, "ID_", "[{\"template_type\":\"list\",\"display_columns\":[{\"name\":\"NAME_\",\"label\":\"名称\"},{\"name\":\"AMOUNT_\",\"label\":\"数量\"}]}]");
		String rd = om.writeValueAsString(JacksonDataTemplateBuilder.buildResponseData(repo.getByKey(tpl)));
		// The body carries the built template under response_data plus action all.
		// exportDataKeepsRequestFilters relies on the body ending in ]} so that it can append a
		// filter.
		req = om.writeValueAsString(Map.of("parameters", List.of(Map.of("key", "response_data", "value", rd), Map.of("key", "action", "value", "all"))));
	}

	@AfterEach
	void tearDown() {
		props();
		jdbc.update("DELETE FROM IBPS_FORM_DATA_EXPORT_REC WHERE DATA_TEMPLATE_KEY_=?", tpl);
	}

	void props() {
		env.getPropertySources().remove("a8");
	}

	/**
	 * Putting the source first makes its value win over every other source; props removes it
	 * again.
	 */
	void set(String k, String v) {
		env.getPropertySources().addFirst(new MapPropertySource("a8", Map.of(k, v)));
	}

	MockHttpServletResponse call(String route) throws Exception {
		return mvc.perform(post("/data/template/" + route).contentType(MediaType.APPLICATION_JSON).content(req)).andReturn().getResponse();
	}

	/**
	 * Flattens the first sheet, row by row, into display strings, so the headers come first and
	 * each row's cells follow.
	 */
	List<String> cells(byte[] xlsx) throws Exception {
		List<String> l = new ArrayList<>();
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
			for (Row r : wb.getSheetAt(0)) {
				r.forEach(c -> l.add(new DataFormatter().formatCellValue(c)));
			}
		}
		return l;
	}

	List<String> status() {
		return jdbc.queryForList("SELECT STATUS_ FROM IBPS_FORM_DATA_EXPORT_REC WHERE DATA_TEMPLATE_KEY_=? ORDER BY CREATE_TIME_", String.class, tpl);
	}

	/** Waits until no export record of the template is waiting or running (one read of the statuses per check). */
	void awaitExports() throws InterruptedException {
		// Polls up to 50 times, 200 ms apart (about ten seconds), then returns either way; the
		// status assertions that follow show whether the exports ended.
		for (int i = 0; i < 50; i++) {
			List<String> s = status();
			if (!s.contains("running") && !s.contains("waiting")) {
				return;
			}
			Thread.sleep(200);
		}
	}

	@Test
	void exportDataDownloadsRows() throws Exception {
		assertEquals(List.of("名称", "数量", "甲", "1", "乙", "2"), cells(call("exportData").getContentAsByteArray()));
		assertEquals(List.of("finished"), status());
	}

	@Test
	void exportDataKeepsRequestFilters() throws Exception {
		// Cuts the closing ]} off req to append a Q^NAME_^SL filter on the second row's name; the
		// export keeps only that row.
		req = req.substring(0, req.length() - 2) + ",{\"key\":\"Q^NAME_^SL\",\"value\":\"乙\"}]}";
		assertEquals(List.of("名称", "数量", "乙", "2"), cells(call("exportData").getContentAsByteArray()));
	}

	@Test
	void exportDataTplHasHeadersOnly() throws Exception {
		assertEquals(List.of("名称", "数量"), cells(call("exportDataTpl").getContentAsByteArray()));
	}

	@Test
	void exportDataNewSyncAndAsync() throws Exception {
		set("com.lc.ibps.disruptor.invoke", "false");
		// With disruptor invoke set to false, the export runs within the request and writes
		// tmpdir/ibps-files/<attachmentId>.xlsx. Once props removes that setting, the export runs
		// in the background and the file path arrives in the last socket message. Six cells means
		// two headers plus two rows of two.
		String id = om.readTree(call("exportDataNew").getContentAsString()).at("/data/attachmentId").asText();
		File f = new File(new File(System.getProperty("java.io.tmpdir"), "ibps-files"), id + ".xlsx");
		assertEquals(6, cells(Files.readAllBytes(f.toPath())).size());
		props();
		assertEquals(200, om.readTree(call("exportDataNew").getContentAsString()).get("state").asInt());
		awaitExports();
		assertEquals(List.of("finished", "finished"), status());
		Map<String, Object> m = SocketMessageUtil.getMessages().get(SocketMessageUtil.getMessages().size() - 1);
		assertEquals(6, cells(Files.readAllBytes(new File((String) m.get("filePath")).toPath())).size());
	}

	@Test
	void singleThreadHeldUntilAsyncExportEnds() throws Exception {
		// A disruptor event that blocks on the latch occupies the worker. With provider.single
		// set, the first exportDataNew is accepted and the second refused. Counting down in
		// finally frees the worker so that the accepted export finishes, giving the statuses
		// finished and then error.
		CountDownLatch gate = new CountDownLatch(1);
		DisruptorModel<Object> busy = new DisruptorModel<>();
		busy.setExecution(x -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		});
		provider.single = true;
		try {
			disruptor.publishEvent(busy);
			assertEquals(200, om.readTree(call("exportDataNew").getContentAsString()).get("state").asInt());
			assertNotEquals(200, om.readTree(call("exportDataNew").getContentAsString()).get("state").asInt());
		} finally {
			provider.single = false;
			gate.countDown();
		}
		awaitExports();
		assertEquals(List.of("finished", "error"), status());
	}

	@Test
	void perTemplateLimit() throws Exception {
		// Records a day old are seeded under this instance's key. One running record still lets
		// exportData through. A running record plus a waiting one makes exportData fail with HTTP
		// 500 and state 630006, and exportDataNew is refused as well. Each refused attempt adds an
		// error record.
		String inst = AppUtil.getApplicationClientIp() + ":" + AppUtil.getServerPort();
		String sql = "INSERT INTO IBPS_FORM_DATA_EXPORT_REC (ID_,DATA_TEMPLATE_KEY_,INSTANCE_KEY_,STATUS_,CREATE_TIME_) VALUES (?,?,?,?,NOW() - INTERVAL 1 DAY)";
		jdbc.update(sql, tpl, tpl, inst, "running");
		assertEquals(200, call("exportData").getStatus());
		jdbc.update(sql, tpl + "w", tpl, inst, "waiting");
		MockHttpServletResponse r = call("exportData");
		assertEquals(500, r.getStatus());
		assertEquals(630006, om.readTree(r.getContentAsString()).get("state").asInt());
		assertNotEquals(200, om.readTree(call("exportDataNew").getContentAsString()).get("state").asInt());
		assertEquals(List.of("running", "waiting", "finished", "error", "error"), status());
	}

	@Test
	void checkExportData() throws Exception {
		// With an empty parameter list the check passes by default, and it fails once the export
		// check property is set to true.
		req = "{\"parameters\":[]}";
		assertEquals(200, om.readTree(call("checkExportData").getContentAsString()).get("state").asInt());
		set("com.lc.ibps.data.template.export.check.enabled", "true");
		assertNotEquals(200, om.readTree(call("checkExportData").getContentAsString()).get("state").asInt());
	}
}
