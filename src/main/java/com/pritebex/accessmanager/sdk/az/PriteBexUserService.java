/*
 * Contract for password login, SSO token validation, user-attribute lookup and logout, each later
 * call keyed by the token string.
 */
package com.pritebex.accessmanager.sdk.az;

import com.pritebex.accessmanager.sdk.az.exceptions.PriteBexAMAuthLoginException;
import com.pritebex.accessmanager.sdk.az.model.PriteBexUser;

public interface PriteBexUserService {
	PriteBexUser authenticate(String userName, String password) throws PriteBexAMAuthLoginException;

	boolean isTokenValid(String ssotoken);

	PriteBexUser getAttributes(String ssotoken);

	void logout(String ssotoken);
}
