package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps the game server cookies of the WebView CookieManager persistent and shares
 * them with the HTTP client.<br/>
 */
public class PersistentCookie {

    /**
     * Must be assigned before any save or load call, because every file and SharedPreferences
     * access goes through it.
     */
    public static Context context;
	/**
	 * There is one client for the whole process, so getCookieStore and getSessionId add to the
	 * same store and cookies pile up across calls.
	 */
	public static DefaultHttpClient httpClient = new DefaultHttpClient();

	/**
	 * Both stores get the same set: only cookies on the game server URL whose name starts with
	 * "persistent_".
	 */
	public static void saveCookies() {
        saveCookiesToFile();
        saveCookiesToSharedPreferences();
    }

    /**
     * Keys are only put, never removed, so a cookie that has since left the CookieManager keeps
     * its last stored value here.
     */
    private static void saveCookiesToSharedPreferences() {
        SharedPreferences.Editor editor = context.getSharedPreferences("cookies", Context.MODE_PRIVATE).edit();

        for (Cookie c : cookiesInOurDomain()) {
            if (c.key.startsWith("persistent_")) {
                editor.putString(c.key, c.value);
            }
        }

        editor.commit();
    }

    private static void saveCookiesToFile() {
        JSONObject json = new JSONObject();

        for (Cookie c : cookiesInOurDomain()) {
        	if(Log.isShowDebugLog()){
        		if (c.key.contains("http_session_sid")) { //$NON-NLS-1$
        			Log.i("PersistentCookie", "http_session_sid: " + c.value); //$NON-NLS-1$ //$NON-NLS-2$
        		}
        	}
            if (c.key.startsWith("persistent_")) {
                try {
                    json.put(c.key, c.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // MODE_PRIVATE replaces the whole file, so unlike the SharedPreferences copy it holds
            // only the current cookies. An empty set writes "{}".
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput("cookies.json", Context.MODE_PRIVATE), "UTF-8");
            out.write(json.toString());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is loaded first so that, for a name held in both, the SharedPreferences value is
     * set last and wins.
     */
    public static void loadCookies()
    {
        loadCookiesFromFile();
        loadCookiesFromSharedPreferences();
    }

    private static void loadCookiesFromSharedPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        // Every stored value must be a String, or the cast fails.
        for (Map.Entry<String,?> entry : prefs.getAll().entrySet()) {
            setCookie(entry.getKey(), (String)entry.getValue());
        }
    }

    private static void loadCookiesFromFile() {
        // "\A" matches only at the start of input, so the single token is the whole file. An
        // empty file has no token and nothing is loaded. Closing the scanner closes the file.
        try (Scanner s = new java.util.Scanner(context.openFileInput("cookies.json"), "UTF-8").useDelimiter("\\A")) {

            if (!s.hasNext()) return;

            Object parsed = new JSONTokener(s.next()).nextValue();
            // Content that is not a JSON object is ignored, and a missing file is not an error.
            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject)parsed;
                final Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    setCookie(key, value);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the exact name. Returns null when the cookie is absent and "" for a cookie stored
     * without a value.
     */
    public static String getValueInOurDomain(String keyName) {
        for (Cookie c : cookiesInOurDomain()) {
        	if(Log.isShowDebugLog()){
        		if (c.key.contains("http_session_sid")) { //$NON-NLS-1$
        			Log.i("PersistentCookie", "http_session_sid: " + c.value); //$NON-NLS-1$ //$NON-NLS-2$
        		}
        	}
            if (c.key.equals(keyName))
                return c.value;
        }

        // key not found
        return null;
    }

	/**
     * This will delete all of the cookies from the CookieManager
     */
    public static void deleteCookies() {
    	// Clears every WebView cookie, not only the game server's. The file and SharedPreferences
    	// copies stay, so loadCookies can bring back the persistent_ ones.
    	CookieManager.getInstance().removeAllCookie();
    }

    public static class Cookie {
        public String key;
        public String value;
    }

    /**
     * getCookie gives only "name=value" pairs, so "a=1; b" yields (a, "1") and (b, ""). No cookies
     * yields an empty list. Only the text before a second "=" is kept as the value, so "t=x=y"
     * yields (t, "x").
     */
    public static Collection<Cookie> cookiesInOurDomain() {
        String url = AppConfig.getApiProtocol() + "://" + AppConfig.getGameServer(); //$NON-NLS-1$

        ArrayList<Cookie> nameValues = new ArrayList<Cookie>();

        String cookiesString = CookieManager.getInstance().getCookie(url);
        if (cookiesString != null) {
            String[] cookies = cookiesString.split(";"); //$NON-NLS-1$
            for (String c : cookies) {
                String[] cookieParts = c.trim().split("="); //$NON-NLS-1$
                Cookie ourCookie = new Cookie();
                ourCookie.key = cookieParts[0];
                ourCookie.value = ""; //$NON-NLS-1$
                if (1 < cookieParts.length)
                    ourCookie.value = cookieParts[1];
                nameValues.add(ourCookie);
            }
        }

        return nameValues;
    }

	/**
     * This will set cookie name and value in our CookieManager instance so
     * it is automatically managed by WebView <br/>
     * @param cookieName
     * @param cookieValue
     */
    public static void setCookie(String cookieName, String cookieValue) {
        String url = AppConfig.getApiProtocol() + "://" + AppConfig.getGameServer(); //$NON-NLS-1$
        //Secure cookie for https
        String cookieSecure = "";
        if(!AppConfig.getApiProtocol().equals("http")){
            cookieSecure = " Secure;";
        }
        // Secure is added for any protocol other than exactly "http". For name "persistent_a" and
        // value "1" over https this gives "persistent_a=1; path=/; Secure;".
        String cookieKeyValue = String.format(Locale.US, "%s=%s; path=/;%s", cookieName.trim(), cookieValue.trim(), cookieSecure); //$NON-NLS-1$ //$NON-NLS-2$
        Log.i("Set Cookie", url+", "+ cookieKeyValue); //$NON-NLS-1$ //$NON-NLS-2$
        CookieManager.getInstance().setCookie(url, cookieKeyValue);
    }

	/**
	 * This will copy the named cookies from the Webview CookieManager to the http client and
	 * return its Cookie store
	 * <br/>
	 * @param cookiesName
	 * @return CookieStore
	 */
    public static CookieStore getCookieStore(String[] cookiesName){
    	String url = AppConfig.getApiProtocol() + "://" + AppConfig.getGameServer(); //$NON-NLS-1$

    	String cookieString = CookieManager.getInstance().getCookie(url);
    	if (cookieString == null) {
    		return null;
    	}
    	String[] splitedSingleCookie = cookieString.split(";"); //$NON-NLS-1$
        BasicClientCookie clientCookie = null;
        CookieStore cookieStore = null;

    	// A requested name matches by substring anywhere in a "name=value" piece, and only the
    	// first match per name is copied. Returns null when the WebView has no cookies or nothing
    	// matched.
    	for(String cookie: cookiesName){
    		for(String singleCookie: splitedSingleCookie){
        		if(singleCookie.contains(cookie)){
        			String[] cookieParts = singleCookie.trim().split("="); //$NON-NLS-1$
                    clientCookie = new BasicClientCookie(cookieParts[0].trim(), (cookieParts.length > 1)?cookieParts[1].trim():""); //$NON-NLS-1$
                    clientCookie.setDomain(AppConfig.getGameServerDomain());
                    clientCookie.setPath("/"); //$NON-NLS-1$

                    cookieStore = httpClient.getCookieStore();
                    cookieStore.addCookie(clientCookie);
                    break;
        		}
        	}
    	}
        return cookieStore;
    }

	/**
     * It will get Cookie from Webview CookeManager and sync with httpClient and also return the
     * CookieStore with the sid(http_session_sid) set. <br/>
     * @return CookieStore
     */
    public static CookieStore getSessionId(){
    	String url = AppConfig.getApiProtocol() + "://" + AppConfig.getGameServer(); //$NON-NLS-1$
    	String cookieString = CookieManager.getInstance().getCookie(url);
    	if (cookieString == null) {
    		return null;
    	}
    	String[] splitedSingleCookie = cookieString.split(";"); //$NON-NLS-1$
        CookieStore cookieStore = null;

    	// Only the first piece containing "http_session_sid" is copied. Returns null when none
    	// matches.
    	for(String singleCookie: splitedSingleCookie){
    		if(singleCookie.contains("http_session_sid")){
    			if(Log.isShowDebugLog()){
    				Log.i("PersistentCookie", singleCookie);
    			}
    			String[] cookieParts = singleCookie.trim().split("="); //$NON-NLS-1$
    			BasicClientCookie clientCookie = new BasicClientCookie(cookieParts[0].trim(), (cookieParts.length > 1)?cookieParts[1].trim():"");
                clientCookie.setDomain(AppConfig.getGameServerDomain());
                clientCookie.setPath("/"); //$NON-NLS-1$
                cookieStore = httpClient.getCookieStore();
                cookieStore.addCookie(clientCookie);
                break;
    		}
    	}
    	return cookieStore;
    }

    /**
     * @return CookieStore
     */
    public static CookieStore getHttpClientCookiesStore() {
        return httpClient.getCookieStore();
    }

	/**
     * This method will copy the cookies of the cookieStore to the Webview CookieManager
     * and sync it. <br/>
     * @param cookieStore
     * @param hostServerDomain
     */
    public static void syncCookiesWithWebview(CookieStore cookieStore, String hostServerDomain){
	    	// Every cookie goes to the game server URL whatever its own domain.
	    	// CookieSyncManager.createInstance must have run first or getInstance throws.
	    	List lst = cookieStore.getCookies();
	        if(!(lst.isEmpty())){
	        	for(int i =0; i<lst.size(); i++){
	            	org.apache.http.cookie.Cookie cookie  = (org.apache.http.cookie.Cookie)lst.get(i);
	            	setCookie(cookie.getName().trim(), cookie.getValue().trim());

	            	CookieSyncManager.getInstance().sync();
	            }
	        }
    }
}
