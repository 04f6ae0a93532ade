/*
 * Runs the robot remote's single screen. It builds three tabs, the command log and the schedule
 * and battery views, then opens a Bluetooth link through BluetoothService and a USB serial link
 * through FTDriver at 115200 baud. Commands go out through the static sendMessage, which writes to
 * each link that is up. Replies arrive either as Handler messages from the Bluetooth service or as
 * Runnables posted by USBConnectedThread; both are logged and scanned by reciveMessage for
 * schedule and fuel text. Static fields share the service, driver, log adapter, schedule and
 * battery across the package, so onCreate must fill them before sendMessage runs, and onDestroy
 * stops the USB reader before closing the driver.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Main Activity: controls a Neato robot over Bluetooth or a USB serial link.
 */
public class NeatoBluetoothRemote extends Activity implements  TabHost.OnTabChangeListener  {
    // Debugging
    private static final String TAG = "NeatoBluetooth";
    /**
     * A compile-time constant, so setting it to false removes every lifecycle and handler log
     * branch guarded by it.
     */
    private static final boolean D = true;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHandler reads MESSAGE_READ as a byte buffer in obj whose valid length is arg1, and
     * MESSAGE_WRITE as the sent bytes in obj.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle key for the peer address in a MESSAGE_DEVICE_NAME message; the handler stores that
     * value under APP_PREFERENCES_DEVICE_ADDRESS so setupConnect can reconnect on a later start.
     */
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * onActivityResult matches these codes: REQUEST_CONNECT_DEVICE returns an address from
     * DeviceListActivity, and REQUEST_ENABLE_BT returns from the system dialog that turns
     * Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // Layout Views
    private TextView mTitle;
    /**
     * Command log list, shown or hidden by onChangeShow_log_commands depending on the saved
     * preference.
     */
    private ListView mConversationView;
    
    // Battery
    public static Battery mBattery;
    
    // Schedule
    public static Schedule mSchedule;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    static ArrayAdapter<String> mConversationArrayAdapter;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the bluetooth services
    public static BluetoothService mBluetoothService = null;

    /**
     * Loaded from preferences in onCreate. While false, onStart neither asks to enable Bluetooth
     * nor connects, and only the connect menu item starts Bluetooth.
     */
    private Boolean bt_auto_connect = false;
    private Boolean show_log_commands = false;

    /**
     * Name of the private preferences file; the keys below hold the last device address and the
     * two menu toggles.
     */
    public static final String APP_PREFERENCES = "neatoremotesettings";
    public static final String APP_PREFERENCES_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String APP_PREFERENCES_BT_AUTO_CONNECT = "BT_AUTO_CONNECT";
    public static final String APP_PREFERENCES_SHOW_COMMAND_LOG = "COMMAND_LOG";

    private SharedPreferences mSettings;
    /**
     * Shared editor used by the menu toggles; the MESSAGE_DEVICE_NAME case opens its own editor
     * instead.
     */
    private SharedPreferences.Editor editor;

    // Tabs
    private TabHost tabs = null;
    
    // MultiAxis
    private MultiAxis mMultiAxis = null;

    // FTDI Driver
    static FTDriver mSerial;
    private USBConnectedThread mUSBConnectedThread;
    /**
     * Used both when opening the serial link at startup and again when a device is attached.
     */
    final int SERIAL_BAUDRATE = 115200;
    
    final int mOutputType = 0;
    final boolean SHOW_LOGCAT = false;
    /**
     * Holds the application context rather than the activity, so this static reference does not
     * keep the activity alive.
     */
    static Context mContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");

        mContext = getApplicationContext();
        
        // Set up the window layout
        setContentView(R.layout.main);
        // Set up the state title
        mTitle = (TextView) findViewById(R.id.textViewState);

        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mConversationView = (ListView) findViewById(R.id.listCommandLog);
        mConversationView.setAdapter(mConversationArrayAdapter);


        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // The activity keeps running without Bluetooth; startBT then returns false at once,
            // while the USB path below still works.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

        mMultiAxis = (MultiAxis)findViewById(R.id.multiAxis);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        editor = mSettings.edit();
        bt_auto_connect = mSettings.getBoolean(APP_PREFERENCES_BT_AUTO_CONNECT, false);
        show_log_commands = mSettings.getBoolean(APP_PREFERENCES_SHOW_COMMAND_LOG, false);

        // Must run after mConversationView is found above, because it changes that view's
        // visibility.
        onChangeShow_log_commands(show_log_commands);
        
        // Schedule
        mSchedule = new Schedule(this);
        mSchedule.mLinearLayoutSchedule = (LinearLayout)findViewById(R.id.linearLayoutSchedule);
        mSchedule.mCheckEnabledSchedule = (CheckBox)findViewById(R.id.checkEnabledSchedule);
        mSchedule.mCheckEnabledSchedule.setOnClickListener(mSchedule.mCheckEnabledScheduleClickListener);
        // One pass per weekday, 0 to 6: views are looked up by the names textViewTimeN and
        // checkBoxEnabledN. An id that does not exist yields 0, findViewById returns null, and the
        // setOnClickListener calls below would throw.
        for (int i = 0; i < 7; i++) {
            int idTextViewTime = getResources().getIdentifier("textViewTime" + i, "id", getPackageName());
            mSchedule.mDaySchedule[i].mTextViewTime = (TextView)findViewById(idTextViewTime);
            
            int idCheckBoxEnabled = getResources().getIdentifier("checkBoxEnabled" + i, "id", getPackageName());
            mSchedule.mDaySchedule[i].mCheckBoxEnabled = (CheckBox)findViewById(idCheckBoxEnabled);
            mSchedule.mDaySchedule[i].mCheckBoxEnabled.setOnClickListener(mSchedule.mDaySchedule[i].mCheckBoxEnabledClickListener);
            mSchedule.mDaySchedule[i].mTextViewTime.setOnClickListener(mSchedule.mDaySchedule[i].mTextViewTimeClickListener);
        }

        // Battery
        mBattery = new Battery();
        mBattery.mBatteryTextView = (TextView)findViewById(R.id.textViewBattery);
        mBattery.mBatteryImageView = (ImageView)findViewById(R.id.imageViewBattery);
        
        // All three toggles share the single listener held by mMultiAxis.
        final ToggleButton toggleBtnVacuum = (ToggleButton)findViewById(R.id.toggleBtnVacuum);
    	toggleBtnVacuum.setOnCheckedChangeListener(mMultiAxis.mCheckedChangeListener);   
    	final ToggleButton toggleBtnBrush = (ToggleButton)findViewById(R.id.toggleBtnBrush);
    	toggleBtnBrush.setOnCheckedChangeListener(mMultiAxis.mCheckedChangeListener);
    	final ToggleButton toggleBtnAccel = (ToggleButton)findViewById(R.id.toggleBtnAccel);
    	toggleBtnAccel.setOnCheckedChangeListener(mMultiAxis.mCheckedChangeListener);
    	

    	tabs = (TabHost)findViewById(android.R.id.tabhost);
    	// A TabHost obtained through findViewById needs setup() before tabs can be added.
    	tabs.setup();

    	// Tab 1
    	TabHost.TabSpec spec = tabs.newTabSpec("tagTabStart");
    	spec.setContent(R.id.tabSTART);
    	spec.setIndicator("START");
    	tabs.addTab(spec);

    	// Tab 2
    	spec = tabs.newTabSpec("tagTabManual");
    	spec.setContent(R.id.tabMANUAL);
    	spec.setIndicator("MANUALLY");
    	tabs.addTab(spec);

    	// Tab 3
    	spec = tabs.newTabSpec("tagTabSchedule");
    	spec.setContent(R.id.tabSCHEDULE);
    	spec.setIndicator("SCHEDULE");
    	tabs.addTab(spec);

    	// The tab listener is registered only after tab 0 is selected, so no TestMode command is
    	// sent during setup.
    	tabs.setCurrentTab(0);
    	tabs.setOnTabChangedListener(this);
    	
    	// USB
    	mSerial = new FTDriver((UsbManager)getSystemService(Context.USB_SERVICE));
    	mUSBConnectedThread = new USBConnectedThread();
    	
    	// listen for new devices
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    	filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);		
    	// Registered here and unregistered in onDestroy, so attach and detach events are handled
    	// for the whole life of the activity.
    	registerReceiver(mUsbReceiver, filter);
    	
    	// The reader thread starts only when a serial adapter opens now; otherwise the attach
    	// handler starts it later.
    	if (mSerial.begin(SERIAL_BAUDRATE)) {
    		mTitle.setText("Neato Robotics USB");
    		mUSBConnectedThread.start();
    	}
    	
    	mBattery.updateTimer();
    	
    }

    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");
        
        // Passing true makes startBT honour the auto-connect preference.
        startBT(true);
    }

    /**
     * Returns true only when it asked the user to enable Bluetooth or created a new service. With
     * verify true and auto-connect off it does nothing and returns false; the menu passes false to
     * skip that check.
     */
    private boolean startBT(boolean verify_bt_auto_connect){
        boolean result = false;

        // No Bluetooth on this device
        if (mBluetoothAdapter == null) {
            return false;
        }

        // If BT is not on, request that it be enabled.
        // setupConnect() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            if (bt_auto_connect || !verify_bt_auto_connect) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                result = true;
            }
            // Otherwise, setup the session
        } else {
            if (bt_auto_connect || !verify_bt_auto_connect) {
                // An existing service is left as it is and the result stays false, so repeated
                // onStart calls do not create a second one.
                if (mBluetoothService == null) {
                    setupConnect();
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");
        // Restart the service when it is idle
        if (mBluetoothService != null) {
            // Restarts the service only when it reports STATE_NONE; a connecting or connected
            // service is left untouched.
            if (mBluetoothService.getState() == BluetoothService.STATE_NONE)
                mBluetoothService.start();
        }

    }



    /**
     * Replaces any running service, then connects to the saved address if one is stored and queues
     * a GetCharger request. sendMessage writes over Bluetooth only once the service reports
     * STATE_CONNECTED.
     */
    private void setupConnect() {
        Log.d(TAG, "setupBluetooth()");
        
        // Stop the service that a new one replaces, so its threads and socket close
        if (mBluetoothService != null) mBluetoothService.stop();
        // Initialize the BluetoothService to perform bluetooth connections
        mBluetoothService = new BluetoothService(this, mHandler);
        // Reconnect to the last saved device
        if (mSettings.contains(APP_PREFERENCES_DEVICE_ADDRESS)) {
            // The contains check above means the "none" default is returned only when the key is
            // missing.
            String device_address = mSettings.getString(APP_PREFERENCES_DEVICE_ADDRESS, "none");
            mTitle.setText(device_address);

            if (device_address != "none") {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(device_address);
                mBluetoothService.connect(device);

                sendMessage("GetCharger");

            }
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
    	
		// The flag is read once per loop pass, so join returns only after the current read
		// finishes and before the driver is closed.
		mUSBConnectedThread.mStop = true;
		try {
			mUSBConnectedThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mSerial.end();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mUsbReceiver);
		
        // Stop the Bluetooth services
        if (mBluetoothService != null) mBluetoothService.stop();
        
        super.onDestroy();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }



    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    static void sendMessage(String message) {
    	// Check that we're actually connected before trying anything
    	if (mBluetoothService != null){
	        // Bluetooth commands end in CR LF while USB commands end in CR only; when both links
	        // are up, the same command goes to both.
	        if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
	            // Check that there's actually something to send
	            if (message.length() > 0) {
	                // Get the message bytes and tell the BluetoothService to write
	            	String tx_msg = message + '\r' + '\n';
	                // getBytes uses the platform default charset.
	                byte[] send = tx_msg.getBytes();
	                mBluetoothService.write(send);
	            }
	        }
    	}
    	if (mSerial.isConnected()) {
    		// check that there's actually something to send
    		if (message.length() > 0) {
    			Log.d("USB", String.valueOf(mSerial == null));
    			String tx_msg = message + '\r';
    			// Passes the character count as the byte count; the two match for single-byte
    			// characters.
    			mSerial.write(tx_msg.getBytes(), tx_msg.length());
    			// Only USB sends are logged here; Bluetooth sends are logged by the handler's
    			// MESSAGE_WRITE case.
    			mConversationArrayAdapter.add("Tx(USB):  "+tx_msg);
    		}
    	}
    }

    /**
     * Each received chunk is checked for both markers, and every marker found passes the text from
     * that marker to the end. For "OK Schedule is ..." the parser gets the text from index 3. A
     * marker is found only when it lies whole within one chunk.
     */
    private void reciveMessage(String msg) {
    	if (msg.indexOf("Schedule is") > -1) {
			mSchedule.parse(msg.substring(msg.indexOf("Schedule is")));
			mSchedule.draw();
		}

        if (msg.indexOf("FuelPercent") > -1) {
            mBattery.parse(msg.substring(msg.indexOf("FuelPercent")));
            mBattery.draw();
        }
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created while the activity is constructed, so these cases run on the
            // main thread and may touch views directly.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case BluetoothService.STATE_CONNECTED:
                    mTitle.setText(R.string.title_connected_to);
                    mTitle.append(mConnectedDeviceName);
                	// A new connection clears the old log and restarts the battery timer.
                	mConversationArrayAdapter.clear();
                	mBattery.updateTimer();
                    break;
                case BluetoothService.STATE_CONNECTING:
                    mTitle.setText(R.string.title_connecting);
                    break;
                case BluetoothService.STATE_LISTEN:
                case BluetoothService.STATE_NONE:
                    mTitle.setText(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                mConversationArrayAdapter.add("Tx:  "+ writeMessage);
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                mConversationArrayAdapter.add("Rx:  " +  readMessage);

                reciveMessage(readMessage);
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                // The saved address is what setupConnect reads on the next start to reconnect
                // automatically.
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(APP_PREFERENCES_DEVICE_ADDRESS, msg.getData().getString(DEVICE_ADDRESS));
                editor.commit();

                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        // The menu opens the device list only when mBluetoothService already exists, so connect()
        // here runs on that service.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mBluetoothService.connect(device);
            }
            break;

        // Success continues into setupConnect, which also reconnects to a saved device; refusal
        // only shows a message.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up the connection
                setupConnect();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);

        // The menu check marks show the values loaded in onCreate or changed since then.
        menu.findItem(R.id.BT_auto_connect).setChecked(bt_auto_connect);
        menu.findItem(R.id.show_log_commands).setChecked(show_log_commands);

        return true;
    }
    
    /**
     * With the log shown, the tab host wraps its content so the list below it gets space; with the
     * log hidden, the tab host fills its parent. The layout params object is changed in place.
     */
    public void onChangeShow_log_commands(Boolean checked) {
        if (checked) {
            mConversationView.setVisibility(View.VISIBLE);
            TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
            ViewGroup.LayoutParams param = tabHost.getLayoutParams();
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        } else {
            mConversationView.setVisibility(View.GONE);
            TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
            ViewGroup.LayoutParams param = tabHost.getLayoutParams();
            param.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // If no service exists yet, the first press only starts Bluetooth without the auto-connect
        // check; a later press opens the device list.
        case R.id.connect_scan:
            // Launch the DeviceListActivity to see devices and do scan
            if (mBluetoothService == null)
                startBT(false);
            else {
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
            return true;

        case R.id.BT_auto_connect:
        	// Menu check marks do not toggle on their own, so the new state is set here and then
        	// read back.
        	item.setChecked(item.isChecked()? false : true);
        	// Committed right away so the next onStart sees the new value.
        	bt_auto_connect = item.isChecked();
            editor.putBoolean(APP_PREFERENCES_BT_AUTO_CONNECT, bt_auto_connect);
            editor.commit();
            return true;

        case R.id.show_log_commands:
        	item.setChecked(item.isChecked()? false : true);
        	show_log_commands = item.isChecked();

            // Applies the visibility change at once; the preference is saved only after that.
            onChangeShow_log_commands(show_log_commands);

            editor.putBoolean(APP_PREFERENCES_SHOW_COMMAND_LOG, show_log_commands);
            editor.commit();
            return true;

        case R.id.program_exit:
        	// finish() leads to onDestroy, which stops the USB reader and the Bluetooth service.
        	this.finish();
        	return true;
        }
        return false;
    }
    
    public void OnBtnStart(View v){
    	// Sends Clean over every link that is up.
    	sendMessage("Clean");
    }

	@Override
	public void onTabChanged(String tabId) {
		// Every tab change sends a TestMode command. Switching to the schedule tab sends TestMode
		// Off, then GetSchedule, and redraws the schedule before the reply arrives.
		if (tabs.getCurrentTabTag().equalsIgnoreCase("tagTabManual")) {
			sendMessage("TestMode On");
		} else {
			sendMessage("TestMode Off");
		}
		if (tabs.getCurrentTabTag().equalsIgnoreCase("tagTabSchedule")) {
			mSchedule.isRecive = false;
			sendMessage("GetSchedule");
			mSchedule.draw();
		}
		
	}
	
	/**
	 * Polls the serial driver in a loop and hands each chunk of received text to the main thread.
	 * It runs until mStop is set; a finished instance cannot be started again.
	 */
	private class USBConnectedThread extends Thread{
		/**
		 * Volatile so a stop request from the main thread is seen on the next loop pass.
		 */
		volatile boolean mStop = false;
		FTDriver Serial;

		@Override
		public void run(){
			// Each read fills at most 4096 bytes; longer replies arrive as several chunks.
			byte []rbuf = new byte[4096];

			for(;;){//this is the main loop for transferring
				if(mStop)
					break;
				// mSerial is read under the activity lock, the same lock the posted Runnable holds
				// while it updates the log.
				synchronized(NeatoBluetoothRemote.this){
					Serial = mSerial;
				}
				// A read of zero bytes starts the loop again at once, so the thread keeps polling
				// until it is stopped.
				int len = Serial.read(rbuf);
				if(len > 0){
					final String text = new String(rbuf,0, len);
					// The log adapter and the parsers update views, so the text is posted to the
					// main thread instead of being handled here.
					mHandler.post(new Runnable(){
						@Override
						public void run(){
							synchronized(NeatoBluetoothRemote.this){
								mConversationArrayAdapter.add("Rx(USB):  "+text);
								reciveMessage(text);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Opens the serial link when a device is attached and closes it when one is detached, keeping
	 * the reader thread in step with the link.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				mSerial.usbAttached(intent);
				// The title and reader change only when begin() opens the adapter at the set baud
				// rate.
				if (mSerial.begin(SERIAL_BAUDRATE)) {
		            mTitle.setText("Neato Robotics USB");
		            // A finished thread cannot be started again
		            if (!mUSBConnectedThread.isAlive()) {
		                // A thread that is still NEW (never started in onCreate) is started as is.
		                // One that has ended, for example after a detach, is TERMINATED and is
		                // replaced.
		                if (mUSBConnectedThread.getState() != Thread.State.NEW) {
		                    mUSBConnectedThread = new USBConnectedThread();
		                }
		                mUSBConnectedThread.start();
		            }
		            // Asks for charger data over each link that is up, which now includes USB.
		            sendMessage("GetCharger");
		        }

			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Make sure USBConnectedThread realy stops,
				// before mSerial.end()
				mUSBConnectedThread.mStop = true;
				try {
					mUSBConnectedThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The reader has been joined above, so no read is running while the driver
				// detaches and closes.
				mSerial.usbDetached(intent);
				mSerial.end();
			}
		}
	};
}
