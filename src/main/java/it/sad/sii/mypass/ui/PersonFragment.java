/*
 * Shows the personal details of one card (name, birth date, sex and the codfisc field), chosen by
 * a cnumber that comes from the fragment arguments or the saved state. refreshView fills each
 * value from the NFC data first and then overwrites it with the OAuth data when that exists, so
 * the OAuth values take precedence. When only NFC data is present, the codfisc field shows the
 * no-data text and becomes clickable. A tap on it asks the hosting CardInfoActivity to refresh if
 * internet is on, and otherwise shows a dialog that points to the settings.
 */
package it.sad.sii.mypass.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.format.DateTimeFormat;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.spasscards.SuedtirolPass;

public class PersonFragment extends RefreshableFragment {
	
	private static final String LOG_TAG = PersonFragment.class.getName();
	public static final String TAG_CNUMBER = "CNUMBER";
	
	private String currentCnumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With no argument the cnumber defaults to the empty string, which is then used as the
		// lookup key for both data stores.
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(TAG_CNUMBER)) {
			currentCnumber = bundle.getString(TAG_CNUMBER);
		} else {
			currentCnumber = "";
		}
		// onSaveInstanceState always writes this key, so on recreation the saved value replaces
		// whatever the arguments gave.
		if (savedInstanceState != null) {	// Re-use the same cnumber when recreated
			currentCnumber = savedInstanceState.getString(TAG_CNUMBER);
		}
		return inflater.inflate(R.layout.person,
				container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the view on every resume, so data stored while the fragment was paused appears
		// when it comes back.
		refreshView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putString(TAG_CNUMBER, currentCnumber);
	}

	/**
	 * Attached only while codfisc shows the no-data text. It casts the host to CardInfoActivity,
	 * so this fragment must live inside that activity.
	 */
	public final class NoDataClickListener implements View.OnClickListener {
		
		@Override
		public final void onClick(View view) {
			if(view.getId() == R.id.codfisc) {
				if (Connectivity.checkInternet(getActivity()) == Connectivity.State.ON) {
					((CardInfoActivity) getActivity()).refresh();
				} else {
					((CardInfoActivity) getActivity()).showDialogWithGoToSettings(
							getResources().getString(R.string.no_internet));
				}
			}
		}
		
	}
	
	@Override
	public void refreshView() {
		// Skips the work when there is no view to fill, since refreshView is public and runs
		// outside onCreateView too.
		if(!isDetached() && getView() != null) {
			String nameText = "";
			String birthdateText = "";
			String sex = "";
			String codfiscText = "";
			
			// The NFC record gives no codfisc value, so the field gets the no-data text; OAuth
			// data below replaces it if present.
			if (NfcData.hasData(getActivity(), currentCnumber)) {
				SuedtirolPass nfcData = NfcData.getData(getActivity(), currentCnumber);
				nameText = nfcData.getFirstName() + " " + nfcData.getSurname();
				birthdateText = nfcData.getBirthday();
				sex = nfcData.getSex();
				codfiscText = getResources().getString(R.string.no_data_from_server);
			}
			
			if (OAuthData.hasData(getActivity(), currentCnumber)) {
				SuedtirolPassOAuth oauthData = OAuthData.getData(getActivity(),currentCnumber);
				if (oauthData != null) {
					nameText = oauthData.getName() + " " + oauthData.getSurname();
					// If formatting fails, the stack trace is printed and the birth date keeps the
					// NFC value, or "" when there is none.
					try {
						birthdateText = DateTimeFormat.forPattern("dd/MM/YYYY").print(oauthData.getBirthdate());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Converted to a String so it can be compared with "F" and "M" below.
					sex = String.valueOf(oauthData.getSex());
					codfiscText = oauthData.getCodFisc();
				}
			}
			
			TextView name =(TextView)getView().findViewById(R.id.name);
			TextView birthday =(TextView)getView().findViewById(R.id.birthdate);
			ImageView sex_feminine_image =(ImageView)getView().findViewById(R.id.sex_feminine_image);
			TextView sex_feminine_text =(TextView)getView().findViewById(R.id.sex_feminine_text);
			ImageView sex_masculine_image =(ImageView)getView().findViewById(R.id.sex_masculine_image);
			TextView sex_masculine_text =(TextView)getView().findViewById(R.id.sex_masculine_text);
			TextView codFisc =(TextView)getView().findViewById(R.id.codfisc);
			
			name.setText(nameText);
			birthday.setText(birthdateText);
			// Only "F" or "M" switch the icons and colours; any other value, including "", leaves
			// them as they already are.
			if("F".equals(sex)) {
				sex_feminine_image.setBackgroundResource(R.drawable.ic_action_accept);
				sex_masculine_image.setBackgroundResource(R.drawable.ic_action_not_accept);
				sex_feminine_text.setTextColor(getResources().getColor(R.color.black));
				sex_masculine_text.setTextColor(getResources().getColor(R.color.lightgrey));
			} else if("M".equals(sex)) {
				sex_feminine_image.setBackgroundResource(R.drawable.ic_action_not_accept);
				sex_masculine_image.setBackgroundResource(R.drawable.ic_action_accept);
				sex_feminine_text.setTextColor(getResources().getColor(R.color.lightgrey));
				sex_masculine_text.setTextColor(getResources().getColor(R.color.black));
			}
			
			codFisc.setText(codfiscText);
			// The no-data state is detected by comparing with the same resource string. Example:
			// NFC data only gives the grey style, clickable, with a listener; OAuth data gives the
			// normal style and a field that is not clickable.
			if(getResources().getString(R.string.no_data_from_server).equals(codfiscText)) {
				codFisc.setTextAppearance(getView().getContext(), R.style.text_grey);
				codFisc.setClickable(true);
				codFisc.setOnClickListener(new NoDataClickListener());
			} else {
				codFisc.setTextAppearance(getView().getContext(), R.style.text);
				codFisc.setClickable(false);
			}
		}
	}
}
