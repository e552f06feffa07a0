/*
 * Builds the screen as the camera preview with the UserView overlay stacked on top in a
 * FrameLayout. It ties the camera, the view and the view's redraw thread to the activity's resume
 * and pause. It also holds the vision strength that CameraPreview reads for every frame, asks
 * SponsorOffers whether the app is paid, and saves photos as rotated JPEG files.
 */
package com.talrira.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

import sponsor.SponsorOffers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

	CameraPreview mPreview;
	UserView mUserView;
	/**
	 * 0.5 gives CameraPreview.palette an offset of 0.
	 */
	float mVisionStrength = 0.5f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bitmaps and sounds are loaded before the views are created, since the overlay draws and
		// plays them.
		Resources.load(this);
		SoundManager.load(this, R.raw.shutter, R.raw.beep);
		mPreview = new CameraPreview(this);
		mUserView = new UserView(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(mPreview);
		layout.addView(mUserView);
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPreview.openCamera();
		mUserView.onResume();
		// A new thread is made on each resume, since a Thread that has ended cannot be started
		// again.
		mUserView.mThread = new ViewThread(mUserView);
		mUserView.mThread.start();
	}

	@Override
	protected void onPause() {
		// Redraws stop before the camera is released, the reverse of the order in onResume.
		mUserView.mThread.stopRunning();
		mUserView.onPause();
		mPreview.releaseCamera();
		super.onPause();
	}

	CameraPreview getCameraPreview() {
		return mPreview;
	}

	void setVisionStrength(float strength) {
		mVisionStrength = strength;
	}

	boolean isFree() {
		return !SponsorOffers.isPaid();
	}

	void askUpgradeToFull(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("Show offers", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SponsorOffers.showOffers(MainActivity.this);
					}
				}).setNegativeButton("No thanks", null).show();
	}

	/**
	 * Turns the picture upright by the given angle and writes it as a JPEG into the photo folder.
	 */
	void save(Bitmap bitmap, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		File photoDir = new File(Environment.getExternalStorageDirectory().toString()
				+ "/ThermalVisionCamera/");
		photoDir.mkdirs();
		try {
			// createTempFile adds a unique part to the name, so each save makes a new file,
			// written at JPEG quality 90.
			FileOutputStream out = new FileOutputStream(File.createTempFile("IMG_", ".jpg",
					photoDir));
			upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure, onPreviewFrameSave is skipped.
			return;
		}
		mUserView.onPreviewFrameSave();
	}

	/**
	 * Saves the current processed frame, turned as the view shows it, then allows the next shot.
	 */
	void shootPhoto() {
		// The angle is the camera rotation minus the device orientation. A back camera at 90 held
		// upright gives 90, so a 640x480 frame is saved as 480x640.
		if (mUserView.mProcessedImg != null)
			save(mUserView.mProcessedImg, mPreview.getCameraRotation()
					- mUserView.mDeviceOrientation);
		// Set even when no frame has arrived yet.
		mUserView.mPhotoShot = true;
	}
}
