/*
 * Draws the latest processed camera frame, scaled and rotated to fill the screen, and paints an
 * overlay on top: an autofocus box, a zoom slider on the left, a vision-strength ("Offset") slider
 * on the right, a bottom row of icons, and in free mode the more-apps and ad-free buttons. onTouch
 * hit-tests against the same geometry formulas that onDraw uses for layout, so the two must change
 * together. imageProcessed stores the frame and the scale factors that doDraw applies. onDraw
 * measures wall-clock time between frames to animate fades. An accelerometer listener, registered
 * in onResume and removed in onPause, tracks device tilt so saved images can be rotated.
 */
package com.talrira.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import de.madvertise.android.sdk.R;

import java.io.File;

public class UserView extends View implements View.OnTouchListener, SensorEventListener,
		Camera.AutoFocusCallback {

	/**
	 * mState takes these values; restartPhotoShoot sets STATE_TAKEPHOTO, and onDraw only tells
	 * that state apart from all the others when easing mShootPhotoState.
	 */
	static final int STATE_TAKEPHOTO = 0;
	static final int STATE_SHOWTARGETS = 1;
	static final int STATE_SHAKEPHONE = 2;
	static final int STATE_CUMSPRAY = 3;
	static final int STATE_SHOWRESULT = 4;
	/**
	 * Wall-clock seconds of the previous onDraw; zero means no frame has been drawn yet, so the
	 * first frame's dt is forced to 0. Being static, it is shared by every instance.
	 */
	static double mLastFrameTime = 0;
	Bitmap mTakenPhoto = null;
	Bitmap mProcessedImg = null;
	MainActivity mActivity;
	ViewThread mThread = null;
	Canvas mPhotoCanvas = null;
	float mMusicVolume = 0;
	int mMaxTasks = 1;
	float mCumReloadState = 0;
	float mTargetZoom = 0;
	int mState = STATE_TAKEPHOTO;
	float mStateTime = 0;
	float mShootPhotoState = 1;
	float mTimeSinceLastFap = 0;
	float mTimeSinceLastAh = 0;
	float mTimeSinceAutoFocus = 0;
	boolean mAutoFocusResult = false;
	/**
	 * Set by imageProcessed to the uniform cover scale; one of them is negated to mirror the front
	 * camera.
	 */
	float mImageScaleX = 1;
	float mImageScaleY = 1;
	boolean mSwitchOverlay = false;
	float mOverlayTimer = 0;
	float mZoomTimer = 0;
	boolean mZoomReleased = true;
	float mOffsetTimer = 0;
	boolean mOffsetReleased = true;
	float mPhotoTakenTime = 0;

	private boolean mFlashEnabled = false;
	private boolean mPhotosAvailable = false;

	float mLastSensorValues[] = new float[3];
	boolean mInitialSensorValuesSet = false;
	boolean mSensorRegistered = false;

	boolean mShootPhotos = false;
	boolean mPhotoShot = true;

	boolean mImgIconFlashPressed = false;
	boolean mImgIconFocusPressed = false;

	boolean mUIUpdateDrawn = true;
	/**
	 * Time of the last completed onDraw; onTouch only posts an invalidate when more than 150 ms
	 * have passed, which throttles redraws while a slider is dragged.
	 */
	long mMillisLastDraw = 0;

	/**
	 * Cycles 0..3 on each preset tap; the initial value 2 matches the "Blue/red/yellow" label.
	 */
	int mOverlayMode = 2;

	/**
	 * Degrees derived from the accelerometer: 0, 90 or -90. It is negated when passed to save.
	 */
	int mDeviceOrientation = 0;

	DisplayMetrics mMetrics = new DisplayMetrics();

	Toast mToast = null;

	private boolean mRegistered = false;

	int mAskFullCounter = 0;

	boolean mFartingEnabled = false;
	float mFartTimer = 0;
	int mLastFartSound = -1;

	/**
	 * Paints and rects are reused on every frame instead of being allocated inside onDraw;
	 * mSrcRect and mDestRect are shared by onDraw and drawNonScaledBitmap, which works because the
	 * draws run one after another.
	 */
	Paint mOnDrawPaint = new Paint();
	Paint mZoomPaint = new Paint();
	Rect mSrcRect = new Rect();
	Rect mDestRect = new Rect();

	Paint mDrawNonScaledPaint = new Paint();
	Paint mOnDoDrawPaint = new Paint();

	/**
	 * Keeps a single Toast: the first call creates it with centered gravity, and later calls
	 * change the text and duration of that same instance and show it again.
	 */
	public void showToast(String text, int length) {
		if (mToast != null) {
			mToast.setText(text);
			mToast.setDuration(length);
			mToast.show();
		} else {
			mToast = Toast.makeText(mActivity, text, length);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		}
	}

	/**
	 * mActivity must be set before restartPhotoShoot and before the metrics lookup; mMetrics
	 * supplies the scaled icon sizes and densityDpi that onTouch and onDraw use for layout.
	 */
	UserView(MainActivity context) {
		super(context);
		mActivity = context;
		verifyImagesExist();
		setOnTouchListener(this);
		restartPhotoShoot();

		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	}

	/**
	 * File.listFiles returns null when the folder is missing, so the resulting exception is caught
	 * and mPhotosAvailable stays false; an empty folder also leaves it false.
	 */
	void verifyImagesExist() {
		mPhotosAvailable = false;
		try {
			File photoDir = new File(Environment
					.getExternalStorageDirectory().toString()
					+ "/ThermalVisionCamera/");
			if (photoDir.listFiles().length > 0)
				mPhotosAvailable = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * Puts the view back into the photo-taking state with cleared timers and stops the music.
	 */
	void restartPhotoShoot() {
		if (mTakenPhoto != null)
			mTakenPhoto.recycle();
		mStateTime = 0;
		mShootPhotoState = 1;
		mState = STATE_TAKEPHOTO;
		mTimeSinceLastFap = 0;
		mTimeSinceLastAh = 0;
		SoundManager.stopMusic();
	}

	void registerSensors() {
		// The mRegistered guard keeps repeated onResume calls from adding the listener twice;
		// unregisterSensors clears it so the next resume registers again.
		if (!mRegistered) {
			mRegistered = true;
			SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	void unregisterSensors() {
		if (mRegistered) {
			SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
			mRegistered = false;
		}
	}

	/**
	 * Handles touches in three stages: slider drags on DOWN/MOVE, button hits on any press, and on
	 * UP clearing the "held" flags so the slider labels start fading.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		boolean pressedIcon = false;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			mZoomReleased = true;
			mOffsetReleased = true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mActivity.getCameraPreview().isZoomSupported()) {
				int y0 = 110;
				int y1 = getHeight()
						- Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50
						- 6 * mMetrics.densityDpi / 17;

				if (event.getX() < 70 && event.getY() > 100
						&& event.getY() < y1 + 10) {
					// Maps touch y linearly onto 1..0 between y0 and y1 and clamps it. For
					// example, with y0=110 and y1=610, a touch at y=360 gives 1-(250/500)=0.5; a
					// touch above 110 clamps to 1 and one below y1 gives 0.
					float zoom = 1.0f
							- Math.min(Math.max(((int) event.getY() - y0)
									/ (float) (y1 - y0), 0f), 1f);
					mTargetZoom = zoom;
					// Passes false while dragging and true on the initial press.
					if (event.getAction() == MotionEvent.ACTION_MOVE)					
						mActivity.getCameraPreview().setZoom(mTargetZoom, false);
					else
						mActivity.getCameraPreview().setZoom(mTargetZoom, true);
					pressedIcon = true;
					if (System.currentTimeMillis() - mMillisLastDraw > 150)
						postInvalidate();
					// Holding the timer at 1 with mZoomReleased false keeps the zoom label fully
					// opaque until ACTION_UP; after that, onDraw lowers it by dt.
					mZoomTimer = 1;
					mZoomReleased = false;
				}				
			}

			int x = getWidth() - 30;
			int y0 = 110;
			int y1 = getHeight()
					- Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50
					- 6 * mMetrics.densityDpi / 17;

			if (event.getX() > x - 40 && event.getY() > 100
					&& event.getY() < y1 + 10) {
				// Uses the same y-to-value mapping as the zoom slider, applied to the right-edge
				// strip (x > width-70), and sets the vision strength.
				float strength = 1.0f
						- Math.min(Math.max(((int) event.getY() - y0)
								/ (float) (y1 - y0), 0f), 1f);
				mActivity.setVisionStrength(strength);
				pressedIcon = true;
				if (System.currentTimeMillis() - mMillisLastDraw > 150)
					postInvalidate();
				mOffsetTimer = 1;
				mOffsetReleased = false;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// On a multi-touch press the second pointer's position is used, so a tap made while
			// another finger is down still hits the buttons.
			if (event.getPointerCount() > 1) {
				x = (int) event.getX(1);
				y = (int) event.getY(1);
			}

			if (mActivity.isFree()) {
				if (x > getWidth() - Resources.mImgMoreApps.getWidth() - 20
						&& y < Resources.mImgMoreApps.getHeight() + 20) {
					AdManager.trackPageView("moreapps");
					Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setData(Uri.parse("market://search?q=pub:Talrira"));				
					mActivity.startActivity( intent );
					pressedIcon = true;
				}

				if (mActivity.isFree() && event.getX() < Resources.mImgAdFree.getWidth() + 20
						&& event.getY() < Resources.mImgAdFree.getHeight() + 20) {
					mActivity.askUpgradeToFull("Just complete one of our sponsors offers to convert the app to an ad-free version. It's completely FREE!");
					// Returns at once, so an ad-free tap skips the bottom-row checks and
					// autofocus.
					return true;
				}
			}

			// The bottom row's top edge is lifted by 6*densityDpi/17 in free mode (for example 84
			// px at 240 dpi, because of integer division). Each hit box is the scaled icon padded
			// by 10 px on every side, and x0 advances by dx only for icons that onDraw actually
			// draws, in the same order.
			int y0 = getHeight()
					- Resources.mImgIconGallery.getScaledHeight(mMetrics) - 6
					* mMetrics.densityDpi / 17;
			int x0 = 20;
			int dx = Resources.mImgIconGallery.getScaledWidth(mMetrics) + 10;
			if (!mActivity.isFree()) {
				y0 = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics);
			}
			if (mPhotosAvailable
					&& x > x0 - 10
					&& y > y0 - 10
					&& x < x0 + 10 + Resources.mImgIconGallery.getScaledWidth(mMetrics)
					&& y < y0 + 10
							+ Resources.mImgIconGallery.getScaledHeight(mMetrics)) {
				// Rechecks the folder before launching because the files may have been removed
				// since the flag was set; the viewer opens the first entry that listFiles returns.
				verifyImagesExist();
				if (!mPhotosAvailable)
					return false;

				// Gallery
				File photoDir = new File(Environment
						.getExternalStorageDirectory().toString()
						+ "/ThermalVisionCamera/");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://"
						+ photoDir.listFiles()[0].getAbsolutePath()),
						"image/*");
				mActivity.startActivity(intent);
				pressedIcon = true;
			}

			x0 += dx;

			if (mActivity.getCameraPreview().isFlashSupported()) {
				if (x > x0 - 10 && y > y0 - 10
						&& x < x0 + 10 + Resources.mImgIconGallery.getScaledWidth(mMetrics)
						&& y < y0 + 10
								+ Resources.mImgIconGallery.getScaledHeight(mMetrics)) {
					// Toggles between "torch" and "off"; the local flag flips only when
					// setFlashMode reports success, so the icon stays in step with the camera.
					if (mActivity.getCameraPreview().setFlashMode(mFlashEnabled ? "off" : "torch")) {
						mFlashEnabled = !mFlashEnabled;
					} else {
						Toast.makeText(mActivity, "Error: Unable to control flash", Toast.LENGTH_SHORT)
								.show();
					}
					pressedIcon = true;
				}
				x0 += dx;
			}

			if (mActivity.getCameraPreview().getNbCameras() > 1) {
				if (!mSwitchOverlay && x > x0 - 10 && y > y0 - 10
						&& x < x0 + 10 + Resources.mImgIconGallery.getScaledWidth(mMetrics)
						&& y < y0 + 10
								+ Resources.mImgIconGallery.getScaledHeight(mMetrics)) {
					if (mActivity.getCameraPreview().switchCamera()) {
						showToast("Camera switched", Toast.LENGTH_SHORT);
					} else {
						showToast("Unable to switch camera, device has only one camera.", Toast.LENGTH_SHORT);
					}
					pressedIcon = true;
				}
				x0 += dx;
			}

			if (!mSwitchOverlay && x > x0 - 10 && y > y0 - 10
					&& x < x0 + 10 + Resources.mImgIconGallery.getScaledWidth(mMetrics)
					&& y < y0 + 10
							+ Resources.mImgIconGallery.getScaledHeight(mMetrics)) {
				// Cycles 0→1→2→3→0 and shows the matching label.
				mOverlayMode++;
				if (mOverlayMode > 3)
					mOverlayMode = 0;
				switch (mOverlayMode) {
				case 0:
					showToast("Full range", Toast.LENGTH_SHORT);
					break;
				case 1:
					showToast("Inversed full range", Toast.LENGTH_SHORT);
					break;
				case 2:
					showToast("Blue/red/yellow", Toast.LENGTH_SHORT);
					break;
				case 3:
					showToast("Inversed blue/red/yellow", Toast.LENGTH_SHORT);
					break;
				}
				pressedIcon = true;
			}

			x0 = getWidth() - 10 - dx;

			if (x > x0 - 10 && y > y0 - 10
					&& x < x0 + 10 + Resources.mImgIconGallery.getScaledWidth(mMetrics)
					&& y < y0 + 10
							+ Resources.mImgIconGallery.getScaledHeight(mMetrics)) {

				// Renders only the processed frame (doDraw with filtering, no overlay icons) into
				// an offscreen bitmap of the view's size. The bitmap is recycled right after save
				// returns, so save must be finished with it by then.
				Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				doDraw(c, true);
				mActivity.save(bitmap, -mDeviceOrientation);
				bitmap.recycle();
				Toast.makeText(mActivity, "Image saved", Toast.LENGTH_SHORT)
						.show();

				pressedIcon = true;
			}
			// A tap outside any control triggers autofocus
			if (!pressedIcon)
				mActivity.getCameraPreview().autoFocus(this);

			// Consuming the press lets this view receive the MOVE and UP events that follow.
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			mImgIconFocusPressed = false;
			mImgIconFlashPressed = false;
		}

		return false;
	}

	public void onPause() {
		unregisterSensors();
	}

	public void onResume() {
		registerSensors();
	}

	/**
	 * Adds diff/50 to the volume and caps it at 1; a diff of 25 adds 0.5. There is no lower bound,
	 * so negative diffs keep lowering it.
	 */
	public void reportAverageDiff(final int diff) {
		mMusicVolume = Math.min(mMusicVolume + diff / 50.0f, 1);
	}

	@Override
	public void onDraw(Canvas canvas) {

		// dt is in seconds. mStateTime advances by at most 0.1 s per frame so a stall does not
		// jump it forward, and mShootPhotoState moves at 4 per second, taking 0.25 s to go from 0
		// to 1.
		double currentTime = System.currentTimeMillis() / 1000.0;
		double dt = currentTime - mLastFrameTime;
		if (mLastFrameTime == 0)
			dt = 0;
		mLastFrameTime = currentTime;
		mStateTime += Math.min(dt, 0.1f);

		if (mState == STATE_TAKEPHOTO)
			mShootPhotoState = (float) Math.min(mShootPhotoState + dt * 4, 1);
		else
			mShootPhotoState = (float) Math.max(mShootPhotoState - dt * 4, 0);

		if (mShootPhotos && mPhotoShot) {
			// mPhotoShot is cleared before shootPhoto is called, so only one request is issued
			// until it is set true again.
			mPhotoShot = false;
			mActivity.shootPhoto();
		}

		doDraw(canvas, false);

		// The focus box is grey at half alpha while focusing; afterwards it is green or red by
		// result and fades over 0.5 s as mTimeSinceAutoFocus falls from 1 by 2*dt.
		if (mTimeSinceAutoFocus > 0
				|| mActivity.getCameraPreview().isAutoFocusInProgress()) {
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			if (!mAutoFocusResult)
				paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setAlpha((int) Math.max(255 * mTimeSinceAutoFocus, 0));

			if (mActivity.getCameraPreview().isAutoFocusInProgress()) {
				paint.setColor(Color.GRAY);
				paint.setAlpha(128);
			} else {
				mTimeSinceAutoFocus -= 2 * dt;
			}

			int cx = getWidth() / 2;
			int cy = getHeight() / 2;
			canvas.drawRect(new Rect(cx - 30, cy - 30, cx + 30, cy + 30), paint);
		}

		mOnDrawPaint.setAlpha(255);
		// Dims the gallery icon when no saved photos were found.
		if (!mPhotosAvailable)
			mOnDrawPaint.setAlpha(128);

		int x0 = 10;
		int y1 = canvas.getHeight()
				- Resources.mImgIconGallery.getScaledHeight(mMetrics) - 6
				* mMetrics.densityDpi / 17;
		int dx = Resources.mImgIconGallery.getScaledWidth(mMetrics) + 10;

		if (mActivity.getCameraPreview().isZoomSupported()) {
			mZoomPaint.setStrokeWidth(3 * mMetrics.scaledDensity);
			mZoomPaint.setAlpha(192);

			int x = 30;
			int y0 = 110;
			int y1b = canvas.getHeight()
					- Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50
					- 6 * mMetrics.densityDpi / 17;

			// Inverse of onTouch's mapping: zoom level 1 puts the knob at y0 (top) and 0 puts it
			// at y1b (bottom).
			int pos = (int) (y0 + (y1b - y0)
					* (1.0f - mActivity.getCameraPreview().getZoomLevel()));

			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(64);
			mSrcRect.set(15, 105, 45, y1b + 5);
			canvas.drawRect(mSrcRect, mZoomPaint);

			mZoomPaint.setColor(Color.BLACK);
			mZoomPaint.setAlpha(192);
			canvas.drawLine(x, y0, x, y1b, mZoomPaint);
			canvas.drawLine(20, y0, 40, y0, mZoomPaint);
			canvas.drawLine(20, y1b, 40, y1b, mZoomPaint);

			mSrcRect.set(22, pos - 3, 38, pos + 3);
			canvas.drawRect(mSrcRect, mZoomPaint);
			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(192);
			canvas.drawLine(24, pos, 36, pos, mZoomPaint);

			drawNonScaledBitmap(canvas, Resources.mImgIconZoomIn,
					15, 70);
			drawNonScaledBitmap(canvas, Resources.mImgIconZoomOut,
					15, y1b + 8);

			// The label's alpha follows mZoomTimer, so it fades out over about 1 s once the finger
			// is lifted.
			if (mZoomTimer > 0) {
				mZoomPaint.setFilterBitmap(true);
				mZoomPaint.setAntiAlias(true);
				mZoomPaint.setColor(Color.BLACK);
				mZoomPaint.setAlpha((int) (128 * mZoomTimer));
				mSrcRect.set(70, pos - 15, 70 + 100, pos + 15);
				canvas.drawRect(mSrcRect, mZoomPaint);
				mZoomPaint.setColor(Color.WHITE);
				mZoomPaint.setAlpha((int) (255 * mZoomTimer));
				mZoomPaint.setTextSize(18);
				mZoomPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(
						"Zoom "
								+ (int) (mActivity.getCameraPreview().getZoomLevel() * 100)
								+ "%", 70 + 50, pos + 6, mZoomPaint);

				if (mZoomReleased)
					mZoomTimer -= dt;
				mZoomPaint.setFilterBitmap(false);
				mZoomPaint.setAntiAlias(false);
			}
		}

		mZoomPaint.setStrokeWidth(3 * mMetrics.scaledDensity);
		mZoomPaint.setAlpha(192);

		{
			int x = canvas.getWidth() - 30;
			int y0 = 110;
			int y1b = canvas.getHeight()
					- Resources.mImgIconGallery.getScaledHeight(mMetrics) - 50
					- 6 * mMetrics.densityDpi / 17;

			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(64);
			mSrcRect.set(x - 15, 105, x + 15, y1b + 5);
			canvas.drawRect(mSrcRect, mZoomPaint);

			mZoomPaint.setColor(Color.BLACK);
			mZoomPaint.setAlpha(192);
			canvas.drawLine(x, y0, x, y1b, mZoomPaint);
			canvas.drawLine(x - 10, y0, x + 10, y0, mZoomPaint);
			canvas.drawLine(x - 10, y1b, x + 10, y1b, mZoomPaint);

			// Places the strength knob with the same inverse mapping, using the activity's current
			// vision strength.
			int pos = (int) (y0 + (y1b - y0) * (1.0f - mActivity.mVisionStrength));
			mSrcRect.set(x - 8, pos - 3, x + 8, pos + 3);
			canvas.drawRect(mSrcRect, mZoomPaint);
			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(192);
			canvas.drawLine(x - 6, pos, x + 6, pos, mZoomPaint);

			drawNonScaledBitmap(canvas, Resources.mImgIconTempMore,
					x - 15, 70);
			drawNonScaledBitmap(canvas, Resources.mImgIconTempLess,
					x - 15, y1b + 8);

			if (mOffsetTimer > 0) {
				mZoomPaint.setFilterBitmap(true);
				mZoomPaint.setAntiAlias(true);
				mZoomPaint.setColor(Color.BLACK);
				mZoomPaint.setAlpha((int) (128 * mOffsetTimer));
				mSrcRect.set(x - 40, pos - 15, x - 40 - 100, pos + 15);
				canvas.drawRect(mSrcRect, mZoomPaint);
				mZoomPaint.setColor(Color.WHITE);
				mZoomPaint.setAlpha((int) (255 * mOffsetTimer));
				mZoomPaint.setTextSize(18);
				mZoomPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("Offset "
						+ (int) (mActivity.mVisionStrength * 100), x - 40
						- 50, pos + 6, mZoomPaint);

				if (mOffsetReleased)
					mOffsetTimer -= dt;
				mZoomPaint.setFilterBitmap(false);
				mZoomPaint.setAntiAlias(false);
			}
		}

		// The bottom icons sit 10 px higher in the paid version than the touch hit area computed
		// in onTouch.
		int y0 = y1;
		if (!mActivity.isFree()) {
			y0 = getHeight() - Resources.mImgIconGallery.getScaledHeight(mMetrics) - 10;
		} 
		canvas.drawBitmap(Resources.mImgIconGallery, x0, y0, mOnDrawPaint);

		x0 += dx;
		mOnDrawPaint.setAlpha(255);

		if (mActivity.getCameraPreview().isFlashSupported()) {
			if (mFlashEnabled) {
				canvas.drawBitmap(Resources.mImgIconFlashOn, x0, y0,
						mOnDrawPaint);
			} else {
				canvas.drawBitmap(Resources.mImgIconFlashOff, x0, y0,
						mOnDrawPaint);
			}
			x0 += dx;
		} else {
			// Clearing the flag when flash is unsupported (for example after switching cameras)
			// keeps a stale "on" state from carrying over.
			mFlashEnabled = false;
		}

		if (mActivity.getCameraPreview().getNbCameras() > 1) {
			canvas.drawBitmap(Resources.mImgIconSwitchCamera, x0, y0,
					mOnDrawPaint);
			x0 += dx;
		}

		canvas.drawBitmap(Resources.mImgIconTempPreset, x0, y0, mOnDrawPaint);

		x0 = canvas.getWidth() - 10 - dx;
		canvas.drawBitmap(Resources.mImgIconSave, x0, y0, mOnDrawPaint);

		if (mActivity.isFree()) {
			mSrcRect.set(0, 0, Resources.mImgMoreApps.getWidth(), Resources.mImgMoreApps.getHeight());
			mDestRect.set(canvas.getWidth() - 10
					- Resources.mImgMoreApps.getWidth(), 10, canvas.getWidth() - 10,
					Resources.mImgMoreApps.getHeight() + 10);
			canvas.drawBitmap(Resources.mImgMoreApps, mSrcRect, mDestRect, mOnDrawPaint);

			mSrcRect.set(0, 0, Resources.mImgAdFree.getWidth(), Resources.mImgAdFree.getHeight());
			mDestRect.set(10, 10, Resources.mImgAdFree.getWidth() + 10,
					Resources.mImgAdFree.getHeight() + 10);
			canvas.drawBitmap(Resources.mImgAdFree, mSrcRect, mDestRect, mOnDrawPaint);
		}

		super.onDraw(canvas);

		// Records the draw time that onTouch's 150 ms redraw throttle compares against.
		mUIUpdateDrawn = true;
		mMillisLastDraw = System.currentTimeMillis();
	}

	/**
	 * Uses explicit source and destination rects of equal size, so the icon covers exactly its
	 * pixel width and height with its top-left at (x,y).
	 */
	private void drawNonScaledBitmap(Canvas canv, Bitmap bitmap, int x, int y) {
		mSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mDestRect.set(x, y, bitmap.getWidth() + x,
				bitmap.getHeight() + y);
		canv.drawBitmap(bitmap, mSrcRect, mDestRect, mDrawNonScaledPaint);
	}
	
	Matrix mDoDrawMatrix = new Matrix();
	/**
	 * The matrix steps must stay in this order: move the bitmap's center to the origin, scale,
	 * rotate by the camera rotation, then move it to the canvas center, so that scaling and
	 * rotation happen about the image center. Before the first frame arrives, the canvas is filled
	 * black.
	 */
	private void doDraw(Canvas canvas, boolean applyFilter) {
		if (mProcessedImg != null) {

			if (applyFilter) {
				mOnDoDrawPaint.setFilterBitmap(true);
				mOnDoDrawPaint.setAntiAlias(true);
			} else {
				mOnDoDrawPaint.setFilterBitmap(false);
				mOnDoDrawPaint.setAntiAlias(false);
			}

			mDoDrawMatrix.setTranslate(-(float) mProcessedImg.getWidth() / 2,
					-(float) mProcessedImg.getHeight() / 2);
			mDoDrawMatrix.postScale(mImageScaleX, mImageScaleY);
			mDoDrawMatrix.postRotate(mActivity.getCameraPreview().getCameraRotation());
			mDoDrawMatrix.postTranslate(canvas.getWidth() / 2.0f,
					canvas.getHeight() / 2.0f);
			canvas.drawBitmap(mProcessedImg, mDoDrawMatrix, mOnDoDrawPaint);
		} else {
			canvas.drawARGB(255, 0, 0, 0);
		}
	}

	/**
	 * Computes a cover scale. For 90/270 rotation the bitmap's axes swap on screen, so width is
	 * compared against height. For example, a 480x800 view with a 640x480 frame at 90° gives 1 and
	 * 1.25; both become 1.25, so the frame fills 600x800 and overflows the width. For the front
	 * camera, the axis that ends up horizontal is negated to mirror it.
	 */
	public void imageProcessed(Bitmap bitmap) {
		if (mActivity.getCameraPreview().getCameraRotation() == 90
				|| mActivity.getCameraPreview().getCameraRotation() == 270) {
			mImageScaleX = (float) getWidth() / bitmap.getHeight();
			mImageScaleY = (float) getHeight() / bitmap.getWidth();
		} else {
			mImageScaleX = (float) getWidth() / bitmap.getWidth();
			mImageScaleY = (float) getHeight() / bitmap.getHeight();
		}
		if (mImageScaleX > mImageScaleY)
			mImageScaleY = mImageScaleX;
		else if (mImageScaleX < mImageScaleY)
			mImageScaleX = mImageScaleY;

		if (mActivity.getCameraPreview().isFrontCamera()) {
			if (mActivity.getCameraPreview().getCameraRotation() == 90
					|| mActivity.getCameraPreview().getCameraRotation() == 270)
				mImageScaleY = -1 * mImageScaleY;
			else
				mImageScaleX = -1 * mImageScaleX;
		}

		// Stored last, after the scale factors have been set for it.
		mProcessedImg = bitmap;
	}

	public void onPreviewFrameSave() {
		SoundManager.playSound(R.raw.shutter, 1, 1);

		// A capture marks photos as available, which enables and undims the gallery icon without
		// rescanning the folder.
		mPhotosAvailable = true;
		mPhotoTakenTime = 1;
	}

	public void onSensorChanged(SensorEvent sensorEvent) {
		// Unreliable readings are dropped. values[0] is acceleration along the device x axis in
		// m/s², so gravity above 4.5 m/s² on that axis (e.g. about 9.8 with the device on its
		// side) selects ±90, and anything in between counts as upright.
		if (sensorEvent.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
			return;

		switch (sensorEvent.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			if (sensorEvent.values[0] > 4.5f)
				mDeviceOrientation = 90;
			else if (sensorEvent.values[0] < -4.5f)
				mDeviceOrientation = -90;
			else
				mDeviceOrientation = 0;
			break;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		SoundManager.playSound(R.raw.beep, 1, 0.2f);
		mTimeSinceAutoFocus = 1;
		mAutoFocusResult = success;
	}
}
