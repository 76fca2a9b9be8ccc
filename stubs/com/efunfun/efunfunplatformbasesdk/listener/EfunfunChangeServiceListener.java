// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): answers a server change.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;

public interface EfunfunChangeServiceListener {
	void changeSuccess(EfunfunServerInfo serverInfo);
}
