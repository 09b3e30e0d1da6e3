/*
 * Marks a group as collapsed in the fragment's groupExpand array, keeping that array in step with
 * the list.
 */
package it.sad.sii.mypass.ui;

import android.widget.ExpandableListView;

final class CardTravellistCollapseListener implements ExpandableListView.OnGroupCollapseListener {

	final CardTravellistFragment fragment;

	CardTravellistCollapseListener(CardTravellistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onGroupCollapse(int groupPosition) {
		this.fragment.groupExpand[groupPosition] = false;
	}
}
