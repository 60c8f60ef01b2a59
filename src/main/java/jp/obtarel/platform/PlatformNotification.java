package jp.obtarel.platform;

/**
 * The class representing a notification of the platform's notification center.
 */
public class PlatformNotification
{
}
