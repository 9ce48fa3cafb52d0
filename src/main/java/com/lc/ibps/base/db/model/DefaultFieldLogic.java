/*
 * Builds a SQL condition tree: conditions and nested groups are kept in order, and toSql renders
 * them recursively, joining each item to the one before with its own relation and adding bound
 * values to the caller's list; column names go into the SQL text, so they are checked first.
 */
package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.util.QuerySupport;

/** A group of conditions and nested groups; each item joins the one before it by its own relation. */
public class DefaultFieldLogic {
	/**
	 * Letters, digits and underscores, no leading digit, at most one dot: t.CODE_ passes, while
	 * t.a.b and CODE_ DESC fail.
	 */
	private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
	private final FieldRelation relation;
	private final List<Object> items = new ArrayList<>();

	public DefaultFieldLogic(FieldRelation relation) {
		this.relation = relation == null ? FieldRelation.AND : relation;
	}

	public FieldRelation getRelation() {
		return relation;
	}

	public void addFilterWithRealValue(String name, String paramName, Object value, Object realValue, QueryOP op,
			FieldRelation relation) {
		// A null op becomes EQUAL and a null relation AND.
		items.add(new Object[] { checkIdent(name), value, op == null ? QueryOP.EQUAL : op,
				relation == null ? FieldRelation.AND : relation });
	}

	public void addGroup(DefaultFieldLogic group) {
		items.add(group);
	}

	public void removeFilter(String name) {
		items.removeIf(i -> i instanceof Object[] && ((Object[]) i)[0].equals(name));
	}

	/** Throws unless s is a plain (optionally qualified) identifier. */
	public static String checkIdent(String s) {
		if (s == null || !IDENT.matcher(s).matches()) {
			throw new BaseException(com.lc.ibps.api.base.constants.StateEnum.ERROR_INPUT_PARAMETER.getCode(), "非法的字段名: " + s);
		}
		return s;
	}

	/** SQL of this group's conditions (no outer brackets), values appended to args; "" when empty. */
	public String toSql(List<Object> args) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			String part;
			FieldRelation rel;
			if (item instanceof DefaultFieldLogic) {
				DefaultFieldLogic g = (DefaultFieldLogic) item;
				part = g.toSql(args);
				rel = g.relation;
				// An empty nested group is skipped together with its relation, so no empty
				// brackets appear.
				if (part.isEmpty()) {
					continue;
				}
				part = "(" + part + ")";
			} else {
				Object[] c = (Object[]) item;
				part = condition((String) c[0], c[1], (QueryOP) c[2], args);
				rel = (FieldRelation) c[3];
			}
			// The first rendered item's relation is never written, so a leading OR has no effect.
			if (sb.length() > 0) {
				sb.append(' ').append(rel.name()).append(' ');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	private static String condition(String col, Object v, QueryOP op, List<Object> args) {
		switch (op) {
		case IS_NULL:
		case NOTNULL:
			return col + " " + op.sql();
		case IN:
		case NOT_IN:
		case BETWEEN:
			List<Object> vs = toList(v);
			if (op == QueryOP.BETWEEN) {
				args.add(vs.get(0));
				args.add(vs.get(1));
				return col + " BETWEEN ? AND ?";
			}
			if (vs.isEmpty()) {
				// An empty list gives an always-false IN and an always-true NOT IN, since IN () is
				// invalid SQL.
				return op == QueryOP.IN ? "1=0" : "1=1";
			}
			args.addAll(vs);
			return col + " " + op.sql() + " (" + QuerySupport.marks(vs.size()) + ")";
		case LIKE:
		case LEFT_LIKE:
		case RIGHT_LIKE:
			String s = String.valueOf(v);
			// A value already containing % is bound as is; otherwise abc becomes %abc% for LIKE,
			// %abc for LEFT_LIKE and abc% for RIGHT_LIKE.
			if (!s.contains("%")) {
				s = (op == QueryOP.RIGHT_LIKE ? "" : "%") + s + (op == QueryOP.LEFT_LIKE ? "" : "%");
			}
			args.add(s);
			return col + " LIKE ?";
		default:
			args.add(v);
			return col + " " + op.sql() + " ?";
		}
	}

	/**
	 * Collections and arrays are used element by element; other values are split on commas and
	 * trimmed, "a, b" giving a and b, and null giving none.
	 */
	private static List<Object> toList(Object v) {
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		List<Object> l = new ArrayList<>();
		if (v != null) {
			for (String s : v.toString().split(",")) {
				l.add(s.trim());
			}
		}
		return l;
	}
}
