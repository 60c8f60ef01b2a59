package jp.obtarel.platform;

/**
 * The abstract class representing callback processing of notification center.
 *
 * Subclasses customize the onPlatformNotificationReceived() method.
 */
public abstract class PlatformNotificationCenterCallback
{
    /**
     * Calls onPlatformNotificationReceived() with a new notification.
     */
    public void onNotificationReceived() {

        // Always passes a newly constructed notification. Nothing from the received event reaches
        // the subclass.
        onPlatformNotificationReceived(new PlatformNotification());
    }

    /**
     * Called with the received notification.
     *
     * @param notification The received notification.
     */
    abstract public void onPlatformNotificationReceived(PlatformNotification notification);

};
