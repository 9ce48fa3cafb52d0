/*
 * Checks QuerySupport's translation of a DefaultQueryFilter into SQL against a real table. Each
 * test gets a fresh table with seven fixed rows and queries it with a base condition of SN_ < 100.
 * It then compares the codes of the returned rows. Coverage includes nested AND/OR groups, IN,
 * LIKE, sorting, and paging with a total count. It also covers NOT_IN, RIGHT_LIKE, IS_NULL,
 * BETWEEN and map results. Finally it checks that values are bound rather than spliced into the
 * SQL, and that malformed column names are rejected.
 */
package com.lc.ibps.base.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSourceConfig;
import com.lc.ibps.base.db.model.ColumnRowMapper;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.util.QuerySupport;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;

/** QueryFilter -> SQL on a real MariaDB table through the routing DataSource. */
@SpringBootTest(classes = { DynamicDataSourceConfig.class, DataSourceAutoConfiguration.class,
		JdbcTemplateAutoConfiguration.class })
class QuerySupportTest {
	@Autowired
	JdbcTemplate jdbc;
	// Per-test table name, set in create and dropped in drop.
	String table;

	// Mapping target for ColumnRowMapper; the assertions rely on CODE_, IS_MAIN_, CREATE_TIME_ and
	// SN_ filling code, isMain, createTime and sn.
	public static class Row {
		private String code;
		private String isMain;
		private Date createTime;
		private Integer sn;

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public String getIsMain() { return isMain; }
		public void setIsMain(String isMain) { this.isMain = isMain; }
		public Date getCreateTime() { return createTime; }
		public void setCreateTime(Date createTime) { this.createTime = createTime; }
		public Integer getSn() { return sn; }
		public void setSn(Integer sn) { this.sn = sn; }
	}

	@BeforeEach
	void create() {
		// A unique suffix keeps tables of separate runs apart.
		table = "T_QS_" + UniqueIdUtil.getId();
		jdbc.execute("CREATE TABLE " + table
				+ " (ID_ VARCHAR(64) PRIMARY KEY, CODE_ VARCHAR(64), NAME_ VARCHAR(64), TYPE_ VARCHAR(16), IS_MAIN_ CHAR(1), SN_ INT, CREATE_TIME_ DATETIME)");
		// Values are CODE_, NAME_, TYPE_, IS_MAIN_ and SN_. c7 has a null NAME_ for the IS_NULL
		// case.
		Object[][] rows = { { "c1", "apple pie", "a", "Y", 1 }, { "c2", "apple", "b", "N", 2 },
				{ "c3", "pineapple", "a", "Y", 3 }, { "c4", "pear", "a", "Y", 4 }, { "c5", "apple tart", "b", "N", 5 },
				{ "c6", "apple", "c", "Y", 6 }, { "c7", null, "a", "Y", 7 } };
		for (Object[] r : rows) {
			jdbc.update("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,NOW())", UniqueIdUtil.getId(), r[0], r[1], r[2],
					r[3], r[4]);
		}
	}

	@AfterEach
	void drop() {
		jdbc.execute("DROP TABLE IF EXISTS " + table);
	}

	private List<Row> query(DefaultQueryFilter f) {
		// The base SQL already has a WHERE with one bound argument, so the filter's conditions
		// have to join that clause and its argument list.
		return QuerySupport.query(jdbc, "SELECT * FROM " + table + " WHERE SN_ < ?", Arrays.asList(100), f,
				new ColumnRowMapper<>(Row.class));
	}

	private static String codes(List<Row> rows) {
		return rows.stream().map(Row::getCode).collect(Collectors.joining(","));
	}

	@Test
	void nestedGroupsInLikeSortAndPage() {
		// TYPE_ IN (a,b) AND NAME_ LIKE %apple% AND (IS_MAIN_ = Y OR (CODE_ = c5 AND SN_ >= 5))
		DefaultQueryFilter f = DefaultQueryFilter.build();
		f.addFilter("TYPE_", "a,b", QueryOP.IN);
		f.addFilterWithRealValue("NAME_", "apple", "apple", QueryOP.LIKE);
		DefaultFieldLogic or = new DefaultFieldLogic(FieldRelation.AND);
		or.addFilterWithRealValue("IS_MAIN_", "m", "Y", "Y", QueryOP.EQUAL, FieldRelation.OR);
		DefaultFieldLogic inner = new DefaultFieldLogic(FieldRelation.OR);
		inner.addFilterWithRealValue("CODE_", "c", "c5", "c5", QueryOP.EQUAL, FieldRelation.AND);
		inner.addFilterWithRealValue("SN_", "s", 5, 5, QueryOP.GREAT_EQUAL, FieldRelation.AND);
		or.addGroup(inner);
		f.addGroup(or);
		f.addFieldSort("CODE_", "DESC");
		// The TYPE_ and LIKE filters leave c1, c2, c3 and c5. c2 is N and not c5, so it drops out.
		// c1 and c3 pass on Y, and c5 passes through the inner group. Sorted descending, that
		// gives c5,c3,c1.
		assertEquals("c5,c3,c1", codes(query(f)));

		// Page 2 of size 2 over the three matches holds only the last one, c1, while the total
		// still counts all three.
		f.setPage(new DefaultPage(2, 2));
		List<Row> page = query(f);
		assertTrue(page instanceof PageList);
		assertEquals("c1", codes(page));
		assertEquals(3, ((PageList<Row>) page).getPageResult().getTotalCount());
		Row r = page.get(0);
		assertEquals("Y", r.getIsMain());
		assertEquals(1, r.getSn());
		assertNotNull(r.getCreateTime());

		// Without the TYPE_ filter, c6 (type c, Y) matches too. The page is cleared so the whole
		// list comes back.
		f.removeFilter("TYPE_");
		f.setPage(null);
		assertEquals("c6,c5,c3,c1", codes(query(f)));
	}

	@Test
	void otherOperatorsAndMaps() {
		DefaultQueryFilter f = DefaultQueryFilter.build();
		// NOT_IN removes c1, c2 and c7. RIGHT_LIKE on pe then keeps only pear (c4), since
		// pineapple contains pe but does not start with it.
		f.addFilter("CODE_", Arrays.asList("c1", "c2", "c7"), QueryOP.NOT_IN);
		f.addFilter("NAME_", "pe", QueryOP.RIGHT_LIKE);
		assertEquals("c4", codes(query(f)));

		f = DefaultQueryFilter.build();
		// Only c7 has a null NAME_.
		f.addFilter("NAME_", null, QueryOP.IS_NULL);
		assertEquals("c7", codes(query(f)));

		f = DefaultQueryFilter.build();
		// BETWEEN 2,4 includes both ends: SN_ 2, 3 and 4 give three rows, and the ascending sort
		// puts c2 first. This base SQL has no WHERE and null arguments.
		f.addFilter("SN_", "2,4", QueryOP.BETWEEN);
		f.addFieldSort("SN_", "ASC");
		List<Map<String, Object>> maps = QuerySupport.queryForMaps(jdbc, "SELECT CODE_, SN_ FROM " + table, null, f);
		assertEquals(3, maps.size());
		assertEquals("c2", maps.get(0).get("CODE_"));
	}

	@Test
	void valuesAndIdentifiersCannotCarrySql() {
		DefaultQueryFilter f = DefaultQueryFilter.build();
		// The quote stays inside a bound value, so nothing matches instead of every row.
		f.addFilter("CODE_", "c1' OR '1'='1", QueryOP.EQUAL);
		assertTrue(query(f).isEmpty());
		// A sort field or filter column that is not a plain identifier throws BaseException as
		// soon as it is added.
		assertThrows(BaseException.class, () -> DefaultQueryFilter.build().addFieldSort("CODE_; DROP TABLE x", "ASC"));
		assertThrows(BaseException.class,
				() -> DefaultQueryFilter.build().addFilter("1=1 OR CODE_", "x", QueryOP.EQUAL));
	}
}
