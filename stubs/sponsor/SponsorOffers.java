/*
 * Stand-in for the outside sponsor offer / page-view service, which is not had here. It records
 * the page views it is given, shows no real offers and credits nothing: the app stays unpaid.
 * Only a test's own call to setPaid may make it answer paid.
 */
package sponsor;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SponsorOffers {

	public static final List<String> mPageViews = new ArrayList<String>();
	private static boolean mPaid = false;

	public static void trackPageView(String page) {
		mPageViews.add(page);
	}

	public static void showOffers(Context context) {
		Toast.makeText(context, "No offers available", Toast.LENGTH_SHORT).show();
	}

	public static boolean isPaid() {
		return mPaid;
	}

	public static void setPaid(boolean paid) {
		mPaid = paid;
	}
}
