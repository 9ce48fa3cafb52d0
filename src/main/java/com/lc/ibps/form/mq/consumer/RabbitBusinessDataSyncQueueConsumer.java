/*
 * Receives messages from the delayed data-sync exchange and hands each one, converted to a
 * DataObjectModel, to the sync handler. The nested ExecutionVo carries a failed message to the
 * asynchronous failure-recording step. It holds the data object, the caller's context and request
 * attributes, a data-source alias, the user id and the exception. The handler builds it with the
 * three-argument constructor and fills in the rest through setters.
 */
package com.lc.ibps.form.mq.consumer;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.form.mq.handler.BusinessDataSyncHandler;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 
 * <pre>
 * 描述：业务模块：rabbitmq消费者
 * </pre>
 *
 */
@RabbitListener(
	bindings = @QueueBinding(
		exchange = @Exchange(value = "ibps.exchange.biz.data.sync.delayed.fanout", type = "fanout"),
		key = "ibps.routing.key.biz.data.sync.delayed.fanout",
		value = @Queue("ibps.queue.biz.data.sync.delayed.fanout.ibps-business-provider")
))
public class RabbitBusinessDataSyncQueueConsumer {
	private static final Logger logger = LoggerFactory.getLogger(RabbitBusinessDataSyncQueueConsumer.class);
	// @Lazy injects a proxy that looks up the real handler on first use, so the listener can be
	// built before the handler bean exists.
	@Resource
	@Lazy
	private BusinessDataSyncHandler businessDataSyncHandler;
	
	// The single @RabbitHandler, so every message on the queue must convert to a DataObjectModel.
	@RabbitHandler
    public void popup(DataObjectModel dataObject){
		if(logger.isDebugEnabled()) {
			logger.debug("正在处理延时消息...");
			// The data is read only when debug logging is on; a null payload would fail first at
			// the handler call below.
			logger.debug("{}",dataObject.getData());
		}
		// Processing runs on the listener thread; the handler catches its own exceptions, so a
		// failure here is not thrown back to the listener container.
		businessDataSyncHandler.popup(dataObject);
    }
	
	/**
	 * 消息执行实体类
	 *
	 */
	public static class ExecutionVo{
		/**
		 * The message being synced; the handler's recording step reads the data object it captured
		 * itself rather than this field.
		 */
		private DataObjectModel dataObject;
		
		private String cuser;
		
		private String dsAlias;
		
		private ContextBaseModelVo vo;
		
		/**
		 * Captured from the consuming thread so the recording thread can restore it with
		 * RequestContextHolder.
		 */
		private ServletRequestAttributes requestAttributes;
		
		/**
		 * The failure whose stack trace becomes the recorded cause.
		 */
		private Exception exception;
		
		public ExecutionVo() {}
		
		/**
		 * Used when the context must be moved to another thread; the alias, user and exception are
		 * set afterwards.
		 */
		public ExecutionVo(DataObjectModel dataObject,ContextBaseModelVo vo,ServletRequestAttributes requestAttributes){
			this.dataObject=dataObject;
			this.vo=vo;
			this.requestAttributes=requestAttributes;
		}
		
		/**
		 * Variant for callers that already know the data-source alias and carry no request
		 * attributes.
		 */
		public ExecutionVo(DataObjectModel dataObject,String dsAlias,ContextBaseModelVo vo){
			this.dataObject=dataObject;
			this.dsAlias=dsAlias;
			this.vo=vo;
		}
		
		/**
		 * The handler stores the current user id here, but the record's creator is taken from the
		 * data object.
		 */
		public String getCuser() {
			return cuser;
		}

		public void setCuser(String cuser) {
			this.cuser = cuser;
		}

		public String getDsAlias() {
			return dsAlias;
		}
		
		public void setDsAlias(String dsAlias) {
			this.dsAlias = dsAlias;
		}

		public DataObjectModel getDataObject() {
			return dataObject;
		}
		
		public void setDataObject(DataObjectModel dataObject) {
			this.dataObject = dataObject;
		}
		
		public ContextBaseModelVo getVo() {
			return vo;
		}
		
		public void setVo(ContextBaseModelVo vo) {
			this.vo = vo;
		}
		
		public void setRequestAttributes(ServletRequestAttributes requestAttributes) {
			this.requestAttributes=requestAttributes;
		}
		
		public ServletRequestAttributes getRequestAttributes() {
			return requestAttributes;
		}

		public Exception getException() {
			return exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}
	}
}
