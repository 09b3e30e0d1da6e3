/*
 * Wraps the app's private "mypass" SharedPreferences behind a process-wide singleton. It stores a
 * language index, a flag saying updated server data is ready, and the app version code under keys
 * the caller chooses. The preferences are looked up again on each call, and every write uses
 * commit, so it completes synchronously before the method returns.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import it.sad.sii.mypass.OAuthData;

public class SPAccess {
    private static final String SHARED_PREFERENCES = "mypass";
    private static final String TAG_LANGUAGE = "language";
    private static final String TAG_UPDATED_SERVER_DATA_READY = "updated_server_data_ready";
    private static final String LOG_TAG = OAuthData.class.getName();
    private static SPAccess instance;
    private Context context;

    private SPAccess(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept for the life of the process; later calls ignore
     * their argument.
     */
    public static SPAccess getInstance(Context context) {
        if (instance == null) {
            instance = new SPAccess(context);
        }
        return instance;
    }

    private SharedPreferences getSP() {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSPEditor() {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
    }

    public boolean areUpdatedServerDataAvailable() {
        return getSP().getBoolean(TAG_UPDATED_SERVER_DATA_READY, false);
    }

    /**
     * Compares the version code stored under the given key with the installed package's
     * versionCode. A key that was never written reads as -1 and does not match, and a failed
     * package lookup also gives false. writeCodeVersion stores the value this method compares
     * against.
     */
    protected boolean checkCodeVersion(String codeVersionTag) {
        boolean sameVersion = false;
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return sameVersion;
        }
        if (getSP().getInt(codeVersionTag, -1) == versionCode) {
            sameVersion = true;
        }
        return sameVersion;
    }

    public String getLanguageTag() {
        return TAG_LANGUAGE;
    }

    public String getUpdatedServerDataReadyTag() {
        return TAG_UPDATED_SERVER_DATA_READY;
    }

    /**
     * Returns -1 when no language index has been written.
     */
    public int readLanguageIndex() {
        return getSP().getInt(TAG_LANGUAGE, -1);
    }

    /**
     * The listener hears changes to every key in this preferences file; the tag getters let it
     * tell the language and data-ready keys apart.
     */
    public void registerSPListener(android.content.SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSP().registerOnSharedPreferenceChangeListener(listener);
    }

    public void setUpdatedServerDataAvailable(Boolean available) {
        getSPEditor().putBoolean(TAG_UPDATED_SERVER_DATA_READY, available).commit();
    }

    public void unregisterSPListener(android.content.SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSP().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Stores the installed versionCode under the given key; if the package lookup fails, nothing
     * is written.
     */
    protected void writeCodeVersion(String codeVersionTag) {
        try {
            getSPEditor().putInt(codeVersionTag, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).commit();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // own package not found: nothing to store
        }
    }

    public void writeLanguageIndex(int languageIndex) {
        getSPEditor().putInt(TAG_LANGUAGE, languageIndex).commit();
    }
}
