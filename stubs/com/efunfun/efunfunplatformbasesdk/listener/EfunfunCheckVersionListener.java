// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): answers the version check.
package com.efunfun.efunfunplatformbasesdk.listener;

public interface EfunfunCheckVersionListener {
	void onCheckVersionResult(int result_code, boolean is_success);
}
