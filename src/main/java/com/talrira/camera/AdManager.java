package com.talrira.camera;

import sponsor.SponsorOffers;

/**
 * Hands the app's page views to the sponsor offer service.
 */
public class AdManager {

	static void trackPageView(String page) {
		SponsorOffers.trackPageView(page);
	}
}
