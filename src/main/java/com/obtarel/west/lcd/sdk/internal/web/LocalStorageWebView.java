/*
 * Sets up a WebView for JavaScript pages that keep data in DOM localStorage, and passes screen
 * orientation changes to the page. The constructor runs setup once to start cookie syncing, enable
 * scripting and storage, and hide scroll bars and background; each configuration change calls the
 * page's onOrientationScreen.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

@SuppressLint("SetJavaScriptEnabled")
public class LocalStorageWebView extends WebView {
  private static final String TAG = "LocalStorageWebView";


  public LocalStorageWebView(Context context) {
    super(context);
    setupWebView();
  }

  @SuppressLint("NewApi")
  private void setupWebView() {
    // make sure to initialize CookieSync and handle cookies
    CookieSyncManager.createInstance(getContext());
    // getInstance throws IllegalStateException unless createInstance ran first, so this order must
    // stay.
    CookieSyncManager.getInstance().startSync();

    setVerticalScrollbarOverlay(true);
    getSettings().setJavaScriptEnabled(true);
    getSettings().setLightTouchEnabled(true);
    // to enable localStorage
    getSettings().setDomStorageEnabled(true);

    // getDir creates this app-private directory if it does not yet exist.
    String databasePath = getContext().getApplicationContext()
            .getDir("localstorage", Context.MODE_PRIVATE).getPath();

    // the database path is only set below API level 19
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      getSettings().setDatabasePath(databasePath);
    }

    // hide scroll bar.
    this.setVerticalScrollBarEnabled(false);
    this.setHorizontalScrollBarEnabled(false);

    //Disable background.
    this.setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    int orientation = newConfig.orientation;
    // The int is quoted, so landscape (2) becomes javascript:onOrientationScreen("2"); and the
    // page receives a string.
    String funcName = "javascript:onOrientationScreen(\"" + orientation + "\");";
    Logger.debug(TAG, funcName);
    this.loadUrl(funcName);
  }

}
