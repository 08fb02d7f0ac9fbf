/*
 * Application singleton. It loads the pjsua2 native library when the class loads; onCreate records
 * the instance, opens the "Silknet" preferences, creates the CallManager, reads the screen size
 * and gets the system services. Other code reaches it through getInstance for preferences,
 * notifications, analytics, dp conversion, phone number normalising, background server calls whose
 * results go back to the main thread, and in-memory lists of contacts, recent calls and country
 * codes. getInstance returns null until onCreate has run.
 */
package com.evrinix.biz.silkup.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.CountryCode;
import com.evrinix.biz.silkup.model.RecentCall;
import com.evrinix.biz.silkup.sip.CallManager;
import com.evrinix.biz.silkup.ui.activities.MainActivity;
import com.evrinix.biz.silkup.ui.listener.ResponseFromServerInterface;
import com.evrinix.biz.silkup.utils.CustomException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MyApplication extends Application
{
	private AudioManager mAudiomanager;
	private Activity currentActivity;
	private static MyApplication instance;
	private SharedPreferences settingsPreference;
	private Handler handler;
	private NotificationManager mNotificationManager;
	private int displayWidth;
	private int displayHeight;
	private HashMap<String, Boolean> silkupContacts;
	private List<List<RecentCall>> recentCalls;
	private List<CountryCode> countryCodes;
	private int sipConnectedStatus = 0;
	Tracker mTracker = null;

	static
	{
		// A static initializer runs once when the class loads, before onCreate creates the
		// CallManager.
		System.loadLibrary("pjsua2");
		System.out.println("Library loaded");
	}

	/**
	 * Created on first use; it stays null, and creation is retried on each call, while Google Play
	 * services is not available. synchronized stops two threads from creating two trackers.
	 */
	synchronized Tracker getTracker()
	{
		if (mTracker == null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		return mTracker;
	}

	public void sendAnalyticScreenView(String screenName)
	{
		if (getTracker() != null)
		{
			getTracker().setScreenName(screenName);
			getTracker().send(new HitBuilders.AppViewBuilder().build());
		}
	}

	public void sendAnalyticsDeactivateEvent()
	{
		if (getTracker() != null)
		{
			getTracker().send(new HitBuilders.EventBuilder().setCategory("UI Action").setAction("Alert").setLabel("Deactivate").build());
		}
	}

	public void sendAnalyticsHotLineEvent()
	{
		if (getTracker() != null)
		{
			getTracker().send(new HitBuilders.EventBuilder().setCategory("UI Action").setAction("Button tap").setLabel("Call Hotline").build());
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first so that the later steps, and code they run, can already use getInstance.
		instance = MyApplication.this;

		settingsPreference = getSharedPreferences("Silknet", Context.MODE_PRIVATE);
		// setDryRun(false) lets hits actually be sent rather than only logged.
		GoogleAnalytics.getInstance(this).setDryRun(false);

		CallManager.getInstance();
		// Created on the main thread in onCreate, so it posts to the main looper;
		// getResponseFromServer relies on this to run callbacks on the UI thread.
		handler = new Handler();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		// getSize gives the display size without system decorations, read once at startup and not
		// updated on rotation.
		display.getSize(size);
		displayWidth = size.x;
		displayHeight = size.y;

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mAudiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public void getResponseFromServer(ResponseFromServerInterface rfs)
	{
		final ResponseFromServerInterface rfs1 = rfs;
		// Each request gets a new thread, so sendToServer never runs on the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean result = false;
				CustomException ex = null;
				try
				{
					result = rfs1.sendToServer();
				} catch (CustomException e)
				{
					// A CustomException reaches the callback as the error with success false; JSON
					// and parse failures give false with a null error, so the two cases can be
					// told apart.
					ex = e;
				} catch (JSONException e)
				{
					result = false;
					e.printStackTrace();
				} catch (ParseException e)
				{
					result = false;
					e.printStackTrace();
				}

				final boolean success = result;
				final CustomException error = ex;

				// responseInUiThread runs exactly once per request, on the main thread, after
				// sendToServer returns or throws one of the caught exceptions.
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						rfs1.responseInUiThread(success, error);
					}
				});
			}
		}).start();
	}

	public void showNotification(int noId, Notification n)
	{
		mNotificationManager.notify(noId, n);

	}

	public void updateNotification(int noId)
	{
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
		// CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task, dropping whatever
		// activities were open.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
		// setAutoCancel(false) keeps the notification after it is tapped, and notify with the same
		// noId replaces an existing one.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext()).setTicker("").setSmallIcon(R.drawable.silk_runing_icon)
		        .setAutoCancel(false).setContentTitle("SilkUp is running").setContentIntent(intent);
		mNotificationManager.notify(noId, mBuilder.build());
	}

	public void removeNotification(int noId)
	{
		mNotificationManager.cancel(noId);
	}

	public static MyApplication getInstance()
	{
		return instance;
	}

	public boolean getValue(String key, boolean defvalue)
	{
		return settingsPreference.getBoolean(key, defvalue);
	}

	public String getValue(String key, String defvalue)
	{
		return settingsPreference.getString(key, defvalue);
	}

	public void savePreference(String key, String value)
	{
		SharedPreferences.Editor editor = settingsPreference.edit();
		editor.putString(key, value);
		// commit writes to storage before returning, so a following read sees the value.
		editor.commit();
	}

	public void savePreference(String key, boolean value)
	{
		SharedPreferences.Editor editor = settingsPreference.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public String parsePhoneNumber(String phone)
	{
		if (phone.contains(" "))
			phone = phone.replace(" ", "");
		if (phone.contains("-"))
			phone = phone.replace("-", "");
		if (phone.contains("("))
			phone = phone.replace("(", "");
		if (phone.contains(")"))
			phone = phone.replace(")", "");

		// The checks run top to bottom and at most one matches: "790123456" becomes "0790123456",
		// and a 7-digit "2123456" becomes "0322123456".
		if (phone.length() == 9 && phone.startsWith("790"))
		{
			phone = "0" + phone;
		}
		else if (phone.length() == 7 && phone.startsWith("2"))
		{
			phone = "032" + phone;
		}
		else if (phone.length() == 9 && phone.startsWith("8"))
		{
			// A 9-digit number starting with 8 has that 8 replaced: "812345678" becomes
			// "512345678"; other 9-digit numbers not starting with 5 get a leading 0.
			phone = phone.substring(1);
			phone = "5" + phone;
		}
		else if (phone.length() == 9 && !phone.startsWith("5"))
		{
			phone = "0" + phone;
		}

		// Runs after the rules above, so "0512345678" becomes "512345678"; "0790123456" is left
		// alone since it does not start with "05".
		if (phone.length() == 10 && phone.startsWith("05"))
		{
			phone = phone.substring(1);
		}
		return phone;
	}

	public void signOut(boolean flag)
	{
		Intent i = new Intent("com.android.biz.silkup.signout");
		i.putExtra("flag", flag);
		// A local broadcast stays inside this process; only receivers registered for this action
		// through LocalBroadcastManager get the flag.
		LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(i);
	}

	public float dipToPx(int dip)
	{
		// 14dp on a screen with density 2.0 gives 28px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	public Activity getCurrentActivity()
	{
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity)
	{
		this.currentActivity = currentActivity;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public List<List<RecentCall>> getRecentCalls()
	{
		// Each entry is a conference, a list of RecentCall that removeRecentCalls identifies by
		// the id of its first element.
		if (recentCalls == null)
		{
			recentCalls = new ArrayList<List<RecentCall>>();
		}
		return recentCalls;
	}

	public void removeRecentCalls(List<RecentCall> conference)
	{
		// The conference must be non-empty and getRecentCalls must already have created the list;
		// only the first entry whose first element has the same id is removed.
		long conferenceId = conference.get(0).getId();
		for (int i = 0; i < recentCalls.size(); i++)
		{
			if (recentCalls.get(i).get(0).getId() == conferenceId)
			{
				recentCalls.remove(i);
				break;
			}
		}
	}

	public HashMap<String, Boolean> getSilkupContacts()
	{
		if (silkupContacts == null)
			silkupContacts = new HashMap<String, Boolean>();
		return silkupContacts;
	}

	public List<CountryCode> getCountryCodes()
	{
		// Loaded once from CountryCode and then served from memory.
		if (countryCodes == null)
			countryCodes = CountryCode.getCountryCodes();
		return countryCodes;
	}

	public AudioManager getAudiomanager()
	{
		return mAudiomanager;
	}

	public int getSipConnectedStatus()
	{
		return sipConnectedStatus;
	}

	public void setSipConnectedStatus(int sipConnectedStatus)
	{
		this.sipConnectedStatus = sipConnectedStatus;
	}
}
