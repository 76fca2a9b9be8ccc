/*
 * Checks MainActivity's Sdk entry points, the methods the Unity scripts call, against
 * EfunfunBasePlatform. The platform's static account, picked server and version code play the part
 * of what a person chooses on the platform screens. Results are read back from the log: "Unity"
 * holds UnitySendMessage answers, "Efunfun" holds pay and customer-service calls, and "YH_TH" and
 * "KeyHash:" hold the activity's own lines. Private fields are read by reflection. The platform
 * answers synchronously, so each call's effect is visible as soon as it returns.
 */
package com.valvivik.etth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;
import com.efunfun.efunfunplatformbasesdk.util.EfunfunBasePlatform;
import com.lansalix.check.PushService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * State "1" marks a guest, which IsGuest reports.
	 */
	private final EfunfunUser guest = new EfunfunUser("u1", "ck1", "1");
	private final EfunfunServerInfo server = new EfunfunServerInfo("s1", "One");

	/**
	 * Platform settings are static and outlive a test, so each test resets them; the package gets
	 * a signature because startup logs its key hash.
	 */
	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3})};
		EfunfunBasePlatform.setAccount(guest, server);
		EfunfunBasePlatform.setPickedServer(null);
		EfunfunBasePlatform.setVersionCode(200);
	}

	private static MainActivity start() {
		// setup() runs create, start and resume, so the version check has already answered when
		// this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static MainActivity loggedIn() {
		MainActivity game = start();
		// efunfunLogin answers at once with the account set in setUp, and the activity stores that
		// user and server.
		game.SdkLogin("");
		return game;
	}

	private static String last(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Gives null when the tag has nothing, which lets tests assert that no message was sent.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private static Object stored(MainActivity game, String name) throws Exception {
		// getDeclaredField throws if a field is renamed, so these field names are part of what the
		// tests pin down.
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	@Test
	public void startLogsHashKeyStartsPushServiceAndGoesOnUnlessVersionFails() {
		MainActivity game = start();
		assertFalse(game.isFinishing());
		// The expected hash follows from the three signature bytes set in setUp; trim drops
		// whitespace around the logged value.
		assertEquals("cDeAcZjCKn0rCAc3HXY3eahP388=", last("KeyHash:").trim());
		assertEquals(PushService.class.getName(),
				shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());

		// The platform counts only 200 as success, yet 500 still lets the activity go on, while
		// 300 and 400 finish it with a toast.
		EfunfunBasePlatform.setVersionCode(500);
		assertFalse(start().isFinishing());
		for (int code : new int[] {300, 400}) {
			EfunfunBasePlatform.setVersionCode(code);
			assertTrue(start().isFinishing());
			assertEquals("Version Check Failed!", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sdkInitAnswersOnSdkInit() {
		start().SdkInit("{}");
		// The trailing space is the empty message joined after the method name.
		assertEquals("Main Camera OnSdkInit ", last("Unity"));
	}

	@Test
	public void sdkLoginStoresAccountAndSendsUserIdAndCk() throws Exception {
		MainActivity game = loggedIn();
		assertEquals("Main Camera OnSdkLoginSuccess {\"userid\":\"u1\",\"ck\":\"ck1\"}", last("Unity"));
		// The session token goes to Unity but must never appear in the activity's own log.
		assertFalse(ShadowLog.getLogsForTag("YH_TH").stream().anyMatch(l -> l.msg.contains("ck1")));
		// assertSame shows the activity keeps the platform's objects rather than copies.
		assertSame(guest, stored(game, "currentUser"));
		assertSame(server, stored(game, "currentServerInfo"));
	}

	@Test
	public void sdkLoginWithNullUserOrServerSendsNothing() throws Exception {
		// A null user on the first login and a null server on the second both leave Unity
		// unanswered and currentUser unset.
		EfunfunBasePlatform.setAccount(null, server);
		MainActivity game = loggedIn();
		EfunfunBasePlatform.setAccount(guest, null);
		game.SdkLogin("");
		assertNull(last("Unity"));
		assertNull(stored(game, "currentUser"));
	}

	@Test
	public void sdkPayPaysWithStoredAccountAndRoleButNotOnBadJson() {
		MainActivity game = loggedIn();
		game.SdkPay("{\"PlayerName\":\"Hero\",\"PlayerId\":\"7\"}");
		// The pay call combines the stored user and server ("s1:One") with PlayerName and PlayerId
		// from the JSON.
		assertEquals("pay EfunfunUser{loginId=u1, state=1} s1:One Hero 7: unpaid", last("Efunfun"));
		// Unterminated JSON and JSON without PlayerId must not reach efunfunPay, so only the first
		// call's single line is logged.
		game.SdkPay("{\"PlayerName\":\"Hero\"");
		game.SdkPay("{\"PlayerName\":\"Other\"}");
		assertEquals(1, ShadowLog.getLogsForTag("Efunfun").size());
	}

	@Test
	public void sdkSwitchAccountAnswersThroughLoginListener() throws Exception {
		MainActivity game = loggedIn();
		EfunfunUser other = new EfunfunUser("u2", "ck2", "0");
		EfunfunBasePlatform.setAccount(other, server);
		// Switching reuses the listener saved by efunfunLogin, so the new account arrives as a
		// second OnSdkLoginSuccess and replaces the stored user.
		game.SdkSwitchAccount("");
		assertEquals("Main Camera OnSdkLoginSuccess {\"userid\":\"u2\",\"ck\":\"ck2\"}", last("Unity"));
		assertSame(other, stored(game, "currentUser"));
	}

	@Test
	public void sdkGetValueExIsGuestAndItsErrors() {
		// Before login there is no user, so IsGuest is "false"; after login with state "1" it is
		// "true"; an unknown fun_name or text that is not JSON gives "".
		assertEquals("false", start().SdkGetValueEx("{\"fun_name\":\"IsGuest\"}"));
		MainActivity game = loggedIn();
		assertEquals("true", game.SdkGetValueEx("{\"fun_name\":\"IsGuest\"}"));
		assertEquals("", game.SdkGetValueEx("{\"fun_name\":\"IsVip\"}"));
		assertEquals("", game.SdkGetValueEx("IsGuest"));
	}

	@Test
	public void bindPhoneReplacesStoredUser() throws Exception {
		MainActivity game = loggedIn();
		// The bind answer is a copy with state "0", which replaces the stored user and turns
		// IsGuest to "false".
		game.SdkFunctionEx("{\"fun_name\":\"BindPhone\"}");
		assertEquals("0", ((EfunfunUser) stored(game, "currentUser")).getState());
		assertEquals("false", game.SdkGetValueEx("{\"fun_name\":\"IsGuest\"}"));
	}

	@Test
	public void contactCustomerOpensWithUserServerAndRole() {
		// role_name from args is passed, together with the stored user and server, to
		// efunfunCSCenter.
		loggedIn().SdkFunctionEx("{\"fun_name\":\"ContactCustomer\",\"args\":{\"role_name\":\"Knight\"}}");
		assertEquals("customer service EfunfunUser{loginId=u1, state=1} s1:One Knight", last("Efunfun"));
	}

	@Test
	public void sdkChangeServiceStoresPickedServerAndKeepsOldOnNull() throws Exception {
		MainActivity game = loggedIn();
		// With no picked server the change answers null, and the stored server must stay as it
		// was.
		game.SdkFunctionEx("{\"fun_name\":\"SdkChangeService\"}");
		assertSame(server, stored(game, "currentServerInfo"));
		EfunfunServerInfo picked = new EfunfunServerInfo("s2", "Two");
		EfunfunBasePlatform.setPickedServer(picked);
		game.SdkFunctionEx("{\"fun_name\":\"SdkChangeService\"}");
		assertSame(picked, stored(game, "currentServerInfo"));
	}

	@Test
	public void selectServerStoresServerAndAnswersSuccess() throws Exception {
		MainActivity game = loggedIn();
		// The id and name from args form the server handed to efunfunUserServiceLogin with the
		// stored user; code 0 answers OnSdkSelectServerSuccess with the platform's message.
		game.SdkFunctionEx("{\"fun_name\":\"SelectServer\",\"args\":{\"server_id\":\"9\",\"server_name\":\"Nine\"}}");
		assertEquals("Main Camera OnSdkSelectServerSuccess logged in to Nine", last("Unity"));
		assertEquals("9", ((EfunfunServerInfo) stored(game, "currentServerInfo")).getServerid());
	}

	@Test
	public void selectServerFailsWithoutUserOrServerAndIgnoresMissingField() throws Exception {
		// There is no login in this test. SelectServer with no stored server sends nothing, then
		// SdkChangeService stores this picked server. A later call missing server_name leaves that
		// server untouched, so its id stays "s1".
		EfunfunBasePlatform.setPickedServer(server);
		MainActivity game = start();
		game.SdkFunctionEx("{\"fun_name\":\"SelectServer\",\"args\":{\"server_id\":\"9\",\"server_name\":\"Nine\"}}");
		game.SdkFunctionEx("{\"fun_name\":\"SdkChangeService\"}");
		game.SdkFunctionEx("{\"fun_name\":\"SelectServer\",\"args\":{\"server_id\":\"9\"}}");
		assertNull(last("Unity"));
		assertEquals("s1", server.getServerid());
		// With a server but no user, the service login answers code 1, which reaches Unity as
		// OnSdkSelectServerFail.
		game.SdkFunctionEx("{\"fun_name\":\"SelectServer\",\"args\":{\"server_id\":\"9\",\"server_name\":\"Nine\"}}");
		assertEquals("Main Camera OnSdkSelectServerFail no user or server", last("Unity"));
	}

	@Test
	public void sdkServiceLoginLogsResult() {
		MainActivity game = start();
		game.SdkServiceLogin("");
		// Before login the user is null, so the service login fails; after SdkLogin it succeeds.
		assertEquals("Sdk Service Login Failed!", last("YH_TH"));
		game.SdkLogin("");
		game.SdkServiceLogin("");
		assertEquals("Sdk Service Login Succeed", last("YH_TH"));
	}
}
