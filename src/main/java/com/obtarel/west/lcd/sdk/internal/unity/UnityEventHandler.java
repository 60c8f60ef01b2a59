package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDSDK;

import org.json.JSONObject;

/**
 * The EventHandler a Unity game hands to LCDSDK.init: it also receives the SDK's capabilities once
 * the SDK is set up.
 */
public interface UnityEventHandler extends LCDSDK.EventHandler {
    void onCapabilitiesUpdate(JSONObject capabilities);
}
