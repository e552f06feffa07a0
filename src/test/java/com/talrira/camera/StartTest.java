/*
 * Follows a started MainActivity from start to pause: the overlay and the preview share the
 * FrameLayout, the camera previews and the redraw thread runs. On pause, the camera is released
 * and the thread ends.
 */
package com.talrira.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class StartTest extends AppTest {

	@Test
	public void showsTheOverlayOverThePreviewingCameraUntilPaused() throws Exception {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		assertTrue(mView.isShown());
		assertSame(mActivity.getCameraPreview().getParent(), mView.getParent());
		Camera camera = camera();
		assertTrue(shadowOf(camera).isPreviewing());
		// The host creates the preview surface after the camera opened.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mActivity.getCameraPreview())
				.getFakeSurfaceHolder();
		// Calling surfaceCreated after the camera has opened attaches the holder as the preview
		// display, the case openCamera cannot cover alone.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		ViewThread thread = mView.mThread;
		assertTrue(thread.isAlive());
		// Every bitmap the overlay draws is there.
		mView.draw(new Canvas(Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
				Bitmap.Config.ARGB_8888)));

		mController.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera());
		// stopRunning interrupts the thread's sleep, so it ends well within the second.
		thread.join(1000);
		assertFalse(thread.isAlive());
	}
}
