// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): the platform. It reaches no server:
// it answers from its arguments and from what a test or the start example set, as a person would on the SDK's
// own screens (the account signed in with, the version code, the server picked). Pay always answers unpaid.
package com.efunfun.efunfunplatformbasesdk.util;

import android.app.Activity;
import android.util.Log;

import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunBindListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunChangeServiceListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunCheckVersionListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunLoginListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunPayListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunUserServiceListener;

public class EfunfunBasePlatform {
	private static final String TAG = "Efunfun";
	private static EfunfunBasePlatform instance;
	private static EfunfunUser accountUser;
	private static EfunfunServerInfo accountServer;
	private static EfunfunServerInfo pickedServer;
	private static int versionCode = 200;

	private EfunfunLoginListener loginListener;

	/** The account a person signs in with (null, null: none). */
	public static void setAccount(EfunfunUser user, EfunfunServerInfo serverInfo) {
		accountUser = user;
		accountServer = serverInfo;
	}

	/** The server a person picks on the server change screen (null: none). */
	public static void setPickedServer(EfunfunServerInfo serverInfo) {
		pickedServer = serverInfo;
	}

	public static void setVersionCode(int code) {
		versionCode = code;
	}

	public static void initPlatform(Activity activity) {
		instance = new EfunfunBasePlatform();
	}

	public static EfunfunBasePlatform getInstance() {
		return instance;
	}

	public void efunfunAdAndVersion(Activity activity, EfunfunCheckVersionListener listener) {
		listener.onCheckVersionResult(versionCode, versionCode == 200);
	}

	public void efunfunLogin(Activity activity, EfunfunLoginListener listener) {
		loginListener = listener;
		listener.onLoginResult(accountUser, accountServer);
	}

	public void efunfunSwitchAccount(Activity activity) {
		if (loginListener != null) {
			loginListener.onLoginResult(accountUser, accountServer);
		}
	}

	public void efunfunPay(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo, String roleName,
			String roleId, EfunfunLoginListener loginListener, EfunfunPayListener listener) {
		Log.i(TAG, "pay " + user + " " + serverInfo + " " + roleName + " " + roleId + ": unpaid");
		listener.onPayResults();
	}

	public void efunfunBindGuestUser(Activity activity, EfunfunBindListener listener, EfunfunUser user) {
		listener.onBindResult(user == null ? null : new EfunfunUser(user.getLoginId(), user.getValue(), "0"));
	}

	public void efunfunChangeService(Activity activity, EfunfunUser user, EfunfunChangeServiceListener listener) {
		listener.changeSuccess(pickedServer);
	}

	public void efunfunUserServiceLogin(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo,
			EfunfunUserServiceListener listener) {
		if (user != null && serverInfo != null) {
			listener.onUserServiceResult(0, "logged in to " + serverInfo.getName(), serverInfo);
		} else {
			listener.onUserServiceResult(1, "no user or server", null);
		}
	}

	public void efunfunCSCenter(Activity activity, EfunfunUser user, EfunfunServerInfo serverInfo, String roleName,
			EfunfunLoginListener loginListener) {
		Log.i(TAG, "customer service " + user + " " + serverInfo + " " + roleName);
	}
}
