package com.lansalix.check;

import android.util.Log;

/**
 * Log output that PushService turns on and off ("log_enable" in its settings).
 */
public class MyLog {
	private static final String TAG = "MyLog";
	private static boolean mEnable = false;

	public static void SetEnable(boolean enable) {
		mEnable = enable;
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if(mEnable) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if(mEnable) {
			Log.e(tag, msg);
		}
	}
}
