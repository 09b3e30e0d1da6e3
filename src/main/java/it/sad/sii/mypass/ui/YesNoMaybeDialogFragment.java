/*
 * Builds an alert dialog with up to three buttons from its arguments and reports the clicked
 * button to a DialogListener set through setListener. The listener is Serializable. It is saved in
 * onSaveInstanceState and read back in onCreateDialog, so it survives recreation. Its transient
 * activity reference is re-injected on each dialog creation and cleared on detach. Without a
 * listener the buttons do nothing.
 */
package it.sad.sii.mypass.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class YesNoMaybeDialogFragment extends DialogFragment {

	public static final String MESSAGE = "MESSAGE";
	public static final String POSITIVE_BUTTON = "POSITIVE_BUTTON";
	public static final String NEGATIVE_BUTTON = "NEGATIVE_BUTTON";
	public static final String NEUTRAL_BUTTON = "NEUTRAL_BUTTON";
	public static final String TITLE = "TITLE";
	private String title = "";
	private String messageText = "";
	private String positiveButton = "";
	private String negativeButton = "";
	private String neutralButton = "";
	private Activity activity;
	
    /**
     * Base for button callbacks, where subclasses override only the answers they handle. Subclass
     * fields must stay serializable or transient, because the whole listener goes into the saved
     * state.
     */
    public abstract static class DialogListener<A extends Activity> implements Serializable {
    	
    	/**
    	 * Returns the activity injected by the fragment; it is null before onCreateDialog and
    	 * after onDetach.
    	 */
    	final A getActivity() {
    		return activity;
    	}
    	/**
    	 * Use getActivity() to get the activity
    	 *
    	 */
        private transient A activity;
    	
    	void onPositive() {};    	
    	void onNegative() {};
        void onNeutral() {};
        
	}
	
    /**
     * Raw-typed so any DialogListener subclass fits; the three button listeners read it at click
     * time.
     */
    DialogListener listener;
    
    final void setListener(DialogListener listener) {
    	this.listener = listener;
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the restored listener replaces whatever the field holds, since
		// setListener ran only on the earlier instance.
		if (savedInstanceState != null) {
			listener = (DialogListener) savedInstanceState.getSerializable("listener");
		}
		if (listener!=null) {
			listener.activity = activity;
		}
		Bundle args = getArguments();
		// Each argument may be an Integer resource id or a String; any other type leaves the field
		// at its empty default.
		if (args != null) {
			if (args.containsKey(TITLE)) {
				Object value = args.get(TITLE);
				if (value instanceof Integer) {
					title = getResources().getString((Integer) value);
				} else if (value instanceof String) {
					title = (String) value;
				}
			}
			if (args.containsKey(MESSAGE)) {
				Object value = args.get(MESSAGE);
				if (value instanceof Integer) {
					messageText = getResources().getString((Integer) value);
				} else if (value instanceof String) {
					messageText = (String) value;
				}
			}
			if (args.containsKey(POSITIVE_BUTTON)) {
				Object value = args.get(POSITIVE_BUTTON);
				if (value instanceof Integer) {
					positiveButton = getResources().getString((Integer) value);
				} else if (value instanceof String) {
					positiveButton = (String) value;
				}				
			}
			if (args.containsKey(NEGATIVE_BUTTON)) {
				Object value = args.get(NEGATIVE_BUTTON);
				if (value instanceof Integer) {
					negativeButton = getResources().getString((Integer) value);
				} else if (value instanceof String) {
					negativeButton = (String) value;
				}				
			}
			if (args.containsKey(NEUTRAL_BUTTON)) {
				Object value = args.get(NEUTRAL_BUTTON);
				if (value instanceof Integer) {
					neutralButton = getResources().getString((Integer) value);
				} else if (value instanceof String) {
					neutralButton = (String) value;
				}				
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Empty strings leave the title, message or a button out. For example, only MESSAGE and
		// POSITIVE_BUTTON give a one-button dialog with text.
		if (!title.equals("")) {
			builder.setTitle(title);
		}
		if (!messageText.equals("")) {
			builder.setMessage(messageText);
		}
		if (!positiveButton.equals("")) {
	        builder.setPositiveButton(positiveButton, new PositiveButtonListener(this));
		}
		if (!negativeButton.equals("")) {
	        builder.setNegativeButton(negativeButton, new NegativeButtonListener(this));			
		}
		if (!neutralButton.equals("")) {
	        builder.setNeutralButton(neutralButton, new NeutralButtonListener(this));			
		}
		builder.setCancelable(false);
		return builder.create();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
		// The listener's own activity is cleared too, so it never points at a detached activity.
		if (listener!=null) {
			listener.activity = null;
		}
		
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putSerializable("listener", listener);
    }
	    
}
