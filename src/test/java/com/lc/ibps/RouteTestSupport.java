package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Base of the route tests: the started service, its routes' JSON answers and the rows most tests set up. */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class RouteTestSupport {
	@Autowired
	protected MockMvc mvc;
	@Autowired
	protected JdbcTemplate jdbc;
	/**
	 * A default mapper, not the application's configured one.
	 */
	protected final ObjectMapper om = new ObjectMapper();

	/** The JSON answer to a request, with form parameters given as key, value, ... */
	protected JsonNode run(MockHttpServletRequestBuilder b, String... kv) throws Exception {
		// Arguments go in pairs. An odd count throws on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			b.param(kv[i], kv[i + 1]);
		}
		// The body is read as UTF-8 so non-ASCII text in answers decodes correctly.
		return om.readTree(mvc.perform(b).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/** The JSON answer to a POST of body as JSON. */
	protected JsonNode json(String route, Object body) throws Exception {
		return run(post(route).contentType(MediaType.APPLICATION_JSON).content(om.writeValueAsString(body)));
	}

	/** Saves a BO definition through /bo/def/saveVo and, when table, makes its table; returns its id. */
	protected String saveBo(String defJson, boolean table) throws Exception {
		String id = json("/bo/def/saveVo", Map.of("boDefs", defJson, "saveType", "save")).at("/variables/bodefId").asText();
		if (table) {
			// The test stops here unless table creation answers state 200.
			assertEquals(200, run(post("/bo/def/genBOTable"), "boDefId", id).get("state").asInt());
		}
		return id;
	}

	/** A table dataset (ID_ = KEY_ = key, PK_ ID_). */
	protected void dataset(String key, String name, String table) {
		// The row is written straight to the table, bypassing the routes.
		jdbc.update("INSERT INTO IBPS_DATASET (ID_,KEY_,NAME_,TYPE_,TABLE_NAME_,PK_) VALUES (?,?,?,'table',?,'ID_')", key, key, name, table);
	}
}
