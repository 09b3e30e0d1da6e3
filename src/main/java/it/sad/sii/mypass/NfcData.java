package it.sad.sii.mypass;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import it.sad.sii.mypass.utils.Compatibility;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.mypass.utils.FileAccess;
import it.sad.sii.mypass.utils.Matching;
import it.sad.sii.mypass.utils.Nfc;
import it.sad.sii.spasscards.SuedtirolPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache class provides the access to the NFC data read from the NFC card. The data is kept
 * in the storage as well. <br>
 */
public class NfcData {

    private static final String LOG_TAG = NfcData.class.getName();
    /**
     * Guards the one-time fill of the SuedtirolPass lookup tables.
     */
    private static boolean initialized = false;
    /**
     * Null means not yet loaded. Each accessor loads it on first use, and that first load also
     * fills the lookup tables.
     */
    private static Map<String, SuedtirolPass> nfcData = null;

    /**
     * Reports if the <code>intent</code> parameter holds NFC data from a chip of the expected
     * type.</br>
     * 
     * 
     * @param intent is likely to hold NFC data.
     * @return true if the <code>intent</code> holds NFC data from a chip of the expected type.
     */
    public static boolean correctChipType(Intent intent) {
        // Nfc is consulted only when Compatibility reports NFC support; otherwise the answer is
        // false.
        return Compatibility.isNfcSupported() && Nfc.correctChipType(intent);
    }

    /**
     * Removes all the elements from the set of NFC data.
     * 
     * @param activity is needed by the cache class to access the storage.
     */
    public static void deleteData(Context activity) {

        // Validations must be moved back while the old keys are still reachable, that is, before
        // the map is replaced below.
        if (NfcData.hasData(activity)) {
            for (String cnumber : NfcData.getData(activity).keySet()) {
                Matching.moveValidationBack(activity, cnumber);
            }
        }

        // A new map replaces the old one instead of clearing it, so maps already returned by
        // getData keep their old entries.
        nfcData = new HashMap<String, SuedtirolPass>();
        FileAccess.getInstance(activity).deleteDataFromOAuth();
        FileAccess.getInstance(activity).writeDataFromNfc();
    }

    /**
     * Removes an element from the cache.
     * 
     * @param activity is needed by the cache class to access the storage.
     * @param cnumber is the key associated to the element to be removed.
     */
    public static void deleteData(Context activity, String cnumber) {
        // hasData loads storage first, so nfcData is non-null when remove runs.
        if (hasData(activity) && hasData(activity, cnumber)) {
            Matching.moveValidationBack(activity, cnumber);

            nfcData.remove(cnumber);
        }

        // synchronize
        FileAccess.getInstance(activity).writeDataFromOAuth();
        // Both storage writes happen even when no entry was removed.
        FileAccess.getInstance(activity).writeDataFromNfc();
    }

    /**
     * Provides access to one element of the associative array of NFC data.
     * 
     * @param activity is needed by the cache class to get access to the storage.
     * @param cnumber is the key associated to the requested element.
     * @return an object of type <code>SuedtirolPass</code> having the key
     *         <code>cnumber</code> .
     */
    public static SuedtirolPass getData(Context activity, String cnumber) {
        // Returns null when no entry has this key.
        loadDataFromStorage(activity);
        return nfcData.get(cnumber);
    }

    /**
     * Provides access to the associative array of NFC data.
     * 
     * @param activity is needed by the cache class to get access to the storage.
     * @return a reference to the associative array of NFC data.
     */
    public static Map<String, SuedtirolPass> getData(Context activity) {
        // Returns the live map, not a copy; changes made by the caller alter the cache directly.
        loadDataFromStorage(activity);
        return nfcData;
    }

    /**
     * Informs if there is data in the cache.
     * 
     * @param activity is needed by the cache class to get access to the storage.
     * @return true if there is data in the cache.
     */
    public static boolean hasData(Context activity) {
        loadDataFromStorage(activity);
        // A null map and an empty map both count as no data.
        return NfcData.nfcData != null && NfcData.nfcData.size() > 0;
    }

    /**
     * Informs if there is an element in the cache.
     * 
     * @param activity is needed by the cache class to get access to the storage.
     * @param cnumber is the key associated to the requested element.
     * @return true if there is an element in the cache having the key <code>cnumber</code>
     * .
     */
    public static boolean hasData(Context activity, String cnumber) {
        loadDataFromStorage(activity);
        return NfcData.nfcData != null && NfcData.nfcData.get(cnumber) != null;
    }

    /**
     * Initializes the association between the type and family numbers of the NFC card and their
     * user-readable names.
     * 
     * @param activity is the Android <code>Context</code> used to read the string resources.
     */
    private static void initSuedtirolPassTable(Context activity) {
        // initialized is set only after every put succeeds, so a failure partway through leaves it
        // false and the next load refills the tables. Names from resources are read once, in the
        // locale active at that moment, and are not refreshed later.
        if (!initialized) {
            SuedtirolPass.cardTypeTable.put("80", "Südtirol Pass");
            SuedtirolPass.cardTypeTable.put("70", "Südtirol Pass 65+");
            SuedtirolPass.cardTypeTable.put("73", "Südtirol Pass free");
            SuedtirolPass.cardTypeTable.put("74", "Südtirol Pass free "
                    + activity.getResources().getString(R.string.without_val));
            SuedtirolPass.cardTypeTable.put("79", "Südtirol Pass abo+");
            SuedtirolPass.cardTypeTable.put("42", activity.getResources().getString(R.string.unknown));
            // Copies the name stored for "73", so that put must stay before this one.
            SuedtirolPass.cardTypeTable.put("50", SuedtirolPass.cardTypeTable.get("73"));
            SuedtirolPass.cardTypeTable.put("84",
                    activity.getResources().getString(R.string.mobilCard3d));
            SuedtirolPass.cardTypeTable.put("85",
                    activity.getResources().getString(R.string.mobilCard7d));
            SuedtirolPass.cardTypeTable.put("81", activity.getResources().getString(R.string.business));
            SuedtirolPass.cardTypeTable.put("42", activity.getResources().getString(R.string.unknown));

            SuedtirolPass.cardFamilyTable.put("08",
                    activity.getResources().getString(R.string.nopayments));
            SuedtirolPass.cardFamilyTable.put("00", activity.getResources().getString(R.string.prepaid));
            SuedtirolPass.cardFamilyTable.put("01", activity.getResources().getString(R.string.postpaid));
            SuedtirolPass.cardFamilyTable.put("02", activity.getResources().getString(R.string.extraenabled));
            SuedtirolPass.cardFamilyTable.put("04", activity.getResources().getString(R.string.obbfare));
            SuedtirolPass.cardFamilyTable.put("08",
                    activity.getResources().getString(R.string.nopayments));
            SuedtirolPass.cardFamilyTable.put("10", activity.getResources().getString(R.string.allZones));
            SuedtirolPass.cardFamilyTable.put("20", activity.getResources().getString(R.string.allZones)
                    + " - junior");
            SuedtirolPass.cardFamilyTable.put("11", activity.getResources().getString(R.string.pusteria));
            SuedtirolPass.cardFamilyTable.put("21", activity.getResources().getString(R.string.pusteria)
                    + " - junior");
            SuedtirolPass.cardFamilyTable.put("12", activity.getResources().getString(R.string.merano));
            SuedtirolPass.cardFamilyTable.put("22", activity.getResources().getString(R.string.merano)
                    + " - junior");
            SuedtirolPass.cardFamilyTable.put("42", activity.getResources().getString(R.string.unknown));

            initialized = true;
        }
    }

    /**
     * Informs if the data contained in an Android <code>Intent</code> are NFC data.
     * 
     * @param action is the string representation of an Android intent that is supposed to contain
     *        NFC data.
     * @return true if if the data contained in an Android <code>Intent</code> are NFC data.
     */
    public static boolean isNfcTag(String action) {
        return Compatibility.isNfcSupported() && Nfc.isNfcTag(action);
    }

    /**
     * Loads the NFC data saved in the storage in the <code>nfcData</code> data structure.
     * 
     * @param activity is needed in order to get access to the storage.
     */
    private static void loadDataFromStorage(Context activity) {
        // This is the only call to initSuedtirolPassTable, so the tables are filled exactly when
        // the map is first loaded.
        if (nfcData == null) {
            initSuedtirolPassTable(activity);
            nfcData = FileAccess.getInstance(activity).readDataFromNfc();
        }
    }

    /**
     * Creates a new <code>SuedtirolPass</code> with NFC data coming from an Android
     * <code>Intent</code>. The <code>SuedtirolPass</code> is stored in the associative array
     * <code>nfcData</code>. <br>
     * 
     * @param activity is the Android <code>Context</code> creating the
     *        <code>SuedtirolPass</code> object.
     * @param intent is the Android <code>Intent</code> object holding the NFC data.
     * @param callback is the callback that must be run once the parsing is terminated.
     */
    public static void parseAndStoreIsoDepCard(Context activity, Intent intent, NfcCallback callback) {
        if (Compatibility.isNfcSupported()) {
            // Card keys are read from the database again on every parse.
            ArrayList<Pair<Integer, String>> cardKeys = DBAccess.getInstance(activity).getCardKeys();

            if (NfcData.nfcData == null) {
                // Makes sure the shared map exists, because Nfc receives it to store the parsed
                // pass into.
                loadDataFromStorage(activity);
            }
            Nfc.parseAndStoreIsoDepCard(activity, intent, cardKeys, nfcData, callback);
        } else {
            // The callback is optional. Without NFC support it is called right away with a null
            // result.
            if (callback != null) {
                callback.onNfcResult(null);
            }
        }
    }

    /** Interface to be notified about the end of the parsing of a NFC card. **/
    public interface NfcCallback {
        /**
         * The result can be null, for example when NFC is not supported.
         */
        void onNfcResult(SuedtirolPass result);
    }
}
