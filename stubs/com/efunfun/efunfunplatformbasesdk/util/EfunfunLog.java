// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): its error log.
package com.efunfun.efunfunplatformbasesdk.util;

import android.util.Log;

public class EfunfunLog {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
