package com.lc.ibps.cloud.provider;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestPage;
import com.lc.ibps.cloud.entity.APIRequestParameter;
import com.lc.ibps.cloud.entity.APIRequestSorter;
import com.lc.ibps.cloud.entity.APIResult;

/** Base of the REST providers: request -> QueryFilter, page lists, error results, servlet access. */
public class GenericProvider {
	public static final int DEFAULT_PAGE_SIZE = 20;
	/**
	 * The logger is named after the concrete subclass.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/** Page (none without a requestPage; limit defaults to 20), sorts and "Q^" parameters of the request. */
	protected QueryFilter getQueryFilter(APIRequest request) {
		APIRequestPage rp = request.getRequestPage();
		// No requestPage means no paging. pageNo below 1 becomes 1, and limit below 1 becomes 20.
		Page page = rp == null ? null
				: new DefaultPage(rp.getPageNo() > 0 ? rp.getPageNo() : 1, rp.getLimit() > 0 ? rp.getLimit() : DEFAULT_PAGE_SIZE);
		return getQueryFilter(request.getParameters(), request.getSorts(), page);
	}

	/**
	 * Key "Q^COLUMN^OP": OP = optional type letter S (text, default), N (number) or D (date), then
	 * "" =, L like, LL left like, LR right like, or a QueryOP code/name (NE GT GE LT LE IN NI ISNULL NOTNULL),
	 * e.g. Q^NAME_^SL, Q^AGE_^NGE, Q^ID_^IN (comma list). Blank values are skipped. A null page means no paging.
	 */
	protected QueryFilter getQueryFilter(List<APIRequestParameter> parameters, List<APIRequestSorter> sorts, Page page) {
		QueryFilter filter = DefaultQueryFilter.build();
		filter.setPage(page);
		if (parameters != null) {
			for (APIRequestParameter p : parameters) {
				String key = p.getKey();
				// Only "Q^" keys become filters. Other parameters are left for the provider to
				// read.
				if (key != null && key.startsWith("Q^")) {
					addQueryParameter(filter, key.substring(2), p.getValue());
				}
			}
		}
		if (sorts != null) {
			for (APIRequestSorter s : sorts) {
				// Sorts are added in request order.
				filter.addFieldSort(s.getField(), s.getOrder());
			}
		}
		return filter;
	}

	private void addQueryParameter(QueryFilter filter, String spec, String value) {
		int i = spec.indexOf('^');
		String column = DefaultFieldLogic.checkIdent(i < 0 ? spec : spec.substring(0, i));
		// With no "^", the code is "", which is plain equality on the column.
		String code = i < 0 ? "" : spec.substring(i + 1).toUpperCase();
		char type = code.isEmpty() ? ' ' : code.charAt(0);
		// A leading S, N or D is first tried as a type letter. If the rest is no operator, the
		// whole code is read as an operator with type S. For example, "NGE" gives a number GE,
		// "SL" a text like and "D" a date equality.
		QueryOP op = "SND".indexOf(type) >= 0 ? toOp(code.substring(1)) : null;
		if (op == null) {
			type = 'S';
			op = toOp(code);
		}
		if (op == null) {
			// An unknown code fails the whole request rather than skipping the parameter.
			throw new BaseException(StateEnum.ERROR_INPUT_PARAMETER.getCode(), "unknown query operator: " + spec);
		}
		// IS_NULL and NOTNULL need no value, so they apply even when the value is blank.
		if (op == QueryOP.IS_NULL || op == QueryOP.NOTNULL) {
			filter.addFilter(column, null, op);
			return;
		}
		// A blank value adds no condition.
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		Object v = value;
		// List operators split on commas before any type handling, so "1, 2" gives the strings "1"
		// and " 2", even with type N.
		if (op == QueryOP.IN || op == QueryOP.NOT_IN || op == QueryOP.BETWEEN) {
			v = Arrays.asList(value.split(","));
		} else if (type == 'N') {
			// A value that is not a number throws NumberFormatException. Type D leaves the value a
			// string.
			v = new BigDecimal(value.trim());
		}
		filter.addFilter(column, v, op);
	}

	private static QueryOP toOp(String code) {
		switch (code) {
		case "":
			return QueryOP.EQUAL;
		case "L":
			return QueryOP.LIKE;
		case "LL":
			return QueryOP.LEFT_LIKE;
		case "LR":
			return QueryOP.RIGHT_LIKE;
		default:
			// A null result here means the code is unknown.
			return QueryOP.getByOP(code);
		}
	}

	/** Wraps a list; a PageList brings its own page result, else one page holding all rows. */
	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		// A PageList brings the counts of its paged query.
		if (list instanceof PageList) {
			return new APIPageList<>(list, ((PageList<T>) list).getPageResult());
		}
		int size = list == null ? 0 : list.size();
		// A plain list becomes page 1 with limit and total both equal to the row count, or 0 for
		// null.
		return new APIPageList<>(list, new PageResult(1, size, size));
	}

	/** State = code, message, cause = the exception's message. */
	protected void setExceptionResult(APIResult<?> result, int code, String message, Exception e) {
		// Logs the stack trace before the result keeps only a message.
		logger.error(message, e);
		result.setState(code);
		result.setMessage(message);
		result.setCause(causeOf(e));
	}

	/** As setExceptionResult, with the root cause's message as cause. */
	protected void setDeepExceptionResult(APIResult<?> result, int code, String message, Exception e) {
		setExceptionResult(result, code, message, e);
		// Replaces the cause set just above.
		result.setCause(ExceptionUtil.analysisCause(e));
	}

	static String causeOf(Throwable t) {
		// Never null: falls back to the class name.
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}

	protected HttpServletRequest getRequest() {
		// Null outside a request. The cast expects servlet request attributes.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attributes == null ? null : attributes.getRequest();
	}

	protected HttpServletResponse getResponse() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attributes == null ? null : attributes.getResponse();
	}

	protected MapBuilder mapBuilder() {
		return new MapBuilder();
	}

	/** Fluent map builder: mapBuilder().put(k, v).put(k2, v2).build(). */
	public static class MapBuilder {
		/**
		 * Keeps insertion order. build returns this map itself, so later puts still change it.
		 */
		private final Map<String, Object> map = new LinkedHashMap<>();

		public MapBuilder put(String key, Object value) {
			map.put(key, value);
			return this;
		}

		public Map<String, Object> build() {
			return map;
		}
	}
}
