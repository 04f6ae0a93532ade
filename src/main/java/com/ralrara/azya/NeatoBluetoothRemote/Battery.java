/*
 * Polls the robot's charger state and shows it in two views. updateTimer sends GetCharger and
 * schedules itself again after 60 seconds, parse reads the reply, and draw shows the last values
 * it parsed. The public views must be set before draw is called.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

public class Battery{
	
	public ImageView mBatteryImageView = null;
	public TextView	mBatteryTextView = null;

	private int mFuelPercent = 0;
	private int mChargingActive = 0;
	
	private Boolean isRecive = false;
	
	private Handler mHandler = null;
	
	public Battery(){

		mHandler = new Handler(); 
	}	
	
	public void draw() {
		
		if (isRecive){
			mBatteryTextView.setText(Integer.toString(mFuelPercent)+"%");
			if (mChargingActive == 1)
				mBatteryImageView.setImageResource(R.drawable.battery_connection);
			else
				mBatteryImageView.setImageResource(R.drawable.battery);
		}else{
			mBatteryTextView.setText("%");
			mBatteryImageView.setImageResource(R.drawable.battery);
		}

	}
	
	public void parse(String msg){
		
		// This is cleared first so that a failed parse makes draw show the unknown "%" state.
		isRecive = false;
		
		try{
			Log.d("bat", "batparse");
			String FuelPercentStr = msg.split("[\\r\\n]+")[0];
			Log.d("bat", FuelPercentStr);
			mFuelPercent = Integer.parseInt(FuelPercentStr.split(",")[1]);
			
			// The charging flag is the second comma field of the third line, and a value of 1
			// selects the charging icon.
			mChargingActive = Integer.parseInt(msg.split("[\\r\\n]+")[2].split(",")[1]);
			
		}catch(Exception re){
			Log.e("err", "Failed parse schedule.", re); 
			return;
		}
		
		isRecive = true;
	}
	
	private Runnable mUpdater = new Runnable() {
				@Override
		    	public void run() {
					updateTimer();
				}
			};

	public void updateTimer() {
		NeatoBluetoothRemote.sendMessage("GetCharger");
		
		mHandler.postDelayed(mUpdater, 60000);
	}
			
}
