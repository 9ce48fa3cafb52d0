/*
 * Creates and saves audit entries. A caller chains LogBuilder setters from create() and calls
 * build() to stamp the id, user and time. It then passes the LogPo to saveLog, which inserts it as
 * one row through the application's JdbcTemplate bean.
 */
package com.lc.ibps.common.utils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.log.persistence.entity.LogPo;

/** Audit log: builds a LogPo and writes it as a row of IBPS_COMMON_LOG. */
public class LogUtils {
	public static LogBuilder create() {
		return new LogBuilder();
	}

	/**
	 * The getters are bound in the same order as the column list, so adding a column means
	 * changing both.
	 */
	public static void saveLog(LogPo po) {
		AppUtil.getBean(JdbcTemplate.class).update(
				"INSERT INTO IBPS_COMMON_LOG (ID_,BIZ_KEY_,TYPE_,OP_,MODULE_CODE_,IP_,USER_ID_,ACCOUNT_,URI_,CREATE_TIME_) VALUES (?,?,?,?,?,?,?,?,?,?)",
				po.getId(), po.getBizKey(), po.getType(), po.getOp(), po.getModuleCode(), po.getIp(), po.getUserId(),
				po.getAccount(), po.getUri(), po.getCreateTime());
	}

	/** Fluent builder of a LogPo. */
	public static class LogBuilder {
		/**
		 * Each builder owns a single LogPo, and every setter and build() change and return that
		 * same object.
		 */
		private final LogPo po = new LogPo();

		public LogBuilder bizKey(String bizKey) {
			po.setBizKey(bizKey);
			return this;
		}

		public LogBuilder type(String type) {
			po.setType(type);
			return this;
		}

		public LogBuilder op(String op) {
			po.setOp(op);
			return this;
		}

		public LogBuilder moduleCode(String moduleCode) {
			po.setModuleCode(moduleCode);
			return this;
		}

		/**
		 * A null request leaves ip and uri null instead of failing.
		 */
		public LogBuilder request(HttpServletRequest request) {
			if (request != null) {
				po.setIp(RequestUtil.getIpAddr(request));
				po.setUri(request.getRequestURI());
			}
			return this;
		}

		/**
		 * Call this last. Each call overwrites the id, user, account and time, so a second build()
		 * returns the same object with a new id.
		 */
		public LogPo build() {
			po.setId(UniqueIdUtil.getId());
			po.setUserId(ContextUtil.getCurrentUserId());
			po.setAccount(ContextUtil.getCurrentUserAccount());
			po.setCreateTime(new Date());
			return po;
		}
	}
}
