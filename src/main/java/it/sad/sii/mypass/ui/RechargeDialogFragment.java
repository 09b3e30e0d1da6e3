/*
 * Modal dialog that fills a spinner with the recharge options from the LIST argument and wires its
 * ok and cancel buttons to confirm and cancel click listeners. The remaining arguments (request
 * id, cnumber, contract number, token, minimum recharge) are read into fields for those listeners.
 * The caller supplies a DialogListener through setListener. The listener is Serializable and is
 * stored in the instance state so it survives recreation. Its activity reference is transient, so
 * it is reattached when the dialog is created and cleared on detach.
 */
package it.sad.sii.mypass.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.sad.sii.mypass.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Dialog that lets the user pick a recharge option from a list and then confirm or cancel.
 */
public class RechargeDialogFragment extends android.support.v4.app.DialogFragment {
	
	public static final String RECHARGE_MIN = "RECHARGE_MIN";
	public static final String BRAINTREE_TOKEN = "BRAINTREE_TOKEN";
	public static final String CONTRACT_NUMBER = "CONTRACT_NUMBER";
	public static final String CNUMBER = "CNUMBER";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String LIST = "LIST"; 

	/**
	 * Stays an empty list, giving an empty spinner, when the LIST argument is absent.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	UUID requestId = null;
	String cnumber = "";
	String contractNumber = "";
	String braintreeToken = "";
	/**
	 * Stays -1 when no RECHARGE_MIN argument is given.
	 */
	double rechargeMin = -1;
	
	private Activity activity;
	DialogListener listener;
	
	/**
	 * onCreateDialog uses the listener directly, so on the first creation it must be set before
	 * the dialog is shown.
	 */
	final void setListener(DialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onAttach(Activity parentActivity) {
		super.onAttach(parentActivity);
		activity = parentActivity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// After recreation the listener comes back from the "listener" key written in
		// onSaveInstanceState.
		if(savedInstanceState != null){
			listener = (DialogListener)savedInstanceState.getSerializable("listener");
		}
		// The activity field is transient and is lost on serialization, so it is set again on
		// every creation.
		listener.setActivity(activity);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			if(bundle.containsKey(LIST)) {
				list = bundle.getStringArrayList(LIST);
			}
			if(bundle.containsKey(CNUMBER)) {
				cnumber = bundle.getString(CNUMBER);
			}
			if(bundle.containsKey(CONTRACT_NUMBER)){
				contractNumber = bundle.getString(CONTRACT_NUMBER);
			}
			if(bundle.containsKey(REQUEST_ID)){
				requestId = (UUID)bundle.getSerializable(REQUEST_ID);
			}
			if(bundle.containsKey(BRAINTREE_TOKEN)) {
				braintreeToken = bundle.getString(BRAINTREE_TOKEN);
			}
			if(bundle.containsKey(RECHARGE_MIN)) {
				rechargeMin = bundle.getDouble(RECHARGE_MIN);
			}
		}
		
		View dialogView = activity.getLayoutInflater().inflate(R.layout.recharge, null);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner input = (Spinner)dialogView.findViewById(R.id.input);
		input.setAdapter(adapter);
		
		AlertDialog dialog = new AlertDialog.Builder(activity).
				setView(dialogView).
				setCancelable(false).
				create();
		
		// The confirm listener receives the spinner and the dialog, so it can read the chosen
		// entry and close the dialog.
		dialogView.findViewById(R.id.ok).setOnClickListener(new RechargeConfirmClickListener(this, input, dialog));
		dialogView.findViewById(R.id.cancel).setOnClickListener(new RechargeCancelClickListener(this, dialog));
		
		return dialog;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the activity reference from the fragment and the listener, so neither keeps the
		// detached activity.
		activity = null;
		listener.setActivity(null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putSerializable("listener", listener);
	}

	/**
	 * Callback for the dialog's outcome. A is the activity type handed back through getActivity.
	 * The activity is transient and is not serialized with the listener, so it is null between
	 * onDetach and the next onCreateDialog.
	 */
	public abstract static class DialogListener<A extends Activity> implements Serializable {
		
		private transient A activity;
		
		final A getActivity() {
			return activity;
		}
		
		abstract void onRecharge(int amountIndex, UUID id, String cnumber, String contractNumber, String braintreeToken, double rechargeMin);
		abstract void onRechargeCancelled(UUID id);
		
		final void setActivity(A activity) {
			this.activity = activity;
		}
	}

}
