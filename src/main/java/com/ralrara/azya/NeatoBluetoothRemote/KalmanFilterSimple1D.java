package com.ralrara.azya.NeatoBluetoothRemote;

/**
 * One-dimensional Kalman filter for a value that is expected to stay constant between readings.
 */
public class KalmanFilterSimple1D {

	private final float mProcessNoise;
	private final float mSensorVar;
	/**
	 * Variance of State. It grows by the process noise before each correction and shrinks by the
	 * gain after it.
	 */
	private float mStateVar;

	// The current estimate, updated by each Correct call.
	public float State;

	public KalmanFilterSimple1D(float processNoise, float stateEst, float stateVar, float sensorVar) {
		mProcessNoise = processNoise;
		State = stateEst;
		mStateVar = stateVar;
		mSensorVar = sensorVar;
	}

	public void Correct(float measurement) {
		// Predict: the estimate stays, its variance grows by the process noise.
		mStateVar += mProcessNoise;
		// Correct toward the measurement by the Kalman gain.
		float gain = mStateVar / (mStateVar + mSensorVar);
		State += gain * (measurement - State);
		mStateVar *= (1 - gain);
	}
}
