// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): answers when the pay screen closes.
package com.efunfun.efunfunplatformbasesdk.listener;

public interface EfunfunPayListener {
	void onPayResults();
}
