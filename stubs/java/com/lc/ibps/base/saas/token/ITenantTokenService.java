// Stand-in for the sign-in (tenant token) service of the platform, which is not part of this service.
package com.lc.ibps.base.saas.token;

/** Gives the access token used when a background thread works for a tenant. */
public interface ITenantTokenService {
	String getAccessToken();
}
