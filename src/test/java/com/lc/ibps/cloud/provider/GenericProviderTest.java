/*
 * Exercises the REST routes of the running service through MockMvc, and GenericProvider's
 * conversion of request parameters into a query filter. A plain route answer is checked first.
 * Q^column^operator parameters are then shown to filter, sort and page a real table. A bad
 * operator or sort field has to come back as ERROR_FORM_BO with the cause. Missing, malformed or
 * wrongly typed input has to give HTTP 400 with ERROR_INPUT_PARAMETER.
 */
package com.lc.ibps.cloud.provider;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import com.lc.ibps.RouteTestSupport;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestPage;
import com.lc.ibps.cloud.entity.APIRequestSorter;

/** The REST surface: a route through the started service, Q^ filters, error answers. */
class GenericProviderTest extends RouteTestSupport {
	@Test
	void routeAnswersTablePrefix() throws Exception {
		mvc.perform(get("/bo/def/getTableProfix")).andExpect(status().isOk())
				.andExpect(jsonPath("$.state").value(200)).andExpect(jsonPath("$.data").value("T_"));
	}

	@Test
	void queryParametersBecomeFilters() {
		// Unique table name per run; finally drops it even when an assertion fails.
		String t = "T_F2Q_" + UniqueIdUtil.getId();
		jdbc.execute("CREATE TABLE " + t + " (ID_ VARCHAR(20), NAME_ VARCHAR(20), AGE_ INT)");
		try {
			jdbc.update("INSERT INTO " + t + " VALUES ('1','alpha',10),('2','alpine',30),('3','beta',40),('4','alps',50),('5','al',60)");
			APIRequest r = new APIRequest();
			// Only ids 2 (alpine, 30) and 4 (alps, 50) match these conditions. alpha fails the age
			// condition, beta and al do not start with alp, and 5 is outside the IN list.
			r.addParameters("Q^NAME_^SL", "alp");
			r.addParameters("Q^AGE_^NGE", "20");
			r.addParameters("Q^ID_^IN", "1,2,3,4");
			r.addParameters("Q^ID_^NE", "");
			r.addParameters("other", "ignored");
			APIRequestPage page = new APIRequestPage();
			// Limit 1 with AGE_ descending returns only the older match, id 4, while the total
			// count stays 2.
			page.setLimit(1);
			r.setRequestPage(page);
			APIRequestSorter s = new APIRequestSorter();
			s.setField("AGE_");
			s.setOrder("desc");
			r.getSorts().add(s);
			List<Map<String, Object>> rows = QuerySupport.queryForMaps(jdbc, "SELECT * FROM " + t,
					Collections.emptyList(), new GenericProvider().getQueryFilter(r));
			assertEquals(1, rows.size());
			assertEquals("4", rows.get(0).get("ID_"));
			assertEquals(2, ((PageList<?>) rows).getPageResult().getTotalCount());
			// A request without a page gives a filter without a page, so results come back
			// unpaged.
			assertNull(new GenericProvider().getQueryFilter(new APIRequest()).getPage());
		} finally {
			jdbc.execute("DROP TABLE " + t);
		}
	}

	@Test
	void failingRouteGivesStateAndCause() throws Exception {
		// XX is not an operator, so the answer carries the form BO error state and names the key
		// in cause.
		mvc.perform(post("/bo/def/query").contentType(MediaType.APPLICATION_JSON)
				.content("{\"parameters\":[{\"key\":\"Q^NAME_^XX\",\"value\":\"a\"}]}"))
				.andExpect(jsonPath("$.state").value(StateEnum.ERROR_FORM_BO.getCode()))
				.andExpect(jsonPath("$.cause").value(containsString("NAME_^XX")));
		// A sort field carrying SQL is refused with the same state.
		mvc.perform(post("/bo/def/query").contentType(MediaType.APPLICATION_JSON)
				.content("{\"sorts\":[{\"field\":\"ID_;DROP\"}]}"))
				.andExpect(jsonPath("$.state").value(StateEnum.ERROR_FORM_BO.getCode()));
	}

	@Test
	void badRequestsAnswerInputError() throws Exception {
		int code = StateEnum.ERROR_INPUT_PARAMETER.getCode();
		// The required boDefId parameter is missing, and the cause names it.
		mvc.perform(get("/bo/def/get")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.state").value(code)).andExpect(jsonPath("$.cause").value(containsString("boDefId")));
		// The body is not valid JSON.
		mvc.perform(post("/bo/def/query").contentType(MediaType.APPLICATION_JSON).content("{bad"))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.state").value(code));
		// boVersion cannot be read as a number.
		mvc.perform(get("/bo/instance/createDataObject").param("boCode", "x").param("boVersion", "abc"))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.state").value(code));
		// importBo is posted with no input at all.
		mvc.perform(post("/bo/def/importBo")).andExpect(status().isBadRequest()).andExpect(jsonPath("$.state").value(code));
	}
}
