/*
 * Base for fragments that must redraw their content on demand through refreshView.
 */
package it.sad.sii.mypass.ui;

import android.support.v4.app.Fragment;

public abstract class RefreshableFragment extends Fragment {

	public abstract void refreshView();
	
}
