/*
 * Reads MESSAGES_FILE line by line, in the order GcmBroadcastReceiver appended it, and shows each
 * line as one row of a plain text list.
 */
package com.dorvevan.security;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/*
 * Lists the pushed messages that GcmBroadcastReceiver kept, oldest first.
 */
public class MessageList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> messages = new ArrayList<String>();
		try
		{
			// Decoded as UTF-8 to match the bytes GcmBroadcastReceiver wrote.
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(GcmBroadcastReceiver.MESSAGES_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				messages.add(line);
			reader.close();
		}
		catch (IOException e)
		{
			// no message has come yet
		}
		// Reached even after an IOException, so a missing file shows an empty list, and lines read
		// before a failure are kept.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messages));
	}
}
