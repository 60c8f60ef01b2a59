/*
 * Builds a splash view by inflating a layout named at run time into a new absolute layout, and
 * manages its background bitmap and its progress area. getView returns the outer layout for the
 * caller to attach. Loading a background first recycles the bitmap already shown, and
 * unloadBackground recycles it without a replacement, so each decoded bitmap lives here until it
 * is replaced or unloaded.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import java.io.IOException;
import java.io.InputStream;

public class GameSplashScreen {
    private View splashView;
    private Activity activity;
    private ViewGroup baseView;

    /**
     * The view is inflated at once, so the layout and both view ids must exist in the activity's
     * resources.
     */
    public GameSplashScreen(Activity activity, ViewGroup.LayoutParams params) {
        this.activity = activity;
        loadView(params);
    }

    public View getView() {
        return baseView;
    }

    public void loadBackground(int resId) {
        setBitmapBackground(BitmapFactory.decodeResource(activity.getResources(), resId));
    }

    public void loadBackground(String assetsPath) {
        // A failed asset open is printed and leaves the current background in place.
        try (InputStream in = activity.getResources().getAssets().open(assetsPath)) {
            setBitmapBackground(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void unloadBackground() {
        disposeBitmapBackground();
    }

    public void showProgressView() {
        getProgressView().setVisibility(View.VISIBLE);
    }

    public void hideProgressView() {
        // INVISIBLE keeps the area's space in the layout, unlike GONE.
        getProgressView().setVisibility(View.INVISIBLE);
    }

    private void loadView(ViewGroup.LayoutParams params) {
        baseView = new WGFAbsoluteLayout(activity);
        int resId = activity.getResources().getIdentifier("game_splash", "layout", activity.getPackageName());
        // Inflated with no parent, so the given params are set by hand before the view is added.
        splashView = activity.getLayoutInflater().inflate(resId, null);
        splashView.setLayoutParams(params);
        baseView.addView(splashView);
    }

    private ImageView getSplashImageView() {
        int resId = activity.getResources().getIdentifier("gamesplashbg", "id", activity.getPackageName());
        return (ImageView)splashView.findViewById(resId);
    }

    private View getProgressView() {
        int resId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
        return splashView.findViewById(resId);
    }

    private void setBitmapBackground(Bitmap bitmap) {
        disposeBitmapBackground();
        getSplashImageView().setImageDrawable(new BitmapDrawable(bitmap));
    }

    private void disposeBitmapBackground() {
        ImageView view = getSplashImageView();
        // The cast expects the image view to hold a BitmapDrawable or nothing.
        BitmapDrawable drawable = (BitmapDrawable)view.getDrawable();
        if(drawable == null)
            return;
            
        // The drawable is detached before its bitmap is recycled, so the view is not left drawing
        // a recycled bitmap.
        view.setImageDrawable(null);
        
        drawable.getBitmap().recycle();
    }

}
