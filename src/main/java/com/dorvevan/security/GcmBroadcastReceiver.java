/*
 * Handles two broadcast actions from the push service. A registration answer stores its id under
 * REGISTRATION_ID in the private "Settings" preferences, where GcmUtilities looks before asking
 * again. A received push with a "message" extra is appended as one UTF-8 line to MESSAGES_FILE,
 * which MessageList reads back line by line.
 */
package com.dorvevan.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Receives the push service's answers: the registration id, kept in "Settings", and the pushed
 * messages, kept one a line in MESSAGES_FILE for MessageList.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = "DorveVan-Security";
	/**
	 * MessageList opens the same private file by this name, so renaming it here moves both reader
	 * and writer.
	 */
	static final String MESSAGES_FILE = "messages.txt";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
		{
			// commit() writes before returning, so a register() called right after finds the id.
			context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putString(GcmUtilities.REGISTRATION_ID, intent.getStringExtra("registration_id")).commit();
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			String message = intent.getStringExtra("message");
			// A RECEIVE intent without the extra writes nothing, so no empty row appears in the
			// list.
			if (message == null)
				return;
			try
			{
				OutputStream out = context.openFileOutput(MESSAGES_FILE, Context.MODE_APPEND);
				// MODE_APPEND keeps earlier messages, and the trailing newline is what lets
				// readLine split them; a message that itself holds a newline becomes several rows.
				out.write((message + "\n").getBytes("UTF-8"));
				out.close();
			}
			catch (IOException e)
			{
				// A failed write only logs, and that message is lost.
				Log.e(TAG, "Could not keep the message: " + e.toString());
			}
		}
	}
}
