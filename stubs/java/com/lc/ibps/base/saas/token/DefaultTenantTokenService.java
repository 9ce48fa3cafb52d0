// Stand-in for the sign-in (tenant token) service: it issues no token and grants nothing.
package com.lc.ibps.base.saas.token;

import org.springframework.stereotype.Service;

/** No sign-in service here: there is no token. */
@Service
public class DefaultTenantTokenService implements ITenantTokenService {
	@Override
	public String getAccessToken() {
		return null;
	}
}
