/*
 * Turns a dragged knob, or accelerometer tilt smoothed by two Kalman filters, into SetMotor
 * commands for the robot. Both touch and sensor input set the knob position x,y and then call
 * XY2Wheel. XY2Wheel clamps the knob to the outer ring, derives left and right wheel values and a
 * speed, sends them no more than once per 200 ms, and redraws. Releasing the knob or switching off
 * the accelerometer toggle puts the knob back in the center and sends "SetMotor 1 0 1". The same
 * listener also turns the vacuum and brush motors on and off.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class MultiAxis extends LinearLayout implements SensorEventListener{
    Paint mPaint;Paint mPaintOutside;
    
    public SensorManager mSensorManager;
    
    float x = 0;
    float y = 0;
    
    float center_x = 0;
    float center_y = 0;
    float side = 35;
    float outside = 85;
    
    boolean drag = false;
    
    /**
     * Display density converts the dp radii side and outside into pixels.
     */
    final float scale = getResources().getDisplayMetrics().density;

    float sum_x = 0f;
    float sum_y = 0f;
    
    float previous_x = 0f;
    float previous_y = 0f;
    
    long lastupdatetime = 0;
    
    public KalmanFilterSimple1D kalman = new KalmanFilterSimple1D(
    		1.0F, 	//   processNoise
    		15.0F, 	//       stateEst
    		1.0F, 	//      stateVar
    		1.0F);	//      sensorVar

    public KalmanFilterSimple1D kalman_y = new KalmanFilterSimple1D(
    		1.0F, 	//   processNoise
    		15.0F, 	//       stateEst
    		1.0F, 	//      stateVar
    		1.0F);	//      sensorVar
    
    
    public MultiAxis(Context context, AttributeSet attrs){
        super(context, attrs);
        setWillNotDraw(false);
        
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        
        mPaintOutside = new Paint();
        mPaintOutside.setColor(Color.argb(55, 255, 255, 255));
        mPaintOutside.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);

        // Each resize moves the center and resets the knob onto it.
        center_x = w/2;
        center_y = h/2;
        x = center_x;
        y = center_y;
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    // The shadow moves opposite to the knob, by a quarter of its offset.
	    mPaint.setShadowLayer(outside*scale, -(x - center_x)/4, -(y - center_y)/4, Color.BLACK);
	    canvas.drawCircle(center_x, center_y, outside*scale, mPaintOutside);
	    canvas.drawCircle(x, y, side*scale, mPaint);
	    
    } 

    // Converts the knob offset from the center into left/right wheel distances and a speed
    protected void XY2Wheel(boolean send){
    	int LWheel = 0;
        int RWheel = 0;
        int speed = 0;
        
        float dx = x - center_x;
        float dy = y - center_y;
    	int dist = (int)Math.sqrt(Math.pow(dx, 2)+Math.pow(dy, 2));
    	// The knob is pulled back onto the ring along its direction. For example, with a ring of
    	// 170 px and the knob 340 px out, dx and dy are halved.
    	if (dist > outside*scale) {
    		x = center_x + ((outside*scale)/dist)*dx;
    		y = center_y + ((outside*scale)/dist)*dy;
    		dist = (int)(outside*scale);
        }

    	// The angle is taken modulo 90, so deg is 0 to 90 within each quadrant.
    	double deg = Math.abs(((Math.atan2(-dy, -dx) * 180 / Math.PI) % 90));
    	// Example: with the knob level to the right, atan2 gives 180 degrees, so deg is 0. RWheel
    	// is then -5000+10000 = 5000, the same as LWheel.
    	if (x > center_x){
    		LWheel = 5000;
    		RWheel = (int)(-5000+(((90-deg)/90)*10000));
        }else{
        	RWheel = 5000;
        	LWheel = (int)(-5000+(((deg)/90)*10000));
        }
    	// In the lower half both wheels are negated, which reverses the direction.
    	if (y > center_y){
    		LWheel = -LWheel;
    		RWheel = -RWheel;
    	}
    	
    	// Speed runs from 0 to 200 in proportion to the distance, so a knob halfway to the ring
    	// gives 100.
    	speed = (int)(dist/(outside*scale)*200);
    	
    	// Sends are throttled to one every 200 ms, but the view still redraws on every call.
    	if ((System.currentTimeMillis()-lastupdatetime > 200) & send){
    		NeatoBluetoothRemote.sendMessage("SetMotor "+Integer.toString(LWheel)+" "+Integer.toString(RWheel)+" "+Integer.toString(speed));
    		lastupdatetime = System.currentTimeMillis();
    	}
    	invalidate();
    }
    
    public void SetStartPosition(){
    	x = center_x;
        y = center_y;
        invalidate();
        NeatoBluetoothRemote.sendMessage("SetMotor 1 0 1");
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float evX = event.getX();
        float evY = event.getY(); 
        switch(event.getAction()) { 
        case MotionEvent.ACTION_DOWN : {
        	// The hit test uses a square box around the knob, not the circle itself.
        	if(evX>= x-side*scale && evX<= x+side*scale && evY>= y-side*scale && evY<=y+side*scale) { 
        		drag = true; 
        	}
        	break; 
	        }
        case MotionEvent.ACTION_MOVE : {
        	if(drag) { 
        		x = evX;
        		y = evY;
        		XY2Wheel(true);
        	} 
	        	break; 
	        }
	    case MotionEvent.ACTION_UP : {
	        	drag = false;
	        	SetStartPosition();
	        } 
        }
        return true; 
    }

    public CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
			if (R.id.toggleBtnVacuum == buttonView.getId()){
				if (isChecked){
					NeatoBluetoothRemote.sendMessage("SetMotor VacuumOn");
				}else
					NeatoBluetoothRemote.sendMessage("SetMotor VacuumOff");
			}

			if (R.id.toggleBtnBrush == buttonView.getId()){
				if (isChecked)
					NeatoBluetoothRemote.sendMessage("SetMotor Brush RPM 1000");
				else
					NeatoBluetoothRemote.sendMessage("SetMotor Brush RPM 0");
			}
			
			
			if (R.id.toggleBtnAccel == buttonView.getId()){
				if (isChecked){
			        mSensorManager.registerListener(MultiAxis.this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				}else{
			        mSensorManager.unregisterListener(MultiAxis.this);
			        SetStartPosition();
				}
			}
			
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each axis is smoothed separately, and the filtered State becomes the tilt value.
		kalman.Correct(event.values[0]);
		kalman_y.Correct(event.values[1]);
		
		sum_x = kalman.State;
		sum_y = kalman_y.State;
		
		// Tilt is divided by 5 and multiplied by twice the unscaled outside value. A reading of 5
		// moves x 170 px left, and XY2Wheel then clamps that to the ring.
		x = Math.round(center_x + (-sum_x/5)*outside*2);
		y = Math.round(center_y + (sum_y/5)*outside*2);
		
		XY2Wheel(true);
	}
    
}
