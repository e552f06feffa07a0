package com.talrira.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts MainActivity in the host with an accelerometer and the cameras given by their facing
 * (back ones turned 90 degrees, front ones 270), as the app runs on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<MainActivity> mController;
	MainActivity mActivity;
	UserView mView;

	void start(int... facings) {
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			info.orientation = 90 + 180 * facings[id];
			ShadowCamera.addCameraInfo(id, info);
		}
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		mView = mActivity.mUserView;
	}

	SensorManager sensorManager() {
		return (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
	}

	Camera camera() {
		return mActivity.getCameraPreview().mCamera;
	}

	/** Gives the open camera these parameters, then pauses and resumes the app to reopen it. */
	void reopen(Camera.Parameters params) {
		camera().setParameters(params);
		mController.pause().resume();
	}

	void touch(int action, float x, float y) {
		mView.onTouch(mView, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Taps the icon in this slot of the bottom row; slot -1 is the save icon at the right. */
	void tapIcon(int slot) {
		int size = Resources.mImgIconGallery.getScaledWidth(mView.mMetrics);
		int x = slot < 0 ? mView.getWidth() - 20 - size : 20 + slot * (size + 10);
		int y = mView.getHeight() - size - 6 * mView.mMetrics.densityDpi / 17;
		touch(MotionEvent.ACTION_DOWN, x + size / 2, y + size / 2);
	}

	/** A grey ramp frame, dark at the first pixel and bright at the last. */
	void frame() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		byte[] data = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < size.width * size.height; i++)
			data[i] = (byte) (i * 256L / (size.width * size.height));
		shadowOf(camera()).invokePreviewCallback(data);
	}

	int pixel(int x, int y) {
		return mView.mProcessedImg.getPixel(x, y);
	}
}
