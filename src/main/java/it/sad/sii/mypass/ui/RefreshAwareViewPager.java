/*
 * ViewPager that reports vertical scrollability, so a parent asking canScrollVertically sees the
 * pager as scrollable while its visible content can still scroll.
 */
package it.sad.sii.mypass.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * {@link ViewPager} that also reports itself as vertically scrollable when one of its
 * visible descendant view groups can scroll vertically.
 * 
 */
public class RefreshAwareViewPager extends ViewPager {

	public RefreshAwareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Depth-first search of descendant ViewGroups for one that can scroll in direction and has
	 * part of itself visible on screen. Children that are not ViewGroups are ignored.
	 */
	private static boolean canScrollInDescendants(ViewGroup parent, int direction) {
		int childCount = parent.getChildCount();
		int childIndex = 0;
		while (childIndex < childCount) {

			View child = parent.getChildAt(childIndex);
			if ( child instanceof ViewGroup) {
				if (android.support.v4.view.ViewCompat.canScrollVertically(child, direction)) {
					Rect rect = new Rect ();
					// Scrollable groups with no on-screen area are skipped, but their own children
					// are still searched.
					if (child.getGlobalVisibleRect(rect))
						return true;
				}
				if (canScrollInDescendants(((ViewGroup) child), direction)) {
					return true;
				}
			}
			childIndex++;
		}
		return false;
	}

	@Override
	public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction) || canScrollInDescendants(this, direction);
	}

}
