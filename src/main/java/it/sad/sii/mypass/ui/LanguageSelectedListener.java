/*
 * Applies a language picked in an AdapterView. The position indexes the languages array, and that
 * entry becomes the default Locale. The index is stored through SPAccess, and the new locale is
 * pushed into the application context's resource configuration.
 */
package it.sad.sii.mypass.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;

import it.sad.sii.mypass.utils.SPAccess;

import java.util.Locale;

final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
	
	final AboutActivity activity;
	
	final String[] languages;
	
	LanguageSelectedListener(AboutActivity activity, String[] languages) {
		this.activity = activity;
		this.languages = languages;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Skips positions equal to the activity's preselectedLanguage, so picking the current
		// language stores and applies nothing.
		if (activity.preselectedLanguage != position) {
			Locale myLocale = new Locale(languages[position]);
			Locale.setDefault(myLocale);
			SPAccess.getInstance(activity).writeLanguageIndex(position);
			// A fresh Configuration carries only the new locale; passing null metrics to
			// updateConfiguration leaves the display metrics unchanged.
			Configuration conf = new Configuration();
			conf.locale = myLocale;
			Context context = activity.getApplicationContext();
			Resources resources = context.getResources();
			resources.updateConfiguration(conf, null);
		}		
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}	
	
}
