/*
 * Drives the login and logout flow for the Dot activity. tryLogin checks connectivity and then
 * either shows a login error or hands off to the platform login. onLoginComplete either reuses the
 * long-lived session or creates one through LoginSessionHandler, guarded by a 180-second timer
 * that shows a session error unless a callback clears `timeout` first. didLogout stops media,
 * clears the web view cache, cookies, session and login flags, then reboots the game. All state is
 * static (session flag, cookie store, timeout flag, current handler), so every caller shares one
 * session.
 */
package jp.obtarel.dot;

import android.os.Handler;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.DotLoginSessionCountryDeniedWGFError;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WGFError;

import jp.obtarel.platform.PlatformProxy;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class DotLoginSession {
    private static final String TAG = "DotLoginSession";

    /**
     * Set to true only by a successful session creation and reset by clearLongLivedSession; it
     * decides whether onLoginComplete skips creating a session.
     */
    private static boolean hasLongLivedSession;
    private static BasicCookieStore sessionCookieStore = new BasicCookieStore();
    private static String _tryLoginURL = null;
    private static LoginSessionHandler loginSessionHandler;
    /**
     * Watchdog flag: set to true when a session request starts, and cleared by either callback
     * before the delayed check reads it.
     */
    static boolean timeout = true;
    public static void setTryLoginURL(String tryLoginURL){
        DotLoginSession._tryLoginURL = tryLoginURL;
    }
    /**
     * Falls back to the start page from AppConfig while no URL has been set, or after null was
     * set.
     */
    public static String getTryLoginURL(){
        if( DotLoginSession._tryLoginURL == null )
            return AppConfig.getStartPageURL();
        return DotLoginSession._tryLoginURL;
    }
    public static void tryLogin( final Dot appController, final String url) {
        DotQualityTracking.Log.i(TAG, "tryLogin() called");

        // When offline, no platform login is attempted; the user only gets the login error alert
        // for this URL.
        if( ! NetworkUtil.isNetworkConnectedOrConnecting(appController) ){
            PlatformProxyUtil.showLoginErrorAlert( appController , url );
        }else{
            PlatformProxyUtil.tryPlatformLogin( appController , url );
        }
    }
    public static void onLoginComplete( final Dot appController, final String url) {
        DotQualityTracking.Log.i(TAG, "onLoginComplete");

        if(DotLoginSession.hasLongLivedSession){
            // Session already exists, no need to set one up.
            PersistentCookie.syncCookiesWithWebview(DotLoginSession.sessionCookieStore, url);
            DotBootController.loadURL(appController, url);
        }else{
            DotLoginSession.timeout = true;
            // 180000 ms is 3 minutes. If neither onSuccess nor onError has set `timeout` to false
            // by then, a session error alert is posted. The timer is never removed, so after a
            // callback it still fires but does nothing. `new Handler()` binds to the calling
            // thread's Looper, so this must run on a Looper thread.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if(DotLoginSession.timeout){
                        new Handler().post(new Runnable(){
                            public void run() {
                                PlatformProxyUtil.showGameSessionErrorAlert(appController, url );
                            }
                        });
                    }
                }
            }, 180000);
            // Kept in a static field so cancel() can stop this handler's outstanding requests.
            DotLoginSession.loginSessionHandler = new LoginSessionHandler(appController);
            LoginSessionHandler.OnCreateSessionComplete listener = new LoginSessionHandler.OnCreateSessionComplete(){

                @Override
                public void onSuccess() {
                    // Later onLoginComplete calls now take the reuse branch and skip session
                    // creation.
                    DotLoginSession.hasLongLivedSession = true;
                    DotLoginSession.timeout = false;
                    PersistentCookie.syncCookiesWithWebview(PersistentCookie.getHttpClientCookiesStore(), url);
                    DotBootController.loadURL(appController, url);
                }

                @Override
                public void onError(WGFError error) {
                    DotQualityTracking.Log.e(TAG, "onLoginError " + error.getDescription() );
                    DotLoginSession.timeout = false;
                    // A denied country gets its own alert; every other error shows the generic
                    // login alert.
                    if (error instanceof DotLoginSessionCountryDeniedWGFError) {
                        PlatformProxyUtil.showCountryDeniedErrorAlert(appController, url);
                    } else {
                        PlatformProxyUtil.showLoginErrorAlert(appController, url);
                    }
                }

            };
            // In the simple login system the platform access token and user id are sent; otherwise
            // createSession is called with a null argument.
            if ( PlatformProxy.isSimpleLoginSystem()) {
                DotLoginSession.loginSessionHandler.sendAccessToken(
                        PlatformProxyUtil.getSessionAccessToken(),
                        PlatformProxyUtil.getPlatformUserId(),
                        listener);
            } else {
                DotLoginSession.loginSessionHandler.createSession( null, listener );
            }
        }
    }

    public static void tryLogout( final Dot self ) {
        DotQualityTracking.Log.i(TAG, "tryLogout() called");

        if( ! NetworkUtil.isNetworkConnectedOrConnecting(self) ){
            // The alert's retry runnable calls tryLogout again, so the connectivity check repeats
            // on each retry.
            PlatformProxyUtil.showNetworkErrorAlert( self, new Runnable(){

                @Override
                public void run() {
                    tryLogout(self);
                }
            });
        }else{
            PlatformProxyUtil.tryPlatformLogout( self );
        }
    }

    /**
     * Teardown runs before the cookie sync and the reboot, so the rebooted game starts from
     * emptied cookie, session and login-flag state.
     */
    public static void didLogout( Dot self ) {
            DotQualityTracking.enterFunction();

        // Stop any media that are playing.
        if(DotBootController.getVideoViewController() != null){
            DotBootController.getVideoViewController().stop();
        }

        if( PlatformProxyUtil.mWebViewClient != null )
            PlatformProxyUtil.mWebViewClient.destroyAllAnimation();

        // Clear the webview cache.
        if(self.getGameViewController() != null){

            // Passing true also removes the cache files on disk, not only the in-memory cache.
            self.getGameViewController().getWebView().clearCache(true);

        }

        PersistentCookie.deleteCookies();
        DotLoginSession.clearLongLivedSession();
        PlatformProxyUtil.clearLoginFlags();

        DotBootController.syncPersistentCookies( self );
        DotBootController.bootGameWithoutRalnevan( self );
    }

    public static CookieStore getSessionCookieStore(){
        // clearLongLivedSession replaces this object, so a caller that kept an earlier reference
        // still holds the old cookies.
        return DotLoginSession.sessionCookieStore;
    }

    public static void clearLongLivedSession() {
        DotLoginSession.hasLongLivedSession = false;
        DotLoginSession.sessionCookieStore = new BasicCookieStore();
    }

    public static void cancel( ) {
        // Only the most recent handler is cancelled; before the first session attempt this does
        // nothing.
        if( loginSessionHandler != null )
            loginSessionHandler.cancelRequests();
    }

}
