/*
 * Runs UserActivity under Robolectric with no Wi-Fi, so the display asks for a connection and no
 * controller is reached. It covers default names, passcode change and checking, rename by
 * long-press, the settings screen, push registration and messages, the sound and speech. waitFor,
 * confirm and answer are static so ControllerTest reuses them. Each new MediaPlayer lands in
 * players, which is how a test counts sounds played.
 */
package com.dorvevan.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The screen jobs of UserActivity, with no Wi-Fi and so no controller. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	private ActivityController<UserActivity> controller;
	private UserActivity activity;
	private SharedPreferences prefs;
	/**
	 * Cleared before counting, so players made earlier in a test don't count.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void start() {
		// the host has the codec for the asset
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(UserActivity.class).setup();
		activity = controller.get();
		prefs = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Waiting for this text means start-up has finished before any test acts.
		waitFor(() -> text(R.id.display).startsWith("Please connect to Wifi"));
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * Polls for up to 15 s. Each round idles the main looper so posted UI work runs, then sleeps
	 * 10 ms so background threads move on, and it fails with "timed out" once the deadline passes
	 * while the condition is still false.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void confirm(AlertDialog dialog) {
		// The click only queues the dialog's handling; idling runs it before the caller checks
		// anything.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One field fills the single passcode prompt, and three fill old, new and repeated new code,
	 * in that order. It takes the latest dialog, so it must follow the action that opened it.
	 */
	static void answer(String... fields) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		int[] ids = fields.length == 1 ? new int[] {R.id.secretCode}
			: new int[] {R.id.oldSecretCode, R.id.newSecretCode1, R.id.newSecretCode2};
		for (int i = 0; i < fields.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
		confirm(dialog);
	}

	private void changePasscode(String oldCode, String new1, String new2) {
		shadowOf(activity).clickMenuItem(R.id.action_changecode);
		answer(oldCode, new1, new2);
	}

	private void rename(int switchId, String name) {
		activity.findViewById(switchId).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.newName)).setText(name);
		confirm(dialog);
	}

	private Intent push(String action) {
		Intent intent = new Intent(action);
		intent.addCategory("com.dorvevan.security");
		return intent;
	}

	@Test
	public void startShowsDefaultsAndRegistersForPushOnce() {
		// With no names stored the switches show their defaults, and the default passcode is
		// already stored under "secretcode".
		assertEquals("Ζώνη 1", text(R.id.zone1));
		assertEquals("Ρελέ 1", text(R.id.relay1));
		assertEquals("Αισθητήρας 8", text(R.id.fixedSensor8));
		assertEquals("1234", prefs.getString("secretcode", null));

		// Nothing was stored yet, so start-up must have started the REGISTER service.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(activity.getString(R.string.gcm_sender_id), register.getStringExtra("sender"));

		activity.sendBroadcast(push("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "id-1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("id-1", prefs.getString("registration_id", null));
		// With "id-1" stored, register returns early on the next start and no second service start
		// is recorded.
		controller.pause().stop().restart();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void changedPasscodeIsTheOneLaterPromptsTake() {
		changePasscode("1234", "5678", "5678");
		assertEquals("Passcode changed!", text(R.id.display));
		assertEquals("5678", prefs.getString("secretcode", null));

		// Each of these three fails, and the stored code stays 5678.
		changePasscode("0000", "1111", "1111"); // wrong old code
		changePasscode("5678", "1111", "2222"); // new codes differ
		changePasscode("5678", "111", "111"); // under 4 digits
		assertEquals("5678", prefs.getString("secretcode", null));

		players.clear();
		// After the change the old code creates no player, and the new one creates exactly one,
		// the sound of an accepted command.
		activity.findViewById(R.id.button1).performClick();
		answer("1234");
		assertTrue(players.isEmpty());
		activity.findViewById(R.id.button1).performClick();
		answer("5678");
		assertEquals(1, players.size());
	}

	@Test
	public void renameStoresTheNameAndShowsIt() {
		activity.findViewById(R.id.wirelessMotion2).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog shows the current label; the new name is stored under "wireless_motion2" and
		// shown at once.
		assertEquals("Ασύρμ. Αισθ. Κίνησης 2", ((TextView) dialog.findViewById(R.id.oldName)).getText().toString());
		((EditText) dialog.findViewById(R.id.newName)).setText("Σαλόνι");
		confirm(dialog);

		assertEquals("Σαλόνι", prefs.getString("wireless_motion2", null));
		assertEquals("Σαλόνι", text(R.id.wirelessMotion2));
	}

	@Test
	public void settingsEditTheNamesTheRenameDialogShows() {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings intent is built into a real PreferencesActivity, which writes to
		// "Settings". The long-press dialog then shows the edited name with no restart.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		EditTextPreference relay1 = (EditTextPreference) settings.findPreference("relay1");
		assertEquals("Ρελέ 1", relay1.getText());
		relay1.setText("Γκαράζ");

		activity.findViewById(R.id.relay1).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Γκαράζ", ((TextView) dialog.findViewById(R.id.oldName)).getText().toString());
	}

	@Test
	public void messagesListsThePushedMessagesInOrder() {
		activity.sendBroadcast(push("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Alarm in zone 2"));
		activity.sendBroadcast(push("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Zones disarmed"));
		// Idling delivers both queued broadcasts in order, appending two lines.
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(activity).clickMenuItem(R.id.action_messages);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ListAdapter list = Robolectric.buildActivity(MessageList.class, intent).setup().get().getListAdapter();
		assertEquals(2, list.getCount());
		assertEquals("Alarm in zone 2", list.getItem(0));
		assertEquals("Zones disarmed", list.getItem(1));
	}

	@Test
	public void acceptedRenamePlaysTheSound() {
		rename(R.id.relay2, "Φώτα");
		// The accepted rename creates exactly one player and leaves it started.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void speechSpeaksOnceTheEngineIsReady() {
		new MyTextToSpeech(activity, "Security activated.");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Nothing is spoken at construction; the text comes only once onInit reports SUCCESS.
		assertNull(tts.getLastSpokenText());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Security activated.", tts.getLastSpokenText());
	}
}
