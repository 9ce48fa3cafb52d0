package com.lc.ibps.base.bo.persistence.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.TreeVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.model.Table;

/** Builds BO definitions from their JSON and from physical tables, and BO trees. */
public class BoDefBuilder {
	/** The definition of the JSON (BoDefPo's Jackson form), to be saved with saveType. */
	public static BoDefPo build(String boDefs, String saveType) {
		// Blank JSON is reported with the same error as JSON that maps to null.
		BoDefPo po = StringUtil.isBlank(boDefs) ? null : JacksonUtil.getDTO(boDefs, BoDefPo.class);
		if (po == null) {
			throw new BaseException(StateEnum.ERROR_FORM_BO.getCode(), I18nUtil.getMessage("com.lc.ibps.base.bo.domain.BoDef.json"));
		}
		// saveType is JSON-ignored on BoDefPo, so it is never read from the JSON and must be set
		// here.
		po.setSaveType(saveType);
		return po;
	}

	/** As build; a BO (or sub BO) without attributes whose table exists in its data source takes its attributes from the table's columns. */
	public static BoDefPo buildFromDB(String boDefs, String saveType) {
		BoDefPo po = build(boDefs, saveType);
		fromTable(po, AppUtil.getBean(BaseTableMeta.class));
		return po;
	}

	private static void fromTable(BoDefPo po, BaseTableMeta meta) {
		// Only definitions without attributes are filled. A blank code skips the table lookup.
		if (po.getAttrList().isEmpty() && StringUtil.isNotBlank(po.getCode())) {
			try {
				// The alias is state held by meta; the finally clears it even when the lookup
				// throws.
				meta.setCurrentAlias(po.getDsAlias());
				Table t = meta.getTableByName(po.getTblName());
				if (t != null) {
					merge(po, t);
				}
			} finally {
				meta.removeCurrentAlias();
			}
		}
		// Sub BOs are visited even when their parent was not filled.
		po.getSubDefList().forEach(s -> fromTable(s, meta));
	}

	/** Brings the attributes of each definition in line with the columns of its table (by definition id): one attribute per column except ID_ / PARENT_ID_. */
	public static void updateFromTable(BoDefPo po, Map<String, Table> tableMap) {
		// tableMap is keyed by definition id, not by table name.
		Table t = tableMap.get(po.getId());
		if (t != null) {
			merge(po, t);
		}
		po.getSubDefList().forEach(s -> updateFromTable(s, tableMap));
	}

	private static void merge(BoDefPo po, Table t) {
		po.setTblName(t.getName());
		List<BoAttributePo> attrs = new ArrayList<>();
		for (Table.Column c : t.getColumns()) {
			String col = c.getName();
			// Key and parent-key columns exist on BO tables, so they never become attributes.
			if (col.equalsIgnoreCase(BoDefPo.PK_COLUMN) || col.equalsIgnoreCase(BoDefPo.FK_COLUMN)) {
				continue;
			}
			// An existing attribute, matched by column name ignoring case, keeps its id, code and
			// name; only the column facts are overwritten.
			BoAttributePo a = po.getAttrList().stream().filter(x -> col.equalsIgnoreCase(x.getFieldName())).findFirst().orElse(null);
			if (a == null) {
				a = new BoAttributePo(code(col), col, null, null);
				// The column comment becomes the name; without a comment, the code does.
				a.setName(StringUtil.isNotBlank(c.getComment()) ? c.getComment() : a.getCode());
			}
			a.setFieldName(col);
			a.setDataType(c.getColumnType());
			// Length applies to varchar (character length) and number (integer digits) only; other
			// types get null.
			a.setAttrLength("varchar".equals(c.getColumnType()) ? c.getCharLen() : "number".equals(c.getColumnType()) ? c.getIntLen() : null);
			a.setDecimalLen("number".equals(c.getColumnType()) ? c.getDecimalLen() : null);
			a.setIsNull(c.getIsNull() ? "Y" : "N");
			// Attributes with no matching column are dropped, and the order follows the table's
			// columns.
			attrs.add(a);
		}
		po.setAttrList(attrs);
	}

	/** Column USER_NAME_ -> attribute code userName. */
	private static String code(String col) {
		StringBuilder sb = new StringBuilder();
		// Example: "USER__NAME_" splits to "user", "", "name", giving userName. Empty parts from
		// doubled or trailing underscores are skipped.
		for (String p : col.toLowerCase().split("_")) {
			if (!p.isEmpty()) {
				sb.append(sb.length() == 0 ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1));
			}
		}
		// A column name made only of underscores stays as the code.
		return sb.length() == 0 ? col : sb.toString();
	}

	/** The BO (parent rootId) and its sub BOs (parent: their BO) as tree nodes; empty without a BO. */
	public static List<TreeVo> buildBoTree(BoDefPo po, String rootId) {
		List<TreeVo> list = new ArrayList<>();
		if (po != null) {
			list.add(new TreeVo(po.getId(), rootId, po.getCode(), po.getName()));
			po.getSubDefList().forEach(s -> list.addAll(buildBoTree(s, po.getId())));
		}
		return list;
	}
}
