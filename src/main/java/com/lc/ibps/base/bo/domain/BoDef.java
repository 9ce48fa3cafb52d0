/*
 * Stores BO definitions in IBPS_BO_DEF, IBPS_BO_ATTR and IBPS_BO_REL through JdbcTemplate, and
 * creates or drops the data tables they describe. Save, copy and import all end in store, which
 * writes one definition row and replaces its attribute and relation rows wholesale. Names placed
 * into SQL text go through ident first. Table work runs inside inDs, which sets and then clears
 * the current data source alias on the shared BaseTableMeta. Sub BOs are handled recursively, and
 * sets of ids guard against cycles and repeat visits.
 */
package com.lc.ibps.base.bo.domain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.bo.constants.BoState;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.repository.BoAttributeRepository;
import com.lc.ibps.base.bo.repository.BoDefRepository;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.db.util.QuerySupport;

/** Writes of BO definitions: save (and new versions), main version, delete, physical tables, copy, import. */
@Service
public class BoDef {
	/**
	 * The column order must match the first fifteen entries of the value array built in store; ID_
	 * comes last, so one array serves both the INSERT and the UPDATE ... WHERE ID_=?.
	 */
	private static final String COLS = "CODE_,NAME_,TYPE_ID_,VERSION_,IS_MAIN_,STATE_,DS_ALIAS_,TBL_NAME_,MONGODB_STORAGE_,DELAYED_,ASYNC_,RELATIVE_,RELATIVE_MS_,CREATE_BY_,CREATE_TIME_";
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private BoDefRepository repository;
	@Autowired
	private BoAttributeRepository attrRepository;
	@Autowired
	private BaseTableMeta tableMeta;
	@Autowired
	private IDataSource dataSource;

	/**
	 * The message comes from the i18n bundle under this class's key prefix; for example,
	 * error("code", c) reads ...BoDef.code with c as its argument.
	 */
	private static BaseException error(String key, Object... args) {
		return new BaseException(StateEnum.ERROR_FORM_BO.getCode(), I18nUtil.getMessage("com.lc.ibps.base.bo.domain.BoDef." + key, args));
	}

	/** Table and column names become SQL identifiers: letters, digits and underscore only. */
	public static String ident(String name) {
		// A name must start with a letter and be 1 to 64 characters long, so "ORDER_1" passes,
		// while null, "1_order" or anything holding a space or dash throws.
		if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
			throw error("ident", name);
		}
		return name;
	}

	/**
	 * Sets the data source display name on the definition and, recursively, on each sub
	 * definition; the alias-to-name map is loaded once for the whole tree, and a null po is
	 * ignored.
	 */
	public void fillDsName(BoDefPo po) {
		if (po == null) {
			return;
		}
		Map<String, String> names = new HashMap<>();
		for (DataSourceVo ds : dataSource.findDataSources(null)) {
			names.put(ds.getAlias(), ds.getName());
		}
		fillDsName(po, names);
	}

	private void fillDsName(BoDefPo po, Map<String, String> names) {
		// A blank alias falls back to the default alias; an alias with no matching data source
		// leaves the name null.
		po.setDsName(names.get(StringUtil.isBlank(po.getDsAlias()) ? DataSourceUtil.getDefaultDsAlias() : po.getDsAlias()));
		po.getSubDefList().forEach(s -> fillDsName(s, names));
	}

	/** Saves the definition with its attributes and sub BOs; saveType "newVersion" stores it as the next version of its code (not main, unless it is the first). */
	@Transactional
	public void save(BoDefPo po) {
		save(po, new HashSet<>());
	}

	/**
	 * Validates the definition, fixes its identity and version, saves its subs depth-first and
	 * then stores it; path holds the ids on the chain from the top BO down to this one.
	 */
	private void save(BoDefPo po, Set<String> path) {
		ident(po.getCode());
		if (StringUtil.isBlank(po.getName())) {
			throw error("name");
		}
		Set<String> codes = new HashSet<>();
		for (BoAttributePo a : po.getAttrList()) {
			ident(a.getCode());
			String f = ident(a.getFieldName()).toUpperCase();
			// The non-short-circuit | runs both adds, so the column is recorded even when the code
			// is a duplicate. Codes compare case-insensitively, and the "#" prefix keeps columns
			// apart from codes in one set, since ident never allows #. The reserved key and parent
			// columns are refused.
			if (!codes.add(a.getCode().toLowerCase()) | !codes.add("#" + f) || f.equals(BoDefPo.PK_COLUMN) || f.equals(BoDefPo.FK_COLUMN)) {
				throw error("attr", a.getCode());
			}
		}
		BoDefPo old = StringUtil.isBlank(po.getId()) ? null : repository.get(po.getId());
		// Example: a code with versions 1 and 2 gives max 2, so the definition is stored under a
		// new id as version 3, not main, with the state of the definition it came from. Setting
		// old to null makes store insert rather than update.
		if ("newVersion".equalsIgnoreCase(po.getSaveType())) {
			int max = repository.getMaxVersion(po.getCode());
			po.setState(old == null || max == 0 ? BoState.NEW.getValue() : old.getState());
			po.setId(UniqueIdUtil.getId());
			po.setVersion(max + 1);
			po.setIsMain(max == 0 ? "Y" : "N");
			old = null;
		} else if (old == null) {
			if (repository.getVersionCountCode(po.getCode()) > 0) {
				throw error("code", po.getCode());
			}
			po.setId(StringUtil.isBlank(po.getId()) ? UniqueIdUtil.getId() : po.getId());
			po.setVersion(1);
			po.setIsMain("Y");
			po.setState(BoState.NEW.getValue());
		} else if (!old.getCode().equals(po.getCode()) && repository.getVersionCountCode(po.getCode()) > 0) {
			throw error("code", po.getCode());
		}
		// Meeting this id again on the same chain means a BO contains itself, directly or through
		// its subs.
		if (!path.add(po.getId())) {
			throw error("cycle", po.getCode());
		}
		for (BoDefPo sub : po.getSubDefList()) {
			// A sub with a blank code and a stored id is a reference, the kind copy builds without
			// cascade; it is linked, not saved again, but is still checked against the chain.
			if (StringUtil.isBlank(sub.getCode()) && repository.get(sub.getId()) != null) {
				if (path.contains(sub.getId())) {
					throw error("cycle", po.getCode());
				}
				continue;
			}
			// Subs are saved as plain saves, never as new versions. Each sub gets its own copy of
			// path, so sibling branches that share a sub are not taken for a cycle.
			sub.setSaveType(null);
			save(sub, new HashSet<>(path));
		}
		// This runs after the subs, so each sub has its final id when the relation rows are
		// written.
		store(po, old);
	}

	/** Writes the row (insert when old is null, else update keeping old's version, main flag, state and creation), attributes and sub relations. */
	private void store(BoDefPo po, BoDefPo old) {
		// An update keeps the stored version, main flag, state, creator and creation time,
		// whatever the caller sent.
		if (old != null) {
			po.setVersion(old.getVersion());
			po.setIsMain(old.getIsMain());
			po.setState(old.getState());
			po.setCreateBy(old.getCreateBy());
			po.setCreateTime(old.getCreateTime());
		} else {
			po.setCreateBy(po.getCreateBy() == null ? ContextUtil.getCurrentUserId() : po.getCreateBy());
			po.setCreateTime(new Date());
		}
		// The last element is the id; the table name passes through ident, so a definition without
		// a valid table name cannot be stored.
		Object[] v = { po.getCode(), po.getName(), po.getTypeId(), po.getVersion(), po.getIsMain(), po.getState(), po.getDsAlias(), ident(po.getTblName()),
				po.isMongodbStorage(), po.isDelayed(), po.isAsync(), po.isRelative(), po.getRelativeMs(), po.getCreateBy(), po.getCreateTime(), po.getId() };
		if (old == null) {
			jdbc.update("INSERT INTO IBPS_BO_DEF (" + COLS + ",ID_) VALUES (" + QuerySupport.marks(v.length) + ")", v);
		} else {
			// Replacing each comma with "=?," and appending "=?" turns COLS into
			// CODE_=?,NAME_=?,...,CREATE_TIME_=?.
			jdbc.update("UPDATE IBPS_BO_DEF SET " + COLS.replace(",", "=?,") + "=? WHERE ID_=?", v);
		}
		// The ids are read before the delete below, so attributes already on this definition keep
		// their ids, while any other id from the caller is replaced.
		Set<String> oldAttrs = old == null ? Collections.emptySet() : attrRepository.findByDefId(po.getId()).stream().map(BoAttributePo::getId).collect(Collectors.toSet());
		jdbc.update("DELETE FROM IBPS_BO_ATTR WHERE DEF_ID_=?", po.getId());
		int sn = 0;
		for (BoAttributePo a : po.getAttrList()) {
			a.setId(oldAttrs.contains(a.getId()) ? a.getId() : UniqueIdUtil.getId());
			a.setDefId(po.getId());
			a.setSn(sn++);
			jdbc.update("INSERT INTO IBPS_BO_ATTR (ID_,DEF_ID_,CODE_,NAME_,FIELD_NAME_,DATA_TYPE_,ATTR_LENGTH_,DECIMAL_LEN_,IS_NULL_,FORMAT_,SN_) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
					a.getId(), a.getDefId(), a.getCode(), a.getName(), a.getFieldName(), a.getDataType(), a.getAttrLength(), a.getDecimalLen(), a.getIsNull(), a.getFormat(), a.getSn());
		}
		jdbc.update("DELETE FROM IBPS_BO_REL WHERE PARENT_ID_=?", po.getId());
		sn = 0;
		for (BoDefPo sub : po.getSubDefList()) {
			jdbc.update("INSERT INTO IBPS_BO_REL (ID_,PARENT_ID_,SUB_ID_,SN_) VALUES (?,?,?,?)", UniqueIdUtil.getId(), po.getId(), sub.getId(), sn++);
		}
	}

	/** Makes boDefId the main version of its code and the other versions not main. */
	@Transactional
	public void setMainVersion(String boDefId, String unused) {
		BoDefPo po = repository.get(boDefId);
		if (po == null) {
			throw error("none", boDefId);
		}
		// One statement updates every version of the code, so afterwards only the chosen row is
		// 'Y'.
		jdbc.update("UPDATE IBPS_BO_DEF SET IS_MAIN_=CASE WHEN ID_=? THEN 'Y' ELSE 'N' END WHERE CODE_=?", boDefId, po.getCode());
	}

	/** rmType "all": every version of each BO's code, else only the given versions; clean drops a code's table once no version is left. */
	@Transactional
	public void deleteByIds(String rmType, boolean clean, String... boDefIds) {
		Map<String, BoDefPo> dropped = new HashMap<>();
		for (String id : boDefIds) {
			BoDefPo po = repository.get(id);
			if (po == null) {
				continue;
			}
			// Example: with rmType "all", deleting version 2 of a code that has versions 1 to 3
			// removes all three rows, their attributes and their relations.
			List<String> ids = "all".equalsIgnoreCase(rmType) ? jdbc.queryForList("SELECT ID_ FROM IBPS_BO_DEF WHERE CODE_=?", String.class, po.getCode()) : List.of(id);
			for (String d : ids) {
				jdbc.update("DELETE FROM IBPS_BO_ATTR WHERE DEF_ID_=?", d);
				jdbc.update("DELETE FROM IBPS_BO_REL WHERE PARENT_ID_=? OR SUB_ID_=?", d, d);
				jdbc.update("DELETE FROM IBPS_BO_DEF WHERE ID_=?", d);
			}
			dropped.put(po.getCode(), po);
		}
		if (clean) {
			for (BoDefPo po : dropped.values()) {
				// The table is dropped only when no version of the code is left, so deleting one
				// of several versions keeps the data.
				if (repository.getVersionCountCode(po.getCode()) == 0) {
					inDs(po.getDsAlias(), () -> jdbc.execute("DROP TABLE IF EXISTS `" + ident(po.getTblName()) + "`"));
				}
			}
		}
	}

	/**
	 * The finally clears the alias even when r throws, so it does not carry over into later calls
	 * on the shared bean.
	 */
	private void inDs(String dsAlias, Runnable r) {
		try {
			tableMeta.setCurrentAlias(dsAlias);
			r.run();
		} finally {
			tableMeta.removeCurrentAlias();
		}
	}

	/** Creates the table of the BO and of each sub BO (a sub BO's table with PARENT_ID_); existing sub tables are kept; every version on the table becomes CREATED. */
	public void genBoTable(BoDefPo po) {
		// The top BO gets the parent column only when the repository's "sub" look-up for its id
		// finds something; each sub below it always gets the column.
		genBoTable(po, !repository.findById(po.getId(), "sub").isEmpty(), new HashSet<>());
	}

	private void genBoTable(BoDefPo po, boolean sub, Set<String> done) {
		// Stops a BO that is reached twice, through two parents or a cycle, from being processed
		// again.
		if (!done.add(po.getId())) {
			return;
		}
		inDs(po.getDsAlias(), () -> {
			if (!tableMeta.isTableExist(po.getTblName())) {
				jdbc.execute(createTableSql(po, sub));
			}
		});
		// The state is set even when the table already existed, and on every row with this code
		// and table name.
		jdbc.update("UPDATE IBPS_BO_DEF SET STATE_=? WHERE CODE_=? AND TBL_NAME_=?", BoState.CREATED.getValue(), po.getCode(), po.getTblName());
		po.getSubDefList().forEach(s -> genBoTable(s, true, done));
	}

	/** CREATE TABLE from the attributes: varchar -> VARCHAR(len|200), number -> DECIMAL(len|18,dec|0), date -> DATETIME, clob -> LONGTEXT. */
	public static String createTableSql(BoDefPo po, boolean sub) {
		StringBuilder sb = new StringBuilder("CREATE TABLE `").append(ident(po.getTblName())).append("` (`").append(BoDefPo.PK_COLUMN).append("` VARCHAR(64) NOT NULL");
		if (sub) {
			sb.append(", `").append(BoDefPo.FK_COLUMN).append("` VARCHAR(64)");
		}
		for (BoAttributePo a : po.getAttrList()) {
			Integer len = a.getAttrLength();
			// Example: a number with no length and decimal length 2 becomes DECIMAL(18,2); a
			// varchar of length 50 becomes VARCHAR(50); any other type becomes VARCHAR.
			String type = switch (a.getDataType()) {
			case "number" -> "DECIMAL(" + (len == null ? 18 : len) + "," + (a.getDecimalLen() == null ? 0 : a.getDecimalLen()) + ")";
			case "date" -> "DATETIME";
			case "clob" -> "LONGTEXT";
			default -> "VARCHAR(" + (len == null ? 200 : len) + ")";
			};
			// Only an isNull of exactly "N" adds NOT NULL; null or any other value leaves the
			// column nullable.
			sb.append(", `").append(ident(a.getFieldName())).append("` ").append(type).append("N".equals(a.getIsNull()) ? " NOT NULL" : "");
		}
		return sb.append(", PRIMARY KEY (`").append(BoDefPo.PK_COLUMN).append("`))").toString();
	}

	@Transactional
	public void updateDefineType(String typeId, List<String> boDefIds) {
		for (String id : boDefIds) {
			jdbc.update("UPDATE IBPS_BO_DEF SET TYPE_ID_=? WHERE ID_=?", typeId, id);
		}
	}

	/** A new BO (version 1, main) with the given code and name; with cascade its sub BOs are copied too (code boCode_subCode), else the copy shares them. */
	@Transactional
	public void copy(String boDefId, String boCode, String defName, boolean cascade, String currentUserId) {
		BoDefPo po = repository.get(boDefId);
		if (po == null) {
			throw error("none", boDefId);
		}
		// With the id cleared, save takes its first-save path: version 1, main, state new, and an
		// error if boCode is taken.
		asNew(po, boCode, defName, cascade, currentUserId);
		save(po);
	}

	private void asNew(BoDefPo po, String code, String name, boolean cascade, String userId) {
		po.setId(null);
		po.setCode(code);
		po.setName(name);
		po.setTblName(null);
		po.setCreateBy(userId);
		po.setSaveType(null);
		po.getAttrList().forEach(a -> a.setId(null));
		List<BoDefPo> subs = new ArrayList<>();
		for (BoDefPo sub : po.getSubDefList()) {
			if (cascade) {
				// Example: copying "order" with sub "item" names the sub copy "order_item".
				asNew(sub, code + "_" + sub.getCode(), sub.getName(), true, userId);
			} else {
				// The reference holds only the id and no code, which save treats as a link to the
				// existing sub.
				BoDefPo ref = new BoDefPo();
				ref.setId(sub.getId());
				sub = ref;
			}
			subs.add(sub);
		}
		po.setSubDefList(subs);
	}

	/** For each given BO, its links to sub BOs follow the main version of each sub's code; links to removed BOs are dropped. */
	@Transactional
	public void keepRelation(String[] boDefIds) {
		for (String id : boDefIds) {
			// Example: a link to version 1 of a sub whose main version is 2 moves to version 2; if
			// the sub row no longer exists, the link is deleted.
			for (Map<String, Object> rel : jdbc.queryForList("SELECT ID_, SUB_ID_ FROM IBPS_BO_REL WHERE PARENT_ID_=?", id)) {
				List<String> codes = jdbc.queryForList("SELECT CODE_ FROM IBPS_BO_DEF WHERE ID_=?", String.class, rel.get("SUB_ID_"));
				List<String> main = codes.isEmpty() ? codes : jdbc.queryForList("SELECT ID_ FROM IBPS_BO_DEF WHERE CODE_=? AND IS_MAIN_='Y'", String.class, codes.get(0));
				if (codes.isEmpty()) {
					jdbc.update("DELETE FROM IBPS_BO_REL WHERE ID_=?", rel.get("ID_"));
				} else if (!main.isEmpty()) {
					jdbc.update("UPDATE IBPS_BO_REL SET SUB_ID_=? WHERE ID_=?", main.get(0), rel.get("ID_"));
				}
			}
		}
	}

	/** Imports every exported definition (*.json) below the folder: an existing code+version is updated, else inserted (main if it was exported as main, or if its code has no main version; one main per code). */
	@Transactional
	public void importBo(String unZipFilePath, String typeId) throws Exception {
		List<Path> files;
		try (Stream<Path> s = Files.walk(new File(unZipFilePath).toPath())) {
			files = s.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
		}
		if (files.isEmpty()) {
			throw error("import");
		}
		for (Path p : files) {
			importBo(JacksonUtil.getDTO(new String(Files.readAllBytes(p), StandardCharsets.UTF_8), BoDefPo.class), typeId);
		}
	}

	private void importBo(BoDefPo po, String typeId) {
		// Subs are imported first, so each one has its final id before this definition's relation
		// rows are written.
		po.getSubDefList().forEach(s -> importBo(s, typeId));
		ident(po.getCode());
		// A missing version counts as 1; an existing definition with the same code and version is
		// updated under its own id.
		BoDefPo old = repository.getByCode(po.getCode(), po.getVersion() == null ? 1 : po.getVersion());
		po.setId(old == null ? UniqueIdUtil.getId() : old.getId());
		po.getAttrList().forEach(a -> a.setId(null));
		if (StringUtil.isNotBlank(typeId)) {
			po.setTypeId(typeId);
		}
		if (old == null) {
			po.setVersion(po.getVersion() == null ? 1 : po.getVersion());
			// A new row is main when the export marked it main or when the code-only look-up
			// returns nothing.
			po.setIsMain("Y".equals(po.getIsMain()) || repository.getByCode(po.getCode()) == null ? "Y" : "N");
			po.setState(BoState.NEW.getValue());
			inDs(po.getDsAlias(), () -> po.setState(tableMeta.isTableExist(po.getTblName()) ? BoState.CREATED.getValue() : po.getState()));
		}
		store(po, old);
		// Demotes the code's other versions, so the code keeps one main version.
		if (old == null && "Y".equals(po.getIsMain())) {
			setMainVersion(po.getId(), null);
		}
	}
}
