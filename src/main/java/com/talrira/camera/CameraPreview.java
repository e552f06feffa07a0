/*
 * Runs one android.hardware.Camera at a time and turns each of its preview frames into a
 * false-colour bitmap for the activity's UserView. openCamera and releaseCamera bracket the
 * camera's life, and MainActivity calls them on resume and pause. The SurfaceHolder callbacks
 * track whether a surface exists, so the preview display gets attached whichever comes first, the
 * camera or the surface. onPreviewFrame builds a 256-entry palette from the view's overlay mode
 * and the activity's vision strength, then maps every luminance byte through it. The zoom, flash,
 * switch and focus methods act on the open camera, so openCamera must have run first.
 */
package com.talrira.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera's preview surface. Each preview frame becomes the false-colour heat image that
 * UserView draws.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	// Colour stops from cold to hot: full range (a rainbow) and blue/red/yellow.
	static final int[] FULL_RANGE = { 0xff000080, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00,
			0xffff0000 };
	static final int[] BLUE_RED_YELLOW = { 0xff000080, 0xffff0000, 0xffffff00 };

	MainActivity mActivity;
	Camera mCamera = null;
	int mCameraId = 0;
	Camera.CameraInfo mInfo = new Camera.CameraInfo();
	int mPreviewWidth;
	int mPreviewHeight;
	/**
	 * Fraction 0..1 of the camera's maximum zoom, not the camera's own zoom step.
	 */
	float mZoomLevel = 0;
	boolean mZoomSupported = false;
	boolean mFlashSupported = false;
	boolean mAutoFocusInProgress = false;
	boolean mSurfaceReady = false;

	CameraPreview(MainActivity context) {
		super(context);
		mActivity = context;
		getHolder().addCallback(this);
		// Needed for a camera preview on old Android versions; later versions ignore it.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	void openCamera() {
		mCamera = Camera.open(mCameraId);
		Camera.getCameraInfo(mCameraId, mInfo);
		Camera.Parameters params = mCamera.getParameters();
		mPreviewWidth = params.getPreviewSize().width;
		mPreviewHeight = params.getPreviewSize().height;
		mZoomSupported = params.isZoomSupported();
		// For example, zoom step 15 of a maximum of 30 reads as 0.5.
		mZoomLevel = mZoomSupported ? (float) params.getZoom() / params.getMaxZoom() : 0;
		List<String> flashModes = params.getSupportedFlashModes();
		mFlashSupported = flashModes != null && flashModes.contains("torch");
		// Cleared here so a focus request made on a camera opened earlier does not leave the flag
		// set.
		mAutoFocusInProgress = false;
		mCamera.setPreviewCallback(this);
		// If the surface does not exist yet, surfaceCreated attaches it later, so either order
		// ends with the display set.
		if (mSurfaceReady)
			setPreviewDisplay(getHolder());
		mCamera.startPreview();
	}

	void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed before stopping so no frame reaches onPreviewFrame for a
			// released camera; the null check lets this run twice, as onPause and switchCamera
			// may.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCamera != null)
			setPreviewDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	/**
	 * The luminance plane of the NV21 frame stands for heat. The offset shifts it by up to half the
	 * range either way before the palette of the overlay mode picks the colour.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The palette is rebuilt on every frame, so a new mode or strength shows from the next
		// frame on.
		int[] palette = palette(mActivity.mUserView.mOverlayMode, mActivity.mVisionStrength);
		int[] pixels = new int[mPreviewWidth * mPreviewHeight];
		// Only the first width*height bytes, the NV21 Y plane, are read; the & 0xff turns the
		// signed byte into an index 0..255.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = palette[data[i] & 0xff];
		mActivity.mUserView.imageProcessed(Bitmap.createBitmap(pixels, mPreviewWidth,
				mPreviewHeight, Bitmap.Config.ARGB_8888));
	}

	/**
	 * The colour of each luminance 0..255. Modes 1 and 3 reverse the palette of modes 0 and 2.
	 */
	static int[] palette(int mode, float strength) {
		int[] stops = mode < 2 ? FULL_RANGE : BLUE_RED_YELLOW;
		// Strength 0.5 gives offset 0, strength 1 gives round(127.5) = 128 and strength 0 gives
		// round(-127.5) = -127. So at full strength a luminance of 0 is coloured like mid-range
		// 128.
		int offset = Math.round((strength - 0.5f) * 255);
		int[] palette = new int[256];
		for (int y = 0; y < 256; y++) {
			int heat = Math.min(Math.max(y + offset, 0), 255);
			// Inversion comes after the offset and the clamp.
			if (mode % 2 == 1)
				heat = 255 - heat;
			// pos runs 0..stops.length-1, and i is capped one below the last stop, so heat 255
			// mixes the last two stops with fraction 1 and gives the last stop exactly. With six
			// stops, heat 153 gives pos 3.0, i 3 and fraction 0, which is pure green.
			float pos = heat * (stops.length - 1) / 255f;
			int i = Math.min((int) pos, stops.length - 2);
			palette[y] = mix(stops[i], stops[i + 1], pos - i);
		}
		return palette;
	}

	private static int mix(int from, int to, float f) {
		int color = 0xff000000;
		// Shifts 0, 8 and 16 cover blue, green and red, while alpha stays opaque. Each channel is
		// interpolated and rounded, so mixing red into yellow at fraction 1/255 gives green 1.
		for (int shift = 0; shift < 24; shift += 8) {
			int a = (from >> shift) & 0xff;
			int b = (to >> shift) & 0xff;
			color |= Math.round(a + (b - a) * f) << shift;
		}
		return color;
	}

	boolean isZoomSupported() {
		return mZoomSupported;
	}

	/**
	 * Sets the zoom to level 0..1 of the camera's maximum, smoothly where asked and supported.
	 */
	void setZoom(float level, boolean smooth) {
		mZoomLevel = level;
		Camera.Parameters params = mCamera.getParameters();
		// For example, level 0.5 with a maximum of 30 asks for step 15.
		int zoom = Math.round(level * params.getMaxZoom());
		if (smooth && params.isSmoothZoomSupported()) {
			mCamera.startSmoothZoom(zoom);
		} else {
			// A running smooth zoom is stopped first so it does not carry on after the step is set
			// directly.
			if (params.isSmoothZoomSupported())
				mCamera.stopSmoothZoom();
			params.setZoom(zoom);
			mCamera.setParameters(params);
		}
	}

	float getZoomLevel() {
		return mZoomLevel;
	}

	boolean isFlashSupported() {
		return mFlashSupported;
	}

	/**
	 * Returns whether the camera took the flash mode.
	 */
	boolean setFlashMode(String mode) {
		Camera.Parameters params = mCamera.getParameters();
		// An unsupported mode is refused before the parameters are changed; a RuntimeException
		// from setParameters also counts as refused, and the previous mode stays.
		if (!params.getSupportedFlashModes().contains(mode))
			return false;
		params.setFlashMode(mode);
		try {
			mCamera.setParameters(params);
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	int getNbCameras() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * Opens the next camera and keeps the preview running.
	 */
	boolean switchCamera() {
		if (getNbCameras() < 2)
			return false;
		releaseCamera();
		// With two cameras the id alternates 0, 1, 0. The current camera is released before the
		// next one is opened.
		mCameraId = (mCameraId + 1) % getNbCameras();
		openCamera();
		return true;
	}

	void autoFocus(final Camera.AutoFocusCallback callback) {
		mAutoFocusInProgress = true;
		// The wrapper clears the in-progress flag before passing the result on, so the caller
		// already sees it cleared.
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				mAutoFocusInProgress = false;
				callback.onAutoFocus(success, camera);
			}
		});
	}

	boolean isAutoFocusInProgress() {
		return mAutoFocusInProgress;
	}

	int getCameraRotation() {
		// mInfo is filled by openCamera, so this and isFrontCamera describe the camera opened
		// last.
		return mInfo.orientation;
	}

	boolean isFrontCamera() {
		return mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}
}
