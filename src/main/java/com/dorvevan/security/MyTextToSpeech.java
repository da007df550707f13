package com.dorvevan.security;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/*
 * Speaks one text as soon as the speech engine reports it is ready.
 */
public class MyTextToSpeech implements TextToSpeech.OnInitListener {

	private final String TAG = "DorveVan-Security";

	private TextToSpeech mTts;
	private String mText;

	MyTextToSpeech(Context context, String text)
	{
		mText = text;
		// The engine starts asynchronously, and a speak call before onInit would be lost, so the
		// text waits here.
		mTts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status)
	{
		if (status != TextToSpeech.SUCCESS)
		{
			Log.e(TAG, "Text-To-Speech initialization failed: " + status);
			return;
		}
		// The texts passed in are the English ones
		mTts.setLanguage(Locale.ENGLISH);
		// QUEUE_FLUSH drops whatever this engine still had queued.
		mTts.speak(mText, TextToSpeech.QUEUE_FLUSH, null, null);
	}
}
