/*
 * Listens to the game rotation vector sensor and turns each event into a 4x4 rotation matrix. Each
 * matrix is recorded with its timestamp in a history list, and a time-weighted low-pass copy of it
 * is also kept up to date. Consumers pass a camera timestamp to
 * fetchBestRotationMatrixByRetValAndTrim, which returns the matrix nearest that time and trims
 * older entries. initialise creates the instance and stores it in a static field, start registers
 * the listener and stop unregisters it. sensorFusionMutex guards the history list, which the
 * sensor callback and the readers share. getSensorClassName separately chooses an orientation
 * provider class name from device features and available sensors.
 */
package com.welreno.androidutils.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;

import java.util.ArrayList;
import java.util.List;

import org.hitlabnz.sensor_fusion_demo.orientationProvider.SensorFusionData;

public final class RotationSensorService implements SensorEventListener {

	private static final String TAG = "RotationSensorService";

	/**
	 * Null until initialise runs; each later call replaces it.
	 */
	public static RotationSensorService instance;

	private final float[] mRotationMatrix = new float[16]; //latest rotation matrix from rotation vector
	/**
	 * Receives the platform matrix before it is transposed into mRotationMatrix, giving the
	 * column-major layout android.opengl.Matrix uses.
	 */
	private final float[] mRotationMatrixT = new float[16]; //latest rotation matrix from rotation vector
	/**
	 * Returned when the history has nothing to offer, so callers may receive this shared array.
	 */
	private final float[] mIdentityMatrix = new float[16]; //the identity matrix to bind out of this class

	private boolean trustyEvent = true;


	private final float[] mSmoothedRotationMatrix = new float[16]; //using lowpass filter on rotation matrices

	private SensorManager mSensorManager;    // sensor manager
	private Sensor rotationVectorSensor;

	private long mLastEventTimestamp = -1;
	/**
	 * The fraction of the gap to the raw matrix that smoothing closes every mDeadlineTime seconds:
	 * with 0.95 and 0.5, 95% of a jump is absorbed after 0.5 s.
	 */
	private float mApproachFactor; //"curve softness"
	private float mDeadlineTime; //"curve sharpness"
	/**
	 * Stays false until the first event, which seeds the smoothed matrix because there is no
	 * earlier timestamp to measure a delta from.
	 */
	private boolean mSmoothedRotationMatrixInitialised;

	public final Object sensorFusionMutex = new Object();
	/**
	 * Appended in onSensorChanged in arrival order and trimmed by reset and
	 * fetchBestRotationMatrixByRetValAndTrim; access it only while holding sensorFusionMutex.
	 */
	List<SensorFusionData> sensorFusionDataHistory = new ArrayList<SensorFusionData>();


	private RotationSensorService(Activity mActivity) {
		mIdentityMatrix[0] = 1.0f;
		mIdentityMatrix[5] = 1.0f;
		mIdentityMatrix[10] = 1.0f;
		mIdentityMatrix[15] = 1.0f;

		mApproachFactor = 0.95f;
		mDeadlineTime = 0.5f;
		mLastEventTimestamp = -1;

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no such sensor.
		rotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

		Matrix.setIdentityM(mRotationMatrix, 0);
		Matrix.setIdentityM(mRotationMatrixT, 0);
		Matrix.setIdentityM(mSmoothedRotationMatrix, 0);

		//need timestamps to drive smoother filter
		mSmoothedRotationMatrixInitialised = false;

		// it will get set to false if the onAccuracyChanged found not trustworthy.
		trustyEvent = true;

	}

	public static RotationSensorService initialise(Activity mActivity) {
		Log.e(TAG, "RotationSensorService initialise");
		instance = new RotationSensorService(mActivity);
		return instance;
	}

	/**
	 * Checks run in a fixed order: the hi-fi sensor feature, then device-name matches, then the
	 * first available sensor combination in order of preference. When nothing matches, a fixed
	 * fallback name is returned rather than null.
	 */
	public static String getSensorClassName(Activity mActivity) {
		String orientationProviderImpl;

		String deviceName = DeviceName.getDeviceName();

		Log.d("Holo", "Device name: " + deviceName);
		if (mActivity.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_HIFI_SENSORS)) {
			Log.d(TAG, "FEATURE_HIFI_SENSORS, Use vanilla sensor to get best results");
			orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.RotationVectorIgnoreTimestampProvider";
		} else if (deviceName.startsWith("Galaxy Note")) {
			orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.NewOrientationSensorProvider";
		} else if (deviceName.contains("Nexus") || deviceName.contains("Pixel")) {
			orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.RotationVectorIgnoreTimestampProvider";
		} else {
			// Pick the best sensor combination
			SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			if (sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
				Log.d(TAG, "Use TYPE_GAME_ROTATION_VECTOR");
				orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.GameRotationVectorProvider";
			} else if (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
				Log.d(TAG, "Use TYPE_ROTATION_VECTOR");
				orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.RotationVectorProvider";
			} else if (sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
				Log.d(TAG, "Use Gyroscope with drift-correction");
				orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.CalibratedGyroscopeProvider";
			} else if (sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
					!= null && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
				Log.d(TAG, "Use Accelerometer and Magnetometer");
				orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.GravityCompassProvider";
			} else if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
					&& sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
				Log.d(TAG, "Use Accelerometer and Magnetometer(2)");
				orientationProviderImpl = "org.hitlabnz.sensor_fusion_demo.orientationProvider.AccelerometerCompassProvider";
			} else {
				// no usable sensor combination found
				Log.d(TAG, "Incorrect sensor configuration");
				orientationProviderImpl = "com.nosuchclass.available";
			}
		}
		return orientationProviderImpl;
	}

	/**
	 * Sets things up ready to start listening to the sensor
	 */
	public void start() {
		// Drops all but the newest history entry before listening, so stale samples are not
		// matched to new camera frames.
		reset();
		mSensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);

	}

	/**
	 * stops listening to the sensor
	 */
	public void stop() {
		mSensorManager.unregisterListener(this);

	}

	/**
	 * Keeps only the newest entry: with 5 entries, indices 0 to 3 are cleared and one remains, and
	 * lists of 0 or 1 entries are left as they are.
	 */
	public void reset() {
		synchronized (this.sensorFusionMutex) {
			int len = sensorFusionDataHistory.size();
			if (len > 1) {
				//len will include last one
				sensorFusionDataHistory.subList(0, len - 1).clear();
			}
		}
	}

	/**
	 * Returns the shared array itself, which onSensorChanged overwrites on each event.
	 */
	public float[] getRotationMatrix() {
		synchronized (mRotationMatrix) {
			return mRotationMatrix;
		}
	}

	public float[] getSmoothedRotationMatrix() {
		synchronized (mSmoothedRotationMatrix) {
			return mSmoothedRotationMatrix;
		}
	}

	/**
	 * A negative timestamp returns the newest matrix and drops every older entry. Otherwise the
	 * list is scanned from newest to oldest, stopping at the first entry at or before the
	 * timestamp. With entries at 10, 20 and 30 and a camera timestamp of 25, the scan marks 30 as
	 * after and 20 as at or before. It then averages those two matrices and leaves only the 30
	 * entry. With only one side found, that matrix is returned untrimmed, and an empty list yields
	 * the identity matrix.
	 */
	public float[] fetchBestRotationMatrixByRetValAndTrim(long cameraTimestamp) {

		if (cameraTimestamp >= 0) {
			//interpolate two matrix

			SensorFusionData prevData = null;
			SensorFusionData currData = null;
			int prevIndex = -1;
			int currIndex = -1;
			synchronized (this.sensorFusionMutex) {
				for (int i = sensorFusionDataHistory.size() - 1; i >= 0; --i) {
					SensorFusionData data = sensorFusionDataHistory.get(i);
					if (data.timestamp <= cameraTimestamp) {
						prevData = data;
						prevIndex = i;
						break;
					}
					currData = data;
					currIndex = i;
				}

				if (prevIndex >= 0 && currIndex >= 0) {
					//trim list
					prevData = sensorFusionDataHistory.get(currIndex);
					currData = sensorFusionDataHistory.get(prevIndex);
					sensorFusionDataHistory.subList(0, currIndex).clear();

					float[] p = prevData.orientation.getMatrix();
					float[] c = currData.orientation.getMatrix();
					float[] out = new float[16];
					for (int i = 0; i < 16; ++i) {
						// Element-wise midpoint, weighted equally wherever the camera timestamp
						// falls between the two samples.
						out[i] = (p[i] + c[i]) * 0.5f;
					}

					return out;
				} else if (currIndex >= 0) {
					prevData = sensorFusionDataHistory.get(currIndex);
					return prevData.orientation.getMatrix();
				} else if (prevIndex >= 0) {
					currData = sensorFusionDataHistory.get(prevIndex);
					return currData.orientation.getMatrix();
				} else {
					Log.e("SensorFusion", "No data in sensorFusionDataHistory!");
					return mIdentityMatrix;
				}
			}

		} else {
			float[] matToRet = mIdentityMatrix;
			synchronized (this.sensorFusionMutex) {
				if (sensorFusionDataHistory.size() > 0) {
					int lastIndex = sensorFusionDataHistory.size() - 1;
					matToRet = sensorFusionDataHistory.get(lastIndex).orientation.getMatrix();
					// Everything before the newest entry is cleared, so the list is left with
					// exactly one element.
					sensorFusionDataHistory.subList(0, lastIndex).clear();
				}
			}
			return matToRet;
		}
	}

	/**
	 * Clamps the approach factor to 0..1 and keeps the deadline at least 1e-5 s, so the exponent's
	 * divisor is never zero. A factor of 1 makes the smoothed matrix jump to the raw one, and 0
	 * freezes it.
	 */
	public void setSmoothingFactor(float approachFactorArg, float deadlineTimeSecondsArg) {
		mApproachFactor = Math.min(Math.max(approachFactorArg, 0.0f), 1.0f);
		mDeadlineTime = Math.max(0.00001f,
				deadlineTimeSecondsArg);    //note: ten microseconds is alotta time
	}

	/**
	 * Overwritten on every event from getOrientation, in radians, with index 0 as azimuth, 1 as
	 * pitch and 2 as roll.
	 */
	public static float pitch;
	public static float roll;
	public static float azimuth;

	@Override
	public void onSensorChanged(SensorEvent se) {

		// Get latest rotation matrix
		if (se.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
			// Get the rotation matrix

			SensorManager.getRotationMatrixFromVector(mRotationMatrixT, se.values);
			float[] orientation = new float[3];
			float[] orientation2 = SensorManager.getOrientation(mRotationMatrixT, orientation);
			pitch = orientation2[1];
			roll = orientation2[2];
			azimuth = orientation2[0];

			// Holding this lock across the transpose and the history add keeps getRotationMatrix
			// callers that lock it from seeing a half-written matrix.
			synchronized (mRotationMatrix) {

				Matrix.transposeM(mRotationMatrix, 0, mRotationMatrixT, 0);
				SensorFusionData rot = new SensorFusionData(mRotationMatrix, se.timestamp, false);
				synchronized (this.sensorFusionMutex) {
					sensorFusionDataHistory.add(rot);
				}
			}

			synchronized (mSmoothedRotationMatrix) {
				if (!mSmoothedRotationMatrixInitialised) {
					for (int i = 0; i < 16; ++i) {
						mSmoothedRotationMatrix[i] = mRotationMatrix[i];
					}
					mSmoothedRotationMatrixInitialised = true;
				} else {
					//run lowpass filter on the matrix
					doLowpassFilter(se.timestamp - mLastEventTimestamp);
				}
			}
			// Updated after filtering, so the next delta measures from this event; the first event
			// only records it.
			mLastEventTimestamp = se.timestamp;
		}
	}

	/**
	 * deltaT is in nanoseconds. For a 20 ms gap with a 0.5 s deadline the exponent is 0.04, and
	 * 0.05^0.04 ≈ 0.887, so alpha ≈ 0.113. Each such event therefore moves the smoothed matrix
	 * about 11% of the way toward the raw one.
	 */
	void doLowpassFilter(long deltaT) {
		// exponential smoothing weighted by the elapsed time (deltaT in nanoseconds)
		float base = 1.0f - mApproachFactor;
		double exponent = (double) deltaT / (mDeadlineTime * 1000.0f * 1000.0f * 1000.0f);
		float factor = (float) Math.pow(base, exponent);
		float alpha = 1.0f - factor;
		for (int i = 0; i < 16; ++i) {
			mSmoothedRotationMatrix[i] =
					(alpha * mRotationMatrix[i]) + ((1 - alpha) * mSmoothedRotationMatrix[i]);
		}
	}

	/**
	 * Updates trustyEvent and logs the new level; values the switch does not list are labelled as
	 * no contact and marked untrusted.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Log changes in sensor status and track whether events can be trusted

		String annotation = "";
		switch (accuracy) {
			case SensorManager.SENSOR_STATUS_UNRELIABLE:
				annotation = "SENSOR_STATUS_UNRELIABLE";
				trustyEvent = false;
				break;
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
				annotation = "SENSOR_STATUS_ACCURACY_LOW";
				trustyEvent = false;
				break;
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
				annotation = "SENSOR_STATUS_ACCURACY_MEDIUM";
				trustyEvent = true;
				break;
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
				annotation = "SENSOR_STATUS_ACCURACY_HIGH";
				trustyEvent = true;
				break;
			case SensorManager.SENSOR_STATUS_NO_CONTACT:
			default:
				annotation = "SENSOR_STATUS_NO_CONTACT";
				trustyEvent = false;
				break;
		}
		Log.e(TAG, sensor.getName() + " changed accuracy to:  " + annotation);

	}


}
