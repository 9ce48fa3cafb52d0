/*
 * Bundles the input an export needs once it runs off the request thread. This is the API request,
 * the context model and the servlet request attributes taken at submit time. It also holds the
 * data source alias, the current user and the unique-value validator, which are set afterwards.
 */
package com.lc.ibps.form.vo;

import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.cloud.entity.APIRequest;

/** Input of an asynchronous export run on the disruptor thread. */
public class ExecutionVo {
	private APIRequest request;
	private ContextBaseModelVo vo;
	/**
	 * Servlet request attributes are bound to the thread that served the request, so they are
	 * carried here for use on another thread.
	 */
	private ServletRequestAttributes requestAttributes;
	private String dsAlias, cuser;
	private IHandlerValidator<UniqueHandlerValidation> validator;

	/**
	 * Only the three request-side fields are set here; dsAlias, cuser and validator stay null
	 * until their setters are called.
	 */
	public ExecutionVo(APIRequest request, ContextBaseModelVo vo, ServletRequestAttributes requestAttributes) {
		this.request = request;
		this.vo = vo;
		this.requestAttributes = requestAttributes;
	}

	public APIRequest getRequest() { return request; }
	public ContextBaseModelVo getVo() { return vo; }
	public ServletRequestAttributes getRequestAttributes() { return requestAttributes; }
	public String getDsAlias() { return dsAlias; }
	public void setDsAlias(String dsAlias) { this.dsAlias = dsAlias; }
	public String getCuser() { return cuser; }
	public void setCuser(String cuser) { this.cuser = cuser; }
	public IHandlerValidator<UniqueHandlerValidation> getValidator() { return validator; }
	public void setValidator(IHandlerValidator<UniqueHandlerValidation> validator) { this.validator = validator; }
}
