/*
 * Reads app settings from Android string and array resources, looked up by name at run time, into
 * static fields, and builds server URLs, CDN endpoints and consumer keys from them. init must run
 * first: it fills the config map, the boot mode table, the excluded API levels and the key arrays,
 * and clears the chosen boot mode. setBootMode then picks one mode by name, and the URL, protocol,
 * CDN, sandbox and consumer-key getters all read that chosen mode, so both calls must happen in
 * that order. Optional string keys that have no resource stay absent from the map, and their
 * Boolean getters then give false.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    /**
     * Keys of the config map; init requires the first seven resources and reads the last five only
     * when a matching string resource exists.
     */
    public enum ConfigKey {
        AUTHORIZE_API_PATH,
        SESSION_API_PATH,
        START_PAGE_PATH,
        API_ENDPOINT,
        COOKIENAME_OF_TUTORIAL_END,
        CLIENT_CONTENT_DIRECTORY_PATH,
        SERVER_STATIC_CONTENT_URL,
        LOGIN_DIALOG_CANCELABLE,
        START_LOGIN_FROM_CLIENT,
        TWITTER_CALLBACK_URL,
        HARDWARE_ACCELERATED,
        ENABLE_DIALOG_FOR_DOT_DEV_SERVER_AUTHENTICATION
    };
    /**
     * Replaced by init, and null until the first init call, so every getter that reads it needs
     * init to have run.
     */
    private static Map<ConfigKey, String> sConfigMap;
	public static String[] screenUrls;
    /**
     * Each key array comes from a resource array; the getters use element 0 as the consumer key
     * and element 1 as the secret, so each array needs at least two entries.
     */
    private static String[] sandboxSecretKey;
    private static String[] productSecretKey;
	private static String[] twitterSecretKey;

	/**
	 * Stays null when the resource array is absent, which useHardwareAccelerated treats as no
	 * excluded levels.
	 */
	private static int[] hardwareAccelerationExcludedAPILevel;

    /**
     * One server setup built from parallel resource arrays; isSandbox and isHttps are derived from
     * the mode name, not read from a resource.
     */
    public static class BootMode {
        public String name;
        public String server;
        public String cdnRoot;
        public boolean isSandbox;
        public boolean isHttps;
    }

    /**
     * Every mode in resource order; bootMode below is the one picked by setBootMode, or null
     * before that call and after each init.
     */
    private static BootMode[] bootModes;
    private static BootMode bootMode;

    private AppConfig() {
    }

    public static void init(Activity activity) {
        try {
            Resources resources = activity.getResources();
            String packageName = activity.getPackageName();
            sConfigMap = new HashMap<ConfigKey, String>();
            int identifier;

            // Required keys: getIdentifier returns 0 for an unknown name, and getString(0) throws
            // Resources.NotFoundException, which skips the rest of init and lands in the catch
            // below.
            identifier = resources.getIdentifier("authorizeAPIPath", "string", packageName);
            sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, resources.getString(identifier));

            identifier = resources.getIdentifier("sessionAPIPath", "string", packageName);
            sConfigMap.put(ConfigKey.SESSION_API_PATH, resources.getString(identifier));

            identifier = resources.getIdentifier("startPagePath", "string", packageName);
            sConfigMap.put(ConfigKey.START_PAGE_PATH, resources.getString(identifier));

            identifier = resources.getIdentifier("apiEndpoint", "string", packageName);
            sConfigMap.put(ConfigKey.API_ENDPOINT, resources.getString(identifier));

            identifier = resources.getIdentifier("cookieNameOfTutorialEnd", "string", packageName);
            sConfigMap.put(ConfigKey.COOKIENAME_OF_TUTORIAL_END, resources.getString(identifier));

            identifier = resources.getIdentifier("clientContentDirectoryPath", "string", packageName);
            sConfigMap.put(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH, resources.getString(identifier));

            identifier = resources.getIdentifier("serverStaticContentUrl", "string", packageName);
            sConfigMap.put(ConfigKey.SERVER_STATIC_CONTENT_URL, resources.getString(identifier));

            // Optional keys: a zero identifier means no such resource, so the key is left out of
            // the map instead of failing init.
            identifier = resources.getIdentifier("loginDialogCancelable", "string", packageName);
            if (identifier != 0) {
                sConfigMap.put(ConfigKey.LOGIN_DIALOG_CANCELABLE, resources.getString(identifier));
            }

            identifier = resources.getIdentifier("startLoginFromClient", "string", packageName);
            if (identifier != 0) {
                sConfigMap.put(ConfigKey.START_LOGIN_FROM_CLIENT, resources.getString(identifier));
            }

			identifier = resources.getIdentifier("twitterCallbackURL", "string", packageName);
			if (identifier != 0) {
				sConfigMap.put(ConfigKey.TWITTER_CALLBACK_URL, resources.getString(identifier));
			}

			identifier = resources.getIdentifier("hardwareAccelerated", "string", packageName);
			if (identifier != 0) {
				sConfigMap.put(ConfigKey.HARDWARE_ACCELERATED, resources.getString(identifier));
			}

			identifier = resources.getIdentifier("enableDialogForDotDevServerAuthentication", "string", packageName);
			if (identifier != 0) {
				sConfigMap.put(ConfigKey.ENABLE_DIALOG_FOR_DOT_DEV_SERVER_AUTHENTICATION, resources.getString(identifier));
			}

            // Init boot modes.
            String[] modes = resources.getStringArray(resources.getIdentifier("bootModes", "array", packageName));
            // servers is read by the same index as modes, so it needs at least as many entries as
            // modes.
            String[] servers = resources.getStringArray(resources.getIdentifier("bootModeGameServers", "array", packageName));

			// The CDN root array is optional; when it is absent an empty array stands in, so every
			// mode ends up with an empty cdnRoot.
			identifier = resources.getIdentifier("bootModeCDNRoot", "array", packageName);
			String[] cdnRoots = (identifier == 0)
					? new String[] {}
					: resources.getStringArray(identifier);

            bootModes = new BootMode[modes.length];

            for (int i = 0; i < modes.length; i++) {
                BootMode mode = new BootMode();
                mode.name = modes[i];
                mode.server = servers[i];
				// Modes past the end of cdnRoots get an empty string, which getCdnEndpoint reads
				// as no CDN; with three modes and one root, modes 1 and 2 have no CDN.
				mode.cdnRoot = i < cdnRoots.length ? cdnRoots[i] : "";
                // Only a mode with that one production name is not sandbox, and only a mode named
                // local uses plain http; every other name is sandbox and https.
                mode.isSandbox = !(modes[i].equals("production_dot_aws"));
                mode.isHttps = !(modes[i].equals("local"));
                bootModes[i] = mode;
            }

			identifier = resources.getIdentifier("hardwareAccelerationExcludedAPILevel", "array", packageName);
			if (identifier != 0) {
				hardwareAccelerationExcludedAPILevel = resources.getIntArray(identifier);
			}

            sandboxSecretKey = resources.getStringArray(resources.getIdentifier("consumerkey_sandbox", "array", packageName));
            productSecretKey = resources.getStringArray(resources.getIdentifier("consumerkey_product", "array", packageName));
	    	twitterSecretKey = resources.getStringArray(resources.getIdentifier("consumerkey_twitter", "array", packageName));

            // Clears any earlier choice, so after a new init setBootMode must be called again.
            bootMode = null;

        } catch (Resources.NotFoundException e) {
            // A missing required resource closes the activity; fields assigned before the failing
            // lookup keep their new values, the rest keep their old ones.
            e.printStackTrace();
            activity.finish();
        }
    }

    public static String getScreenName(Activity activity, int screen) {
        Resources resources = activity.getResources();
        int resId = resources.getIdentifier("screenNames", "array", activity.getPackageName());
        String[] screenNames = resources.getStringArray(resId);
        // The array is read on each call; an index outside 0 to length minus 1 gives null.
        if (screenNames != null && screen < screenNames.length && screen >= 0) {
            return screenNames[screen];
        }
        return null;
    }

    public static BootMode[] getBootModes() {
        return bootModes;
    }

    public static void setBootMode(String name) {
        if (Log.isShowDebugLog()) {
            Log.i("AppConfig", "_____________ BOOT MODE: " + name + " _____________");
        }

        // search matching BootMode.
        bootMode = null;
        // Exact, case-sensitive match on the name; the first match wins if names repeat. bootMode
        // was reset above, so an unknown name leaves no mode chosen when the exception is thrown.
        for (BootMode mode : bootModes) {
            if (name.equals(mode.name)) {
                bootMode = mode;
                break;
            }
        }

        if (bootMode == null) {
            throw new IllegalArgumentException("bootMode: " + name + " is unknown mode.");
        }
    }

    public static String getBootMode() {
        return bootMode == null ? null : bootMode.name;
    }

    public static String makeGameServerURL(String path) {
        return getApiProtocol() + "://" + getGameServer() + "/" + path;
    }

    /**
     * 初期ログイン時に認証を行うページのURLを取得する
     *
     * @return startPageURL
     */
    public static String getStartPageURL() {
        return makeGameServerURL(sConfigMap.get(ConfigKey.START_PAGE_PATH));
    }

    /*
      * getGameServer
      * @return : string - game server host, optionally with port and path.
      */
    public static String getGameServer() {
        if (bootMode == null) throw new IllegalStateException("bootMode is not set yet.");
        return bootMode.server;
    }

    public static String getGameServerDomain() {
        // Cuts the server value at its first slash, then at its first colon; host:8080/app gives
        // host.
        return getSubstring(getGameServerDomainPort(), ":");
    }

    /**
     * Gets URL for requesting OAuth RequestToken.
     * @return URL
     */
    public static String getRequestTokenURL() {
        return makeGameServerURL(sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH));
    }

    /**
     * Gets URL for requesting CreateSessionWithAccessToken.
     * @return URL
     */
    public static String getCreateSessionURL() {
        return makeGameServerURL(sConfigMap.get(ConfigKey.SESSION_API_PATH));
    }

    /**
     * Gets whether the boot mode is 'ralnevan sandbox'.
     * @return true is 'ralnevan sandbox'. false is 'production_dot_aws'
     */
    public static boolean isRalnevanSandbox() {
        if (bootMode == null) throw new IllegalStateException("Boot mode is not set yet.");
        return bootMode.isSandbox;
    }

	/**
	 * CDNルートURLを取得する。CDNを使用しない場合空文字が返される。
	 * @return CDNのルートURL
	 */
	public static String getCDNRoot() {
		if (bootMode == null) throw new IllegalStateException("Boot mode is not set yet.");
		return bootMode.cdnRoot;
	}

	/**
	 * APIのエンドポイントを返す
	 * TODO:プロトコルを正しく取得する
	 * @return string
	 */
	public static String getApiEndpoint() {
		// Unlike makeGameServerURL, the endpoint is appended with no slash in between, so the
		// API_ENDPOINT value has to carry its own leading separator.
		return ((getApiProtocol().equals("https")) ? "https" : "http") + "://"
				+ getGameServer() + sConfigMap.get(ConfigKey.API_ENDPOINT);
	}

	/**
	 * CDN経由でAPIを呼び出す場合のエンドポイントを返す。
	 * @return CDNエンドポイント。CDNの設定がない場合は空文字。
	 */
	public static String getCdnEndpoint() {
		final String root = getCDNRoot();
		// An empty CDN root means no CDN and yields an empty string, not a URL missing its host.
		return root.isEmpty() ? "" : root + sConfigMap.get(ConfigKey.API_ENDPOINT);
	}

	/*
    	 * Returns CookieName of tutorial end
    	 */
    public static String getCookieNameOfTutorialEnd() {
        return sConfigMap.get(ConfigKey.COOKIENAME_OF_TUTORIAL_END);
    }


    /**
     * Returns a content directory path in app package.
     *
     * @return path
     */
    public static String getClientContentDirectoryPath() {
        return sConfigMap.get(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH);
    }
    /**
     * Returns a directory(or an url) path of static html content on the server.
     *
     * @return Url
     */
    public static String getServerStaticContentUrl() {
        return sConfigMap.get(ConfigKey.SERVER_STATIC_CONTENT_URL);
    }
    /**
     * Returns whether the login dialog is cancelable.
     *
     * @return true if cancelable
     */
    public static Boolean getLoginDialogCancelable() {
        return Boolean.valueOf(sConfigMap.get(ConfigKey.LOGIN_DIALOG_CANCELABLE));
    }

    /**
     * Returns whether the login can start from client.
     *
     * @return true if the login can start from client
     */
    public static Boolean canStartLoginFromClient() {
        return Boolean.valueOf(sConfigMap.get(ConfigKey.START_LOGIN_FROM_CLIENT));
    }


    /**
     * Gets callback-url to login via twitter.
     * Returns "dummy_kickmotor" if the lookup fails.
     *
     * @return String
     */
    public static String getTwitterCallbackUrl() {
        // Returns null when the optional resource was absent; the fallback value is used only when
        // the lookup throws, such as before init has created the map.
        String url = null;
        try {
            url = sConfigMap.get(ConfigKey.TWITTER_CALLBACK_URL);
        } catch (Exception e) {
            if (Log.isShowDebugLog() && (e.getMessage() != null)) {
                Log.e("AppConfig", e.getMessage());
            }
            url = "dummy_kickmotor";
        }
        return url;
    }

	/**
	 * Gets consumer key for Ralnevan OAuth
	 * @return String Consumer Key
	 */
	public static String getConsumerKey() {
		// The key array is chosen by the chosen mode's sandbox flag; isRalnevanSandbox throws
		// IllegalStateException when no mode is set.
		return isRalnevanSandbox() ? sandboxSecretKey[0] : productSecretKey[0];
	}

	/**
	 * Gets consumer secret for Ralnevan OAuth
	 * @return String Consumer Secret
	 */
	public static String getConsumerSecret() {
		return isRalnevanSandbox() ? sandboxSecretKey[1] : productSecretKey[1];
	}
	
	/*
	 * Returns the string with port number.
	 */
    private static String getGameServerDomainPort() {
        // Keeps the part before the first slash, dropping any path but keeping a port.
        return getSubstring(getGameServer(), "/");
    }

    private static String getSubstring(String targetStr, String terminator) {
        // Gives the text before the first terminator, or the whole string when the terminator does
        // not occur.
        int ind = targetStr.indexOf(terminator);
        if (ind == -1) {
            return targetStr;
        } else {
            return targetStr.substring(0, ind);
        }
    }

	/*
	 * Get the consumerKey for Twitter.
	 * @return : string - consumerKey for Twitter.
	 */
	public static String getTwitterConsumerKey() {
		return twitterSecretKey[0];
	}
	
	/*
	 * Get the consumerSecret for Twitter.
	 * @return : string - consumerSecret for Twitter.
	 */
	public static String getTwitterConsumerSecret() {
		return twitterSecretKey[1];
	}

    /**
     * Gets the API protocol.
     * @return "http" or "https"
     */
    public static String getApiProtocol() {
        // Follows the chosen mode's isHttps flag, which is false only for the mode named local.
        return bootMode.isHttps ? "https" : "http";
    }

    public static Boolean useHardwareAccelerated() {
		// Starts from the resource flag, which is false when absent or not "true" ignoring case,
		// and turns it off when the running API level is listed; flag true, exclusions 18 and 19,
		// a device on 19 gives false.
		boolean ret = Boolean.valueOf(sConfigMap.get(ConfigKey.HARDWARE_ACCELERATED));
		if (ret && hardwareAccelerationExcludedAPILevel != null) {
			int apiLevel = Build.VERSION.SDK_INT;
			for (int excludedAPILevel : hardwareAccelerationExcludedAPILevel) {
				if (excludedAPILevel == apiLevel) {
					ret = false;
					break;
				}
			}
		}
        return ret;
    }

	public static Boolean enableDialogForDotDevServerAuthentication() {
		// False unless the resource exists and reads "true", ignoring case.
		return Boolean.valueOf(sConfigMap.get(ConfigKey.ENABLE_DIALOG_FOR_DOT_DEV_SERVER_AUTHENTICATION));
	}
}
