/*
 * Finds an alarm controller on the local Wi-Fi network, keeps a TCP connection to it, sends it
 * fixed command packets and shows the status it reports. The constructor starts a UDP broadcast
 * discovery in the background, with up to three attempts while Wi-Fi is connected. When a reply
 * arrives, its sender address is used to start a TCP client task, which starts a new one each time
 * it ends unless disconnect() was called. Bytes read on the socket thread go into a shared buffer
 * under the controller's lock. The UI thread then splits them into packets and updates the
 * display, the status bitmap, UserActivity's static widgets and spoken messages. Commands go
 * through a single-thread executor, so they are written one at a time in call order.
 */
package com.dorvevan.security;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Needs a TextView for status text and a Context for the Wi-Fi service and text-to-speech.
 */
public class SecurityController {

	// Command codes accepted by sendCommand()
	public static final byte SEND_SECRET=1;
	public static final byte SEND_RESET=0;
	public static final byte SEND_Z1ON=2;
	public static final byte SEND_Z1OFF=3;
	public static final byte SEND_Z2ON=4;
	public static final byte SEND_Z2OFF=5;
	public static final byte SEND_Z3ON=6;
	public static final byte SEND_Z3OFF=7;
	public static final byte SEND_Z4ON=8;
	public static final byte SEND_Z4OFF=9;
	public static final byte SEND_R1ON=10;
	public static final byte SEND_R1OFF=11;
	public static final byte SEND_R2ON=12;
	public static final byte SEND_R2OFF=13;
	public static final byte SEND_R3ON=14;
	public static final byte SEND_R3OFF=15;
	public static final byte SEND_SIRENON=16;
	public static final byte SEND_SIRENOFF=17;

	private final String TAG = "DorveVan-Security";

	/**
	 * Last byte of the cmd_rc_* packets: the on-codes for zones 1 to 4 are 2 to 5 and the
	 * off-codes are 6 to 9.
	 */
	private final byte RC_CMD_NULL = 0; 	
	private final byte RC_CMD_SECRET = 1;	
	private final byte RC_CMD_Z1ON = 2;		
	private final byte RC_CMD_Z2ON = 3; 
	private final byte RC_CMD_Z3ON = 4; 
	private final byte RC_CMD_Z4ON = 5; 
	private final byte RC_CMD_Z1OFF = 6; 
	private final byte RC_CMD_Z2OFF = 7; 
	private final byte RC_CMD_Z3OFF = 8; 
	private final byte RC_CMD_Z4OFF = 9;
	
	/**
	 * The broadcast probe goes to UDP_PORT; the controller's reply address is then reached on
	 * TCP_PORT.
	 */
	private final int UDP_PORT = 44446;
	private final String UDP_DATA = "ping";
	private final int TCP_PORT = 44445;

	/**
	 * Set on every processRcvdData() call from the whole buffer; processRcvdPacket() reads packets
	 * out of msgBytes by offset.
	 */
	private String msgStr;
	private byte[] msgBytes;
	private Context mContext;
	/**
	 * Computed from the Wi-Fi DHCP data; when it is null, discovery stops without retrying.
	 */
	private InetAddress bcast_addr = null;
	/**
	 * Source address of the UDP reply; a non-null value is what makes discovery start the TCP
	 * client.
	 */
	private InetAddress inet_addr = null;
	private String name = null; // alarm system name;
	/**
	 * Attempts left. It drops by one after each failed attempt on Wi-Fi, so the third failure ends
	 * discovery.
	 */
	private int discover_retries = 3;
	/**
	 * Cleared only by disconnect(); while it is true, every ended TCP task starts a new one.
	 */
	private boolean tcp_retry = true;
	/**
	 * Never set back to true, so "Connected to" is added once per controller, not once per
	 * reconnection.
	 */
	private boolean firstMessage = true;
	private MyTextToSpeech mTts;
	
	/**
	 * Shared by the socket thread, which appends, and the UI thread, which drains and resets it.
	 * Both use this object's monitor. Between reads it keeps the bytes of a packet that has not
	 * fully arrived.
	 */
	ByteArrayOutputStream byteArrayOutputStream = null;
	
	// Bitmap to hold zones and relays status received in the last "D" packet
	// 14 bytes
	public byte[] bitMap = {
			/* 7, 6, 5, 4, 3, 2, 1, 0 */
			/* Byte0: fixed sensors */
			/* Byte1-7: null */
			/* Byte8: EnW 8-1 */
			/* Byte9: EnM 4/0 */
			/* Byte10: relays + siren */
			/* 7 6 5 4 3 2 1 0 */
			/* ^S R3 R2 R1 */
			/* S - Siren, On when set */
			/* R1-R3 - Relays 1-3, On when set */
			/* Byte11: null */
			/* Byte12: Zones status */
			/* 7 6 5 4 3 2 1 0 */
			/* Z4 Z3 Z2 Z1 */
			/* Z1 - z4 - Zones 1-4, Activated when set */
			/* Byte13: null */
	(byte) 0x0000, 
	(byte) 0x0000,
	(byte) 0x0000, 
	(byte) 0x0000, 
	(byte) 0x0000,
	(byte) 0x0000, 
	(byte) 0x0000, 
	(byte) 0x0000,
	(byte) 0x0000, 
	(byte) 0x0000, 
	(byte) 0x0000,
	(byte) 0x0000, 
	(byte) 0x0000, 
	(byte) 0x0000
	};

	/**
	 * Replaced on every reconnection; sendCommand() and disconnect() always act on the latest
	 * task.
	 */
	private MyTcpClientTask myTcpClient = null;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread. The controller must
	 * therefore be built on a thread with a looper, normally the UI thread, where received data is
	 * parsed.
	 */
	private Handler mHandler = new Handler();

	// writes the commands in the order they are sent
	private static final Executor sender = Executors.newSingleThreadExecutor();

	private TextView mDisplay = null;

	private final byte SC_VER = 0x41;
	/**
	 * In every outgoing packet, the third byte equals the number of bytes after it: 5 in the relay
	 * and siren packets, 3 in cmd_reset and 1 in the rc packets.
	 */
	private final byte[] cmd_relay1On = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x31, 0x3D, 0x31   }; //A0 5R01=1
	private final byte[] cmd_relay1Off = {SC_VER, 0x30, 0x05, 0x52, 0x30, 0x31, 0x3D, 0x30   }; //A0 5R01=0
	private final byte[] cmd_relay2On = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x32, 0x3D, 0x31   }; //A0 5R02=1
	private final byte[] cmd_relay2Off = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x32, 0x3D, 0x30   }; //A0 5R02=0
	private final byte[] cmd_relay3On = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x33, 0x3D, 0x31   }; //A0 5R03=1
	private final byte[] cmd_relay3Off = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x33, 0x3D, 0x30   };//A0 5R03=0
	private final byte[] cmd_sirenOn = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x34, 0x3D, 0x31   }; //A0 5R04=1
	private final byte[] cmd_sirenOff = { SC_VER, 0x30, 0x05, 0x52, 0x30, 0x34, 0x3D, 0x30   };//A0 5R04=0

	private final byte[] cmd_reset = { SC_VER, 0x35, 0x03, 0x6D, 0x3D, 0x72   }; //A5 3m=r
	private final byte[] cmd_rc_secret = { SC_VER, 0x36, 0x01, RC_CMD_SECRET   };
	private final byte[] cmd_rc_z1on = { SC_VER, 0x36, 0x01, RC_CMD_Z1ON   };
	private final byte[] cmd_rc_z1off = { SC_VER, 0x36, 0x01, RC_CMD_Z1OFF   };
	private final byte[] cmd_rc_z2on = { SC_VER, 0x36, 0x01, RC_CMD_Z2ON   };
	private final byte[] cmd_rc_z2off = { SC_VER, 0x36, 0x01, RC_CMD_Z2OFF   };
	private final byte[] cmd_rc_z3on = { SC_VER, 0x36, 0x01, RC_CMD_Z3ON   };
	private final byte[] cmd_rc_z3off = { SC_VER, 0x36, 0x01, RC_CMD_Z3OFF   };
	private final byte[] cmd_rc_z4on = { SC_VER, 0x36, 0x01, RC_CMD_Z4ON   };
	private final byte[] cmd_rc_z4off = { SC_VER, 0x36, 0x01, RC_CMD_Z4OFF   };
	
	/**
	 * Only the English texts are passed to MyTextToSpeech in processRcvdPacket(); each new speech
	 * object replaces the one held in mTts.
	 */
	private final String BYE_BYE_ENG = "Bye-bye, see you later. Will activate security in 20 seconds.";
	private final String BYE_BYE_GRK = "Τα λέμε αργότερα. Ο συναγερμός θα ενεργοποιηθεί σε 20 δευτερόλεπτα.";
	private final String WELCOME_ENG = "Nice to see you back! Security deactivated.";
	private final String WELCOME_GRK = "Καλώς ήρθατε! Ο συναγερμός απενεργοποιήθηκε.";
	private final String ALARM_ENABLED_ENG = "Security activated.";
	private final String ALARM_ENABLED_GRK = "Ο συναγερμός ενεργοποιήθηκε.";
	private final String ALARM_TRIGGERED_ENG = "Alarm will fire in 20 seconds.";
	private final String ALARM_TRIGGERED_GRK = "Ο συναγερμός θα χτυπήσεις σε 20 δευτερόλεπτα.";
	private final String NIGHT_ZONE_ACTIVE_ENG = "Good night! Security activated.";
	private final String NIGHT_ZONE_ACTIVE_GRK = "Καληνύχτα! Ο συναγερμός ενεργοποιήθηκε.";
	private final String NIGHT_ZONE_DEACTIVE_ENG = "Good morning! Security deactivated.";
	private final String NIGHT_ZONE_DEACTIVE_GRK = "Καλημέρα! Ο συναγερμός απενεργοποιήθηκε.";
	
	SecurityController(TextView display, Context context)
	{
		mDisplay = display;
		mContext = context;
		
		// 256 is only the starting capacity; the stream grows when a read adds more.
		byteArrayOutputStream = new ByteArrayOutputStream(256);
		discoverInBackground();
	}

	/**
	 * Does nothing before discovery has created a client task.
	 */
	public void disconnect()
	{
		if (myTcpClient != null)
			myTcpClient.disconnect();
	}

	/**
	 * Commands given before a TCP client exists, and codes with no case below, are dropped without
	 * notice.
	 */
	public void sendCommand(byte action)
	{
		if (myTcpClient != null)
		{
			switch(action)
			{
			case SEND_RESET:
				myTcpClient.sendCommand(cmd_reset);
				break;
				
			case SEND_SECRET:
				myTcpClient.sendCommand(cmd_rc_secret);
				break;
				
			case SEND_Z1ON:
				myTcpClient.sendCommand(cmd_rc_z1on);
				break;
				
			case SEND_Z1OFF:
				myTcpClient.sendCommand(cmd_rc_z1off);
				break;
				
			case SEND_Z2ON:
				myTcpClient.sendCommand(cmd_rc_z2on);
				break;
				
			case SEND_Z2OFF:
				myTcpClient.sendCommand(cmd_rc_z2off);
				break;
				
			case SEND_Z3ON:
				myTcpClient.sendCommand(cmd_rc_z3on);
				break;
				
			case SEND_Z3OFF:
				myTcpClient.sendCommand(cmd_rc_z3off);
				break;
				
			case SEND_Z4ON:
				myTcpClient.sendCommand(cmd_rc_z4on);
				break;
				
			case SEND_Z4OFF:
				myTcpClient.sendCommand(cmd_rc_z4off);
				break;
				
			case SEND_R1ON:
				myTcpClient.sendCommand(cmd_relay1On);
				break;
				
			case SEND_R1OFF:
				myTcpClient.sendCommand(cmd_relay1Off);
				break;
				
			case SEND_R2ON:
				myTcpClient.sendCommand(cmd_relay2On);
				break;
				
			case SEND_R2OFF:
				myTcpClient.sendCommand(cmd_relay2Off);
				break;
				
			case SEND_R3ON:
				myTcpClient.sendCommand(cmd_relay3On);
				break;
				
			case SEND_R3OFF:
				myTcpClient.sendCommand(cmd_relay3Off);
				break;
				
			case SEND_SIRENON:
				myTcpClient.sendCommand(cmd_sirenOn);
				break;
				
			case SEND_SIRENOFF:
				myTcpClient.sendCommand(cmd_sirenOff);
				break;
			}	
		}
	}

	/**
	 * Runs on the UI thread through mHandler and locks the same monitor as the socket thread's
	 * writes. It drains the whole buffer at once and then walks it packet by packet. A tail that
	 * cannot be parsed yet is written back, and the next read appends to it.
	 */
	private synchronized void processRcvdData()
	{
		// Several reads can post runnables before any of them runs; a later one may find the
		// buffer already drained.
		if(byteArrayOutputStream.size() != 0)
		{			
			try
			{
				// convert received bytes to string
				msgStr = byteArrayOutputStream.toString("UTF-8");
				msgBytes = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.reset();
				
				// Only the first byte of the batch is checked; if it is not "A", the whole batch,
				// including any partial tail, is dropped.
				if(!msgStr.substring(0, 1).equals("A"))
				{
					return;
				}
			}catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "Error in processRcvdData(): "+e.toString());
				return;
			}catch(Exception e)
			{
				Log.e(TAG, "Error in processRcvdData(): "+e.toString());
				return;
			}

			Log.i(TAG, ">>>>>> TCP message received: "+msgStr+", total len: "+msgStr.length());

			// Only logs; packet splitting below does not depend on this threshold.
			if(msgStr.length() > 40)
			{
				Log.i(TAG, "============= Multiple Packets =============");
			}

			int pointer = 0; // pointer to the current processed packet
			int packetLen = 0; // size of the processed packet

			do{
				// Each packet is 13 header bytes plus its data. For a batch of a 24-byte and a
				// 30-byte packet, the pointer goes 0, 24, 54, and the loop stops at 54 = length.
				packetLen = processRcvdPacket(pointer);
				
				// A zero length means the header or data runs past the end of msgBytes, so the
				// exception path in processRcvdPacket() was taken.
				if(packetLen == 0)
				{
					// keep the rest, a packet that has not fully arrived, for the next read
					byteArrayOutputStream.write(msgBytes, pointer, msgBytes.length - pointer);
					return;
				}
					
				pointer += packetLen;
			
			}while(msgBytes.length > pointer);
		}
	}

	// process single packet in case of multiple packets in one received message
	// pointer: the pointer to the current byte to process
	// return: message Length
	private int processRcvdPacket(int pointer)
	{
		int msgLen = 0;
		String msgType = "";
		String data = "";
		
		try
		{
			// e.g. A0 080000001 I 1 AL disarmed
			name = new String(msgBytes, pointer + 1, 9, "UTF-8"); // system name
			msgType = new String(msgBytes, pointer + 12, 1, "UTF-8"); // message type
						
			msgLen = msgBytes[pointer+11] - 1; // actual length (excluding one langauge byte)

			// The added newline is part of the text compared below, so "Ready to Arm Zones" only
			// matches with it.
			data = new String(msgBytes, pointer+13, msgLen, "UTF-8") + "\n"; // data in String (excluding msg type and lang)

			Log.i(TAG, "TCP packet received from: "+ name + ", Type: " +msgType+", Len: "+msgLen +", Data: "+data);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error in processRcvdPacket(): " + e.toString());
			return 0;
		}
		
		// The name comes from the first packet that parses without error.
		if(firstMessage)
		{
			mDisplay.append("Connected to "+ name);
			firstMessage = false;
		}
		
		
		if(msgType.equalsIgnoreCase("I")) 
		{ 
			// Important message, Display on the screen!
			mDisplay.setText(data);
			
			// The checks are tried in order, so text that contains both "Triggered" and "Alarm in"
			// speaks only the triggered message.
			if(data.equalsIgnoreCase("Ready to Arm Zones\n"))
			{
				mTts = new MyTextToSpeech(mContext, BYE_BYE_ENG);
			}
			else if(data.contains("Triggered"))
			{
				mTts = new MyTextToSpeech(mContext, ALARM_TRIGGERED_ENG);
			}
			else if(data.contains("Alarm in"))
			{
				mTts = new MyTextToSpeech(mContext, "Attention! " + data);
			}
			return 13+msgLen;
		}

		if(msgType.equalsIgnoreCase("D")) 
		{	
			// A D packet needs 14 status bytes from offset 13, up to pointer + 27. A shorter one
			// leaves bitMap unchanged, but its length is still returned so parsing moves on.
			if(msgBytes.length < pointer + 27)
			{
				Log.e(TAG, "Error: msgLen < 27");
				return 13+msgLen;
			}

			// Backup old zones & relays
			int oldZonesActive =  this.bitMap[12] & 0x0F;
			
			// Copies a fixed 14 bytes whatever the length byte says.
			for(int i=0; i<14; i++)
			{
				this.bitMap[i] = msgBytes[pointer+13+i];
			}
			
			updateZonesAndSensors();
			
			// Text-To-Speech messages
				// determine if all zones were want deactivated and now become activated, or vice-versa. 
				int newZonesActive =  this.bitMap[12] & 0x0F;
				if (newZonesActive == 0x0F && oldZonesActive == 0x00) {
					Log.i(TAG, "All zones were De-activated and now become Activated!");
					mTts = new MyTextToSpeech(mContext, ALARM_ENABLED_ENG);
				}
				else if (newZonesActive == 0x00 && oldZonesActive == 0x0F) {
					Log.i(TAG, "All zones were Activated and now become De-activated!");
					mTts = new MyTextToSpeech(mContext, WELCOME_ENG);
				}
				else if (newZonesActive == 0x08 && oldZonesActive == 0x00) {
					Log.i(TAG, "Night zone is Activated!");
					mTts = new MyTextToSpeech(mContext, NIGHT_ZONE_ACTIVE_ENG);
				}
				else if (newZonesActive == 0x00 && oldZonesActive == 0x08) {
					Log.i(TAG, "Night zone is De-activated!");
					mTts = new MyTextToSpeech(mContext, NIGHT_ZONE_DEACTIVE_ENG);
				}
				
				// Button states follow the same zone nibble: 0x08 enables only btn4, 0x0F only
				// btn2, and 0x00 btn1 and btn3. Any other mix leaves the buttons as they were.
				if( (this.bitMap[12] & 0x08) ==0x08 && (this.bitMap[12] & 0x07)==0) {
					// Only Night Zone is ON
					UserActivity.btn1.setEnabled(false);
					UserActivity.btn2.setEnabled(false);
					UserActivity.btn3.setEnabled(false);
					UserActivity.btn4.setEnabled(true);
				} 
				else if( (this.bitMap[12] & 0x0F) ==0x0F) {
					// All Zones are ON
					UserActivity.btn1.setEnabled(false);
					UserActivity.btn2.setEnabled(true);
					UserActivity.btn3.setEnabled(false);
					UserActivity.btn4.setEnabled(false);
				} else if ( (this.bitMap[12] & 0x0F) ==0x00) {
					// All Zones are OFF
					UserActivity.btn1.setEnabled(true);
					UserActivity.btn2.setEnabled(false);
					UserActivity.btn3.setEnabled(true);
					UserActivity.btn4.setEnabled(false);
				}
			
			return 13+msgLen;
		}

		// Other packet types are skipped by their length without being acted on.
		return 13+msgLen;
	}

	/**
	 * Copies each status bit to its UserActivity checkbox, so it must run on the UI thread. Byte
	 * 10 holds relays 1 to 3 in bits 0 to 2 and the siren in bit 3. Byte 12 holds zones 1 to 4 in
	 * bits 0 to 3. Byte 8 holds eight wireless sensors in bits 0 to 7, and byte 0 eight fixed
	 * sensors.
	 */
	private void updateZonesAndSensors()
	{
		if((bitMap[10] & 0x08) == 0x08)
			UserActivity.siren.setChecked(true);
		else
			UserActivity.siren.setChecked(false);
		
		// update zones status
		if((bitMap[12] & 0x01) == 0x01)
			UserActivity.zone1.setChecked(true);
		else
			UserActivity.zone1.setChecked(false);

		if((bitMap[12] & 0x02) == 0x02)
			UserActivity.zone2.setChecked(true);
		else
			UserActivity.zone2.setChecked(false);

		if((bitMap[12] & 0x04) == 0x04)
			UserActivity.zone3.setChecked(true);
		else
			UserActivity.zone3.setChecked(false);

		if((bitMap[12] & 0x08) == 0x08)
			UserActivity.zone4.setChecked(true);
		else
			UserActivity.zone4.setChecked(false);
		
		// Relays
		if((bitMap[10] & 0x01) == 0x01)
			UserActivity.rly1.setChecked(true);
		else
			UserActivity.rly1.setChecked(false);

		if((bitMap[10] & 0x02) == 0x02)
			UserActivity.rly2.setChecked(true);
		else
			UserActivity.rly2.setChecked(false);

		if((bitMap[10] & 0x04) == 0x04)
			UserActivity.rly3.setChecked(true);
		else
			UserActivity.rly3.setChecked(false);
		
		// Wireless Smart Sensors
		if((bitMap[8] & 0x01) == 0x01)
			UserActivity.wirelessSensor1.setChecked(true);
		else
			UserActivity.wirelessSensor1.setChecked(false);
		
		if((bitMap[8] & 0x02) == 0x02)
			UserActivity.wirelessSensor2.setChecked(true);
		else
			UserActivity.wirelessSensor2.setChecked(false);
		
		if((bitMap[8] & 0x04) == 0x04)
			UserActivity.wirelessSensor3.setChecked(true);
		else
			UserActivity.wirelessSensor3.setChecked(false);
		
		if((bitMap[8] & 0x08) == 0x08)
			UserActivity.wirelessSensor4.setChecked(true);
		else
			UserActivity.wirelessSensor4.setChecked(false);
		
		if((bitMap[8] & 0x10) == 0x10)
			UserActivity.wirelessSensor5.setChecked(true);
		else
			UserActivity.wirelessSensor5.setChecked(false);
		
		if((bitMap[8] & 0x20) == 0x20)
			UserActivity.wirelessSensor6.setChecked(true);
		else
			UserActivity.wirelessSensor6.setChecked(false);
		
		if((bitMap[8] & 0x40) == 0x40)
			UserActivity.wirelessSensor7.setChecked(true);
		else
			UserActivity.wirelessSensor7.setChecked(false);
		
		if((bitMap[8] & 0x80) == 0x80)
			UserActivity.wirelessSensor8.setChecked(true);
		else
			UserActivity.wirelessSensor8.setChecked(false);
		// Wireless Motion Sensors
		if((bitMap[9] & 0x10) == 0x10)
			UserActivity.wirelessMotion1.setChecked(true);
		else
			UserActivity.wirelessMotion1.setChecked(false);
		
		if((bitMap[9] & 0x20) == 0x20)
			UserActivity.wirelessMotion2.setChecked(true);
		else
			UserActivity.wirelessMotion2.setChecked(false);
		
		if((bitMap[9] & 0x40) == 0x40)
			UserActivity.wirelessMotion3.setChecked(true);
		else
			UserActivity.wirelessMotion3.setChecked(false);
		
		if((bitMap[9] & 0x80) == 0x80)
			UserActivity.wirelessMotion4.setChecked(true);
		else
			UserActivity.wirelessMotion4.setChecked(false);
		// Fixed Sensors
		if((bitMap[0] & 0x01) == 0x01)
			UserActivity.fixedSensor1.setChecked(true);
		else
			UserActivity.fixedSensor1.setChecked(false);
		
		if((bitMap[0] & 0x02) == 0x02)
			UserActivity.fixedSensor2.setChecked(true);
		else
			UserActivity.fixedSensor2.setChecked(false);
		
		if((bitMap[0] & 0x04) == 0x04)
			UserActivity.fixedSensor3.setChecked(true);
		else
			UserActivity.fixedSensor3.setChecked(false);
		
		if((bitMap[0] & 0x08) == 0x08)
			UserActivity.fixedSensor4.setChecked(true);
		else
			UserActivity.fixedSensor4.setChecked(false);
		
		if((bitMap[0] & 0x10) == 0x10)
			UserActivity.fixedSensor5.setChecked(true);
		else
			UserActivity.fixedSensor5.setChecked(false);
		
		if((bitMap[0] & 0x20) == 0x20)
			UserActivity.fixedSensor6.setChecked(true);
		else
			UserActivity.fixedSensor6.setChecked(false);
		
		if((bitMap[0] & 0x40) == 0x40)
			UserActivity.fixedSensor7.setChecked(true);
		else
			UserActivity.fixedSensor7.setChecked(false);
		
		if((bitMap[0] & 0x80) == 0x80)
			UserActivity.fixedSensor8.setChecked(true);
		else
			UserActivity.fixedSensor8.setChecked(false);
	}

	/**
	 * Each attempt broadcasts one probe and waits 1.5 seconds for a reply of up to 8 bytes; only
	 * the reply's sender address is used. onPostExecute then runs on the UI thread and either
	 * starts the TCP client or starts a new attempt.
	 */
	private void discoverInBackground()
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)
			{
				String retval="";
				Log.i(TAG, "doInBackground entered for discovery...");

				// Get broadcast address
				try {
					bcast_addr = getWifiBroadcastAddress();			
				} catch (IOException e) {
					Log.e(TAG, "IOException: "+e.toString());
				}
				
				if(bcast_addr != null)
				{
					Log.i(TAG, "Broadcast address: "+bcast_addr.getHostAddress());
				}
				else
				{
					// Returning here leaves bcast_addr null, so onPostExecute neither connects nor
					// retries.
					return "Please connect to Wifi";
				}

				byte[] sendData = UDP_DATA.getBytes();
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, bcast_addr, UDP_PORT);
				DatagramSocket clientSocket = null;

				try {
					clientSocket = new DatagramSocket();
					clientSocket.setSoTimeout(1500); // 1.5 sec
					clientSocket.send(sendPacket);
					Log.i(TAG, "Broadcast packet sent");

					byte[] receiveData = new byte[8];
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					
					try {
						clientSocket.receive(receivePacket); // blocks until a response arrives or the timeout expires
						inet_addr = receivePacket.getAddress();
						retval = "Security controller found!";
						Log.i(TAG, "UDP response received from "+inet_addr.getHostAddress());
					} catch (SocketTimeoutException e) {
						Log.e(TAG, "No response received: "+e.toString());
						retval = "No response received.";
					} catch (IOException e) {
						Log.e(TAG, "IOException: "+e.toString());
					}
				} catch (SocketException e) {
					Log.e(TAG, "SocketException: "+e.toString());
				} catch (IOException e) {
					Log.e(TAG, "IOException: "+e.toString());
				}
				
				if (clientSocket != null)
				{
					clientSocket.close();
					Log.i(TAG, "UDP socket closed.");
				}

				// On an I/O error this is still empty, so nothing is shown, but the retry branch
				// still runs.
				return retval;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// Update UI with response
				if(!result.isEmpty())
				{
					// Found and no-Wi-Fi results replace the text; "No response received." is
					// appended, so failed attempts stack up one line each.
					if(result.contains("found") || result.contains("Wifi"))
						mDisplay.setText(result +"\n");
					else
						mDisplay.append(result +"\n");
				}
				
				// Connect if we found a controller via UDP
				if(inet_addr !=null)
				{
					myTcpClient = new MyTcpClientTask();
					myTcpClient.execute();
				}
				else if(bcast_addr != null){
					discover_retries--;
					if(discover_retries > 0) {
						Log.i(TAG, "Retrying discovery...");
						discoverInBackground(); // recursive call
					}
					else
						mDisplay.setText("Sorry, no security controller can be found :(");
				}

			}

		}.execute(null, null, null);
	}

	/**
	 * One connection per instance. An AsyncTask can be executed only once, so each reconnection
	 * creates a new task.
	 */
	private class MyTcpClientTask extends AsyncTask<Void, Void, Void> {
		String response = "";
		Socket socket = null;
		DataOutputStream outputStream = null;

		void disconnect()
		{
			// Cleared before closing, so the read loop that ends because of this close does not
			// make onPostExecute reconnect.
			tcp_retry = false;
			if (socket != null)
			{
				try {
					socket.close();
					byteArrayOutputStream.close();
					Log.i(TAG, "TCP socket closed!");
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		void sendCommand(final byte[] sendBytes)
		{		
			// The connection state is checked on the calling thread, but the write happens later
			// on the sender thread.
			if(socket!=null && socket.isConnected() && outputStream != null){
				sender.execute(new Runnable() { // Android lets no socket be written on the UI thread
					@Override
					public void run() {
						try {
							outputStream.write(sendBytes);
							outputStream.flush();
						} catch (IOException e) {
							Log.e(TAG, "sendCommand: "+e.toString());
						}
					}
				});
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				socket = new Socket(inet_addr.getHostAddress(), TCP_PORT);
				// A read that gets no data for 35 seconds throws SocketTimeoutException and ends
				// the task. onPostExecute then reconnects if tcp_retry is still set.
				socket.setSoTimeout(35000); // inactivity period in millisecs
				outputStream = new DataOutputStream(socket.getOutputStream());
				byteArrayOutputStream.reset(); // drop a packet cut off with the last connection

				byte[] buffer = new byte[1024]; // receive buffer
				InputStream inputStream = socket.getInputStream(); // input stream from socket
				int bytesRead;
				
				// runs until the peer closes the connection or an exception occurs
				while( (bytesRead = inputStream.read(buffer)) != -1 )
				{
					// Locks the same monitor as processRcvdData(), so an append never mixes with a
					// drain on the UI thread.
					synchronized (SecurityController.this) {
						byteArrayOutputStream.write(buffer, 0, bytesRead); // write bytes to byte stream
					}
					
					mHandler.post(new Runnable() { // put the processing in UI thread
						@Override
						public void run() {
							processRcvdData();
						}
					});
				}

			} catch (SocketTimeoutException e) {
				Log.e(TAG, "Socket timeout exception");
			} catch (UnknownHostException e) {
				response = "UnknownHostException: " + e.toString();
				Log.e(TAG, response);
			} catch (IOException e) {
				response = "IOException: " + e.toString();
				Log.e(TAG, response);
			}

			//release connection
			if (socket != null)
			{
				try {
					socket.close();
					byteArrayOutputStream.close();
					Log.e(TAG, "TCP connection released. "+"Socket closed.");
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// A new connection starts at once, with no delay between attempts.
			if(tcp_retry)
			{
				Log.e(TAG, "Retrying TCP connection...");
				myTcpClient = new MyTcpClientTask();
				myTcpClient.execute();
			}
		}
	}

	/**
	 * Returns null when Wi-Fi has no access point (null BSSID). The broadcast address is the IP
	 * with all host bits set: (ip & mask) | ~mask.
	 */
	InetAddress getWifiBroadcastAddress() throws IOException 
	{
		InetAddress bcAddr = null;

		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if(wm.getConnectionInfo().getBSSID() != null)
		{
			DhcpInfo dhcp = wm.getDhcpInfo();
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
			{
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			bcAddr = InetAddress.getByAddress(quads);
		}

		return bcAddr;
	}

}
