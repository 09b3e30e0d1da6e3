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
	 * This is a depth-first search. A child view group counts when the check on it passes and part
	 * of it is visible on screen. Otherwise its own children are searched in turn. Children that
	 * are not view groups are skipped.
	 */
	private static boolean canScrollInDescendants(ViewGroup v, int i) {
		int j = v.getChildCount();
		int k = 0;
		while (k < j) {

			View c = v.getChildAt(k);
			if ( c instanceof ViewGroup) {
				if (android.support.v4.view.ViewCompat.canScrollVertically(c, i)) {
					Rect rect = new Rect ();
					if (c.getGlobalVisibleRect(rect))
						return true;
				}
				if (canScrollInDescendants(((ViewGroup) c), i)) {
					return true;
				}
			}
			k++;
		}
		return false;
	}

	@Override
	public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction) || canScrollInDescendants(this, direction);
	}

}
