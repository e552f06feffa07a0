/*
 * Checks photo saving, the gallery button and accelerometer tilt on a started MainActivity,
 * reading the written files back from the ThermalVisionCamera folder under external storage.
 * Native graphics mode makes bitmaps really compress to and decode from JPEG data. That lets size
 * read each file's dimensions and type without decoding its pixels. tilt sends one accelerometer
 * event with gravity along z and the given x, at an accuracy the view may ignore.
 */
package com.talrira.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import de.madvertise.android.sdk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest extends AppTest {

	/**
	 * listFiles returns null while the folder does not exist yet.
	 */
	File[] photos() {
		return new File(Environment.getExternalStorageDirectory(), "ThermalVisionCamera")
				.listFiles();
	}

	BitmapFactory.Options size(File photo) throws Exception {
		byte[] data = Files.readAllBytes(photo.toPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds and the MIME type are read; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return options;
	}

	void tilt(float x, int accuracy) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, 0, 9.8f }).setAccuracy(accuracy).build());
	}

	@Test
	public void saveWritesAnUprightJpegEachTime() throws Exception {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		frame();
		tapIcon(-1);
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.shutter));
		// An x of 9 changes the device orientation, so the second save is turned by another
		// quarter turn and its sides swap.
		tilt(9, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		tapIcon(-1);
		File[] photos = photos();
		// Each save makes a new file because MainActivity.save names files through createTempFile.
		assertEquals(2, photos.length);
		assertEquals("image/jpeg", size(photos[0]).outMimeType);
		// One as the view shows it, one turned by the tilt.
		Set<String> sizes = new HashSet<String>();
		for (File photo : photos)
			sizes.add(size(photo).outWidth + "x" + size(photo).outHeight);
		assertEquals(new HashSet<String>(Arrays.asList("320x470", "470x320")), sizes);
	}

	@Test
	public void galleryOpensTheFirstPhotoOnlyWhenThereIsOne() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		tapIcon(0);
		// With no photo saved yet, the gallery starts nothing.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		tapIcon(-1);
		tapIcon(0);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals(photos()[0].getPath(), intent.getData().getPath());
	}

	@Test
	public void tiltFollowsTheAccelerometerWhileResumed() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		// An x of 5 or -5 sets 90 or -90, an unreliable reading is ignored, and an x of 4 sets 0
		// again.
		tilt(5, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(90, mView.mDeviceOrientation);
		tilt(-5, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(-90, mView.mDeviceOrientation);
		tilt(9, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(-90, mView.mDeviceOrientation);
		tilt(4, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(0, mView.mDeviceOrientation);
		mController.pause();
		// Pausing unregisters the view from the sensor manager.
		assertFalse(shadowOf(sensorManager()).hasListener(mView));
	}

	@Test
	public void shootPhotoSavesTheProcessedFrameOnce() throws Exception {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		frame();
		// With this flag set, drawing takes one photo: the 640x480 frame is turned by 90 (back
		// camera at 90 minus upright 0), giving 480x640.
		mView.mShootPhotos = true;
		mView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(mView.mPhotoShot);
		assertEquals(1, photos().length);
		assertEquals(480, size(photos()[0]).outWidth);
		assertEquals(640, size(photos()[0]).outHeight);
	}
}
