/*
 * Chooses which card to open. On resume it finishes when neither OAuth nor NFC data exists. When
 * each present store holds exactly one card and their cnumbers agree, or only one store is
 * present, it goes straight to CardInfoActivity. Otherwise it lists one row per distinct cnumber,
 * NFC cards first and then OAuth cards not yet listed. The click listener gets the cnumbers in the
 * same order, so a row's position maps to its cnumber.
 */
package it.sad.sii.mypass.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.spasscards.SuedtirolPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectCardActivity extends BaseActivity {
	
	private static final String LOG_TAG = SelectCardActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectcard);
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}
	
	private final class CardListAdapter extends SimpleAdapter {

		public CardListAdapter(Context context, List<? extends Map<String, ?>> data,
				String[] from, int[] to) {
			super(context, data, R.layout.listitem, from, to);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Rows only bind header1 and line1, so the second header and line are hidden.
			view.findViewById(R.id.listitem_line2).setVisibility(View.GONE);
			view.findViewById(R.id.listitem_header2).setVisibility(View.GONE);
			return view;
		}
		
	}
	
	@Override
	public void refreshView() {
		if(!OAuthData.hasData(this) && !NfcData.hasData(this)) {
			finish();
		} else {
			Intent intent = getIntent();
			String action = intent.getAction();
			// Skips the list only if no present store holds a count other than one. Example: one
			// NFC card and no OAuth data goes straight to the card; two NFC cards show the list.
			if(!((NfcData.hasData(this) &&
					NfcData.getData(this).size() != 1) ||
					(OAuthData.hasData(this)&&
							OAuthData.getData(this).size() != 1))) {
				
				String oauthCnumber = null;
				String nfcCnumber = null;
				if(OAuthData.hasData(this))
					oauthCnumber = OAuthData.getData(this).keySet().iterator().next();
				if(NfcData.hasData(this))
					nfcCnumber = NfcData.getData(this).keySet().iterator().next();
				
				// Example: NFC "A" and OAuth "A" open A directly; NFC "A" and OAuth "B" fall
				// through to a list showing both.
				if(oauthCnumber == null || nfcCnumber == null || nfcCnumber.equals(oauthCnumber)) {
					Intent toCardInfo = new Intent(this, CardInfoActivity.class);
					// When both stores are present, the NFC cnumber is preferred.
					toCardInfo.putExtra("EXTRA_CNUMBER", (nfcCnumber != null) ? nfcCnumber : oauthCnumber);
					if(action!= null &&  action.equals(Intent.ACTION_MAIN)) {
						toCardInfo.setAction(action);
					}
					startActivity(toCardInfo);
					// Finishing keeps this selector out of the back stack.
					finish();
					return;
				}
			}
			
			List<Map<String, String>> listData = new LinkedList<Map<String, String>>();
			// Parallel to listData: entry i is the cnumber shown in row i.
			List<String> cnumberData = new ArrayList<String>();
			if (NfcData.hasData(this)) {
				for (Map.Entry<String, SuedtirolPass> entry : 
					NfcData.getData(this).entrySet()) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("header", entry.getValue().getFirstName() + " " +
							entry.getValue().getSurname());
					row.put("line", entry.getKey());
					listData.add(row);
					cnumberData.add(entry.getKey());
				}
			}
			if (OAuthData.hasData(this)) {
				for (Map.Entry<String, SuedtirolPassOAuth> entry : 
					OAuthData.getData(this).entrySet()) {
					// Skips cnumbers already added from NFC data, so a card present in both stores
					// appears once with its NFC name.
					if(!cnumberData.contains(entry.getKey())){
						Map<String, String> row = new HashMap<String, String>();
						DBAccess.getInstance(this).getUserForCnumber(entry.getKey());
						row.put("header", entry.getValue().getName() + " "
								+ entry.getValue().getSurname());
						row.put("line", entry.getKey());
						listData.add(row);
						cnumberData.add(entry.getKey());
					}
				}
			}
			ListView listView = (ListView) findViewById(R.id.selectcardlist);
			listView.setAdapter(new CardListAdapter(this, listData,
					new String[] { "header", "line" }, new int[] {
							R.id.listitem_header1, R.id.listitem_line1 }));
			listView.setOnItemClickListener(new SelectCardItemClickListener(this, 
					cnumberData));
		}
	}
	
}
