/*
 * Checks that the estimate falls steadily from 15 toward a constant zero reading.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KalmanFilterSimple1DTest {
	@Test
	public void convergesTowardSteadyReadings() {
		// As MultiAxis sets it up
		KalmanFilterSimple1D filter = new KalmanFilterSimple1D(1.0F, 15.0F, 1.0F, 1.0F);
		// Variance 1 + 1 = 2, gain 2 / 3
		filter.Correct(0);
		// 15 + (2/3)(0 − 15) = 5, and the variance drops to 2 × 1/3.
		assertEquals(5, filter.State, 1e-5);
		float previous = filter.State;
		for (int i = 0; i < 10; i++) {
			filter.Correct(0);
			assertTrue(filter.State < previous && filter.State > 0);
			previous = filter.State;
		}
		assertEquals(0, filter.State, 0.01);
	}
}
