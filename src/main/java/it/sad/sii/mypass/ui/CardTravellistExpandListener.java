/*
 * Marks a group as expanded in the fragment's groupExpand array, which is indexed by group
 * position.
 */
package it.sad.sii.mypass.ui;

import android.widget.ExpandableListView;

final class CardTravellistExpandListener implements ExpandableListView.OnGroupExpandListener {

	final CardTravellistFragment fragment;

	CardTravellistExpandListener(CardTravellistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onGroupExpand(int groupPosition) {
		this.fragment.groupExpand[groupPosition] = true;
	}
}
