/*
 * Runs the game once as a device would. It signs the package, sets the account and launches
 * MainActivity, then builds the PushService that the activity asked to start. It schedules a daily
 * push due now, turns it on, and calls the Sdk methods in the order the Unity scripts would. After
 * a pause it prints what Unity received and which notifications were posted. secondsAfterMidnight
 * and set are shared with PushServiceTest.
 */
package com.valvivik.etth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;
import com.efunfun.efunfunplatformbasesdk.util.EfunfunBasePlatform;
import com.lansalix.check.PushService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches the game and its PushService, and this class calls MainActivity's
 * Sdk methods as the Unity scripts would. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A real install is signed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("30820122")};
		// The account a person signs in with on the Efunfun screens.
		EfunfunBasePlatform.setAccount(new EfunfunUser("player1", "token1", "1"), new EfunfunServerInfo("1", "Server 1"));

		// Robolectric only records startService calls, so the intent MainActivity issued is
		// fetched and the service is built from it here.
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent pushIntent = shadowOf(app).getNextStartedService();
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, pushIntent).create();
		// Settings go through the bound Messenger; the schedule entry is keyed by today's day of
		// week and due at the current second, so it should post once "active" is set.
		Messenger settings = new Messenger(push.get().onBind(pushIntent));
		set(settings, PushService.MSG_TAG_REMOTE_STR, "yh_push_1_" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
				"title=Daily reward;content=Come back for your reward;day=" + secondsAfterMidnight());
		set(settings, PushService.MSG_TAG_REMOTE_BOOL, "active", true);

		// Init and login come first, because SelectServer and SdkPay use the user and server that
		// login stores.
		game.SdkInit("{}");
		game.SdkLogin("{}");
		System.out.println("SdkGetValueEx IsGuest -> " + game.SdkGetValueEx("{\"fun_name\":\"IsGuest\"}"));
		game.SdkFunctionEx("{\"fun_name\":\"SelectServer\",\"args\":{\"server_id\":\"2\",\"server_name\":\"Server 2\"}}");
		game.SdkPay("{\"PlayerName\":\"Hero\",\"PlayerId\":\"42\"}");
		// Gives the service's background work time to post the notification before anything is
		// printed.
		Thread.sleep(3000);

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity received: " + item.msg);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Destroying the service ends its background work with the run.
		push.destroy();
	}

	/**
	 * Local wall-clock time as seconds since midnight, from 0 to 86399; at 14:05:09 it is 14 ×
	 * 3600 + 5 × 60 + 9 = 50709.
	 */
	public static int secondsAfterMidnight() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
	}

	/** Sends one setting to PushService as the game does. */
	public static void set(Messenger settings, int what, String key, Object value) throws Exception {
		// A Boolean goes in as a boolean and anything else is cast to String, so null becomes a
		// null string and any other type throws ClassCastException.
		Bundle data = new Bundle();
		data.putString("key", key);
		if (value instanceof Boolean) {
			data.putBoolean("value", (Boolean) value);
		} else {
			data.putString("value", (String) value);
		}
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		settings.send(msg);
		// Idling the main looper lets the service's handler take the message before set returns,
		// so callers see its effect at once.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
