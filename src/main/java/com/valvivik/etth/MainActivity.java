/*
 * Connects the Unity player to the login, payment and account SDK held in mPlatform, and reports
 * results back to the Unity object "Main Camera". The public Sdk* methods take a JSON string, read
 * any arguments on the calling thread, and post the SDK call with runOnUiThread. SDK callbacks
 * store the logged-in user and the server info in currentUser and currentServerInfo, and later
 * calls such as pay, customer service, bind and server login pass those two fields back to the
 * SDK. A successful login therefore has to come before those calls, or they receive null.
 */
package com.valvivik.etth;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.efunfun.efunfunplatformbasesdk.action.EfunfunGuestLoginRecordAction;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunServerInfo;
import com.efunfun.efunfunplatformbasesdk.dto.EfunfunUser;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunBindListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunChangeServiceListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunCheckVersionListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunLoginListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunPayListener;
import com.efunfun.efunfunplatformbasesdk.listener.EfunfunUserServiceListener;
import com.efunfun.efunfunplatformbasesdk.util.EfunfunBasePlatform;
import com.efunfun.efunfunplatformbasesdk.util.EfunfunLog;
import com.efunfun.view.annotation.ActionInject;
import com.tuyoo.yh.YHUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the login, change-service and bind listener, so SDK results for those
 * three come back into the methods of this class.
 */
public class MainActivity extends YHUnityActivity implements
		EfunfunLoginListener, EfunfunChangeServiceListener, EfunfunBindListener {

	private final String TAG = "YH_TH";
	/**
	 * This is assigned only inside the runnable posted from onCreate, so every Sdk* call that uses
	 * it relies on that runnable having run first.
	 */
	private EfunfunBasePlatform mPlatform;
	/**
	 * It is set by onLoginResult and replaced by onBindResult after a guest account is bound.
	 */
	private EfunfunUser currentUser;
	/**
	 * This is replaced by a successful login, a change of service or a server login, and is edited
	 * in place by SelectServer.
	 */
	private EfunfunServerInfo currentServerInfo;
	@ActionInject
	private EfunfunGuestLoginRecordAction action;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "--------------onCreate-------------");
		super.onCreate(savedInstanceState);
		// SDK initialisation, the hash log and the version check run on the UI thread after
		// super.onCreate has finished.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EfunfunBasePlatform.initPlatform(MainActivity.this);
				Log.i(TAG, "getHashKey-------------------------------------------" + getPackageName());
				getHashKey(getPackageName());
				Log.i(TAG, "getHashKey-------------------------------------------");
				mPlatform = EfunfunBasePlatform.getInstance();
				Log.i(TAG, "Going to call efunfunAdAndVersion");
				mPlatform.efunfunAdAndVersion(MainActivity.this,
						new EfunfunCheckVersionListener() {

							@Override
							public void onCheckVersionResult(int result_code,
									boolean is_success) {
								EfunfunLog.e("TAG", "result code = "+result_code);
								Log.i(TAG, "result code = "+result_code);
								// A code of 200 lets the game continue, and 300 or 400 closes the
								// activity; any other code does nothing.
								switch (result_code) {
								case 200:
									
									break;
								case 300:
								case 400:
									//close the game or do something else
									Toast.makeText(getApplicationContext(), "Version Check Failed!",
											Toast.LENGTH_SHORT).show();
									MainActivity.this.finish();
									break;
								}
							}
						});
			}
		});
	}

	
	/**
	 * This makes no SDK call and only acknowledges the request to Unity with an empty value.
	 */
	public void SdkInit(String strJson) {
		Log.i(TAG, "----------SdkInit---------");
		SendMessage("OnSdkInit", "");
	}

	public void SdkLogin(String strJson) {
		Log.i(TAG, "----------SdkLogin---------"+strJson);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlatform.efunfunLogin(MainActivity.this,MainActivity.this);
			}
		});
	}

	public void SdkPay(String strJson) {
		Log.i(TAG, "----------SdkPay---------"+strJson);
		final String roleName;
		final String roleId;
		// If PlayerName or PlayerId is missing or the JSON is malformed, the method returns before
		// any payment is started. The values are copied into final locals so the runnable can
		// capture them.
		try {
			JSONObject json = new JSONObject(strJson);
			roleName = json.getString("PlayerName");
			roleId = json.getString("PlayerId");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "----------SdkPay---------"+roleName+" "+roleId);
				mPlatform.efunfunPay(MainActivity.this, currentUser,
						currentServerInfo, roleName,
						roleId, MainActivity.this, new EfunfunPayListener() {
							
							@Override
							public void onPayResults() {
								Log.i(TAG, "----------onPayResult---------");
							}
						});
			}
		});

	}

	public void SdkSwitchAccount(String strJson) {
		Log.i(TAG, "----------SdkSwitchAccount---------"+strJson);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlatform.efunfunSwitchAccount(MainActivity.this);
			}
		});
	}

	public String SdkGetValueEx(String strJson) {
		Log.i(TAG, "----------SdkGetValueEx---------"+strJson);
		// An unknown fun_name or bad JSON leaves the result as the empty string, not "false".
		String ret = "";
		try {
			JSONObject json = new JSONObject(strJson);
			String fun_name = json.getString("fun_name");
			if (fun_name.equals("IsGuest")) {
				// A state of "1" counts as a guest. For example, a user with state "0", or no user
				// at all, gives "false".
				if (currentUser != null && currentUser.getState().equals("1")) {
					ret = "true";
				} else {
					ret = "false";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public void SdkFunctionEx(String strJson) {
		Log.i(TAG, "----------SdkFunctionEx---------"+strJson);
		try {
			// Parsing happens before the post, so malformed JSON or a missing fun_name is caught
			// below and nothing is posted. Unrecognised names are ignored inside the runnable.
			final JSONObject json = new JSONObject(strJson);
			final String fun_name = json.getString("fun_name");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (fun_name.equals("BindPhone")) {
						mPlatform.efunfunBindGuestUser(MainActivity.this,
								MainActivity.this, currentUser);
					} else if (fun_name.equals("ContactCustomer")) {
						try {
							String rolename = json.getJSONObject("args")
									.getString("role_name");

							mPlatform.efunfunCSCenter(MainActivity.this,
									currentUser, currentServerInfo, rolename,
									MainActivity.this);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (fun_name.equals("SdkChangeService")) {

						// This uses an anonymous listener rather than the activity's empty
						// changeSuccess, so only this path stores the new server.
						mPlatform.efunfunChangeService(MainActivity.this,
								currentUser, new EfunfunChangeServiceListener() {

									@Override
									public void changeSuccess(
											EfunfunServerInfo serverInfo) {
										if (serverInfo == null){
											Log.e(TAG, "Change Service failed!");
										}else{
											currentServerInfo = serverInfo;
										}
									}
								});
					} else if (fun_name.equals("SelectServer")) {
						final String serverName;
						final String serverId;
						try {
							JSONObject argsJson = json.getJSONObject("args");
							serverName = argsJson.getString("server_name");
							serverId = argsJson.getString("server_id");
							// The id and name are written into the stored server object, so a
							// prior login must have supplied one; without it the request is
							// dropped.
							if (currentServerInfo == null) {
								Log.e(TAG, "SelectServer before any server info was stored");
								return;
							}
							currentServerInfo.setServerid(serverId);
							currentServerInfo.setName(serverName);
							Log.i(TAG, "----------SelectServer---------"+"serverId:"+serverId+" serverName:"+serverName);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}		
						
						mPlatform.efunfunUserServiceLogin(MainActivity.this,
								currentUser, currentServerInfo,
								new EfunfunUserServiceListener() {
									@Override
									public void onUserServiceResult(
											int resultCode, String message,
											EfunfunServerInfo serverInfo) {
										// Only resultCode 0 counts as success. If it also returns
										// a null serverInfo, Unity receives neither the success
										// nor the fail message.
										if (resultCode == 0) {
											if (serverInfo == null){
												Log.e(TAG, "onUserServiceResult serverInfo is null");
											}
											else{
												currentServerInfo = serverInfo;
												SendMessage("OnSdkSelectServerSuccess", message);
											}
										} else {
											SendMessage("OnSdkSelectServerFail", message);
										}
									}
								});

					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onStart() {
		Log.i(TAG, "----------onStart---------");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		Log.i(TAG, "----------onRestart---------");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "----------onResume---------");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "----------onPause---------");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.i(TAG, "----------onStop---------");
		super.onStop();
	}

	
	// 调用 sdk service login 接口。
	public void SdkServiceLogin(String strJson) {
		// This is the same server login that SelectServer performs, but it uses the stored server
		// unchanged and only logs the outcome, sending nothing to Unity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlatform.efunfunUserServiceLogin(MainActivity.this,currentUser,currentServerInfo, new EfunfunUserServiceListener() {
					@Override
					public void onUserServiceResult(int resultCode, String message, EfunfunServerInfo serverInfo) {
						if (resultCode == 0){
							Log.i(TAG, "Sdk Service Login Succeed");
						}
						else {
							Log.i(TAG, "Sdk Service Login Failed!");
						}
					}
				});
			}
		});
	}

	@Override
	public void onLoginResult(EfunfunUser user, EfunfunServerInfo serverInfo) {

		// Both the user and the server must be non-null before either field is stored or Unity is
		// told anything. A login with a null in either is only logged.
		if (user == null){
			Log.e(TAG, "user is null!");
		}
		else if (serverInfo == null){
			Log.e(TAG, "serverInfo is null!");
		}else{
			Log.i(TAG, "Login result are not null!");
			currentUser = user;
			currentServerInfo = serverInfo;
			
			// If a put fails, the exception is printed and the JSON built so far is still sent.
			// For example, it might be {"userid":"42"} with no "ck".
			JSONObject json = new JSONObject();
			try {
				json.put("userid",user.getLoginId());
				json.put("ck", user.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SendMessage("OnSdkLoginSuccess", json.toString());
		}
		
	}
	
	
	@Override
	public void changeSuccess(EfunfunServerInfo serverInfo) {
	}
	
	
	@Override
	public void onBindResult(EfunfunUser user) {
		// A null user leaves the current user unchanged, so a failed bind keeps the guest account.
		if (user != null){
			currentUser = user;
			Log.i(TAG, "BindPhone new user = " + user.toString());
		}

	}

	
	public void getHashKey(String packageName) {
		PackageInfo info;
		try {
			// The package name passed by onCreate is the app's own, so its signing certificates
			// are read.
			info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// "SHA" is the Java alias for SHA-1. A new digest is created per signature, so
				// each certificate gets its own hash.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Base64.DEFAULT appends a newline, so each logged hash ends with a line break.
				String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e("KeyHash:", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			EfunfunLog.e("main", "NameNotFoundException");
		} catch (NoSuchAlgorithmException e) {
			EfunfunLog.e("main", "NoSuchAlgorithmException");
		}
		
	}
	
	/**
	 * 发送消息
	 * 
	 * @param funcName
	 *            功能名字
	 * @param retValue
	 *            传递的参数
	 */
	private void SendMessage(String funcName, String retValue) {
		Log.i(TAG, "SendMessage "+funcName);
		// The first argument names the Unity GameObject and the second the method called on it;
		// the value always arrives as a single string.
		UnityPlayer.UnitySendMessage("Main Camera", funcName, retValue);
	}
	
}
