/*
 * Writes one cached business-data change from MongoDB into its relational table and records a
 * failure record when that fails. For a tenant message, the tenant token, tenant object and data
 * source are set on the current thread first. The handler then checks that the cached document
 * keyed by operation mode, id and timestamp still exists. If it does, the handler generates the
 * SQL, saves it, and deletes the cache entry. Any exception moves the work to a DisruptorEngine
 * event, which restores the captured context on its own thread and saves a DataSyncRecordPo. Both
 * paths clear thread-bound context in finally blocks.
 */
package com.lc.ibps.form.mq.handler;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.lc.ibps.base.bo.helper.BoInstaneHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.SqlMapVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.entity.BoTablePo;
import com.lc.ibps.base.bo.repository.BoTableRepository;
import com.lc.ibps.base.bo.service.impl.DefaultBoInstanceService;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.form.data.domain.DataSyncRecord;
import com.lc.ibps.form.data.persistence.entity.DataSyncRecordPo;
import com.lc.ibps.form.mq.consumer.RabbitBusinessDataSyncQueueConsumer;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BusinessDataSyncHandler {
	private static final Logger logger = LoggerFactory.getLogger(BusinessDataSyncHandler.class);
	private BoInstaneHelper boInstanceHelper;
	private DefaultBoInstanceService boInstanceService;
	private MongoTemplate mongoTemplate;
	private DataSyncRecord dataSyncRecord;
	private BoTableRepository boTableRepository;
	private ITenantTokenService tokenService;

	@Autowired
	public void setBoInstanceHelper(BoInstaneHelper boInstanceHelper) {
		this.boInstanceHelper = boInstanceHelper;
	}

	@Autowired
	public void setBoInstanceService(DefaultBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	@Autowired
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Autowired
	public void setDataSyncRecord(DataSyncRecord dataSyncRecord) {
		this.dataSyncRecord = dataSyncRecord;
	}

	@Autowired
	public void setBoTableRepository(BoTableRepository boTableRepository) {
		this.boTableRepository = boTableRepository;
	}

	@Autowired
	public void setTokenService(ITenantTokenService tokenService) {
		this.tokenService = tokenService;
	}

	/**
	 * A null dataObject skips the tenant block, fails at getBoDef, and goes to the catch like any
	 * other error.
	 */
	public void popup(DataObjectModel dataObject) {
		// 切数据源
		try {
			// 没有开启租户不用设置租户
			if (TenantUtil.isTenantEnabled() && BeanUtils.isNotEmpty(dataObject)
					&& StringUtil.isNotBlank(dataObject.getTenantId())) {
				// Fetched before the tenant is set so that later tenant lookups on this thread
				// carry a token.
				String accessToken = tokenService.getAccessToken();
				// 缓存token
				TenantContext.setTenantToken(accessToken);
				String tenantId = dataObject.getTenantId();
				// 缓存租户对象
				TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
				// 租户开启的情况下一定要先根据租户id和provider获取真实的数据源
				String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
				// A blank alias leaves the current data source in place.
				if (StringUtil.isNotBlank(dsAlias)) {
					DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
				}
			}
			// 执行存储表数据
			BoDefPo boDef = dataObject.getBoDef();
			// The BO definition decides which Mongo collection holds the cached rows; the second
			// name of the pair is the one used here.
			BoTablePo boTablePo = boTableRepository.convertBoTable(boDef);
			Pair<String, String> names = boTablePo.getMongodbCollectionNamePair();
			String collectionNameId = names.getSecond();
			// The cache key joins mode and id with a pipe: for example mode M and id 42 give
			// "M|42".
			Criteria criteria = Criteria.where("_id")
					.is(StringUtil.build(dataObject.getOperationMode(), "|", dataObject.getId()));
			// With a timestamp, only a cache entry carrying that same _timestamp matches; if the
			// stored entry has another one, exists is false and the message is dropped.
			if (BeanUtils.isNotEmpty(dataObject.getTimestamp())) {
				criteria.and("_timestamp").is(dataObject.getTimestamp());
			}
			Query query = new Query(criteria);
			// A missing entry means there is nothing left to sync; the early return still runs the
			// finally clean-up.
			boolean isExists = mongoTemplate.exists(query, collectionNameId);
			if (!isExists) { // 若是缓存不存在数据则不处理
				return;
			}
			// Set before SQL generation so that both the generation and the save run with this
			// flag in the thread context.
			ThreadContextUtil.addProperty("skipFormDataExecutor", true);
			// 生成sql
			org.springframework.data.util.Pair<List<String>, org.springframework.data.util.Pair<SqlMapVo, Map<String, List<Object[]>>>> pair = boInstanceHelper
					.createSaveBoData2TableSql("table", dataObject);
			List<String> list = pair.getFirst();
			org.springframework.data.util.Pair<SqlMapVo, Map<String, List<Object[]>>> sqlPair = pair.getSecond();
			// Switches to the BO's own data-source alias for the write, replacing any tenant data
			// source chosen above.
			DbContextHolder.setDataSource(dataObject.getBoDef().getDsAlias(), null);
			// The cache entry is removed only after this save returns, so a failed save leaves it
			// in Mongo and reaches the catch.
			boInstanceService.saveBoData2Table(dataObject, list, sqlPair.getSecond());
			// 删除缓存
			mongoTemplate.remove(query, collectionNameId);
		} catch (Exception e) {
			// The failure record is written asynchronously on the disruptor's thread, not on the
			// listener thread.
			DisruptorModel<RabbitBusinessDataSyncQueueConsumer.ExecutionVo> model = new DisruptorModel<>();
			DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
			// Runs later on another thread, so it must rebuild the context, tenant and data source
			// itself from what was captured.
			Function<RabbitBusinessDataSyncQueueConsumer.ExecutionVo, Void> execution = executionVo -> {
				if (BeanUtils.isEmpty(executionVo)) {
					return null;
				}
				try {
					// Restored first so that the tenant and data-source lookups below see the
					// caller's context.
					ContextUtil.setContextVo(executionVo.getVo());
					RequestContextHolder.setRequestAttributes(executionVo.getRequestAttributes());
					// 租户开启
					if (TenantUtil.isTenantEnabled()) {
						String tenantDsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(
								TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
						if (StringUtil.isNotBlank(tenantDsAlias)) {
							DbContextHolder.setDataSource(tenantDsAlias, DbUtil.getCurDBtype());
							TenantContext.setTenantDsAlias(tenantDsAlias);
						}
					}
					// The alias captured at failure time is set last and overrides the tenant
					// lookup made on this thread.
					if (StringUtil.isNotBlank(executionVo.getDsAlias())) { // 设置数据源
						DbContextHolder.setDataSource(executionVo.getDsAlias(), DbUtil.getCurDBtype());
					}
					DataSyncRecordPo recordPo = new DataSyncRecordPo();
					BoDefPo boDefPo = dataObject.getBoDef();
					recordPo.setBoCode(boDefPo.getCode());
					recordPo.setBoName(boDefPo.getName());
					recordPo.setBoVersion(boDefPo.getVersion());
					recordPo.setSyncType("mgToRDB");
					// The stack trace is cut to at most 50,000 characters before it is stored as
					// the cause.
					recordPo.setCause(ExceptionUtil.stacktraceToString(executionVo.getException(), 50_000));
					recordPo.setDataId(dataObject.getId());
					recordPo.setData(dataObject.getData());
					// New records start with status "N"; the creator comes from the data object,
					// not from the stored cuser.
					recordPo.setStatus("N");
					recordPo.setCreateBy(dataObject.getCurUserId());
					dataSyncRecord.create(recordPo);
				} catch (Exception ex) {
					// A failure to record is only logged, so the original error is not retried or
					// rethrown.
					logger.error("记录失败日志:{}", ex.getMessage(), ex);
				} finally {
					// 清除租户
					ContextUtil.cleanAll();
					// Clears the worker thread so the next event it runs starts without this
					// tenant or data source.
					TenantContext.clear();
					DbContextHolder.clearDataSource();
				}
				return null;
			};
			// Built here because the finally below clears the context vo and request attributes
			// from this thread.
			RabbitBusinessDataSyncQueueConsumer.ExecutionVo vo = new RabbitBusinessDataSyncQueueConsumer.ExecutionVo(dataObject, ContextUtil.getContextVo(),
					(ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
			// Reads the tenant still set on this thread, because the outer finally has not run
			// yet.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(),
					TenantUtil.getProviderId());
			if (StringUtil.isNotBlank(dsAlias)) {
				vo.setDsAlias(dsAlias);
			}
			vo.setCuser(ContextUtil.getCurrentUserId());
			vo.setException(e);
			// Passes the logging MDC so the worker's log lines can carry the same diagnostic
			// context.
			model.setContext(LogUtil.getMDC());
			model.setExecution(execution);
			model.setExecutionInput(vo);
			model.setCopy(false);
			// Publishing returns at once; the outer finally then clears this thread while the
			// record is written later.
			disruptorEngine.publishEvent(model);
		} finally {
			// Runs on every path, including the early return, so the listener thread never carries
			// a tenant or data source into the next message.
			ContextUtil.cleanAll();
			TenantContext.clear();
			DbContextHolder.clearDataSource();
		}
	}
}
