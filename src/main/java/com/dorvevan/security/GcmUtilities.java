/*
 * Requests a push registration id at most once per stored id. register() first takes the id passed
 * in, else the one GcmBroadcastReceiver saved in "Settings". Only when both are null does it start
 * the REGISTER service intent. The id itself arrives later as a broadcast, not as a return value.
 */
package com.dorvevan.security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
 * Registration for push messages through the platform's GCM intents. The answer comes to
 * GcmBroadcastReceiver, which keeps the registration id under "registration_id" in "Settings".
 */
public class GcmUtilities {

	private final String TAG = "DorveVan-Security";
	/**
	 * Same key GcmBroadcastReceiver writes and UserActivityTest reads back as "registration_id".
	 */
	static final String REGISTRATION_ID = "registration_id";

	private Context mContext;
	private String mRegId;

	GcmUtilities(Context context, String regId)
	{
		mContext = context;
		mRegId = regId;
	}

	public void register()
	{
		// An id given to the constructor wins over the stored one, and the preferences are not
		// read then.
		if (mRegId == null)
			mRegId = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);

		if (mRegId != null)
		{
			Log.i(TAG, "Already registered for push messages: " + mRegId);
			return;
		}

		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The intent is made explicit by package; "app" carries a PendingIntent for this app and
		// "sender" the sender id from resources, both checked by UserActivityTest.
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", mContext.getString(R.string.gcm_sender_id));
		mContext.startService(intent);
		Log.i(TAG, "Push registration requested.");
	}
}
