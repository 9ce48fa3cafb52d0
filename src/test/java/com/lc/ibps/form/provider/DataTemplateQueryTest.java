/*
 * Integration tests of the /data/template query routes against a real table. Before each test,
 * data() creates a randomly named table and fills it with 12 rows. It then calls the support
 * method dataset() and stores four templates with tpl(), and clean() drops the table and deletes
 * those rows afterwards. Tests build bodies with req(), post them with call() and check counts
 * that follow from the seeded values, so changing the seed rows means recomputing the expected
 * numbers.
 */
package com.lc.ibps.form.provider;

import static org.hamcrest.Matchers.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import com.lc.ibps.RouteTestSupport;

/** Data-template data queries (list, tree, linkage, linked, transfer) through the /data/template routes. */
class DataTemplateQueryTest extends RouteTestSupport {
	String t, ds, list, tree, script, dlg;

	@BeforeEach
	void data() {
		// Ten hex characters of a random UUID go into every name, so each test has its own table
		// and keys, and clean() deletes only its own rows.
		String s = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		t = "T_A7_" + s;
		ds = "ds" + s;
		list = "l" + s;
		tree = "t" + s;
		script = "s" + s;
		dlg = "d" + s;
		jdbc.execute("CREATE TABLE " + t + " (ID_ VARCHAR(8) PRIMARY KEY, PID_ VARCHAR(8), NAME_ VARCHAR(32),"
				+ " STATUS_ VARCHAR(2), DEPT_ VARCHAR(8), CREATE_BY_ VARCHAR(8))");
		for (int i = 1; i <= 12; i++) {
			// For row ri, PID_ is 0 for r1–r2, r1 for r3–r7 and r2 for r8–r12. NAME_ is abc4, abc8
			// and abc12, and n followed by i otherwise. STATUS_ is 1 for r1–r9, DEPT_ is r1 for
			// odd i and r2 for even i, and CREATE_BY_ is 1 for r1–r4.
			jdbc.update("INSERT INTO " + t + " VALUES (?,?,?,?,?,?)", "r" + i, i <= 2 ? "0" : i <= 7 ? "r1" : "r2",
					(i % 4 == 0 ? "abc" : "n") + i, i <= 9 ? "1" : "0", i % 2 == 1 ? "r1" : "r2", i <= 4 ? "1" : "2");
		}
		dataset(ds, "a7", t);
		// queryLinkData and queryLinkDataByKey report NAME_'s store_mode and selector_type back,
		// and DEPT_ names the dlg template as its dialog.
		String cols = "[{\"name\":\"ID_\"},{\"name\":\"NAME_\",\"field_options\":{\"store_mode\":\"id\",\"selector_type\":\"text\"}},"
				+ "{\"name\":\"DEPT_\",\"field_options\":{\"dialog\":\"" + dlg + "\",\"store_mode\":\"id\"}}]";
		// The active condition keeps STATUS_ 1, mine compares CREATE_BY_ with the current user id,
		// and byParam compares PID_ with the dynamic parameter pid.
		String conds = "[{\"key\":\"active\",\"rules\":[{\"field\":\"STATUS_\",\"op\":\"EQ\",\"value\":\"1\"}]},"
				+ "{\"key\":\"mine\",\"rules\":[{\"field\":\"CREATE_BY_\",\"op\":\"EQ\",\"type\":\"sys\",\"value\":\"currentUserId\"}]},"
				+ "{\"key\":\"byParam\",\"rules\":[{\"field\":\"PID_\",\"op\":\"EQ\",\"type\":\"param\",\"value\":\"pid\"}]}]";
		tpl(list, "list", "[{\"template_type\":\"list\",\"display_columns\":" + cols + ",\"filter_conditions\":" + conds + "}]");
		tpl(dlg, "list", "[{\"template_type\":\"list\",\"need_page\":false,\"display_columns\":[{\"name\":\"ID_\"},{\"name\":\"NAME_\"}]}]");
		tpl(tree, "tree", "[{\"template_type\":\"tree\",\"display_columns\":{\"id_key\":\"ID_\",\"pid_key\":\"PID_\",\"name_key\":\"NAME_\",\"root_pid\":\"0\",\"root_label\":\"root\"}}]");
		// This root_pid is a script, and treeWithRootPid expects it back evaluated to r2.
		tpl(script, "tree", "[{\"template_type\":\"tree\",\"display_columns\":{\"id_key\":\"ID_\",\"pid_key\":\"PID_\",\"name_key\":\"NAME_\",\"is_script\":true,\"root_pid\":\"'r'+(1+1)\"}}]");
	}

	@AfterEach
	void clean() {
		jdbc.execute("DROP TABLE IF EXISTS " + t);
		// Every template made by tpl() has DATASET_KEY_ ds, so this removes all four before the
		// dataset row.
		jdbc.update("DELETE FROM IBPS_DATA_TEMPLATE WHERE DATASET_KEY_ = ?", ds);
		jdbc.update("DELETE FROM IBPS_DATASET WHERE KEY_ = ?", ds);
	}

	void tpl(String key, String showType, String templates) {
		jdbc.update("INSERT INTO IBPS_DATA_TEMPLATE (ID_, KEY_, NAME_, TYPE_, SHOW_TYPE_, DATASET_KEY_, UNIQUE_, TEMPLATES_)"
				+ " VALUES (?,?,?,?,?,?,?,?)", key, key, key, "dataTemplate", showType, ds, "ID_", templates);
	}

	ResultActions call(String route, String body) throws Exception {
		return mvc.perform(post("/data/template/" + route).contentType(MediaType.APPLICATION_JSON).content(body));
	}

	/**
	 * Joins key/value pairs into a parameters array and adds requestPage when page is not null;
	 * for example, req(null, "key", "x") gives {"parameters":[{"key":"key","value":"x"}]}. An odd
	 * count of kv reads past the array.
	 */
	static String req(String page, String... kv) {
		StringBuilder sb = new StringBuilder("{\"parameters\":[");
		for (int i = 0; i < kv.length; i += 2) {
			// A value that starts with { is a JSON object sent as a string, so its double quotes
			// are escaped; other values are inserted unescaped.
			sb.append(i > 0 ? "," : "").append("{\"key\":\"").append(kv[i]).append("\",\"value\":")
					.append(kv[i + 1].startsWith("{") ? "\"" + kv[i + 1].replace("\"", "\\\"") + "\"" : "\"" + kv[i + 1] + "\"").append('}');
		}
		return sb.append("]").append(page == null ? "" : ",\"requestPage\":" + page).append("}").toString();
	}

	@Test
	void listPagedByTemplateCondition() throws Exception {
		// The total of 9 is the active rows r1–r9, so the list template applies its active
		// condition here. Page 3 with limit 4 starts at the ninth row, which is the only one left.
		call("queryDataByKey", req("{\"pageNo\":3,\"limit\":4}", "key", list)).andExpect(jsonPath("$.state").value(200))
				.andExpect(jsonPath("$.data.pageResult.totalCount").value(9))
				.andExpect(jsonPath("$.data.dataResult", hasSize(1)));
		// With isAlldata true the condition is not applied, so all 12 rows count.
		call("queryDataByKey", req("{\"pageNo\":1,\"limit\":4}", "key", list, "isAlldata", "true"))
				.andExpect(jsonPath("$.data.pageResult.totalCount").value(12));
		call("queryDataByKey", req(null, "key", "nokey" + t)).andExpect(jsonPath("$.state").value(not(200)));
	}

	@Test
	void tableWithQFilterSysAndParamConditions() throws Exception {
		String rd = "{\"dataset_key\":\"" + ds + "\",\"filter_conditions\":[{\"key\":\"mine\",\"rules\":[{\"field\":\"CREATE_BY_\",\"op\":\"EQ\",\"type\":\"sys\",\"value\":\"currentUserId\"}]}]}";
		// The count 4 means rows r1–r4, whose CREATE_BY_ is 1, so the test expects the current
		// user id to be 1.
		call("queryDataTable", req(null, "response_data", rd, "filter_condition_key", "mine"))
				.andExpect(jsonPath("$.data.pageResult.totalCount").value(4));
		// No row's CREATE_BY_ equals the current org id, so the count is 0 even though no
		// filter_condition_key is sent.
		call("queryDataTable", req(null, "response_data", rd.replace("currentUserId", "currentOrgId")))
				.andExpect(jsonPath("$.data.pageResult.totalCount").value(0));
		// The Q^ filter and the mine condition combine: abc matches abc4, abc8 and abc12, but of
		// these only r4 is among r1–r4.
		call("queryDataTable", req(null, "response_data", rd, "Q^NAME_^SL", "abc"))
				.andExpect(jsonPath("$.data.dataResult[*].ID_", contains("r4")));
		// Of r1, r5 and r6, only r1 has CREATE_BY_ 1.
		call("queryDataTableRemote", req(null, "response_data", rd, "Q^ID_^IN", "r1,r5,r6"))
				.andExpect(jsonPath("$.data.dataResult[*].ID_", containsInAnyOrder("r1")));
		// byParam with pid r2 matches r8–r12, giving 5.
		call("queryDataByKey", req(null, "key", list, "filterConditionKey", "byParam", "dynamicParams", "{\"pid\":\"r2\"}"))
				.andExpect(jsonPath("$.data.pageResult.totalCount").value(5));
	}

	@Test
	void treeWithRootPid() throws Exception {
		String rd = "{\"dataset_key\":\"" + ds + "\",\"display_columns\":{\"id_key\":\"ID_\",\"pid_key\":\"PID_\",\"name_key\":\"NAME_\",\"root_pid\":\"0\"}}";
		// All 12 rows come back as nodes, with PID_ mapped to pid, so r3 sits under r1.
		call("queryTreeData", req(null, "response_data", rd)).andExpect(jsonPath("$.variables.rootPId").value("0"))
				.andExpect(jsonPath("$.data", hasSize(12))).andExpect(jsonPath("$.data[?(@.id=='r3')].pid").value("r1"));
		// Through the stored tree template, root_label comes back as rootLabel and NAME_ as name.
		call("queryDataByKey", req(null, "key", tree)).andExpect(jsonPath("$.variables.rootPId").value("0"))
				.andExpect(jsonPath("$.variables.rootLabel").value("root"))
				.andExpect(jsonPath("$.data.dataResult[?(@.id=='r12')].name").value("abc12"));
		call("queryDataByKey", req(null, "key", script)).andExpect(jsonPath("$.variables.rootPId").value("r2"));
	}

	@Test
	void linkageAndLinkData() throws Exception {
		// The matched row comes back as one object, so NAME_ is read directly.
		call("queryLinkageData", req(null, "key", list, "Q^ID_^S", "r3")).andExpect(jsonPath("$.data.NAME_").value("n3"));
		// r10 has STATUS_ 0, so the active condition leaves r1 and r2, a count of 2.
		call("queryLinkData", req(null, "key", list, "queryKey", "ID_", "queryValue", "r1,r2,r10", "queryOp", "IN"))
				.andExpect(jsonPath("$.data.totalCount").value(2)).andExpect(jsonPath("$.data.result").value(true));
		// With no queryOp, abc matches abc4 and abc8, while abc12 is dropped for its STATUS_ 0.
		// store and selectorType come from NAME_'s field_options.
		call("queryLinkData", req(null, "key", list, "queryKey", "NAME_", "queryValue", "abc"))
				.andExpect(jsonPath("$.data.totalCount").value(2)).andExpect(jsonPath("$.data.store").value("id"))
				.andExpect(jsonPath("$.data.selectorType").value("text"));
		// A missing template is reported inside data as result false with a message.
		call("queryLinkData", req(null, "key", "nokey" + t, "queryKey", "ID_", "queryValue", "r1"))
				.andExpect(jsonPath("$.data.result").value(false)).andExpect(jsonPath("$.data.msg").value("数据模板不存在"));
		call("queryLinkDataByKey", req(null, "key", list, "dataKey", "NAME_", "isAlldata", "true"))
				.andExpect(jsonPath("$.data", hasSize(12))).andExpect(jsonPath("$.variables.selectorType").value("text"));
	}

	@Test
	void byIdAndTransfer() throws Exception {
		// For r6 the expected #title# is n2, the NAME_ of r2, which is r6's DEPT_ value, rather
		// than r6's own name n6.
		call("queryDataById", req(null, "key", list, "id", "r5,r6")).andExpect(jsonPath("$.data.data", hasSize(2)))
				.andExpect(jsonPath("$.data.data[?(@.ID_=='r6')]['#title#']").value("n2")).andExpect(jsonPath("$.data.title").value("NAME_"));
		String one = "{\"key\":\"" + dlg + "\",\"id\":\"r2\"}";
		// The two identical r2 requests count once, so three requests give two results.
		call("transfer", "[" + one + "," + one + ",{\"key\":\"" + dlg + "\",\"id\":\"r3\"}]")
				.andExpect(jsonPath("$.data", hasSize(2))).andExpect(jsonPath("$.data[0].map.data[0].NAME_").value("n2"));
		// The answer is keyed by template key, then by id.
		call("transferObject", "[" + one + "]").andExpect(jsonPath("$.data." + dlg + ".r2.data[0].NAME_").value("n2"));
		// r11 comes back although its STATUS_ is 0; nx matches no row and is absent from data.
		call("transferByIds", "{\"templateKey\":\"" + list + "\",\"ids\":[\"r11\",\"nx\"]}")
				.andExpect(jsonPath("$.data.r11.NAME_").value("n11")).andExpect(jsonPath("$.data.nx").doesNotExist());
	}
}
