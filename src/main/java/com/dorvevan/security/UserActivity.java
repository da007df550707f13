/*
 * Main control screen for a security panel. It builds switches for zones, relays, a siren and
 * three kinds of sensors, labels them from stored preferences, and passes user actions to a
 * SecurityController that is created in onStart and disconnected in onStop. Commands sent through
 * sendCommandAfterPasscode go out only when the typed code equals the one kept in the "Settings"
 * preferences file; siren and relay switches send their commands directly. Zone and sensor
 * switches are forced back, on each tap, to the matching bit of the controller's bitMap array.
 * Long-pressing a relay or sensor switch opens a rename dialog that saves the text under that
 * switch's preference key.
 */
package com.dorvevan.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;

/**
 * Widget fields are static, so the anonymous listeners reach them through the class name;
 * setupButtons reassigns every one of them to fresh views on each onCreate.
 */
public class UserActivity extends Activity {

	/**
	 * Log tag used by every lifecycle message in this class.
	 */
	private final String TAG = "DorveVan-Security";
	/**
	 * Name of the private SharedPreferences file that holds the passcode and every switch label;
	 * onCreate also loads the XML defaults into this same file.
	 */
	private final String SettingsFile = "Settings";
	/**
	 * Preference key under which the passcode is stored as a plain string and compared with
	 * equals.
	 */
	private final String SECRET_CODE = "secretcode";
	private SharedPreferences prefs;
	/**
	 * A single editor obtained once in onCreate and reused for every later write; each use ends
	 * with commit, which writes synchronously, and its boolean result is never checked.
	 */
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * The application context, not the activity, is what SecurityController receives.
	 */
	private Context mContext;
	/**
	 * Null until onStart runs; it is rebuilt on every onStart and disconnected in onStop, so each
	 * listener that touches sc relies on the activity having been started.
	 */
	private SecurityController sc = null;
	/**
	 * Recreated, and asked to register, on every onStart.
	 */
	private GcmUtilities gcmUtils;
	
	/**
	 * Assigned in setupButtons. btn1, btn2 and btn4 all send SEND_SECRET and differ only in which
	 * zone states let the prompt appear; btn3 sends SEND_Z4ON.
	 */
	public static Button btn1, btn2, btn3, btn4;
	// Zones 1-4
	public static Switch zone1, zone2, zone3, zone4;
	// Relays 1-3
	public static Switch rly1, rly2, rly3;
	// Siren
	public static Switch siren;
	// Wireless alarm sensors 1-8
	public static Switch wirelessSensor1, wirelessSensor2, wirelessSensor3, wirelessSensor4, wirelessSensor5, wirelessSensor6, wirelessSensor7, wirelessSensor8;
	// Wireless motion sensors 1-4
	public static Switch wirelessMotion1, wirelessMotion2, wirelessMotion3, wirelessMotion4;
	// Fixed sensors 1-8
	public static Switch fixedSensor1, fixedSensor2, fixedSensor3, fixedSensor4, fixedSensor5, fixedSensor6, fixedSensor7, fixedSensor8;
	
	private TextView mDisplay;  // Textview where messages might be displayed
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Log.i(TAG, "UserActivity onCreate called.");
    	
    	// The layout must be set before any findViewById call here or in setupButtons; otherwise
    	// every lookup returns null and the first setText or listener call throws.
    	setContentView(R.layout.layout_user);
    	mDisplay = (TextView)findViewById(R.id.display);  // UI view
    	
    	// Lets the message view scroll when more text lands in it than fits on screen.
    	mDisplay.setMovementMethod(new ScrollingMovementMethod());
    	mContext = this.getApplicationContext();
		
        // Set default values
    	PreferenceManager.setDefaultValues(this, SettingsFile, Context.MODE_PRIVATE, R.xml.preferences, false);
 
        // Get the shared preferences
    	prefs = getSharedPreferences(SettingsFile, Context.MODE_PRIVATE);
    	// getSharedPreferences returns the file that setDefaultValues has just filled. Because
    	// readAgain is false, those XML defaults are applied only the first time, and values the
    	// user changed later are kept.
    	prefsEditor = prefs.edit();
        // A missing or empty passcode is seeded with a fixed default so the prompts always have a
        // stored code to compare against; an existing code is never overwritten here.
        if (prefs.getString(SECRET_CODE, "").equals(""))
        {
        	prefsEditor.putString(SECRET_CODE,"1234");
        	prefsEditor.commit();
        }
		// Must run after prefs and prefsEditor are ready, because setupButtons seeds and reads
		// every label key through them.
		setupButtons();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "UserActivity onStart called.");
		// A new controller is built on every start, including after onRestart, and replaces the
		// one that onStop disconnected. It receives the message view and the application context.
		sc = new SecurityController(mDisplay, mContext);
		gcmUtils= new GcmUtilities(this, null);
	    // register is called on every start, not only the first.
	    gcmUtils.register();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(TAG, "UserActivity onRestart called.");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "UserActivity onResume called.");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "UserActivity onPause called.");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "UserActivity onStop called.");
		// Pairs with the controller created in onStart; the next onStart builds a fresh one
		// instead of reconnecting this one.
		sc.disconnect();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.i(TAG, "UserActivity onDestroy called.");
	    // disconnect runs here as well as in onStop, so it is normally called a second time on the
	    // same controller.
	    sc.disconnect();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Each handled item returns true to mark the selection as consumed; any other id falls
		// through to the base class.
		switch(id) {
			case R.id.action_reset:
				// The reset goes through the passcode prompt with SEND_RESET, which is matched
				// against the stored code like every other command.
				sendCommandAfterPasscode(SecurityController.SEND_RESET);
				return true;
			case R.id.action_changecode:
				changePasscode();
				return true;
			case R.id.action_settings:
				// Settings and the message list open as separate activities on top of this one.
				Intent i1 = new Intent(UserActivity.this, PreferencesActivity.class);
				startActivity(i1);
				return true;
			case R.id.action_messages:
				Intent i2 = new Intent(UserActivity.this, MessageList.class);
				startActivity(i2);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	* Get the secret code from the Settings.
	*/
	private String getCodeFromSettings() {
		// Read fresh on each call, so a passcode saved by changePasscode applies to the very next
		// prompt.
		return prefs.getString(SECRET_CODE, "");
	}
	
	/*
	 * Play sound
	 */
	private void playSound() {
		try
		{
			// The sound is opened from the APK assets. The descriptor covers only that entry
			// inside the package, which is why the offset and length are passed to setDataSource.
			AssetFileDescriptor descriptor = getAssets().openFd("sounds-986-nice-cut.mp3");
			
			final MediaPlayer mp = new MediaPlayer();
			// The player releases itself when playback ends, so the activity keeps no reference to
			// it.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			
			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor can be closed as soon as setDataSource returns, because the player
			// holds its own handle to the data.
			descriptor.close();
			// prepare blocks the UI thread until the clip is ready, and start then plays it.
			mp.prepare();
			mp.start();
		}
		catch (IllegalStateException e)
		{
			// A failure only prints a stack trace; the change or command that asked for the sound
			// has already been done.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	 
	 /*
	  * Change passcode prompt
	  */
	 private void changePasscode() {
		 LayoutInflater li = LayoutInflater.from(this);
		 View promptsView = li.inflate(R.layout.change_passcode, null);
		 
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 alertDialogBuilder.setView(promptsView);

		 final EditText oldSecretCode = (EditText) promptsView.findViewById(R.id.oldSecretCode);
		 // All three fields use the numeric keypad and mask the digits as they are typed.
		 oldSecretCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		 oldSecretCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
		 final EditText newSecretCode1 = (EditText) promptsView.findViewById(R.id.newSecretCode1);
		 newSecretCode1.setInputType(InputType.TYPE_CLASS_NUMBER);
		 newSecretCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		 final EditText newSecretCode2 = (EditText) promptsView.findViewById(R.id.newSecretCode2);
		 newSecretCode2.setInputType(InputType.TYPE_CLASS_NUMBER);
		 newSecretCode2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    	    
		 // add button listeners
		 alertDialogBuilder.setTitle("Εισαγωγή Κωδικού");
		 // With setCancelable(false), only OK or Cancel closes the dialog; back presses and
		 // outside taps are ignored.
		 alertDialogBuilder.setCancelable(false)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
							// All three checks must pass: the old code equals the stored one, both
							// new entries match, and the new code has at least four characters.
							// Example: with stored 5555, entering old 5555 and new 98 twice fails
							// the length check, and the dialog closes with no message.
							if ( (oldSecretCode.getText().toString().equals(getCodeFromSettings())) &&
								 (newSecretCode1.getText().toString().equals(newSecretCode2.getText().toString())) &&
								 (newSecretCode1.getText().toString().length() > 3) ) {
								// Overwrites the code that every later sendCommandAfterPasscode
								// prompt compares against.
								prefsEditor.putString(SECRET_CODE, newSecretCode1.getText().toString());
								prefsEditor.commit();
								// Text and sound appear only on success; a failed check gives no
								// feedback at all.
								mDisplay.setText("Passcode changed!");
								playSound();
							}
			    		}
		    	 	})
		    	 .setNegativeButton("Cancel",
		    	 	new DialogInterface.OnClickListener() {
		    	 		public void onClick(DialogInterface dialog,int id) {
		    	 			// Cancel discards all three entries and leaves the stored code
		    	 			// untouched.
		    	 			dialog.cancel();
		    		}
		    	 });
		 
		 // create alert dialog
		 AlertDialog alertDialog = alertDialogBuilder.create();
		    	 // show it
		 alertDialog.show();
	 }
	 
	 /*
	  * Show a prompt for the secret code before sending the command
	  */
	 private void sendCommandAfterPasscode(final byte code) {
		 // code is final so the OK listener can still send it after this method has returned.
		 LayoutInflater li = LayoutInflater.from(this);
		 View promptsView = li.inflate(R.layout.enter_passcode, null);
		 
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 alertDialogBuilder.setView(promptsView);
		 
		 // Numeric keypad, with the entered code masked.
		 final EditText secretCode = (EditText) promptsView.findViewById(R.id.secretCode);
		 secretCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		 secretCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    	    
		    	    // set dialog message
		 alertDialogBuilder.setTitle("Εισαγωγή Κωδικού");
		 // Not cancelable, so the user must answer with OK or Cancel.
		 alertDialogBuilder.setCancelable(false)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// every command, the reset too, takes the stored passcode
						if (secretCode.getText().toString().equals(getCodeFromSettings())) {
							// Only a matching code sends the command and plays the confirmation
							// sound; a wrong code closes the dialog silently and nothing is sent.
							sc.sendCommand(code);
							playSound();
						}
					}
		    	 })
		    	 .setNegativeButton("Cancel",
		    			 new DialogInterface.OnClickListener() {
		    		 		public void onClick(DialogInterface dialog,int id) {
		    		 			// Cancel dismisses the prompt and discards the captured code
		    		 			// without sending.
		    		 			dialog.cancel();
		    		 		}
		    			 });
		    	    // create alert dialog
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    	    // show it
		    alertDialog.show();
	 }
	 
	 /*
	  * Setup the UI buttons
	  */
	 private void setupButtons() {
		// These lookups depend on setContentView having already run in onCreate.
		btn1 = (Button)findViewById(R.id.button1);
		btn2 = (Button)findViewById(R.id.button2);
		btn3 = (Button)findViewById(R.id.button3);
		btn4 = (Button)findViewById(R.id.button4);		
		
		// btn1 and btn2 guard the same SEND_SECRET command under opposite conditions: btn1 only
		// when all four zone switches are off, btn2 when at least one is on. Example: with only
		// zone3 checked, btn1 does nothing and btn2 shows the prompt. The zone fields are assigned
		// further down in this method, before any click can happen.
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// send only when none of the zone switches is 'on'
				if (!UserActivity.zone1.isChecked() && !UserActivity.zone2.isChecked() &&
					!UserActivity.zone3.isChecked() && !UserActivity.zone4.isChecked())
				   sendCommandAfterPasscode(SecurityController.SEND_SECRET);
			}
	    });
	        
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// send only when any of the zone switches is 'on'
				if (UserActivity.zone1.isChecked() || UserActivity.zone2.isChecked() ||
					UserActivity.zone3.isChecked() || UserActivity.zone4.isChecked())
					sendCommandAfterPasscode(SecurityController.SEND_SECRET);
			}
	    });
	     
	    // btn3 and btn4 depend on zone 4 alone: with it off, btn3 prompts for SEND_Z4ON; with it
	    // on, btn4 prompts for SEND_SECRET. The other zones are ignored.
	    btn3.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// zone 4 off?
	    		if (!UserActivity.zone4.isChecked())
	    		   sendCommandAfterPasscode(SecurityController.SEND_Z4ON);
	    	}
	    });
	     
	    btn4.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// zone 4 on?
	    		if (UserActivity.zone4.isChecked())
	    		   sendCommandAfterPasscode(SecurityController.SEND_SECRET);
	    	}
	    });

		// Each labelled switch follows the same pattern: seed its key with a default name when
		// missing or empty, then show the stored name. Because an empty value counts as missing, a
		// name saved blank through editName is replaced by the default on the next onCreate.
		zone1 = (Switch)findViewById(R.id.zone1);
		// Initialize the zone preferences if empty
        if (prefs.getString("zone1", "").equals("")) {
    		prefsEditor.putString("zone1","Ζώνη 1");
        	prefsEditor.commit();
        }
        // The label is read back from prefs rather than taken from the default, so a saved custom
        // name is shown instead.
        zone1.setText(prefs.getString("zone1", ""));  // Set the name, e.g. "Zone 1"

		zone2 = (Switch)findViewById(R.id.zone2);
		// Initialize the zone preferences if empty
        if (prefs.getString("zone2", "").equals("")) {
    		prefsEditor.putString("zone2","Ζώνη 2");
        	prefsEditor.commit();
        }
        zone2.setText(prefs.getString("zone2", ""));  // Set the name, e.g. "Zone 2"
		
		zone3 = (Switch)findViewById(R.id.zone3);
		// Initialize the zone preferences if empty
        if (prefs.getString("zone3", "").equals("")) {
    		prefsEditor.putString("zone3","Ζώνη 3");
        	prefsEditor.commit();
        }
        zone3.setText(prefs.getString("zone3", ""));  // Set the name, e.g. "Zone 3"
		
		zone4 = (Switch)findViewById(R.id.zone4);
		// Initialize the zone preferences if empty
        if (prefs.getString("zone4", "").equals("")) {
    		prefsEditor.putString("zone4","Ζώνη 4");
        	prefsEditor.commit();
        }
        zone4.setText(prefs.getString("zone4", ""));  // Set the name, e.g. "Zone 4"

        
        // Relay keys relay1 to relay3 must match the strings the long-press handlers below pass to
        // editName; if one is changed without the other, the label shown and the name saved split
        // apart.
        rly1 = (Switch)findViewById(R.id.relay1);
		// Initialize the relay preferences if empty
        if (prefs.getString("relay1", "").equals("")){
    		prefsEditor.putString("relay1","Ρελέ 1");
        	prefsEditor.commit();
        }
        rly1.setText(prefs.getString("relay1", ""));  // Set the name, e.g. "Relay 1"

		rly2 = (Switch)findViewById(R.id.relay2);
		// Initialize the relay preferences if empty
        if (prefs.getString("relay2", "").equals("")) {
    		prefsEditor.putString("relay2","Ρελέ 2");
        	prefsEditor.commit();
        }
        rly2.setText(prefs.getString("relay2", ""));  // Set the name, e.g. "Relay 2"
		
		rly3 = (Switch)findViewById(R.id.relay3);
		// Initialize the relay preferences if empty
        if (prefs.getString("relay3", "").equals("")) {
    		prefsEditor.putString("relay3","Ρελέ 3");
        	prefsEditor.commit();
        }
        rly3.setText(prefs.getString("relay3", ""));  // Set the name, e.g. "Relay 3"
		
		
		// The siren has no stored label and no rename dialog, so its text comes from the layout.
		siren = (Switch)findViewById(R.id.siren);

		
		// The wireless sensor keys wireless_sensor1 to wireless_sensor8 are the same strings
		// passed to editName further down.
		wirelessSensor1 = (Switch)findViewById(R.id.wirelessSensor1);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor1", "").equals("")) {
    		prefsEditor.putString("wireless_sensor1","Ασύρμ. Αισθητήρας 1");
        	prefsEditor.commit();
        }
        wirelessSensor1.setText(prefs.getString("wireless_sensor1", ""));  // Set the name, e.g. "Wireless Sensor 1"

		wirelessSensor2 = (Switch)findViewById(R.id.wirelessSensor2);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor2", "").equals("")) {
    		prefsEditor.putString("wireless_sensor2","Ασύρμ. Αισθητήρας 2");
        	prefsEditor.commit();
        }
        wirelessSensor2.setText(prefs.getString("wireless_sensor2", ""));  // Set the name, e.g. "Wireless Sensor 2"

		wirelessSensor3 = (Switch)findViewById(R.id.wirelessSensor3);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor3", "").equals("")) {
    		prefsEditor.putString("wireless_sensor3","Ασύρμ. Αισθητήρας 3");
        	prefsEditor.commit();
        }
        wirelessSensor3.setText(prefs.getString("wireless_sensor3", ""));  // Set the name, e.g. "Wireless Sensor 3"

		wirelessSensor4 = (Switch)findViewById(R.id.wirelessSensor4);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor4", "").equals("")) {
    		prefsEditor.putString("wireless_sensor4","Ασύρμ. Αισθητήρας 4");
        	prefsEditor.commit();
        }
        wirelessSensor4.setText(prefs.getString("wireless_sensor4", ""));  // Set the name, e.g. "Wireless Sensor 4"

		wirelessSensor5 = (Switch)findViewById(R.id.wirelessSensor5);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor5", "").equals("")) {
    		prefsEditor.putString("wireless_sensor5","Ασύρμ. Αισθητήρας 5");
        	prefsEditor.commit();
        }
        wirelessSensor5.setText(prefs.getString("wireless_sensor5", ""));  // Set the name, e.g. "Wireless Sensor 5"

		wirelessSensor6 = (Switch)findViewById(R.id.wirelessSensor6);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor6", "").equals("")) {
    		prefsEditor.putString("wireless_sensor6","Ασύρμ. Αισθητήρας 6");
        	prefsEditor.commit();
        }
        wirelessSensor6.setText(prefs.getString("wireless_sensor6", ""));  // Set the name, e.g. "Wireless Sensor 6"

		wirelessSensor7 = (Switch)findViewById(R.id.wirelessSensor7);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor7", "").equals("")) {
    		prefsEditor.putString("wireless_sensor7","Ασύρμ. Αισθητήρας 7");
        	prefsEditor.commit();
        }
        wirelessSensor7.setText(prefs.getString("wireless_sensor7", ""));  // Set the name, e.g. "Wireless Sensor 7"

		wirelessSensor8 = (Switch)findViewById(R.id.wirelessSensor8);
		// Initialize the wireless sensor preferences if empty
        if (prefs.getString("wireless_sensor8", "").equals("")) {
    		prefsEditor.putString("wireless_sensor8","Ασύρμ. Αισθητήρας 8");
        	prefsEditor.commit();
        }
        wirelessSensor8.setText(prefs.getString("wireless_sensor8", ""));  // Set the name, e.g. "Wireless Sensor 8"

        
        // Motion sensor keys follow the same seed-then-read pattern; these switches also get
        // long-press rename handlers below.
        wirelessMotion1 = (Switch)findViewById(R.id.wirelessMotion1);
		// Initialize the wireless motion preferences if empty
        if (prefs.getString("wireless_motion1", "").equals("")) {
    		prefsEditor.putString("wireless_motion1","Ασύρμ. Αισθ. Κίνησης 1");
        	prefsEditor.commit();
        }
        wirelessMotion1.setText(prefs.getString("wireless_motion1", ""));  // Set the name, e.g. "Wireless Motion 1"

		wirelessMotion2 = (Switch)findViewById(R.id.wirelessMotion2);
		// Initialize the wireless motion preferences if empty
        if (prefs.getString("wireless_motion2", "").equals("")) {
    		prefsEditor.putString("wireless_motion2","Ασύρμ. Αισθ. Κίνησης 2");
        	prefsEditor.commit();
        }
        wirelessMotion2.setText(prefs.getString("wireless_motion2", ""));  // Set the name, e.g. "Wireless Motion 2"

		wirelessMotion3 = (Switch)findViewById(R.id.wirelessMotion3);
		// Initialize the wireless motion preferences if empty
        if (prefs.getString("wireless_motion3", "").equals("")) {
    		prefsEditor.putString("wireless_motion3","Ασύρμ. Αισθ. Κίνησης 3");
        	prefsEditor.commit();
        }
        wirelessMotion3.setText(prefs.getString("wireless_motion3", ""));  // Set the name, e.g. "Wireless Motion 3"

		wirelessMotion4 = (Switch)findViewById(R.id.wirelessMotion4);
		// Initialize the wireless motion preferences if empty
        if (prefs.getString("wireless_motion4", "").equals("")) {
    		prefsEditor.putString("wireless_motion4","Ασύρμ. Αισθ. Κίνησης 4");
        	prefsEditor.commit();
        }
        wirelessMotion4.setText(prefs.getString("wireless_motion4", ""));  // Set the name, e.g. "Wireless Motion 4"
        
        
        // Fixed sensor keys fixed_sensor1 to fixed_sensor8 follow the same pattern; the zone
        // switches above get no long-press handler, so zone names can only be seeded here.
        fixedSensor1 = (Switch)findViewById(R.id.fixedSensor1);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor1", "").equals("")) {
    		prefsEditor.putString("fixed_sensor1","Αισθητήρας 1");
        	prefsEditor.commit();
        }
        fixedSensor1.setText(prefs.getString("fixed_sensor1", ""));  // Set the name, e.g. "Fixed Sensor 1"

		fixedSensor2 = (Switch)findViewById(R.id.fixedSensor2);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor2", "").equals("")) {
    		prefsEditor.putString("fixed_sensor2","Αισθητήρας 2");
        	prefsEditor.commit();
        }
        fixedSensor2.setText(prefs.getString("fixed_sensor2", ""));  // Set the name, e.g. "Fixed Sensor 2"
		
		fixedSensor3 = (Switch)findViewById(R.id.fixedSensor3);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor3", "").equals("")) {
    		prefsEditor.putString("fixed_sensor3","Αισθητήρας 3");
        	prefsEditor.commit();
        }
        fixedSensor3.setText(prefs.getString("fixed_sensor3", ""));  // Set the name, e.g. "Fixed Sensor 3"

		fixedSensor4 = (Switch)findViewById(R.id.fixedSensor4);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor4", "").equals("")) {
    		prefsEditor.putString("fixed_sensor4","Αισθητήρας 4");
        	prefsEditor.commit();
        }
        fixedSensor4.setText(prefs.getString("fixed_sensor4", ""));  // Set the name, e.g. "Fixed Sensor 4"

		fixedSensor5 = (Switch)findViewById(R.id.fixedSensor5);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor5", "").equals("")) {
    		prefsEditor.putString("fixed_sensor5","Αισθητήρας 5");
        	prefsEditor.commit();
        }
        fixedSensor5.setText(prefs.getString("fixed_sensor5", ""));  // Set the name, e.g. "Fixed Sensor 5"

		fixedSensor6 = (Switch)findViewById(R.id.fixedSensor6);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor6", "").equals("")) {
    		prefsEditor.putString("fixed_sensor6","Αισθητήρας 6");
        	prefsEditor.commit();
        }
        fixedSensor6.setText(prefs.getString("fixed_sensor6", ""));  // Set the name, e.g. "Fixed Sensor 6"

		fixedSensor7 = (Switch)findViewById(R.id.fixedSensor7);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor7", "").equals("")) {
    		prefsEditor.putString("fixed_sensor7","Αισθητήρας 7");
        	prefsEditor.commit();
        }
        fixedSensor7.setText(prefs.getString("fixed_sensor7", ""));  // Set the name, e.g. "Fixed Sensor 7"

		fixedSensor8 = (Switch)findViewById(R.id.fixedSensor8);
		// Initialize the fixed sensor preferences if empty
        if (prefs.getString("fixed_sensor8", "").equals("")) {
    		prefsEditor.putString("fixed_sensor8","Αισθητήρας 8");
        	prefsEditor.commit();
        }
        fixedSensor8.setText(prefs.getString("fixed_sensor8", ""));  // Set the name, e.g. "Fixed Sensor 8"
		        
        
        
        // Longclick listeners on each switch for changing their name (e.g. zone 1 -> Back Door)
		rly1.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the ordinary click handler, which sends a
			// relay command, does not also run.
			public boolean onLongClick(View v) {
				editName("relay1", rly1);
				return true;
			}
	    });
		rly2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("relay2", rly2);
				return true;
			}
	    });
		rly3.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("relay3", rly3);
				return true;
			}
	    });
		wirelessSensor1.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor1", wirelessSensor1);
				return true;
			}
	    });
		wirelessSensor2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor2", wirelessSensor2);
				return true;
			}
	    });
		wirelessSensor3.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor3", wirelessSensor3);
				return true;
			}
	    });
		wirelessSensor4.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor4", wirelessSensor4);
				return true;
			}
	    });
		wirelessSensor5.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor5", wirelessSensor5);
				return true;
			}
	    });
		wirelessSensor6.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor6", wirelessSensor6);
				return true;
			}
	    });
		wirelessSensor7.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor7", wirelessSensor7);
				return true;
			}
	    });
		wirelessSensor8.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_sensor8", wirelessSensor8);
				return true;
			}
	    });
		wirelessMotion1.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_motion1", wirelessMotion1);
				return true;
			}
	    });
		wirelessMotion2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_motion2", wirelessMotion2);
				return true;
			}
	    });
		wirelessMotion3.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_motion3", wirelessMotion3);
				return true;
			}
	    });
		wirelessMotion4.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("wireless_motion4", wirelessMotion4);
				return true;
			}
	    });
		fixedSensor1.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor1", fixedSensor1);
				return true;
			}
	    });
		fixedSensor2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor2", fixedSensor2);
				return true;
			}
	    });
		fixedSensor3.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor3", fixedSensor3);
				return true;
			}
	    });
		fixedSensor4.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor4", fixedSensor4);
				return true;
			}
	    });
		fixedSensor5.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor5", fixedSensor5);
				return true;
			}
	    });
		fixedSensor6.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor6", fixedSensor6);
				return true;
			}
	    });
		fixedSensor7.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor7", fixedSensor7);
				return true;
			}
	    });
		fixedSensor8.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				editName("fixed_sensor8", fixedSensor8);
				return true;
			}
	    });

		
		// Siren and relays send a command; zones and sensors mirror their bit in the status bitmap.
		
		siren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already reflects the tap, so a switch turned on sends SEND_SIRENON and
				// one turned off sends SEND_SIRENOFF, with no passcode prompt.
				if (UserActivity.siren.isChecked())
					sc.sendCommand(SecurityController.SEND_SIRENON);
				else
				   sc.sendCommand(SecurityController.SEND_SIRENOFF);
			}
	    });
		
		zone1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // bitMap[12] holds the zone bits 1, 2, 4 and 8 for zones 1 to 4. The tap toggles
                // the switch first, and this handler then resets it to the bit, so a tap never
                // changes what is shown. Example: with bitMap[12] equal to 0x05, zone1 and zone3
                // stay checked while zone2 and zone4 stay unchecked.
                if ((sc.bitMap[12] & 1) == 1)
				   UserActivity.zone1.setChecked(true);
				else
				   UserActivity.zone1.setChecked(false);
			}
	    });
		
		zone2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((sc.bitMap[12] & 2) == 2)
				   UserActivity.zone2.setChecked(true);
				else
				   UserActivity.zone2.setChecked(false);
			}
	    });
		
		zone3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((sc.bitMap[12] & 4) == 4)
				   UserActivity.zone3.setChecked(true);
				else
				   UserActivity.zone3.setChecked(false);
			}
	    });
		
		zone4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((sc.bitMap[12] & 8) == 8)
				   UserActivity.zone4.setChecked(true);
				else
				   UserActivity.zone4.setChecked(false);
			}
	    });



		// Relay switches, like the siren, send the on or off command that matches the new checked
		// state directly through sc, with no passcode.
		rly1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserActivity.rly1.isChecked())
					sc.sendCommand(SecurityController.SEND_R1ON);
				else
				   sc.sendCommand(SecurityController.SEND_R1OFF);
			}
	    });
		
		rly2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserActivity.rly2.isChecked())
					sc.sendCommand(SecurityController.SEND_R2ON);
				else
				   sc.sendCommand(SecurityController.SEND_R2OFF);
			}
	    });
		
		rly3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserActivity.rly3.isChecked())
					sc.sendCommand(SecurityController.SEND_R3ON);
				else
				   sc.sendCommand(SecurityController.SEND_R3OFF);
			}
	    });

	
		wirelessSensor1.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// Wireless sensors 1 to 8 map to bits 0x01 through 0x80 of bitMap[8]. As with the
	    		// zones, each tap forces the switch back to that bit.
	    		if ((sc.bitMap[8] & 1) == 1)
	    		   UserActivity.wirelessSensor1.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor1.setChecked(false);
	    	}
	     });
		
		wirelessSensor2.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 2) == 2)
	    		   UserActivity.wirelessSensor2.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor2.setChecked(false);
	    	}
	     });
		
		wirelessSensor3.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 4) == 4)
	    		   UserActivity.wirelessSensor3.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor3.setChecked(false);
	    	}
	     });
		
		wirelessSensor4.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 8) == 8)
	    		   UserActivity.wirelessSensor4.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor4.setChecked(false);
	    	}
	     });
		
		wirelessSensor5.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 0x10) == 0x10)
	    		   UserActivity.wirelessSensor5.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor5.setChecked(false);
	    	}
	     });
		
		wirelessSensor6.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 0x20) == 0x20)
	    		   UserActivity.wirelessSensor6.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor6.setChecked(false);
	    	}
	     });
		
		wirelessSensor7.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 0x40) == 0x40)
	    		   UserActivity.wirelessSensor7.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor7.setChecked(false);
	    	}
	     });
		
		wirelessSensor8.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[8] & 0x80) == 0x80)
	    		   UserActivity.wirelessSensor8.setChecked(true);
	    		else
	    		   UserActivity.wirelessSensor8.setChecked(false);
	    	}
	     });
		
		wirelessMotion1.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// Wireless motion sensors read only the high four bits of bitMap[9]: 0x10, 0x20,
	    		// 0x40 and 0x80 for motion 1 to 4. The low four bits are not read here.
	    		if ((sc.bitMap[9] & 0x10) == 0x10)
	    		   UserActivity.wirelessMotion1.setChecked(true);
	    		else
	    		   UserActivity.wirelessMotion1.setChecked(false);
	    	}
	     });
		
		wirelessMotion2.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[9] & 0x20) == 0x20)
	    		   UserActivity.wirelessMotion2.setChecked(true);
	    		else
	    		   UserActivity.wirelessMotion2.setChecked(false);
	    	}
	     });
		
		wirelessMotion3.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[9] & 0x40) == 0x40)
	    		   UserActivity.wirelessMotion3.setChecked(true);
	    		else
	    		   UserActivity.wirelessMotion3.setChecked(false);
	    	}
	     });
		
		wirelessMotion4.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[9] & 0x80) == 0x80)
	    		   UserActivity.wirelessMotion4.setChecked(true);
	    		else
	    		   UserActivity.wirelessMotion4.setChecked(false);
	    	}
	     });
		
		fixedSensor1.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// Fixed sensors 1 to 8 map to bits 0x01 through 0x80 of bitMap[0]. Example: with
	    		// bitMap[0] equal to 0x81, fixedSensor1 and fixedSensor8 stay checked and the
	    		// other six stay unchecked.
	    		if ((sc.bitMap[0] & 1) == 1)
	    		   UserActivity.fixedSensor1.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor1.setChecked(false);
	    	}
	     });
		
		fixedSensor2.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 2) == 2)
	    		   UserActivity.fixedSensor2.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor2.setChecked(false);
	    	}
	     });
		
		fixedSensor3.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 4) == 4)
	    		   UserActivity.fixedSensor3.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor3.setChecked(false);
	    	}
	     });
		
		fixedSensor4.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 8) == 8)
	    		   UserActivity.fixedSensor4.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor4.setChecked(false);
	    	}
	     });

		fixedSensor5.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 0x10) == 0x10)
	    		   UserActivity.fixedSensor5.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor5.setChecked(false);
	    	}
	     });
		
		fixedSensor6.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 0x20) == 0x20)
	    		   UserActivity.fixedSensor6.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor6.setChecked(false);
	    	}
	     });
		
		fixedSensor7.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 0x40) == 0x40)
	    		   UserActivity.fixedSensor7.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor7.setChecked(false);
	    	}
	     });
		
		fixedSensor8.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if ((sc.bitMap[0] & 0x80) == 0x80)
	    		   UserActivity.fixedSensor8.setChecked(true);
	    		else
	    		   UserActivity.fixedSensor8.setChecked(false);
	    	}
	     });
	}
	
	
	/**
	* Function for editing the name of a zone/relay/sensor
	* @param prefName the preference name
	* @param s the switch needed to change
	*/
	 private void editName(final String prefName, final Switch s) {
		 // prefName is both the key read for the current name and the key written on OK; s is the
		 // switch whose text changes at once.
		 LayoutInflater li = LayoutInflater.from(this);
		 View promptsView = li.inflate(R.layout.editname, null);
		 
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 alertDialogBuilder.setView(promptsView);
		 
		 TextView oldName = (TextView) promptsView.findViewById(R.id.oldName);
		 final EditText newName = (EditText) promptsView.findViewById(R.id.newName);
		 // The current name shown in the dialog comes from prefs, not from the switch text.
		 oldName.setText(prefs.getString(prefName, ""));
		    	    
		    	    // set dialog message
		    	    alertDialogBuilder.setTitle("Αλλαγή Ονόματος:");
		    	    alertDialogBuilder
		    	      .setCancelable(false)
		    	      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// Any text, including an empty string, is saved and shown; unlike
						// changePasscode, there is no length or match check.
						public void onClick(DialogInterface dialog, int id) {
							// set the new name on preferences
							prefsEditor.putString(prefName, newName.getText().toString());
							// The value is written before the label is updated, and the commit
							// result is not checked.
							prefsEditor.commit();
							// Updates the visible label at once, so the change shows without
							// rebuilding the screen.
							s.setText(newName.getText().toString());
							playSound();
						}
		    	      })
		    	      .setNegativeButton("Cancel",
		    	        new DialogInterface.OnClickListener() {
		    	          public void onClick(DialogInterface dialog,int id) {
		    	            // Cancel leaves both the preference and the label unchanged.
		    	            dialog.cancel();
		    	          }
		    	        });
		    	    // create alert dialog
		    	    AlertDialog alertDialog = alertDialogBuilder.create();
		    	    // show it
		    	    alertDialog.show();
	 }
	 
	 
}
