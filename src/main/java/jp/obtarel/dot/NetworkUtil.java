/*
 * Provides networking helpers for Dot. One builds an HTTP client with the session or persistent
 * cookies, a 60-second timeout and, in internal builds only, basic-auth credentials. Another
 * answers web view HTTP auth challenges by the same internal-build rule. The third reports whether
 * any network is connected or connecting.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.auth.AuthScope;
import org.apache.http.client.CookieStore;

public class NetworkUtil {

	public static AsyncHttpClient createAsyncHttpClientWithBasicAuth(Dot appController) {
	    DotQualityTracking.enterFunction();
		AsyncHttpClient client = new AsyncHttpClient();

		if( Dot.INTERNAL_BUILD ){
			client.setBasicAuth(
					Credentials.getUsername(),
					Credentials.getPassword(),
					new AuthScope( AuthScope.ANY_HOST , AuthScope.ANY_PORT, AuthScope.ANY_REALM ));
		}

		// The session store is set first and then replaced whenever the persistent store for those
		// two cookie names is non-null, so only one store is in effect.
		client.setCookieStore( DotLoginSession.getSessionCookieStore() );
		client.setTimeout(60000);
		CookieStore cookies = PersistentCookie.getCookieStore(new String[]{"http_session_sid", "ci_applanguage"});
		if(cookies != null) {
			client.setCookieStore(cookies);
		}

		return client;
	}

	public static void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		DotQualityTracking.enterFunction();
		if (Dot.INTERNAL_BUILD) {
			// internal builds answer with the credentials from Credentials
			handler.proceed( Credentials.getUsername(), Credentials.getPassword());
		} else {
			// Outside internal builds every HTTP auth challenge is refused.
			handler.cancel();
		}
	}

	public static boolean isNetworkConnectedOrConnecting( Dot ctx ){
	    ConnectivityManager manager = (ConnectivityManager) ctx.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
	    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	    // A missing active network counts as offline; a network that is still connecting counts as
	    // online.
	    return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
}
