package jp.obtarel.platform;

/**
 * The listener of the platform dashboard's open and dismiss events.
 */
public interface PlatformDashboardListener
{
    void onReceiveDashboardOpen();

    void onReceiveDashboardDismiss();
}
