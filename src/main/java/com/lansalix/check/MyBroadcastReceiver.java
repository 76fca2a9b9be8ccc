package com.lansalix.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PushService registers this for TIME_TICK and SCREEN_ON: each broadcast starts PushService again, so that it
 * keeps running.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, PushService.class));
	}
}
