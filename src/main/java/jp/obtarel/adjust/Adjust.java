/*
 * Wraps the Adjust SDK in static calls tied to activity lifecycle events. onCreate builds the
 * config only once, guarded by a static flag, then reports a resume and sends any deep link that
 * setDeepLinkData stored earlier. onResume, onPause and appWillOpenUrl do nothing until that first
 * onCreate has run. A stored link is sent at most once and then cleared.
 */
package jp.obtarel.adjust;

import android.app.Activity;
import android.net.Uri;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.ralnevan.android.sphybrid.utils.Log;

public class Adjust {
	private static final String TAG = "Adjust";

	// Adjust parameters
	private static final String APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
	private static final String ENVIRONMENT = "production";
	private static final String DEEP_LINK_SCHEME_NAME = "ffrkww";

	/**
	 * Set by the first onCreate and never reset, so later onCreate calls are ignored.
	 */
	private static boolean isInitialized = false;
	/**
	 * Held until appWillOpenUrl sends it; a later setDeepLinkData replaces a link not yet sent.
	 */
	private static Uri deepLinkData = null;

	public static void setDeepLinkData(Uri data) {
		// Null is ignored, so this never clears a pending link.
		if (data == null)
			return;
		com.ralnevan.android.sphybrid.utils.Log.d(TAG,"Adjust Set DeepLinkData:"+data.toString());
		deepLinkData = data;
	}

	public static void onCreate(final Activity activity) {
		if (!isInitialized) {
			Log.d(TAG, "Adjust onCreate");
			AdjustConfig config = new AdjustConfig(activity,
					APP_TOKEN, ENVIRONMENT);
			config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
				@Override
				public boolean launchReceivedDeeplink(Uri deeplink) {
					if (deeplink == null) {
						return false;
					}
					Log.d(TAG, "Adjust setOnDeeplinkResponseListener:"+deeplink.toString());
					deeplink.getScheme().startsWith(DEEP_LINK_SCHEME_NAME);
					// Returning false tells the SDK not to open the received deep link itself.
					return false;
				}
			});
			com.adjust.sdk.Adjust.onCreate(config);
			isInitialized = true;
			// Runs only after the flag is set, since both calls check it.
			onResume(activity);
			appWillOpenUrl();
		}
	}

	public static void onResume(Activity activity) {
		if (isInitialized) {
			Log.d(TAG, "Adjust onResume");
			com.adjust.sdk.Adjust.onResume();
		}
	}

	public static void onPause(Activity activity) {
		if (isInitialized) {
			Log.d(TAG, "Adjust onPause");
			com.adjust.sdk.Adjust.onPause();
		}
	}

	public static void appWillOpenUrl() {
		if (isInitialized && deepLinkData != null) {
			Log.d(TAG, "Adjust Send appWillOpenUrl:"+deepLinkData.toString());
			com.adjust.sdk.Adjust.appWillOpenUrl(deepLinkData);
			deepLinkData = null;
		}
	}

	public static void trackPurchaseEvent(String eventToken, double revenue, String currency) {
		Log.d(TAG, "Adjust trackEvent of purchase");
		AdjustEvent event = new AdjustEvent(eventToken);
		// Revenue is attached with its currency code before the event is sent.
		event.setRevenue(revenue, currency);
		com.adjust.sdk.Adjust.trackEvent(event);
	}

	public static void trackEvent(String eventToken) {
		Log.d(TAG, "Adjust trackEvent");
		AdjustEvent event = new AdjustEvent(eventToken);
		com.adjust.sdk.Adjust.trackEvent(event);
	}
}
