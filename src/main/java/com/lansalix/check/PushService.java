/*
 * Runs as a background Android service that posts local notifications from two sources: weekly
 * schedules stored in a shared preferences file, and a list of items fetched from a URL. onCreate
 * opens the preferences in multi-process mode and starts a worker thread that calls Run about once
 * a second while mThreadRunning is true. It also creates a Messenger, so bound clients can write
 * or delete preference keys through RemoteHandler. Each Run computes today's midnight, polls the
 * center URL no more often than its interval, and posts center items that are due. Then, if
 * "active" is true, it posts today's schedule slots whose time passed within the last 80 seconds,
 * or it cancels all notifications if "active" is false. Last-post times are kept in the same
 * preferences, so each slot or item is posted once per day.
 */
package com.lansalix.check;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.tuyoo.pushhelper.MyNotificationReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class PushService extends Service {
    static final String LOGTAG = "yh_push";
    public final String SERVICE_NAME = "org.develop.client.NotificationService";
    
    
    /**
     * Preferences file holding the schedules, settings such as center_url, log_enable and
     * push_count, and last-post times; it is opened with MODE_MULTI_PROCESS in onCreate.
     */
    private static final String spName = "lmgzs_yh";
    /**
     * Key prefix for last-post times, stored as epoch seconds: schedule entry n uses
     * last_push_time_n and center item id uses last_push_time_center_id.
     */
    private static final String lastPushTime = "last_push_time";
    
    /**
     * Base notification id for schedule entries: entry n posts as 1000 + n, so posting the same
     * entry again replaces its earlier notification.
     */
    private int mNotificationID = 1000;
    private NotificationManager mNotificationManager = null;
    private SharedPreferences mSp = null;
    private boolean mSendFlag = false;
    /**
     * Counts Run passes; at 120 (about two minutes at one pass a second) it is reset and one line
     * is written with Log.i, whatever log_enable says.
     */
    private int iCount = 0;
    /**
     * Volatile because onDestroy clears it on the main thread while the worker thread reads it in
     * its loop condition.
     */
    private volatile boolean mThreadRunning = false;
    
    private YhHttpHelper mHttpHelper = null;
    private YhHttpHelper.OnHttpResponseListener mListener = null;
    /**
     * Floor in milliseconds for the time between center requests; the http_center_interval
     * preference, in seconds, is raised to this value.
     */
    private final int HTTP_CENTER_INTERVAL = 20000;
    /**
     * Epoch milliseconds of the last center request; starting at 0 makes the first Run with a
     * center_url send a request at once.
     */
    private long mLastCenterTime = 0;
    
    /**
     * Values of Message.what for RemoteHandler; the message bundle must carry "key", and also
     * "value" for the string and boolean codes.
     */
    public static final int MSG_TAG_REMOTE_STR = 0x110;
    public static final int MSG_TAG_REMOTE_BOOL = 0x111;
    public static final int MSG_TAG_REMOTE_DEL = 0x112;
    private RemoteHandler mRemoteHandler;
    private Messenger mRemoteMessenger;
    
    public static final int MSG_TAG_CLIENT = 0x115;
    
    /**
     * One item from the center response; push_time is in seconds after local midnight, and send
     * marks that the worker has already handled the item since it was last stored.
     */
    public class CenterPushDataItem {
    	public int id = 0;
    	public String title = "";
    	public String content = "";
    	public int push_time = 0;
    	
    	boolean send = false;
    }
    
    /**
     * Keyed by the item id as a decimal string; HttpOnResponse adds or replaces items, and
     * handleCenterPush removes each one once its time has passed.
     */
    private HashMap<String, CenterPushDataItem> mCenterPush = null;
    private MyBroadcastReceiver mReceiver = null;
    private int mCenterNotifyID = 1200;
    
    

    public Intent getIntent() {
        return new Intent(this, PushService.class);
    }
    
	@Override
	public IBinder onBind(Intent arg0) {
		if(mRemoteMessenger == null) {
			return null;
		}
		
		return mRemoteMessenger.getBinder();
	}
	
	/**
	 * Created in onCreate with no looper argument, so it runs on that thread's looper; a message
	 * without "key" is dropped, even for an unknown what code.
	 */
	private class RemoteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			SharedPreferences.Editor ed = mSp.edit();
			
			if(data.containsKey("key")) {
				String key = data.getString("key");
				switch(msg.what) {
				case MSG_TAG_REMOTE_STR: {
						ed.putString(key, data.getString("value"));
						// commit writes synchronously, so the worker thread sees the new value on
						// its next Run.
						ed.commit();
					}
					break;
					
				case MSG_TAG_REMOTE_BOOL: {
						boolean boolValue = data.getBoolean("value", false);
						ed.putBoolean(key, boolValue);
						ed.commit();
					}
					break;
					
				case MSG_TAG_REMOTE_DEL: {
						// Removal only commits when the key exists, so deleting an absent key
						// writes nothing.
						if(mSp.contains(key)) {
							ed.remove(key);
							ed.commit();
						}
					}
					break;
				
				default:
					super.handleMessage(msg);
					break;
				}
			}
			
		}
	}
	
	public String GetSpString(String key) {
		return GetSpString(key, "");
	}
	
	/**
	 * Returns "" instead of defaultValue while mSp is still null.
	 */
	public String GetSpString(String key, String defaultValue) {
		String ret = "";
		
		if(mSp != null) {
			ret = mSp.getString(key, defaultValue);
		}
		
		return ret;
	}
	
	/**
	 * Numbers are stored as strings and parsed here: a missing key gives "0" and so 0, and a
	 * non-numeric value logs the error and also gives 0.
	 */
	public int GetSpInt(String key) {
		int ret = 0;
		
		try {
			ret = Integer.parseInt(GetSpString(key, "0"));
		} catch(Exception e) {
			MyLog.i(e.getMessage());
		}

		return ret;
	}
	
	public int GetSpInt(String key, String defaultValue) {
		int ret = 0;
		
		try {
			ret = Integer.parseInt(GetSpString(key, defaultValue));
		} catch(Exception e) {
			MyLog.i(e.getMessage());
		}

		return ret;
	}
	
	/**
	 * Handles a center response: code 0 from the helper, then a JSON body whose "code" is 0 and
	 * whose "data" array holds items. For example,
	 * {"code":0,"data":[{"id":5,"title":"A","content":"B","push_time":72000}]} stores key "5" with
	 * send false, due at 20:00. Items with id 0 or below, or with no id, are ignored.
	 */
	private void HttpOnResponse(int code, String body) {
        if(code == 0) {
        	YhJsonHelper js = new YhJsonHelper();
        	js.ParseFromString(body);
        	
        	if(js.hasKey("code") && (js.GetInt("code") == 0)) {
        		JSONArray dataList = js.GetJSONArray("data");
        		if(dataList != null) {
        			try {
						int len = dataList.length();
						for(int i = 0; i < len; i++) {
							Object jo = dataList.get(i);
							YhJsonHelper item = new YhJsonHelper();
							item.SetFromJSONObject(jo);
							if(item.hasKey("id")) {
								CenterPushDataItem ci = new CenterPushDataItem();
								ci.id = item.GetInt("id");
								if(ci.id > 0) {
									String id = Integer.toString(ci.id);
									ci.title = item.GetString("title");
									ci.content = item.GetString("content");
									ci.push_time = item.GetInt("push_time");
									ci.send = false;
									
			            			if(mCenterPush.containsKey(id)) {
			            				mCenterPush.remove(id);
			            			}
			            			mCenterPush.put(id, ci);
								}
							}
						}
					} catch (Exception e) {
						// Any exception here ends the loop, so items after a malformed one in the
						// same array are not stored.
						e.printStackTrace();
					}
        		}
        	}
        }
	}
	
    @SuppressLint("WorldWriteableFiles")
	@Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOGTAG, "PushService:onCreate");
        
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mSp = getApplicationContext().getSharedPreferences(spName, MODE_MULTI_PROCESS);
        
        // The receiver listens for the per-minute time tick and for screen-on, and it is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mReceiver = new MyBroadcastReceiver();
        registerReceiver(mReceiver, filter);
        
        mListener = new YhHttpHelper.OnHttpResponseListener() {
			@Override
			public void OnResponse(int code, String body) {
				HttpOnResponse(code, body);
			}
        };
        
        mHttpHelper = new YhHttpHelper();
        mCenterPush = new HashMap<String, CenterPushDataItem>();
        
        // The outer catch sits outside the loop, so an exception thrown by Run ends the worker
        // thread for good; an interrupted sleep is only logged and the loop goes on.
        Thread s = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(mThreadRunning) {
						Run();
						
				        try {
				            Thread.sleep(1000);
				        }
				        catch (InterruptedException e) {
				            Log.d(LOGTAG, e.toString());
				        }
					}
				}
				catch (Exception e) {
					Log.d(LOGTAG, e.toString());
				}
			}
		});
        // Set before start so that the loop's first check already sees true.
        mThreadRunning = true;
        s.start();
        
        mRemoteHandler = new RemoteHandler();
        mRemoteMessenger = new Messenger(mRemoteHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public void onDestroy() {
        MyLog.i(LOGTAG, "PushService onDestroy!!!!!!!!!!");

        // The worker stops after its current Run and sleep; the thread is not joined.
        mThreadRunning = false;
        unregisterReceiver(mReceiver);
        
        super.onDestroy();
    }
    
    /**
     * Finds the nested class of packageName.R whose name follows '$' (for example com.x.R$drawable
     * for "drawable"), then reads the static int field name, such as app_icon. It returns 0 if the
     * class or the field is not found.
     */
    public static int getResourceIdByName(String packageName, String className, String name) { 
        Class r = null; 
        int id = 0; 
        try { 
            r = Class.forName(packageName + ".R"); 
              
            Class[] classes = r.getClasses();  
            Class desiredClass = null;  
              
            for (int i = 0; i < classes.length; ++i) { 
                if (classes[i].getName().split("\\$")[1].equals(className)) { 
                    desiredClass = classes[i];   
                      
                    break; 
                } 
            } 
              
            if (desiredClass != null) { 
                id = desiredClass.getField(name).getInt(desiredClass); 
            } 
        } catch (ClassNotFoundException e) { 
            e.printStackTrace(); 
        } catch (IllegalArgumentException e) { 
            e.printStackTrace(); 
        } catch (SecurityException e) { 
            e.printStackTrace(); 
        } catch (IllegalAccessException e) { 
            e.printStackTrace(); 
        } catch (NoSuchFieldException e) { 
            e.printStackTrace(); 
        }      
          
        return id; 
    }
    
    /**
     * Builds a legacy Notification with sound, vibration and auto-cancel, then uses recoverBuilder
     * to set the title, the text and a tap intent. Posting with an id that is already shown
     * replaces that notification.
     */
    public void sendNotification(int notificationID, String stitle, String title, String text) {
    	if(mNotificationManager != null) {
        	Notification notification = new Notification();

        	int iconId = getResourceIdByName(getApplicationContext().getPackageName(), "drawable", "app_icon");
        	int nIconId = getResourceIdByName(getApplicationContext().getPackageName(), "drawable", "n_app_icon");
        	
        	if(iconId != 0) {
        		notification.icon = iconId;
        	}
        	
        	// When both icons exist, n_app_icon wins; if neither is found, the icon stays 0.
        	if(nIconId != 0) {
        		notification.icon = nIconId;
        		Log.e(LOGTAG, "nIconId:" + Integer.toHexString(notification.icon));
        	}
        	
        	notification.tickerText = "new message";
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent msgIntent = new Intent(this, MyNotificationReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one broadcast
            // to MyNotificationReceiver.
            PendingIntent intent = PendingIntent.getBroadcast(this, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(title).setContentText(text).setContentIntent(intent).build();
            mNotificationManager.notify(notificationID, notification);
            MyLog.i(LOGTAG, "notify. id = " + notificationID + ", title = " + title + ", text = " +  text);
    	}
    }
    
    /**
     * For each positive time in day, the entry is posted if the current time is 0 to 80 seconds
     * after that slot and the stored time is older. Example: day=28800@72000 at 08:00:30 gives
     * deltaT 30, so the entry posts and stores the 08:00 slot in epoch seconds. Later passes
     * inside the window find last_push_time equal to d1 and skip.
     */
    private void handleOneNotify(int pushId, int dayOfWeek, String txt, long curTime, Date midnight) {
        //format: title=...;content=...;day=2@4@7 (day holds seconds after midnight, separated by '@')
        
        String title = "";
        String content = "";
        String day = "";
        
        // Fields are split on ';', so a title or content containing ';' is cut short.
        String[] params = txt.split(";");
        for(int i = 0; i < params.length; i++) {
        	String s = params[i];
        	
        	if(s.startsWith("title=")) {
        		title = s.substring(6);
        	} else if(s.startsWith("content=")) {
        		content = s.substring(8);
        	} else if(s.startsWith("day=")) {
        		day = s.substring(4);
        	}
        }
        
        // The key depends only on the entry index, so the weekday variants of entry n share one
        // last-post time; because d1 is an absolute time, each day's slots still post.
        String lpt = lastPushTime + "_" + pushId;
        long last_push_time = 0;
        if(mSp.contains(lpt)) {
        	last_push_time = mSp.getLong(lpt, 0);
        }
        
        MyLog.i(LOGTAG,
        		"title = " + title
        		+ ", content = " + content
        		+ ", day = " + day
        		);
        
        String[] times = day.split("@");
        int len = times.length;
        for(int i = 0; i < len; i++) {
        	
        	try {
        		String s = times[i];
	        	// A time that cannot be parsed is logged and skipped, and the other times of the
	        	// entry are still checked.
	        	int t = Integer.parseInt(s);
	        	if(t > 0) {
	            	
	            	Date d = new Date(midnight.getTime() + (t * 1000));
	            	long d1 = d.getTime() / 1000;
	            	long deltaT = (curTime - d.getTime()) / 1000;
	            	MyLog.i(LOGTAG, "IsPush. last_push_time = " + last_push_time
	            			+ ", now = " + d1
	            			+ ", deltaT = " + deltaT
	            			+ ", title = " + title
	            			);
	            	
	            	// The 80-second window absorbs delays in the one-second loop; a slot whose
	            	// whole window passes while the service is not running is never posted later.
	            	if((deltaT >= 0) && (deltaT <= 80)) {
	            	        		
	                    if(last_push_time <= 0) {
	                    	MyLog.i(LOGTAG, "IsPush, first push. last_push_time = " + last_push_time
	                    			+ ", now = " + d1
	                    			);
	                    	
	                		SharedPreferences.Editor ed = mSp.edit();
	                		ed.putLong(lpt, d1);
	                		ed.commit();
	
	                		sendNotification(mNotificationID + pushId, title, title, content);
	                    }
	                    else if(last_push_time < d1) {
	                    	SharedPreferences.Editor ed = mSp.edit();
	                		ed.putLong(lpt, d1);
	                		ed.commit();
	                		MyLog.i(LOGTAG, "IsPush, found new push info. last_push_time = " + last_push_time
	                    			+ ", now = " + d1);

	                		sendNotification(mNotificationID + pushId, title, title, content);
	                    }
	            	}
	        	}
        	} catch(Exception e) {
        		MyLog.e(LOGTAG, "handleOneNotify except:" + e.getMessage());
        	}
        }
    }
    
    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, so with the default push_count of "10" this reads
     * yh_push_1_d through yh_push_10_d. A non-numeric push_count throws out of Run, which ends the
     * worker thread.
     */
    private void MakeNotification(long curTime, Date midnight) {
        Calendar c = Calendar.getInstance();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        
        int pushCount = Integer.parseInt(mSp.getString("push_count", "10"));
        
        for(int i = 1; i <= pushCount; i++) {
            String key = "yh_push_" + i + "_" + dayOfWeek;
            String v = mSp.getString(key, "");
            if((v != null) && (v.length() > 0)) {
                handleOneNotify(i, dayOfWeek, v, curTime, midnight);
            }
        }
    }

	private void Run() {
		// Logging is switched on or off on every pass, so a client's change to log_enable takes
		// effect within about a second.
		MyLog.SetEnable(GetSpInt("log_enable") == 1);
		
    	long curTime = System.currentTimeMillis();
    	Date curDay = new Date(curTime);
    	
    	// Only the date and the hours, minutes and seconds are set, so the milliseconds of the
    	// current time remain and midnight can lie up to 999 ms after 00:00:00 local time.
    	Date midnight = new Date();
    	midnight.setYear(curDay.getYear());
    	midnight.setMonth(curDay.getMonth());
    	midnight.setDate(curDay.getDate());
    	midnight.setHours(0);
    	midnight.setMinutes(0);
    	midnight.setSeconds(0);
    	
    	int pid = android.os.Process.myPid();
    	int uid = android.os.Process.myUid();
    	int tid = android.os.Process.myTid();
    	MyLog.i(LOGTAG, "PushService.Run pid = " + pid 
    			+ ", uid = " + uid
    			+ ", tid = " + tid
    			+ ", iCount = " + iCount
    			
    			);
    	
    	if(mSendFlag == false) {
    		mSendFlag = true;
    	}
    	
    	if(iCount >= 120) {
    		Log.i(LOGTAG, "PushService.Run pid = " + pid 
	    			+ ", uid = " + uid
	    			+ ", tid = " + tid
	    			+ ", iCount = " + iCount
	    			
	    			);
    		
    		iCount = 0;
    		mSendFlag = false;
    	}
    	
    	iCount++;
    	
    	// Center items are handled on every pass, whatever the value of "active".
    	handleCenterPush(curTime, midnight);
    	
    	// With no "active" key at all, schedules are neither posted nor cancelled.
    	if(mSp.contains("active")) {
    		if(mSp.getBoolean("active", false)) {
    			MakeNotification(curTime, midnight);
    		} else {
    			// Cancels every notification this app has posted, center ones included, again on
    			// each pass while active is false.
    			mNotificationManager.cancelAll();
    		}
    	}
	}
	
	private void handleCenterPush(long curTime, Date midnight) {
		String centerUrl = GetSpString("center_url");
		if((centerUrl != null) && (centerUrl.length() > 0)) {
			// Example: "10" gives 10000 ms, which is raised to 20000; "60" keeps 60000.
			long httpInterval = GetSpInt("http_center_interval") * 1000;
			if(httpInterval < HTTP_CENTER_INTERVAL) {
				httpInterval = HTTP_CENTER_INTERVAL;
			}
			
			MyLog.i(LOGTAG, "mCenterPush.size = " + mCenterPush.size()
					+ ", httpInterval = " + httpInterval
					);
			
			if((curTime - mLastCenterTime) >= httpInterval) {
				mLastCenterTime = curTime;
				MyLog.i(LOGTAG, "centerUrl = " + centerUrl);
				// The result comes back through mListener to HttpOnResponse, which fills
				// mCenterPush.
				mHttpHelper.Get(centerUrl, mListener);
			}
			
			// Keys are collected and removed after the loop, because removing from the HashMap
			// while iterating its key set would make the iterator throw
			// ConcurrentModificationException.
			List<String> removeList = new ArrayList<String>();
			
			Set<String> set = mCenterPush.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext()) {
				try {
					String key = itr.next();
					CenterPushDataItem value = mCenterPush.get(key);
					
					if(value != null) {
						long push_time = midnight.getTime() + (value.push_time * 1000);
						// Every due item is removed on this pass, whether posted or not. An item
						// fetched after its time has already passed today is posted at once, with
						// no 80-second window.
						if(push_time <= curTime) {
							if(value.send == false) {
								value.send = true;
								// The server lists an item again at each refresh: post it once per push time.
								String lct = lastPushTime + "_center_" + value.id;
								// The comparison is in epoch seconds: after today's 20:00 post the
								// stored value is today's slot, so re-fetched copies are skipped,
								// and tomorrow's later slot posts again.
								if(mSp.getLong(lct, 0) < push_time / 1000) {
									SharedPreferences.Editor ed = mSp.edit();
									ed.putLong(lct, push_time / 1000);
									ed.commit();
									sendNotification(mCenterNotifyID + value.id, value.title, value.title, value.content);
								}
							}
							
							removeList.add(key);
						}
					}
				} catch(Exception e) {
					
				}
			}
			
			for(int i = 0; i < removeList.size(); i++) {
				try {
					String key = removeList.get(i);
					mCenterPush.remove(key);
				} catch(Exception e) {
					
				}
			}
		}
	}
}
