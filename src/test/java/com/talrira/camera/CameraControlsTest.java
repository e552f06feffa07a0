/*
 * Drives the camera controls of a started MainActivity through touches and tapped icons, then
 * checks the camera parameters, the toasts and the processed frame built from AppTest's grey ramp.
 * Each test first calls start with the cameras it needs, and uses reopen when the camera must be
 * opened with other parameters. The last test calls CameraPreview.palette directly, with no
 * activity.
 */
package com.talrira.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;

import de.madvertise.android.sdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CameraControlsTest extends AppTest {

	/**
	 * Colour stops of CameraPreview, used to check the ends and middle of the palettes.
	 */
	static final int DARK_BLUE = 0xff000080;
	static final int RED = 0xffff0000;
	static final int YELLOW = 0xffffff00;

	@Test
	public void frameBecomesTheBlueRedYellowHeatImage() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		frame();
		// The image takes the host camera's preview size; the ramp's first byte, 0, maps to dark
		// blue and its last byte, 255, to yellow.
		assertEquals(640, mView.mProcessedImg.getWidth());
		assertEquals(480, mView.mProcessedImg.getHeight());
		assertEquals(DARK_BLUE, pixel(0, 0));
		assertEquals(YELLOW, pixel(639, 479));
	}

	@Test
	public void paletteButtonCyclesTheModeForTheNextFrame() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		// Here slot 1 changes the overlay mode; since mode 3 inverts, the next frame's darkest
		// pixel turns yellow, the hot end.
		tapIcon(1);
		assertEquals(3, mView.mOverlayMode);
		assertEquals("Inversed blue/red/yellow", ShadowToast.getTextOfLatestToast());
		frame();
		assertEquals(YELLOW, pixel(0, 0));
		tapIcon(1);
		assertEquals(0, mView.mOverlayMode);
	}

	@Test
	public void offsetSliderMakesTheNextFrameHotter() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		// A touch near the top right sets strength 1 and so offset 128, and luminance 0 takes the
		// mid-range colour: red plus green 1, which the mask removes.
		touch(MotionEvent.ACTION_DOWN, mView.getWidth() - 30, 110);
		assertEquals(1f, mActivity.mVisionStrength, 0);
		frame();
		assertEquals(RED, pixel(0, 0) & 0xffff00ff);
	}

	@Test
	public void zoomSliderSetsTheCameraZoom() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		assertFalse(mActivity.getCameraPreview().isZoomSupported());
		Camera.Parameters params = camera().getParameters();
		// The host camera reports no zoom until these parameters are set and the camera is
		// reopened, because openCamera reads zoom support.
		params.set("zoom-supported", "true");
		params.set("max-zoom", "30");
		reopen(params);
		int top = 110, bottom = mView.getHeight() - 48 - 50 - 6 * mView.mMetrics.densityDpi / 17;
		// Halfway along the slider gives level 0.5 and step round(0.5*30) = 15; the slider's top
		// gives level 1 and step 30.
		touch(MotionEvent.ACTION_DOWN, 30, (top + bottom) / 2);
		assertEquals(0.5f, mActivity.getCameraPreview().getZoomLevel(), 0.01f);
		assertEquals(15, camera().getParameters().getZoom());
		touch(MotionEvent.ACTION_MOVE, 30, top);
		assertEquals(30, camera().getParameters().getZoom());
		assertEquals(1f, mActivity.getCameraPreview().getZoomLevel(), 0);
	}

	@Test
	public void flashButtonTurnsTheTorchOnAndKeepsItWhenTheCameraRefuses() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		Camera.Parameters params = camera().getParameters();
		// Only torch is supported, so the second tap's request for another mode is refused, and
		// torch stays on alongside the error toast.
		shadowOf(params).setSupportedFlashModes("torch");
		reopen(params);
		tapIcon(1);
		assertEquals("torch", camera().getParameters().getFlashMode());
		tapIcon(1);
		assertEquals("Error: Unable to control flash", ShadowToast.getTextOfLatestToast());
		assertEquals("torch", camera().getParameters().getFlashMode());
	}

	@Test
	public void switchButtonOpensTheFrontCameraAndKeepsPreviewing() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		Camera back = camera();
		assertFalse(mActivity.getCameraPreview().isFrontCamera());
		assertEquals(90, mActivity.getCameraPreview().getCameraRotation());
		// Camera 0 is released, and camera 1, the front one at 270 degrees, is opened and
		// previews.
		tapIcon(1);
		assertEquals("Camera switched", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertTrue(mActivity.getCameraPreview().isFrontCamera());
		assertEquals(270, mActivity.getCameraPreview().getCameraRotation());
		frame();
		// The front camera's frame is drawn with a negative vertical scale.
		assertTrue(mView.mImageScaleY < 0);
	}

	@Test
	public void tapFocusesUntilTheCameraAnswers() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		// A tap in the middle asks for focus, and the flag stays set until the callback runs; the
		// callback then gives the view the result and a one-second timer, and plays the beep.
		touch(MotionEvent.ACTION_DOWN, mView.getWidth() / 2, mView.getHeight() / 2);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		assertTrue(mActivity.getCameraPreview().isAutoFocusInProgress());
		shadowOf(camera()).invokeAutoFocusCallback(false, camera());
		assertFalse(mActivity.getCameraPreview().isAutoFocusInProgress());
		assertFalse(mView.mAutoFocusResult);
		assertEquals(1f, mView.mTimeSinceAutoFocus, 0);
		assertTrue(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.beep));
	}

	@Test
	public void palettesRunFromColdToHotAndTheOffsetShiftsThem() {
		int[] full = CameraPreview.palette(0, 0.5f);
		assertEquals(DARK_BLUE, full[0]);
		assertEquals(RED, full[255]);
		// With six stops, 153*5/255 = 3.0 lands exactly on the fourth stop, green.
		assertEquals(0xff00ff00, full[153]);
		int[] inversedFull = CameraPreview.palette(1, 0.5f);
		assertEquals(RED, inversedFull[0]);
		assertEquals(DARK_BLUE, inversedFull[255]);
		int[] blueRedYellow = CameraPreview.palette(2, 0.5f);
		assertEquals(DARK_BLUE, blueRedYellow[0]);
		// 128*2/255 is just over 1, so red picks up green 1, which the mask hides.
		assertEquals(RED, blueRedYellow[128] & 0xffff00ff);
		assertEquals(YELLOW, blueRedYellow[255]);
		int[] inversed = CameraPreview.palette(3, 0.5f);
		assertEquals(YELLOW, inversed[0]);
		assertEquals(DARK_BLUE, inversed[255]);
		// A higher offset is hotter, clamped at the palette's ends.
		assertEquals(blueRedYellow[128], CameraPreview.palette(2, 1f)[0]);
		assertEquals(YELLOW, CameraPreview.palette(2, 1f)[200]);
		assertEquals(blueRedYellow[128], CameraPreview.palette(2, 0f)[255]);
		assertEquals(DARK_BLUE, CameraPreview.palette(2, 0f)[100]);
		// In mode 3 the shift comes before the inversion: 100+128 = 228, inverted to 27, which
		// differs from heat 100.
		assertNotEquals(blueRedYellow[100], CameraPreview.palette(3, 1f)[100]);
	}
}
