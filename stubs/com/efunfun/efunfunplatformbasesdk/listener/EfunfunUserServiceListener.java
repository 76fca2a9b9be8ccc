// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): answers a service (game server) login.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;

public interface EfunfunUserServiceListener {
	void onUserServiceResult(int resultCode, String message, EfunfunServerInfo serverInfo);
}
