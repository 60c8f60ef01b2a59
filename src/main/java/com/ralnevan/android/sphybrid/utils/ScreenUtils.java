/*
 * Decides the screen metrics and the design layout size the app scales to. init stores the
 * activity, builds sDisplayMetrics from a model table, the default display or the real display
 * size, and on API 28+ records the top cutout inset once window insets arrive. getScreenHeight
 * subtracts that inset, and getAspectRatio compares height/width against three design sizes,
 * caching the first choice in sAspectRatio for all later calls. Getters that read sActivity or
 * sDisplayMetrics need init to have run first.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;

public class ScreenUtils {

    /**
     * Design canvases in logical points; their height/width ratios of 1.5, 1.775 and 2.0 are the
     * thresholds getAspectRatio compares against.
     */
    public enum AspectRatio {
        ASPECT_RATIO_3X2(320, 480),
        ASPECT_RATIO_16X9(320, 568),
        ASPECT_RATIO_18X9(320, 640);

        public final int designWidth;
        public final int designHeight;

        AspectRatio(int width, int height) {
            this.designWidth = width;
            this.designHeight = height;
        }
    }

    /**
     * Models are matched by substring in Build.MODEL; any match makes needsToUseMetrics pick the
     * default display metrics over the real size, and the GALAXY_J1 entry also forces the 3:2
     * layout.
     */
    public enum Device {
        GALAXY_NOTE_EDGE("SCL24", "SC-01G", "tbltespr", "tblteatt", "tbltevzw", "tblte", "tbeltektt", "tbeltelgt", "tbelteskt", "tbltetmo", "tbltecan", "tblteusc"),
        GALAXY_S9("SCV38", "SC-02K", "starqltechn", "starqltecs", "starqltecmcc", "starlte", "starqlteue", "starqltesq", "starlteks"),
        GALAXY_S9_PLUS("SCV39", "SC-03K", "star2lte", "star2qltecs", "star2qltesq", "star2lteks", "star2qltechn", "star2qlteue"),
        GALAXY_NOTE9("SCV40", "SC-01L", "crownqltechn", "crownlteks", "crownqltecs", "crownlte", "crownqltesq", "crownqlteue"),
        GALAXY_J1("j1nlte", "j1lte", "j1xqltetfnvzw", "j1xlteaio", "j13g", "j1xltecan", "j1xlteatt", "j1qltevzw"),
        GALAXY_NOTE10_PLUS("SCV45", "SC-01M", "d2s", "d2q");

        public final String[] modelCode;

        Device(String... modelCode) {
            this.modelCode = modelCode;
        }

        /**
         * Substring match, not equality, so any model string containing a listed code counts;
         * returns on the first hit.
         */
        public boolean isSameModel() {
            for (int i = 0; i < this.modelCode.length; i++) {
                if (Build.MODEL.indexOf(this.modelCode[i]) != -1) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Static state shared by all methods and set by init; sCutoutHeight is written later by the
     * insets listener and stays 0 until then or on screens without a cutout.
     */
    static private Activity sActivity;

    static private DisplayMetrics sDisplayMetrics;
    static private AspectRatio sAspectRatio;
    static private boolean hasLeftPadding;
    private static int sCutoutHeight = 0;

    /**
     * True below API 19, for any listed Device model, or when the real size reports a zero side;
     * getRealSize may be queried twice.
     */
    static private boolean needsToUseMetrics() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            Device[] devices = Device.values();
            for (int i = 0; i < devices.length; i++) {
                if (devices[i].isSameModel()) {
                    return true;
                }
            }
            return getRealSize().x == 0 || getRealSize().y == 0;
        }
    }

    /**
     * Starts from a zeroed DisplayMetrics and fills it by the first matching branch; the
     * fixed-model checks come before needsToUseMetrics, so a model matched there never reaches the
     * real-size path.
     */
    static private DisplayMetrics getDisplayMetricsByModel() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        if (model.indexOf("GT-I9100") != -1) {
            outMetrics.densityDpi = 240;
            outMetrics.widthPixels = 480;
            outMetrics.heightPixels = 800;
        } else if (model.indexOf("Nexus 7") != -1 && product.indexOf("nakasi") != -1) {
            outMetrics.densityDpi = 213;
            outMetrics.widthPixels = 800;
            outMetrics.heightPixels = 1205;
        } else if (model.indexOf("Nexus 7") != -1 && product.indexOf("razor") != -1) {  // The new nexus 7
            outMetrics.densityDpi = 323;
            outMetrics.widthPixels = 1200;
            outMetrics.heightPixels = 1808;
        } else if (model.indexOf("Nexus 9") != -1) {
            // This model also sets the flag exposed by hasLeftPadding() and then takes the default
            // display metrics.
            hasLeftPadding = true;
            sActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        } else if (model.indexOf("GT-N7000") != -1) {  // GALAXY Note
            outMetrics.densityDpi = 320;
            outMetrics.widthPixels = 800;
            outMetrics.heightPixels = 1280;
        } else if (model.indexOf("GT-N7100") != -1) {  // GALAXY Note 2
            outMetrics.densityDpi = 320;
            outMetrics.widthPixels = 720;
            outMetrics.heightPixels = 1280;
        } else if (model.indexOf("KFTT") != -1) {
            // Only the pixel size is set, leaving densityDpi 0 so density is copied from the
            // default display below.
            outMetrics.widthPixels = 800;
            outMetrics.heightPixels = 1200;
        } else if (needsToUseMetrics()) {  // Pre-KitKat, listed devices, or no real size available
            sActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        } else {
            // Only width and height come from the real size; densityDpi stays 0, so density is
            // filled from the default display below.
            Point point = getRealSize();
            outMetrics.widthPixels = point.x;
            outMetrics.heightPixels = point.y;
        }

        // When no dpi was set, density is taken from the default display; if density is still 0
        // afterwards, the hard-coded dpi is converted, e.g. 240 / 160 = 1.5.
        if (outMetrics.densityDpi <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            sActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            outMetrics.density = metrics.density;
        }

        if (outMetrics.density <= 0) {
            outMetrics.density = (float) outMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        }
        return outMetrics;
    }

    /**
     * Must run before the other getters. On API 28+ the listener stores the safe top inset and
     * removes itself once a cutout is reported; without a cutout it stays attached and
     * sCutoutHeight remains 0.
     */
    static public void init(Activity activity) {
        sActivity = activity;
        sDisplayMetrics = getDisplayMetricsByModel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final View decor = activity.getWindow().getDecorView();
            decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    WindowInsets rootWindowInsets = view.getRootWindowInsets();
                    DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        sCutoutHeight = displayCutout.getSafeInsetTop();
                        decor.setOnApplyWindowInsetsListener(null);
                    }
                    return insets;
                }
            });
        }
    }

    /**
     * Uses the stored width and the height minus any cutout already recorded at the time of the
     * first call.
     */
    static public AspectRatio getAspectRatio() {
        return getAspectRatio(getScreenWidth(), getScreenHeight());
    }

    /**
     * Once cached, the ratio is returned and width and height are ignored. Below API 19 the answer
     * is always 3:2, as it is for the GALAXY_J1 entry. Example: 1080x1920 gives 1.778, inside
     * [1.775, 2.0), so 16:9; 1080x2160 gives 2.0 and also maps to 16:9.
     */
    static public AspectRatio getAspectRatio(int width, int height) {
        if (sAspectRatio != null) {
            return sAspectRatio;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Galaxy J1 always uses the 3:2 layout
            if (Device.GALAXY_J1.isSameModel()) {
                sAspectRatio = AspectRatio.ASPECT_RATIO_3X2;
                return sAspectRatio;
            }

        } else {
            sAspectRatio = ScreenUtils.AspectRatio.ASPECT_RATIO_3X2;
            return sAspectRatio;
        }

        float screenRatio = (float) height / (float) width;

        float ratio3x2 = (float) AspectRatio.ASPECT_RATIO_3X2.designHeight / (float) AspectRatio.ASPECT_RATIO_3X2.designWidth;
        float ratio16x9 = (float) AspectRatio.ASPECT_RATIO_16X9.designHeight / (float) AspectRatio.ASPECT_RATIO_16X9.designWidth;
        float ratio18x9 = (float) AspectRatio.ASPECT_RATIO_18X9.designHeight / (float) AspectRatio.ASPECT_RATIO_18X9.designWidth;

        // Between 1.5 and 1.775 the larger fitted area wins: 720x1200 gives 1.667, where 3:2 fits
        // as 720x1080 = 777600 and 16:9 as about 676x1200, roughly 811000, so 16:9 is chosen; ties
        // also go to 16:9.
        if (screenRatio <= ratio3x2) {
            sAspectRatio = AspectRatio.ASPECT_RATIO_3X2;
        } else if (ratio3x2 < screenRatio && screenRatio < ratio16x9) {
            if (measureDisplayArea(AspectRatio.ASPECT_RATIO_3X2) > measureDisplayArea(AspectRatio.ASPECT_RATIO_16X9)) {
                sAspectRatio = AspectRatio.ASPECT_RATIO_3X2;
            } else {
                sAspectRatio = AspectRatio.ASPECT_RATIO_16X9;
            }
        } else if (ratio16x9 <= screenRatio && screenRatio < ratio18x9) {
            sAspectRatio = AspectRatio.ASPECT_RATIO_16X9;
        } else if (ratio18x9 <= screenRatio) {
            // 18:9 and taller screens still use the 16:9 layout
            sAspectRatio = AspectRatio.ASPECT_RATIO_16X9;
        }

        return sAspectRatio;
    }

    /**
     * Scales the design size uniformly by the smaller axis factor so it fits inside the screen and
     * returns the fitted pixel area; it reads the stored screen size, not the width and height
     * passed to getAspectRatio.
     */
    static private int measureDisplayArea(AspectRatio ratio) {
        int width = ratio.designWidth;
        int height = ratio.designHeight;

        int screen_width = getScreenWidth();
        int screen_height = getScreenHeight();

        // scale factors per axis; the smaller one fits the design into the screen
        float vw = (float) screen_width / (float) width;
        float vh = (float) screen_height / (float) height;
        int adapt_width = width;
        if (vw < vh) {
            adapt_width = (int) (width * vw);
        } else {
            adapt_width = (int) (width * vh);
        }

        int adapt_height = height;
        if (vw < vh) {
            adapt_height = (int) (height * vw);
        } else {
            adapt_height = (int) (height * vh);
        }

        return adapt_width * adapt_height;
    }

    /**
     * Pixel width from sDisplayMetrics, with no cutout adjustment.
     */
    static public int getScreenWidth() {
        return sDisplayMetrics.widthPixels;
    }

    /**
     * Get density
     * @return float
     */
	static public float getScreenDensity() {
		// Below API 19 density is reported as 1 for every device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return sDisplayMetrics.density;
		} else {
			return 1;
		}
	}

    /**
     * Uses Display.getSize, which can be smaller than the size getRealSize reports.
     */
    static public Point getDisplaySize(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        display.getSize(point);
        return point;
    }

    /**
     * Get the real resolution.
     */
    static public Point getRealSize() {
        return getRealSize(sActivity);
    }

    /**
     * Before API 17 the point stays (0, 0), which needsToUseMetrics treats as no real size
     * available.
     */
    static public Point getRealSize(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        }
        return point;
    }

    static public int getScreenHeight() {
        // Only the top cutout inset is removed, and only after the insets listener has recorded
        // it.
        return sDisplayMetrics.heightPixels - sCutoutHeight;
    }

    /**
     * Looks up the platform dimension by name and returns 0 when no resource id is found;
     * getStatusBarHeight works the same way.
     */
    static private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = sActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = sActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    static private int getStatusBarHeight() {
        int result = 0;
        int resourceId = sActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = sActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * True only after init took the model branch that sets it.
     */
    static public boolean hasLeftPadding() {
        return hasLeftPadding;
    }

    /**
     * Builds a new map holding each rect converted by convertWVGAtoScreenSize under the same key.
     */
    public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rectHashMap) {
        HashMap<String, WGFViewRect> result = new HashMap<>();
        for(String key : rectHashMap.keySet()) {
            WGFViewRect rect = rectHashMap.get(key);
            result.put(key, rect.convertWVGAtoScreenSize());
        }
        return result;
    }
}
