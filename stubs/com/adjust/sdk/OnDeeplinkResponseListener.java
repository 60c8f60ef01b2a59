// Stand-in for the Adjust SDK's OnDeeplinkResponseListener: asked whether the SDK should open a
// deep link it received (true) or leave it to the app (false).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
