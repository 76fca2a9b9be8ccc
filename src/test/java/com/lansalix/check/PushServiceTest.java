/*
 * Drives PushService in-process the way the game does. Each test creates the service, wraps its
 * binder in a Messenger and sends key/value settings. It then watches the shadow
 * NotificationManager, the shared preferences, the log or the started intents. Scheduled and
 * remote pushes run off the calling thread, so tests poll or sleep instead of only idling the
 * looper. The push-centre tests stand up a local HTTP server and pass its address in as the
 * "center_url" setting. Every test gets a fresh service in setUp and loses it in tearDown.
 */
package com.lansalix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Messenger;

import com.sun.net.httpserver.HttpServer;
import com.valvivik.etth.MainActivity;
import com.valvivik.etth.StartExample;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<PushService> controller;
	private Messenger messenger;
	private ShadowNotificationManager notifications;
	/**
	 * Stays null unless a test calls serve, which is why tearDown checks it.
	 */
	private HttpServer http;

	@Before
	public void setUp() {
		controller = Robolectric.buildService(PushService.class).create();
		// onBind returns the service's IBinder; the Messenger built on it delivers each Message to
		// the service's handler, the same path the game's settings take.
		messenger = new Messenger(controller.get().onBind(new Intent()));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		// Destroying the service ends its background work, so it cannot post into the next test.
		controller.destroy();
		if (http != null) {
			http.stop(0);
		}
	}

	/**
	 * StartExample.set idles the main looper after sending, so the setting has already been
	 * handled when this returns.
	 */
	private void send(int what, String key, Object value) throws Exception {
		StartExample.set(messenger, what, key, value);
	}

	private Notification waitFor(int id) throws InterruptedException {
		// Polls for up to 50 × 100 ms = 5 s and returns null if the id never appears, so a caller
		// then fails on posted.extras with a NullPointerException rather than an assertion.
		for (int i = 0; i < 50 && notifications.getNotification(id) == null; i++) {
			Thread.sleep(100);
		}
		return notifications.getNotification(id);
	}

	/** Serves body at /push and points "center_url" at it; the latch opens at the first request. */
	private CountDownLatch serve(String body) throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/push", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sends a fixed-length reply and counts the latch down only after the body is written
			// and the exchange closed.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
			asked.countDown();
		});
		http.start();
		send(PushService.MSG_TAG_REMOTE_STR, "center_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/push");
		return asked;
	}

	@Test
	public void messengerWritesAndRemovesSettings() throws Exception {
		SharedPreferences sp = app.getSharedPreferences("lmgzs_yh", Context.MODE_MULTI_PROCESS);
		// MSG_TAG_REMOTE_STR stores a string, MSG_TAG_REMOTE_BOOL a boolean and MSG_TAG_REMOTE_DEL
		// removes the key, all in the "lmgzs_yh" preferences read here.
		send(PushService.MSG_TAG_REMOTE_STR, "push_count", "3");
		send(PushService.MSG_TAG_REMOTE_BOOL, "flag", true);
		assertEquals("3", sp.getString("push_count", null));
		assertTrue(sp.getBoolean("flag", false));
		send(PushService.MSG_TAG_REMOTE_DEL, "push_count", null);
		assertFalse(sp.contains("push_count"));
	}

	@Test
	public void scheduledPushPostsOnceWithinItsWindowAndInactiveCancels() throws Exception {
		int now = StartExample.secondsAfterMidnight();
		// Schedule keys end in the Calendar day of week (1 for Sunday through 7), so only today's
		// entries apply.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		send(PushService.MSG_TAG_REMOTE_STR, "log_enable", "1");
		// Entry 1 is due one second ago and is expected as id 1001 (1000 + its number); entry 2,
		// due 200 s ago, falls outside the posting window and must never appear.
		send(PushService.MSG_TAG_REMOTE_STR, "yh_push_1_" + day, "title=Hi;content=Due;day=" + (now - 1));
		send(PushService.MSG_TAG_REMOTE_STR, "yh_push_2_" + day, "title=Old;content=Late;day=" + (now - 200));
		send(PushService.MSG_TAG_REMOTE_BOOL, "active", true);

		Notification posted = waitFor(1001);
		assertEquals("Hi", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Due", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(com.valvivik.etth.R.drawable.app_icon, posted.icon);
		// This line is logged only because "log_enable" "1" switched MyLog on.
		assertTrue(ShadowLog.getLogsForTag("yh_push").stream().anyMatch(l -> l.msg.startsWith("notify. id = 1001")));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
		// An empty tray 1.5 s after the cancel shows that 1001 was not posted again and that entry
		// 2 never came late.
		Thread.sleep(1500);
		assertEquals(0, notifications.size());

		controller.get().sendNotification(1003, "t", "t", "x");
		// Turning "active" off is expected to cancel everything posted, 1003 included, within 30 ×
		// 100 ms.
		send(PushService.MSG_TAG_REMOTE_BOOL, "active", false);
		for (int i = 0; i < 30 && notifications.size() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushCentreReplyPostsItemsWhoseTimeHasComeOnce() throws Exception {
		int now = StartExample.secondsAfterMidnight();
		// Item 5 was due 10 s ago and item 6 is an hour ahead; remote items show as 1200 + id, so
		// 1205 must post and 1206 must not.
		serve("{\"code\":0,\"data\":[{\"id\":5,\"title\":\"News\",\"content\":\"Now\",\"push_time\":" + (now - 10)
				+ "},{\"id\":6,\"title\":\"Later\",\"content\":\"Soon\",\"push_time\":" + (now + 3600) + "}]}");
		Notification posted = waitFor(1205);
		assertEquals("News", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNull(notifications.getNotification(1206));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// A restarted service over the same preferences and the still-running server must not post
		// item 5 again; setUp reassigns controller, so tearDown destroys the new one.
		controller.destroy();
		setUp();
		Thread.sleep(2500);
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushCentreReplyWithNonZeroCodePostsNothing() throws Exception {
		CountDownLatch asked = serve("{\"code\":1,\"data\":[{\"id\":5,\"title\":\"News\",\"content\":\"Now\",\"push_time\":0}]}");
		// Waiting for the request first means an empty tray shows the code-1 reply was rejected,
		// not that it never arrived.
		assertTrue(asked.await(5, TimeUnit.SECONDS));
		Thread.sleep(1500);
		assertEquals(0, notifications.size());
	}

	@Test
	public void tappingNotificationOpensTheGame() throws Exception {
		controller.get().sendNotification(1001, "t", "t", "x");
		// The content intent is the broadcast to MyNotificationReceiver; idling the main looper
		// delivers it, and the launch intent it starts must name MainActivity with a new task.
		notifications.getNotification(1001).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void timeTickKeepsPushServiceStarted() {
		// The service created in setUp has registered MyBroadcastReceiver for TIME_TICK, so the
		// tick should produce a startService for PushService.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
	}
}
