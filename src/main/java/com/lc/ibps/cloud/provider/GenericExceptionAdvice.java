/*
 * Turns request-binding and body-parsing exceptions thrown by any controller into an HTTP 400
 * whose body is an APIResult.
 */
package com.lc.ibps.cloud.provider;

import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;

/** Answers bad requests (missing parameter, unreadable body, wrong type) with an APIResult error. */
@RestControllerAdvice
public class GenericExceptionAdvice {
	/**
	 * Covers missing parameters or headers, unreadable bodies, argument conversion failures, and
	 * missing or broken multipart parts; other exceptions are not handled here.
	 */
	@ExceptionHandler({ ServletRequestBindingException.class, HttpMessageNotReadableException.class,
			MethodArgumentTypeMismatchException.class, MissingServletRequestPartException.class,
			MultipartException.class })
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public APIResult<Void> badRequest(Exception e) {
		APIResult<Void> result = new APIResult<>();
		// The body's state is the input-parameter code from StateEnum, which is separate from the
		// HTTP status 400 set above.
		result.setState(StateEnum.ERROR_INPUT_PARAMETER.getCode());
		result.setMessage(StateEnum.ERROR_INPUT_PARAMETER.getText());
		// The cause is the exception's message, or its class name when the message is null.
		result.setCause(GenericProvider.causeOf(e));
		return result;
	}
}
