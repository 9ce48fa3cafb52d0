package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.saas.context.TenantContext;

/** The current user: the thread's context vo, else the request's X-Authorization-* headers, else system user "1"/"admin" (no sign-in here). */
public class ContextUtil {
	public static final String SYSTEM_USER_ID = "1";
	public static final String SYSTEM_ACCOUNT = "admin";
	/**
	 * Bound to the thread, so a value stays on a pooled thread until cleanAll is called.
	 */
	private static final ThreadLocal<ContextBaseModelVo> CONTEXT = new ThreadLocal<>();

	public static void setContextVo(ContextBaseModelVo vo) {
		CONTEXT.set(vo);
	}

	/** The thread's vo, or one made from the current request, to carry to another thread. */
	public static ContextBaseModelVo getContextVo() {
		ContextBaseModelVo vo = CONTEXT.get();
		// The vo built here is not stored. Each call without a set vo builds a new one from the
		// headers.
		if (vo == null) {
			vo = new ContextBaseModelVo();
			vo.setUserId(getCurrentUserId());
			vo.setAccount(getCurrentUserAccount());
			// Null when tenancy is off.
			vo.setTenantId(TenantContext.getCurrentTenantId());
		}
		return vo;
	}

	/** The vo set on this thread, or null. */
	public static ContextBaseModelVo getThreadVo() {
		return CONTEXT.get();
	}

	public static void cleanAll() {
		// Clears only the context vo, not the values held by TenantContext.
		CONTEXT.remove();
	}

	public static String getCurrentUserId() {
		ContextBaseModelVo vo = CONTEXT.get();
		// A vo whose userId is null falls back to the header, then to the system user.
		return vo != null && vo.getUserId() != null ? vo.getUserId() : header("userid", SYSTEM_USER_ID);
	}

	public static String getCurrentUserAccount() {
		ContextBaseModelVo vo = CONTEXT.get();
		return vo != null && vo.getAccount() != null ? vo.getAccount() : header("account", SYSTEM_ACCOUNT);
	}

	public static String getCurrentUserFullName() {
		// Read only from the header. Unlike user id and account, the context vo is not consulted.
		return header("username", "系统管理员");
	}

	public static String getCurrentOrgId() {
		// Gives an empty string, not null, when the header is absent.
		return header("orgid", "");
	}

	public static String getCurrentOrgName() {
		return header("orgname", "");
	}

	/** Header "X-Authorization-<name>" of the current request, or the default. */
	public static String header(String name, String defaultValue) {
		// Null outside a request, such as on a background thread, which gives the default.
		RequestAttributes a = RequestContextHolder.getRequestAttributes();
		if (a instanceof ServletRequestAttributes) {
			try {
				HttpServletRequest request = ((ServletRequestAttributes) a).getRequest();
				String v = request.getHeader("X-Authorization-" + name);
				// Blank headers count as absent, and values are trimmed.
				if (v != null && !v.trim().isEmpty()) {
					return v.trim();
				}
			} catch (IllegalStateException e) {
				// the request has ended (another thread)
			}
		}
		return defaultValue;
	}
}
