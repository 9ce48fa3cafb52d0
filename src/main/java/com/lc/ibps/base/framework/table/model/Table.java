/*
 * Plain mutable beans that describe a table's name, comment and column list; the nested Column
 * keeps the type, the length fields, the date format and the nullable and primary-key flags.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.ArrayList;
import java.util.List;

/** A physical table with its columns, as read from the database. */
public class Table {
	private String name, comment;
	/**
	 * Starts as an empty list, so getColumns stays non-null unless setColumns is given null.
	 */
	private List<Column> columns = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public List<Column> getColumns() { return columns; }
	public void setColumns(List<Column> columns) { this.columns = columns; }

	/** A column: columnType varchar|number|date|clob, charLen / intLen / decimalLen, format for dates. */
	public static class Column {
		private String name, comment, columnType, format;
		/**
		 * Boxed so that an unset length stays null and can be told apart from zero.
		 */
		private Integer charLen, intLen, decimalLen;
		/**
		 * isNull defaults to true, so a column is nullable unless it is set otherwise; isPk
		 * defaults to false.
		 */
		private boolean isNull = true, isPk;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getComment() { return comment; }
		public void setComment(String comment) { this.comment = comment; }
		public String getColumnType() { return columnType; }
		public void setColumnType(String columnType) { this.columnType = columnType; }
		public String getFormat() { return format; }
		public void setFormat(String format) { this.format = format; }
		public Integer getCharLen() { return charLen; }
		public void setCharLen(Integer charLen) { this.charLen = charLen; }
		public Integer getIntLen() { return intLen; }
		public void setIntLen(Integer intLen) { this.intLen = intLen; }
		public Integer getDecimalLen() { return decimalLen; }
		public void setDecimalLen(Integer decimalLen) { this.decimalLen = decimalLen; }
		/**
		 * The getters keep the get prefix plus the field name, so the bean properties are named
		 * isNull and isPk.
		 */
		public boolean getIsNull() { return isNull; }
		public void setIsNull(boolean isNull) { this.isNull = isNull; }
		public boolean getIsPk() { return isPk; }
		public void setIsPk(boolean isPk) { this.isPk = isPk; }
	}
}
