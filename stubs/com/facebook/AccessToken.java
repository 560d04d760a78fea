package com.facebook;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 access token: the token string, its expiry and permissions.
 */
public class AccessToken {
	private final String token;
	private final Date expires;
	private final List<String> permissions;

	private AccessToken(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = permissions;
	}

	/**
	 * Ignores lastRefreshTime and accessTokenSource, which the SDK's token keeps, and stores only
	 * the token, expiry and permissions.
	 */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime, permissions);
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
