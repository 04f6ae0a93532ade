/*
 * Holds a seven-day cleaning schedule. parse fills the per-day entries from a multi-line reply,
 * and draw copies them into views that must be assigned before it runs. Checkbox clicks and
 * time-picker choices send SetSchedule commands through NeatoBluetoothRemote.sendMessage. Each
 * per-day change also sends GetSchedule, requesting a fresh copy of the schedule.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

public class Schedule {
	
	public LinearLayout mLinearLayoutSchedule;
	public ProgressBar mProgressBarSchedule;
	
	public CheckBox mCheckEnabledSchedule;
	
	
	/**
	 * True only after all seven days parse; parse clears it first, so a failed parse leaves the
	 * layout invisible.
	 */
	public boolean isRecive = false;
	
	public boolean scheduleEnabled = false;
	
	/**
	 * Index 0 to 6 is the day number sent in SetSchedule and reads reply line index+1.
	 */
	public DaySchedule[] mDaySchedule = new DaySchedule[7];
	
	public Schedule(Context context) {
		for (int i=0; i<7; i++){
			mDaySchedule[i]= new DaySchedule(i, context);
		}
	}
	
	public int SunHour = 0;
	public int SunMinute = 0;
	public boolean SunHouse = false;
	
	public int MonHour = 0;
	public int MonMinute = 0;
	public boolean MonHouse = false;
	
	// Each line after the header holds one day: "<day> HH:MM <H|...>"
	public void parse(String msg){
		isRecive = false;
		// Any occurrence of "Enabled" in the whole message sets this, day lines included.
		scheduleEnabled = msg.indexOf("Enabled") > -1;
		try{
			for (int i=0; i<7; i++){
				Log.d("LOG", "iter - "+ i);
				String dayLine = msg.split("[\\r\\n]+")[i+1];
				String strDaySchedule = dayLine.split("\\s")[1]; 
				mDaySchedule[i].Hour = Integer.parseInt(strDaySchedule.split(":")[0]);
				mDaySchedule[i].Minute = Integer.parseInt(strDaySchedule.split(":")[1]);
				mDaySchedule[i].House = dayLine.split("\\s")[2].equals("H");
			}
			isRecive = true;
		}catch(Exception re){
			// A missing line or token, or a non-numeric hour or minute, lands here.
			Log.e("err", "Failed parse schedule.", re);
		}
		
	}
	
	public void draw(){
		if(isRecive){		
			mCheckEnabledSchedule.setChecked(scheduleEnabled);
			
			for (int i=0; i<7; i++){
				mDaySchedule[i].updateDraw();
			}
			
			mLinearLayoutSchedule.setVisibility(LinearLayout.VISIBLE);	
		}else{
			mLinearLayoutSchedule.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	
	public void save(){
		String toSand = "SetSchedule ";
		if (scheduleEnabled){
			toSand = toSand + " ON";
		}else{
			toSand = toSand + " OFF";
		}
		NeatoBluetoothRemote.sendMessage(toSand);
	}
	
	public static class DaySchedule{
		public CheckBox mCheckBoxEnabled;
		public TextView mTextViewTime;
		
		public int Hour = 0;
		public int Minute = 0;
		public boolean House = false;
		
		private int DayNum;
		
		public DaySchedule(int dayNum, Context context){
			DayNum = dayNum;
			mContext = context;
		}
		
		Context mContext;
		
		TimePickerDialog.OnTimeSetListener timeSetCallBack = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Hour = hourOfDay;
				Minute = minute;
				updateDraw();
				save();
			}
		};
		
		public View.OnClickListener mCheckBoxEnabledClickListener = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				House = mCheckBoxEnabled.isChecked();
				save();
			}
		};
		
		public View.OnClickListener mTextViewTimeClickListener = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Opens a 24-hour picker seeded with this day's current time.
				new TimePickerDialog(mContext, timeSetCallBack, Hour, Minute, true).show();
			}
		};
		
		private String sHour;
		private String sMinute;
		
		public void updateDraw(){
			sHour = "" + Hour;
			// Pads single digits, so 7:5 shows as "07:05".
			if (Hour < 10) sHour = "0" + Hour;
			sMinute = "" + Minute;
			if (Minute < 10) sMinute = "0" + Minute;
			mTextViewTime.setText(sHour+":"+sMinute);
			mCheckBoxEnabled.setChecked(House);		
		}
		
		public void save(){
			// Fields are not padded: day 1 at 7:05 with House set sends "SetSchedule 1 7 5 House".
			String toSand = "SetSchedule " + DayNum + " " + Hour + " " + Minute + " ";
			if (House){
				toSand = toSand + "House";
			}else{
				toSand = toSand + "None";
			}
			NeatoBluetoothRemote.sendMessage(toSand);
			NeatoBluetoothRemote.sendMessage("GetSchedule");
		}
	}
	
	
	
	public View.OnClickListener mCheckEnabledScheduleClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			scheduleEnabled = mCheckEnabledSchedule.isChecked();
			save();
		}
	};

}
