package com.lc.ibps.api.base.query;

/** Query operators: short code (for getByOP) and SQL operator. */
public enum QueryOP {
	/**
	 * Declaration order matters to getByOP: the first constant whose code, name or SQL matches
	 * wins.
	 */
	EQUAL("EQ", "="), NOT_EQUAL("NE", "<>"), LIKE("LK", "LIKE"), LEFT_LIKE("LFK", "LIKE"), RIGHT_LIKE("RHK", "LIKE"),
	GREAT("GT", ">"), GREAT_EQUAL("GE", ">="), LESS("LT", "<"), LESS_EQUAL("LE", "<="), IN("IN", "IN"),
	NOT_IN("NI", "NOT IN"), IS_NULL("ISNULL", "IS NULL"), NOTNULL("NOTNULL", "IS NOT NULL"), BETWEEN("BT", "BETWEEN");

	private final String op;
	private final String sql;

	QueryOP(String op, String sql) {
		this.op = op;
		this.sql = sql;
	}

	public String op() {
		return op;
	}

	public String sql() {
		return sql;
	}

	/** By short code, enum name or SQL operator (case-insensitive); null when unknown. */
	public static QueryOP getByOP(String op) {
		for (QueryOP q : values()) {
			// LIKE, LEFT_LIKE and RIGHT_LIKE share the SQL text, so "like" always gives LIKE. A
			// null op matches nothing and yields null.
			if (q.op.equalsIgnoreCase(op) || q.name().equalsIgnoreCase(op) || q.sql.equalsIgnoreCase(op)) {
				return q;
			}
		}
		return null;
	}
}
