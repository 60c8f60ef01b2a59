/*
 * A mutable integer rectangle of left, top, width and height, used to build frames and
 * LayoutParams for WGFAbsoluteLayout. inset and the two conversion methods change the rectangle in
 * place and return it for chaining. The slice methods shrink the receiver and return the piece
 * they cut off. One conversion rescales from a 480x800 design; the other uses the design size from
 * ScreenUtils and the frame from the boot controller.
 */
package com.ralnevan.android.sphybrid.widgets;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;

public class WGFViewRect implements Cloneable {
	public int left, top, width, height;

	public WGFViewRect(int l, int t, int w, int h) {
		left = l;
		top = t;
		width = w;
		height = h;
	}

	/**
	 * The casts truncate toward zero, so 10.7 becomes 10 and -1.5 becomes -1.
	 */
	public WGFViewRect(float l, float t, float w, float h) {
		left = (int) l;
		top = (int) t;
		width = (int) w;
		height = (int) h;
	}

	public WGFViewRect() {
		left = 0;
		top = 0;
		width = 0;
		height = 0;

	}

	@Override
	public WGFViewRect clone() {
		WGFViewRect clone = null;
		try {
			clone = (WGFViewRect) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		clone.setFrame(left, top, width, height);

		return clone;
	}

	public void setFrame(int l, int t, int w, int h) {
		left = l;
		top = t;
		width = w;
		height = h;
	}

	/**
	 * The order is left, top, width, height, not right and bottom.
	 */
	public Float[] getRectWithFloatArray() {
		Float rect_array[] = new Float[4];
		rect_array[0] = (float) left;
		rect_array[1] = (float) top;
		rect_array[2] = (float) width;
		rect_array[3] = (float) height;
		return rect_array;
	}

	/**
	 * The arguments come in top, right, bottom, left order and shadow the fields; float results
	 * are truncated back to int. inset(5,10,5,10) on 0,0,100,50 gives 10,5,80,40.
	 */
	public WGFViewRect inset(float top, float right, float bottom, float left) {

		this.top += top;
		this.height -= (top + bottom);
		this.left += left;
		this.width -= (left + right);
		return this;

	}

	/**
	 * A positive offset cuts a strip off the left, and a negative one cuts it off the right. On
	 * 0,0,100,50, sliceHorizontal(30) returns 0,0,30,50 and leaves 30,0,70,50, while
	 * sliceHorizontal(-30) returns 70,0,30,50 and leaves 0,0,70,50.
	 */
	public WGFViewRect sliceHorizontal(int offset) {
		WGFViewRect slice = clone();
		if (offset < 0) {
			slice.width = -offset;
			width += offset;
			slice.left += width;
		} else {
			slice.width = offset;
			left += offset;
			width -= offset;
		}

		return slice;
	}

	/**
	 * Works like sliceHorizontal on the vertical axis: positive offsets cut from the top and
	 * negative ones from the bottom.
	 */
	public WGFViewRect sliceVertical(int offset) {
		WGFViewRect slice = clone();
		if (offset < 0) {
			slice.height = -offset;
			height += offset;
			slice.top += height;
		} else {
			slice.height = offset;
			top += offset;
			height -= offset;
		}

		return slice;
	}

	public WGFViewRect convertWVGAtoScreenSize() {

		int screenWidth = ScreenUtils.getScreenWidth();
		int screenHeight = ScreenUtils.getScreenHeight();

		// On a 1080x1920 screen xRatio is 2.25 and yRatio 2.4, so left 100 becomes 225 and top 100
		// becomes 240.
		float xRatio = screenWidth / 480f;
		float yRatio = screenHeight / 800f;

		left = (int) Math.floor(left * xRatio);
		top = (int) Math.floor(top * yRatio);
		width = (int) Math.floor(width * xRatio);
		height = (int) Math.floor(height * yRatio);

		return this;

	}

	public WGFViewRect convertDOTtoScreenSize() {

		Dot.AutofitFrame frame = DotBootController.getAutofitFrame();
		int screenWidth = frame.viewRect.width;
		int screenHeight = frame.viewRect.height;

		// The ratios map the design size onto the boot controller's view rect rather than the
		// whole screen.
		float xRatio = (float) screenWidth
				/ ScreenUtils.getAspectRatio().designWidth;
		float yRatio = (float) screenHeight
				/ ScreenUtils.getAspectRatio().designHeight;

		left = (int) Math.floor(left * xRatio) ;
		// left gains the frame's left offset only when ScreenUtils reports left padding, while top
		// always gains the frame's top offset.
		if(ScreenUtils.hasLeftPadding() ) left += frame.viewRect.left;
		top = (int) Math.floor(top * yRatio) + frame.viewRect.top;

		width = (int) Math.floor(width * xRatio);
		height = (int) Math.floor(height * yRatio);

		return this;

	}

	public WGFAbsoluteLayout.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}

	@Override
	public String toString() {

		return "WGFViewRect (" + left + "," + top + "-" + width + ","
				+ height + ")";
	}
}
