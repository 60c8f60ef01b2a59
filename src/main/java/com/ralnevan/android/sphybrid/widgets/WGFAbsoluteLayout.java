/*
 * Places child views at fixed positions and lets callers move and size the group itself directly.
 * It registers itself as its own hierarchy listener, so each direct child added or removed joins
 * or leaves a set that onMeasure and onLayout walk. A nested group of this type is also registered
 * in its parent's set. When a nested group's set becomes empty, it drops out of its parent's set
 * until a child is added to it again. onLayout places children with absolute LayoutParams from
 * those params, keeps a nested group's current bounds, and stretches any other child to fill the
 * group.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashSet;

public class WGFAbsoluteLayout extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
	private static String TAG = "WGFAbsoluteLayout";
	/**
	 * The children measured and laid out here; as a HashSet it ignores duplicates and its
	 * iteration order is unspecified.
	 */
	private HashSet<View> mLayoutChildren = new HashSet<View>();
	/**
	 * The origin last passed to setOrigin, starting at 0,0; setSize lays out from it.
	 */
	protected int mX, mY;

	/**
	 * left and top are offsets inside the group, and width and height come from the base class;
	 * onLayout turns them into left, top, left+width, top+height.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public int left = 0;
		public int top = 0;

		public LayoutParams(int left, int top, int width, int height) {
			super(width, height);
			this.left = left;
			this.top = top;
		}
	}

	public WGFAbsoluteLayout(Context context) {
		super(context);
		setOnHierarchyChangeListener(this);
	}

	public WGFAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(this);
	}

	public void setOriginAndSize(int x, int y, int w, int h) {
		Log.v(TAG, "setFrame " + x + ":" + y + ":" + w + ":" + h);
		setOrigin(x, y);
		setSize(w, h);
	}

	public void setSize(int width, int height) {
		// Sets the measured size directly, without going through onMeasure's measure specs.
		setMeasuredDimension(width, height);
		// Uses the stored origin, so setOrigin must run first, as setOriginAndSize does. With origin
		// (10,20) and size 100x50 the bounds are 10,20,110,70.
		layout(mX, mY, mX + width, mY + height);
		Log.v(TAG, "setSize layout " + mX + ":" + mY + ":" + (mX + width) + ":" + (mY + height));
	}

	/**
	 * Shifts the current bounds by the change from the stored origin instead of laying out again;
	 * moving from (10,20) to (15,20) offsets left and right by 5 and leaves top and bottom alone.
	 */
	public void setOrigin(int x, int y) {
		if (mX != x) {
			offsetLeftAndRight(x - mX);
		}

		if (mY != y) {
			offsetTopAndBottom(y - mY);
		}

		// Stored only after the offsets, because the deltas are computed against the old values.
		mX = x;
		mY = y;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		if (mLayoutChildren.isEmpty() == false) {
			for (View v : mLayoutChildren) {
				// A nested group is laid out again at its current bounds, which keeps the position
				// set on it and still runs its own onLayout for its children.
				if (v instanceof WGFAbsoluteLayout) {
					v.layout(v.getLeft(), v.getTop(), v.getRight(),
							v.getBottom());
				} else if (v.getLayoutParams() instanceof LayoutParams) {
					LayoutParams lp = (LayoutParams) v.getLayoutParams();
					boolean modified = lp.left != v.getLeft()
							|| lp.top != v.getTop()
							|| lp.width != v.getWidth()
							|| lp.height != v.getHeight();

					// Relaid when the params differ from the current bounds or the child asked for a
					// layout.
					if (modified || v.isLayoutRequested()) {
						v.layout(lp.left, lp.top, lp.left + lp.width, lp.top
								+ lp.height);
					}
				} else {
					// Children without absolute params fill the group; with the group at
					// 0,0,320,480 such a child gets 0,0,320,480.
					v.layout(0, 0, right - left, bottom - top);
				}
			}

		}

	}

	public void addLayoutChild(View v) {
		// Propagates upward only when the view is newly added, so repeated calls stop at the first
		// level that already holds it.
		if (mLayoutChildren.add(v) && getParent() instanceof WGFAbsoluteLayout) {
			((WGFAbsoluteLayout) getParent()).addLayoutChild(this);
		}
	}

	public void removeLayoutChild(View v) {
		mLayoutChildren.remove(v);
		// Once this group's set is empty, it also leaves its parent's set, so the parent's measure
		// and layout passes skip it.
		if (mLayoutChildren.isEmpty()
				&& getParent() instanceof WGFAbsoluteLayout) {
			((WGFAbsoluteLayout) getParent()).removeLayoutChild(this);
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		addLayoutChild(child);
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		removeLayoutChild(child);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mLayoutChildren.isEmpty() == false) {
			for (View v : mLayoutChildren) {
				// Each tracked child is measured with this group's own specs; the default
				// onMeasure then sizes the group from those specs.
				measureChild(v, widthMeasureSpec, heightMeasureSpec);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Accepts any params type, so children keep whatever params they were added with and
		// onLayout branches on their type.
		return true;
	}
}
