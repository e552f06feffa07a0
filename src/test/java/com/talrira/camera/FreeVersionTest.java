/*
 * Checks the free and paid screens through SponsorOffers' static state: the recorded page views,
 * the offers dialog and the paid flag. That flag decides whether a corner touch reaches a badge or
 * the camera.
 */
package com.talrira.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import sponsor.SponsorOffers;

public class FreeVersionTest extends AppTest {

	@After
	public void unpaid() {
		// SponsorOffers keeps its flag and page views in static fields, so they are reset after
		// each test to keep the tests independent.
		SponsorOffers.setPaid(false);
		SponsorOffers.mPageViews.clear();
	}

	@Test
	public void moreAppsBadgeTracksThePageViewAndOpensTheMarket() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		// The top-right badge records one moreapps page view and opens a market: link.
		touch(MotionEvent.ACTION_DOWN, mView.getWidth() - 30, 30);
		assertEquals("[moreapps]", SponsorOffers.mPageViews.toString());
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
	}

	@Test
	public void adFreeOfferShowsTheMessageAndLeavesTheAppFree() {
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		touch(MotionEvent.ACTION_DOWN, 30, 30);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
				.startsWith("Just complete one of our sponsors offers"));
		// The positive button calls SponsorOffers.showOffers, which only shows a toast, so the app
		// stays free; the top-left touch went to the dialog rather than to focus.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(mActivity.isFree());
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void paidAppHasNoBadgesAndTheIconsAtTheBottomEdge() {
		// Set before start, so the screen is built as paid.
		SponsorOffers.setPaid(true);
		start(Camera.CameraInfo.CAMERA_FACING_BACK);
		touch(MotionEvent.ACTION_DOWN, 30, 30);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		// With no badges, the icon row sits at the bottom edge, and this point lands on slot 1,
		// cycling the mode to 3.
		touch(MotionEvent.ACTION_DOWN, 20 + 58 + 24, mView.getHeight() - 24);
		assertEquals(3, mView.mOverlayMode);
	}
}
