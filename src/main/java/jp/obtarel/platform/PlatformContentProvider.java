package jp.obtarel.platform;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.MetaDataUtils;

public class PlatformContentProvider
{

/**
 * Returns the size of main version of a game.
 *
 * @return The size of main version of a game.
 */
public static int getMainVersionSize() {
    // A fixed value that is not read from meta-data, unlike the version numbers.
    return 32221808;
}

/**
 * Returns the main version number of a game.
 *
 * @return the main version number of a game.
 */
public static int getMainVersion() {
    // If "mainVersion" is missing or not an integer, or reading meta-data fails, this falls back
    // to 335.
    try {
        return getIntFromMetaData("mainVersion");
    } catch (Exception e) {
            return 335;
    }
}

/**
 * Returns the patch version number of a game.
 *
 * @return the patch version number of a game.
 */
public static int getPatchVersion() {
    try {
        return getIntFromMetaData("patchVersion");
    } catch (Exception e) {
            // Any failure falls back to patch version 0.
            return 0;
    }
}

private static int getIntFromMetaData(String key) throws NumberFormatException
{
    return Integer.parseInt(MetaDataUtils.getAppMetaData(Dot.getAppController()).getString(key));
}

} // class PlatformContentProvider
