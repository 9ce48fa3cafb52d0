/*
 * Maps each JDBC row to a new instance of the given class, writing each column whose derived
 * property name is writable and skipping the rest.
 */
package com.lc.ibps.base.db.model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/** Maps column CODE_ / IS_MAIN_ to bean property code / isMain, converting types; unknown columns ignored. */
public class ColumnRowMapper<T> implements RowMapper<T> {
	private final Class<T> type;

	public ColumnRowMapper(Class<T> type) {
		this.type = type;
	}

	/** IS_MAIN_ -> isMain. */
	public static String toProperty(String column) {
		StringBuilder sb = new StringBuilder();
		boolean up = false;
		for (char c : column.toLowerCase().toCharArray()) {
			if (c == '_') {
				// An underscore capitalizes the next letter only once a letter has been written,
				// so leading and trailing underscores vanish: IS_MAIN_ gives isMain, _ID gives id.
				up = sb.length() > 0;
			} else {
				sb.append(up ? Character.toUpperCase(c) : c);
				up = false;
			}
		}
		return sb.toString();
	}

	@Override
	public T mapRow(ResultSet rs, int rowNum) throws SQLException {
		// The class needs a no-argument constructor.
		T bean = org.springframework.beans.BeanUtils.instantiateClass(type);
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String p = toProperty(JdbcUtils.lookupColumnName(md, i));
			if (bw.isWritableProperty(p)) {
				Class<?> pt = bw.getPropertyType(p);
				// Passing the property type lets JdbcUtils convert, for example a BIGINT into an
				// Integer property; null requests its default mapping.
				Object v = JdbcUtils.getResultSetValue(rs, i, pt == Object.class ? null : pt);
				if (v instanceof java.sql.Clob) {
					v = rs.getString(i);
				}
				bw.setPropertyValue(p, v);
			}
		}
		return bean;
	}
}
