// Stand-in for the JKalman library, which no registry serves: a plain linear Kalman filter.
// The measured values are the first measureParams state values; both noise covariances are identity.
package jkalman;

import jama.Matrix;

public class JKalman {
	private Jama.Matrix transition, measurement, processNoise, measurementNoise, state, errorCov;

	public JKalman(int dynamParams, int measureParams) throws Exception {
		if (dynamParams < 1 || measureParams < 1 || measureParams > dynamParams)
			throw new Exception("JKalman: sizes " + dynamParams + ", " + measureParams);
		transition = Jama.Matrix.identity(dynamParams, dynamParams);
		measurement = Jama.Matrix.identity(measureParams, dynamParams);
		processNoise = Jama.Matrix.identity(dynamParams, dynamParams);
		measurementNoise = Jama.Matrix.identity(measureParams, measureParams);
		state = new Jama.Matrix(dynamParams, 1);
		errorCov = new Jama.Matrix(dynamParams, dynamParams);
	}

	public void setTransition_matrix(Matrix transition) {
		this.transition = transition;
	}

	public Matrix getError_cov_post() {
		return new Matrix(errorCov.getArrayCopy());
	}

	public void setError_cov_post(Matrix errorCov) {
		this.errorCov = errorCov;
	}

	public Matrix getState_post() {
		return new Matrix(state.getArrayCopy());
	}

	public void setState_post(Matrix state) {
		this.state = state;
	}

	// x = A x, P = A P A' + Q
	public Matrix Predict() {
		state = transition.times(state);
		errorCov = transition.times(errorCov).times(transition.transpose()).plus(processNoise);
		return getState_post();
	}

	// K = P H' (H P H' + R)^-1, x = x + K (z - H x), P = (I - K H) P
	public Matrix Correct(Matrix z) {
		Jama.Matrix ht = measurement.transpose();
		Jama.Matrix gain = errorCov.times(ht)
				.times(measurement.times(errorCov).times(ht).plus(measurementNoise).inverse());
		state = state.plus(gain.times(z.minus(measurement.times(state))));
		errorCov = Jama.Matrix.identity(state.getRowDimension(), state.getRowDimension())
				.minus(gain.times(measurement)).times(errorCov);
		return getState_post();
	}
}
