package jp.obtarel.platform;

/**
 * The platform server the app is initialized for.
 */
public enum ServerType
{
    SERVERTYPE_SANDBOX,
    SERVERTYPE_PRODUCTION
}
