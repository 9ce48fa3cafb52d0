package com.lc.ibps.api.base.query;

/** How a condition joins the one before it. */
public enum FieldRelation {
	/**
	 * The first condition of a group has no predecessor to join.
	 */
	AND, OR
}
