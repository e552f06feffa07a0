/*
 * Decodes each overlay bitmap from the app's drawables into a static field, in load, which
 * MainActivity.onCreate calls before it creates UserView. The fields stay null until load runs,
 * and calling load again replaces them with newly decoded bitmaps.
 */
package com.talrira.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The bitmaps that UserView draws, decoded once when the activity starts.
 */
public class Resources {

	static Bitmap mImgIconGallery;
	static Bitmap mImgMoreApps;
	static Bitmap mImgAdFree;
	static Bitmap mImgIconZoomIn;
	static Bitmap mImgIconZoomOut;
	static Bitmap mImgIconTempMore;
	static Bitmap mImgIconTempLess;
	static Bitmap mImgIconFlashOn;
	static Bitmap mImgIconFlashOff;
	static Bitmap mImgIconSwitchCamera;
	static Bitmap mImgIconTempPreset;
	static Bitmap mImgIconSave;

	static void load(Context context) {
		mImgIconGallery = decode(context, R.drawable.gallery);
		mImgMoreApps = decode(context, R.drawable.more_apps);
		mImgAdFree = decode(context, R.drawable.ad_free);
		mImgIconZoomIn = decode(context, R.drawable.zoom_in);
		mImgIconZoomOut = decode(context, R.drawable.zoom_out);
		mImgIconTempMore = decode(context, R.drawable.temp_more);
		mImgIconTempLess = decode(context, R.drawable.temp_less);
		mImgIconFlashOn = decode(context, R.drawable.flash_on);
		mImgIconFlashOff = decode(context, R.drawable.flash_off);
		mImgIconSwitchCamera = decode(context, R.drawable.switch_camera);
		mImgIconTempPreset = decode(context, R.drawable.temp_preset);
		mImgIconSave = decode(context, R.drawable.save);
	}

	/**
	 * BitmapFactory.decodeResource returns null when a resource cannot be decoded, so a field can
	 * still be null after load.
	 */
	private static Bitmap decode(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}
}
