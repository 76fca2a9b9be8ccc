package com.tuyoo.yh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansalix.check.PushService;

/**
 * The game's base activity: on creation it starts PushService, which posts the game's notifications.
 */
public class YHUnityActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, PushService.class));
	}
}
