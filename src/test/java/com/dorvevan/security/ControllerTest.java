/*
 * Drives UserActivity through Robolectric against an AlarmController on loopback ports, checking
 * discovery, connection, status decoding into switches, button enabling, spoken text and the
 * commands the app sends. Each test gets a fresh AlarmController named "StandIn01" and a faked
 * Wi-Fi connection, so discovery targets 127.0.0.1. launch() runs the activity's lifecycle and
 * waits for the connection, and stop() tears both down. Timing is handled by polling with waitFor,
 * or by settle() where a test must show that nothing changed.
 */
package com.dorvevan.security;

import static com.dorvevan.security.UserActivityTest.answer;
import static com.dorvevan.security.UserActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.AlarmController;

/** The controller jobs of UserActivity, against the alarm controller stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	/**
	 * Every switch that statusPacketsSetSwitchesButtonsAndSpeech expects checked once bytes 0, 8,
	 * 9, 10 and 12 are set: zones, then relays and siren, then wireless, motion and fixed sensors.
	 */
	private static final int[] ALL_SWITCHES = {
		R.id.zone1, R.id.zone2, R.id.zone3, R.id.zone4, R.id.relay1, R.id.relay2, R.id.relay3, R.id.siren,
		R.id.wirelessSensor1, R.id.wirelessSensor2, R.id.wirelessSensor3, R.id.wirelessSensor4,
		R.id.wirelessSensor5, R.id.wirelessSensor6, R.id.wirelessSensor7, R.id.wirelessSensor8,
		R.id.wirelessMotion1, R.id.wirelessMotion2, R.id.wirelessMotion3, R.id.wirelessMotion4,
		R.id.fixedSensor1, R.id.fixedSensor2, R.id.fixedSensor3, R.id.fixedSensor4,
		R.id.fixedSensor5, R.id.fixedSensor6, R.id.fixedSensor7, R.id.fixedSensor8};

	private AlarmController standIn;
	private ActivityController<UserActivity> controller;
	private UserActivity activity;

	@Before
	public void startStandInAndWifi() throws Exception {
		// Binds UDP 44446 and TCP 44445 on loopback with address reuse, so the next test can bind
		// again right after close.
		standIn = new AlarmController("StandIn01");
		// Every media source reports a 100 ms length and no preparation delay, so the activity's
		// sound can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The host's Wi-Fi points at this machine: 127.0.0.1 with netmask 255.255.255.255
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo holds the address with its first octet in the low byte, so 0x7F (127) comes
		// first. With an all-ones mask, ip | ~mask leaves the address unchanged, so a broadcast
		// aimed at it stays on this host.
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf(wifi).setDhcpInfo(dhcp);
		// Only builds the controller; no lifecycle runs until launch() or setup(), so a test can
		// close standIn first.
		controller = Robolectric.buildActivity(UserActivity.class);
		activity = controller.get();
	}

	@After
	public void stop() throws Exception {
		// Runs after every test, including those that paused and stopped already; standIn.close
		// frees both ports for the next test.
		controller.pause().stop().destroy();
		standIn.close();
	}

	private void launch() {
		controller.setup();
		// Waits for both sides, the activity's display line and one accepted client, so later
		// status changes reach a live socket.
		waitFor(() -> display().endsWith("Connected to StandIn01") && standIn.clients() == 1);
	}

	private String display() {
		return ((TextView) activity.findViewById(R.id.display)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * The dialog opened by the tap is the latest one, which answer fills and confirms.
	 */
	private void command(int buttonId, String passcode) {
		tap(buttonId);
		answer(passcode);
	}

	/**
	 * The fixed 300 ms lets socket threads deliver their bytes, and idling then runs what they
	 * posted. Used where a test asserts that nothing happened, which waitFor cannot wait for.
	 */
	private void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// What the last speech started says, once its engine is ready.
	private String spoken() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The engine is never readied by Robolectric, so onInit is called by hand; MyTextToSpeech
		// speaks only then.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts.getLastSpokenText();
	}

	@Test
	public void discoversAndConnects() {
		launch();
		assertEquals("Security controller found!\nConnected to StandIn01", display());
	}

	@Test
	public void withNoControllerAnsweringDiscoveryGivesUp() throws Exception {
		// With the sockets closed the ping gets no answer, and the display goes through two texts
		// in turn.
		standIn.close();
		controller.setup();
		waitFor(() -> display().startsWith("No response received."));
		waitFor(() -> display().equals("Sorry, no security controller can be found :("));
		// nothing has been reported, so the read-only zone switches stay off
		tap(R.id.zone1);
		tap(R.id.zone3);
		assertFalse(checked(R.id.zone1));
		assertFalse(checked(R.id.zone3));
	}

	@Test
	public void statusPacketsSetSwitchesButtonsAndSpeech() throws Exception {
		launch();
		// Byte 0 and byte 8 set eight bits each, byte 9 its high nibble, byte 10 its low nibble
		// (relays 1-3 and siren, bits 0-3 as AlarmController.apply maps R01-R04), and byte 12 its
		// low nibble for zones 1-4. Each call sends a full 'D' packet, five in all.
		standIn.setStatus(0, 0xFF);
		standIn.setStatus(8, 0xFF);
		standIn.setStatus(9, 0xF0);
		standIn.setStatus(10, 0x0F);
		standIn.setStatus(12, 0x0F);
		// zone1 comes from the last packet sent on one TCP stream, so once it shows checked the
		// earlier packets have been applied too.
		waitFor(() -> checked(R.id.zone1));
		for (int id : ALL_SWITCHES)
			assertTrue(checked(id));
		assertEquals("Security activated.", spoken());
		assertTrue(enabled(R.id.button2));
		assertFalse(enabled(R.id.button1) || enabled(R.id.button3) || enabled(R.id.button4));

		// 0x08 leaves only bit 3, zone 4, and with it only button4 is enabled.
		standIn.setStatus(12, 0x08);
		waitFor(() -> !checked(R.id.zone1));
		assertTrue(checked(R.id.zone4));
		assertTrue(enabled(R.id.button4));
		assertFalse(enabled(R.id.button1) || enabled(R.id.button2) || enabled(R.id.button3));

		standIn.setStatus(12, 0);
		waitFor(() -> !checked(R.id.zone4));
		// Zone 4 alone dropping to none speaks the morning text, and none rising to zone 4 speaks
		// the night one. From all four zones disarmTakesThePasscode hears a different greeting, so
		// the text depends on the old bits as well as the new.
		assertEquals("Good morning! Security deactivated.", spoken());
		assertTrue(enabled(R.id.button1) && enabled(R.id.button3));
		assertFalse(enabled(R.id.button2) || enabled(R.id.button4));

		standIn.setStatus(12, 0x08);
		waitFor(() -> checked(R.id.zone4));
		assertEquals("Good night! Security activated.", spoken());

		// Each 'I' packet replaces the display with its text and a newline. These texts map to
		// fixed phrases, and the zone alarm is spoken with an "Attention!" prefix.
		standIn.info("Ready to Arm Zones");
		waitFor(() -> display().equals("Ready to Arm Zones\n"));
		assertEquals("Bye-bye, see you later. Will activate security in 20 seconds.", spoken());
		standIn.info("Triggered");
		waitFor(() -> display().equals("Triggered\n"));
		assertEquals("Alarm will fire in 20 seconds.", spoken());
		standIn.info("Alarm in zone 2");
		waitFor(() -> display().equals("Alarm in zone 2\n"));
		assertEquals("Attention! Alarm in zone 2\n", spoken());
	}

	@Test
	public void armAllTakesThePasscode() {
		launch();
		// The wrong code sends nothing, so one command in all proves only the right one went out.
		// AlarmController's code 1 with no zone on sets the low nibble, giving 0x0F.
		command(R.id.button1, "4321");
		command(R.id.button1, "1234");
		waitFor(() -> checked(R.id.zone1) && checked(R.id.zone2) && checked(R.id.zone3) && checked(R.id.zone4));
		assertEquals(0x0F, standIn.status(12));
		assertEquals(1, standIn.commands());
		assertEquals("Security activated.", spoken());
	}

	@Test
	public void disarmTakesThePasscode() throws Exception {
		launch();
		standIn.setStatus(12, 0x0F);
		waitFor(() -> checked(R.id.zone1));
		command(R.id.button2, "1234");
		waitFor(() -> !checked(R.id.zone1) && !checked(R.id.zone4));
		assertEquals(0, standIn.status(12));
		assertEquals("Nice to see you back! Security deactivated.", spoken());
	}

	@Test
	public void nightZoneButtonsTurnZone4OnAndOff() {
		launch();
		// 0x08 is zone 4 alone; zone 1 staying off shows the night command touches no other zone.
		command(R.id.button3, "1234");
		waitFor(() -> checked(R.id.zone4));
		assertEquals(0x08, standIn.status(12));
		assertFalse(checked(R.id.zone1));
		command(R.id.button4, "1234");
		waitFor(() -> !checked(R.id.zone4));
		assertEquals(0, standIn.status(12));
	}

	@Test
	public void relayAndSirenTapsSetTheirBits() {
		launch();
		tap(R.id.relay1);
		tap(R.id.relay3);
		tap(R.id.siren);
		// Relays 1 and 3 and the siren are bits 0, 2 and 3: 1 + 4 + 8 = 0x0D. settle then lets the
		// echoed status packet reach the switches.
		waitFor(() -> standIn.status(10) == 0x0D);
		settle();
		assertTrue(checked(R.id.relay1) && checked(R.id.relay3) && checked(R.id.siren));
		assertFalse(checked(R.id.relay2));

		tap(R.id.relay2);
		tap(R.id.relay1);
		// Relay 2 on and relay 1 off: 0x0D + 2 - 1 = 0x0E.
		waitFor(() -> standIn.status(10) == 0x0E);
		settle();
		assertTrue(checked(R.id.relay2));
		assertFalse(checked(R.id.relay1));
	}

	@Test
	public void resetTakesThePasscode() throws Exception {
		launch();
		// Relay 1 and all zones on, so the later check shows one command cleared both bytes.
		standIn.setStatus(10, 0x01);
		standIn.setStatus(12, 0x0F);
		waitFor(() -> checked(R.id.zone1));
		shadowOf(activity).clickMenuItem(R.id.action_reset);
		answer("77452");
		// After the wrong passcode, settle waits out any late command, and the zero count proves
		// none was sent.
		settle();
		assertEquals(0, standIn.commands());
		shadowOf(activity).clickMenuItem(R.id.action_reset);
		answer("1234");
		waitFor(() -> !checked(R.id.zone1) && !checked(R.id.relay1));
		assertEquals(0, standIn.status(12));
		assertEquals(1, standIn.commands());
	}

	@Test
	public void splitShortAndGreekPacketsAreRead() throws Exception {
		launch();
		// a status packet that arrives in two reads
		byte[] status = new byte[14];
		// Fourteen bytes is a full bitmap, and 0x01 in byte 12 is zone 1.
		status[12] = 0x01;
		byte[] packet = standIn.packet('D', status);
		// The header is 13 bytes and the packet 27, so a cut at 20 falls inside the data. The app
		// must hold the first 7 data bytes until the last 7 arrive.
		standIn.raw(Arrays.copyOfRange(packet, 0, 20));
		settle();
		standIn.raw(Arrays.copyOfRange(packet, 20, packet.length));
		waitFor(() -> checked(R.id.zone1));
		// a status packet one byte short is skipped
		standIn.raw(standIn.packet('D', new byte[13]));
		settle();
		assertTrue(checked(R.id.zone1));
		// Greek text takes two bytes a letter
		standIn.info("Συναγερμός");
		// The exact match shows the app decodes the text as UTF-8, as AlarmController.info encodes
		// it.
		waitFor(() -> display().equals("Συναγερμός\n"));
	}

	@Test
	public void zoneAndSensorSwitchesMirrorTheirBits() throws Exception {
		launch();
		// Bit 0 of byte 0 lights fixedSensor1 and bit 1 of byte 12 zone 2. The taps below must
		// neither flip these switches nor send a command.
		standIn.setStatus(0, 0x01);
		standIn.setStatus(12, 0x02);
		waitFor(() -> checked(R.id.zone2));
		tap(R.id.zone1);
		tap(R.id.zone2);
		tap(R.id.fixedSensor1);
		tap(R.id.wirelessMotion1);
		assertFalse(checked(R.id.zone1));
		assertTrue(checked(R.id.zone2));
		assertTrue(checked(R.id.fixedSensor1));
		assertFalse(checked(R.id.wirelessMotion1));
		settle();
		assertEquals(0, standIn.commands());
	}

	@Test
	public void stopClosesTheConnectionAndStartConnectsAgain() {
		launch();
		// The app closing its socket ends AlarmController's serve loop, which drops the client.
		// settle then checks it does not reconnect while stopped.
		controller.pause().stop();
		waitFor(() -> standIn.clients() == 0);
		settle();
		assertEquals(0, standIn.clients());
		// Restarting and resuming runs discovery again and ends in a second connection.
		controller.restart().resume();
		waitFor(() -> display().endsWith("Connected to StandIn01") && standIn.clients() == 1);
	}
}
