// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): a signed-in account.
package com.efunfun.efunfunplatformbasesdk.dto;

public class EfunfunUser {
	private final String loginId;
	private final String value;
	private final String state;

	/** value is the session token ("ck"); state "1" is a guest account. */
	public EfunfunUser(String loginId, String value, String state) {
		this.loginId = loginId;
		this.value = value;
		this.state = state;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getValue() {
		return value;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		return "EfunfunUser{loginId=" + loginId + ", state=" + state + "}";
	}
}
