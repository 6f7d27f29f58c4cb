/*
 * Stand-in for the ad service's banner view (the ad network is not rebuilt here). It is a plain
 * grey strip of the requested size that records the requests made to it and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private final AdSize size;
	private final String adUnitId;
	private AdRequest request;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		this.adUnitId = adUnitId;
		setBackgroundColor(0xFF808080);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}

	/**
	 * Loads an ad for the request: here it only keeps the request.
	 */
	public void loadAd(AdRequest request) {
		this.request = request;
	}

	/**
	 * Destroys the banner: the request is dropped.
	 */
	public void destroy() {
		request = null;
	}

	/**
	 * Only this stub has this getter, so tests can read the last request; the library's AdView has
	 * none.
	 */
	public AdRequest getRequest() {
		return request;
	}
}
