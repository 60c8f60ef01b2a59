package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The game page's WebView. The page talks to the app through JavaScript (nativefn console
 * messages and callCallback), and keeps its data in DOM and local storage.
 */
public class WGFWebView extends WebView {

	public WGFWebView(Context context) {
		super(context);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		// The page is laid out for the autofit frame, so the user cannot zoom it.
		settings.setSupportZoom(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
}
