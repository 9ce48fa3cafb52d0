/*
 * Handles a request to sync one business object, identified by code and version with an optional
 * tenant taken from a request header, through the Mongo-backed instance service. That service is
 * given a callback that forwards any non-null list of data object models to the RabbitMQ sync
 * producer through QueueUtil. Exceptions escaping the sync are turned into a data-template-sync
 * error on the returned result instead of being thrown.
 */
package com.lc.ibps.form.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.mongodb.MongodbBoInstanceService;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.api.IDataTemplateSyncService;
import com.lc.ibps.form.mq.producer.RabbitDataSyncQueueProducer;
import com.lc.ibps.form.mq.utils.QueueUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：数据模版管理 服务类
 * </pre>
 *
 */
@Api(tags = "数据模版管理", value = "数据模版管理")
@Service
public class DataTemplateSyncProvider extends GenericProvider implements IDataTemplateSyncService {

	/**
	 * Injected as a lazy-resolution proxy, so the real bean is looked up on first use rather than
	 * at startup.
	 */
	@Resource
	@Lazy
	private MongodbBoInstanceService mongodbBoInstanceService;
	/**
	 * Used only inside the sync callback as the target handed to QueueUtil.push.
	 */
	@Resource
	@Lazy
	private RabbitDataSyncQueueProducer rabbitDataSyncQueueProducer;

	@ApiOperation(value = "同步bo", notes = "同步bo", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    @Signature
    public APIResult<Void> bo(@ApiParam(name = "boCode", value = "业务对象code", required = true) @RequestParam(name = "boCode", required = true) String boCode,
                              @ApiParam(name = "boVersion", value = "业务对象version", required = true) @RequestParam(name = "boVersion", required = true) Integer boVersion,
                              @ApiParam(name = "tenantId", value = "租户ID", required = false) @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId) {
        // Starts as a default result; it is returned unchanged when sync completes without
        // throwing.
        APIResult<Void> result = new APIResult<>();
        try {
            mongodbBoInstanceService.sync(boCode, boVersion, tenantId, new Function<List<DataObjectModel>, Void>() {
                @Override
                public Void apply(List<DataObjectModel> dataObjectModels) {
                    // A null list is skipped, so nothing is queued; an empty list is still passed
                    // to push.
                    if (Objects.nonNull(dataObjectModels)) {
                        QueueUtil.push(rabbitDataSyncQueueProducer, dataObjectModels);
                    }
                    // A Function returning Void has to return null.
                    return null;
                }
            });
        } catch (Exception e) {
            // Records the sync error code and text plus the caught exception on the result.
            this.setExceptionResult(result, StateEnum.ERROR_DATA_TEMPLATE_SYNC.getCode(), StateEnum.ERROR_DATA_TEMPLATE_SYNC.getText(), e);
        }

        // Returned in both cases, so callers read success or failure from the result rather than
        // from an exception.
        return result;
    }
}
