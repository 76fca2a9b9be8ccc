// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): answers the binding of a guest account.
package com.efunfun.efunfunplatformbasesdk.listener;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;

public interface EfunfunBindListener {
	void onBindResult(EfunfunUser user);
}
