/*
 * Builds the about screen: a language spinner preselected from the current language resource, the
 * app version name, and a build date read from the classes.dex entry of the installed package
 * file. Choosing a language is handed to LanguageSelectedListener together with the abbreviation
 * array, so both rely on the same index order. After setup, refreshView checks the database for
 * users with a valid token. If any are found, the action bar offers up navigation and the login
 * button is hidden; otherwise the login button gets a click listener.
 */
package it.sad.sii.mypass.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.User;
import it.sad.sii.mypass.utils.DBAccess;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private final static String LOG_TAG = AboutActivity.class.getName();

	/**
	 * Index of the entry whose abbreviation equals the current language string; it stays 0, the
	 * first entry, when nothing matches.
	 */
	int preselectedLanguage;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        Spinner spinner = (Spinner) findViewById(R.id.language);
        String language = getResources().getString(R.string.language);
        String[] names = getResources().getStringArray(R.array.language_name_array);
        String[] abbrevs = getResources().getStringArray(R.array.language_abbrev_array);
        List<String> languageNames = new ArrayList<String>();
        // The bound uses the shorter array, so names and abbreviations stay paired by index; with
        // three names and two abbreviations, only two names are listed.
        for (int i = 0; i < names.length && i < abbrevs.length; i++) {
        	languageNames.add(names[i]);
        	if (abbrevs[i].equals(language)) {
				preselectedLanguage = i;
			}
        }
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, languageNames);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        
        // The index matches the list built above, because names were added in the same order the
        // abbreviations were checked.
        spinner.setSelection(preselectedLanguage);
        spinner.setOnItemSelectedListener(new LanguageSelectedListener(this, abbrevs));
        
        // Stays empty if the package lookup fails, so the version view then shows blank text.
        String versionName = "";
        try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {/**/}       
        
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(versionName);
        
        // The build date is the stored modification time of classes.dex inside the package
        // archive, formatted as day/month/year; it stays empty on lookup or read failure.
        String buildDate = "";
        try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf = new ZipFile(appInfo.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long buildTime = ze.getTime();
			zf.close();
			// Obtain build date
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			buildDate = sdf.format(new Date(buildTime));
		} catch (PackageManager.NameNotFoundException|IOException e) {/**/}
        
        TextView builddate = (TextView) findViewById(R.id.builddate);
        builddate.setText(buildDate);
		
		// Refresh view elements
		refreshView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items shows no menu entries.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.sad.sii.mypass.ui.BaseActivity#refreshView()
	 */
	@Override
	public void refreshView() {
		Button loginButton = (Button) findViewById(R.id.login_button);
		// Users are considered logged in only if at least one stored user has a valid token; null
		// and an empty list are both treated as logged out.
		ArrayList<User> users = DBAccess.getInstance(this)
				.getUsersWithValidToken();
		if (users != null && !users.isEmpty()) {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.about_title);
			loginButton.setVisibility(View.GONE);
		} else {
			// With no valid user, the button stays visible and leads to login.
			loginButton.setOnClickListener(new AboutLoginClickListener(this));
		}
	}
}
