/*
 * Plain holder for one user's ID, SSO token and name-to-value attribute map, filled by the service
 * and read by callers; failed sign-ins leave the token null.
 */
package com.pritebex.accessmanager.sdk.az.model;

import java.util.HashMap;
import java.util.Map;

public class PriteBexUser {
	private String userID;
	private String ssotoken;
	private Map<String, String> userAttrs = new HashMap<String, String>();

	public String getUserID() {
		return this.userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getSsotoken() {
		return this.ssotoken;
	}

	public void setSsotoken(String ssotoken) {
		this.ssotoken = ssotoken;
	}

	/**
	 * Gives null for any name never set, the same as for a name stored with a null value.
	 */
	public String getUserAttr(String name) {
		return this.userAttrs.get(name);
	}

	public void setUserAttr(String name, String value) {
		this.userAttrs.put(name, value);
	}
}
