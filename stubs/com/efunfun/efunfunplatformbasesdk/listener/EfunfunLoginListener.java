// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): answers a login or an account switch.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;

public interface EfunfunLoginListener {
	void onLoginResult(EfunfunUser user, EfunfunServerInfo serverInfo);
}
