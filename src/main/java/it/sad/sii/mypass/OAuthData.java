/*
 * Holds the card data obtained through OAuth in two static places shared by all callers: a live
 * map from card number to card, read from file on first use, and a staging area where each sync
 * session, identified by a UUID, builds its own map. A session stages cards with
 * loadDataIntoTempStorage or storeAllCards, merges server responses into them with the
 * parseAndStore methods, and then either calls commit or calls rollback. commit makes the staged
 * map the live one, moves validations from the old trips and travels to the new ones, drops NFC
 * cards that no longer have OAuth data, and writes the files and the database. The delete methods
 * move validations back before removing cards and rewrite both files.
 */
package it.sad.sii.mypass;

import android.content.Context;

import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.mypass.utils.FileAccess;
import it.sad.sii.mypass.utils.Matching;
import it.sad.sii.mypass.utils.Parsing;
import it.sad.sii.spasscards.SuedtirolPass;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Has only static members, so every caller in the process shares the same live and staged data.
 */
public class OAuthData {

    private final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    private final static String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    public static final int RESPONSE_TIMEOUT = 10000;
    public static final int TOKEN_VALID_PERIOD_IN_DAYS = 180;
    /**
     * Used as the page size for both travel and trip responses. A page with fewer new entries than
     * this marks the list as fully loaded.
     */
    public static final int LIMIT_TRAVELS = 50;

    private static final String LOG_TAG = OAuthData.class.getName();

    /**
     * Each UUID maps to one session's staged map from card number to card. The map is created
     * lazily on the first call to loadDataFromTempStorage.
     */
    private static Map<UUID,Map<String,SuedtirolPassOAuth>> tempStorage;

    /**
     * A null value means the data has not been read yet. Once loadDataFromStorage has run, it
     * stays non-null until commit assigns a staged map that may be missing.
     */
    private static Map<String,SuedtirolPassOAuth> oauthData = null;

    /**
     * Returns the live map itself, not a copy, so changes made by callers change the shared state.
     */
    public static Map<String,SuedtirolPassOAuth> getData(Context context) {
        loadDataFromStorage(context);
        return oauthData;
    }

    public static SuedtirolPassOAuth getData(Context context, String cnumber) {
        if (hasData(context, cnumber)) {
            return oauthData.get(cnumber);
        } else
            return null;
    }

    public static boolean hasData(Context context) {
        loadDataFromStorage(context);
        return (oauthData != null && oauthData.size()>0);
    }

    public static boolean hasData(Context context, String cnumber) {
        loadDataFromStorage(context);
        return (oauthData != null && oauthData.get(cnumber) != null);
    }

    /**
     * The file is read only while the field is null, so later changes to the file are not seen
     * until the field is reset. If the read yields null, an empty map is used instead.
     */
    private static void loadDataFromStorage(Context context) {
        if (oauthData == null) {
            oauthData = FileAccess.getInstance(context).readDataFromOAuth();
        }
        if (oauthData == null) {
            oauthData = new HashMap<>();
        }
    }

    /**
     * Returns null when nothing is staged under uuid. It also creates tempStorage, which both
     * storeDataIntoTempStorage methods need before they call tempStorage.put.
     */
    private static Map<String,SuedtirolPassOAuth> loadDataFromTempStorage(Context context, UUID uuid) {
        if (tempStorage == null) {
            tempStorage = new HashMap<>();
        }
        if (!tempStorage.containsKey(uuid)) {
            return null;
        } else {
            return tempStorage.get(uuid);
        }
    }

    public static void loadDataIntoTempStorage(Context context, UUID uuid) {
        // Staging copies the cards too, so parsing into the staged cards leaves the live ones as
        // they are until commit.
        storeDataIntoTempStorage(context, uuid, FileAccess.getInstance(context).copyDataFromOAuth());
    }

    /**
     * Validations are moved back for each card while the old map is still loaded, and only then is
     * the map cleared.
     */
    public static void deleteData(Context context) {
        if (OAuthData.hasData(context)) {
            for (String ckey :OAuthData.getData(context).keySet()) {
                Matching.moveValidationBack(context, ckey);
            }
        }
        // Assigning an empty map instead of null keeps loadDataFromStorage from reading the
        // deleted file back in.
        oauthData = new HashMap<>();
        FileAccess.getInstance(context).deleteDataFromOAuth();
        FileAccess.getInstance(context).writeDataFromNfc();
    }

    /**
     * The OAuth and NFC files are rewritten even when cnumber was not present.
     */
    public static void deleteData(Context context, String cnumber) {
        if (OAuthData.hasData(context)) {
            if (OAuthData.hasData(context, cnumber)) {
                Matching.moveValidationBack(context, cnumber);
                oauthData.remove(cnumber);
            }
        }
        FileAccess.getInstance(context).writeDataFromOAuth();
        FileAccess.getInstance(context).writeDataFromNfc();
    }

    /**
     * Clears validations on the card's standalone trips and on the trips inside each of its
     * travels. Nothing is written to file here.
     */
    public static void removeValidations(Context context, String cnumber) {
        if (OAuthData.hasData(context, cnumber)) {
            SuedtirolPassOAuth oauthdata = OAuthData.getData(context, cnumber);
            if (oauthdata != null) {
                for (Trip trip : oauthdata.getTrips()) {
                    trip.deleteValidations();
                }
                for (Travel travel : oauthdata.getTravels()) {
                    for (Trip trip : travel.getTrips()) {
                        trip.deleteValidations();
                    }
                }
            }
        }
    }

    public static String getConsumerKey() {
        return CONSUMER_KEY;
    }

    public static String getPrivateKey() {
        return PRIVATE_KEY;
    }

    public static void removeDataFromTempStorage(Context context, UUID uuid) {
        if (tempStorage != null) {
            tempStorage.remove(uuid);
        }
    }

    /**
     * Parses into the card already staged for cnumber if there is one, otherwise into a new card.
     * The card is staged only when parsing succeeds. A null or empty response returns false and
     * changes nothing.
     */
    public static boolean parseAndStoreCardData(Context context, UUID uuid, String cnumber, String response) {
        boolean result = false;
        if (response != null && !response.equals("")) {
            SuedtirolPassOAuth oauthData = OAuthData.getTempData(context, uuid, cnumber);
            if (oauthData == null) {
                oauthData = new SuedtirolPassOAuth();
            }
            result = Parsing.parseCardData(response, oauthData);
            if (result) {
                storeDataIntoTempStorage(context, uuid, cnumber, oauthData);
            }
        }
        return result;
    }

    public static boolean parseAndStoreTravels(Context context, UUID uuid, String response, String cnumber) {
        boolean result = false;
        // Travels can only be added to a card already staged under this uuid, usually through
        // parseAndStoreCardData.
        if (OAuthData.hasTempData(context, uuid, cnumber)) {
            if (response != null && !response.equals("")) {
                SuedtirolPassOAuth oauthData = OAuthData.getTempData(context, uuid, cnumber);
                assert oauthData != null;
                int oldNOfTravels = oauthData.getNTravels();
                if (Parsing.parseTravels(response, oauthData)) {
                    int currNOfTravels = oauthData.getNTravels();
                    // On the first travel page, trips beyond the last full page are counted as
                    // well. For example, with 0 old travels, 120 trips and 30 parsed travels,
                    // extra is 120 % 50 = 20, and 30 + 20 = 50 is not below 50, so the list is not
                    // marked complete. With 0 trips and 10 travels, 10 < 50 marks it complete.
                    int extraTravels = (oldNOfTravels == 0) ? oauthData.getNTrips() % LIMIT_TRAVELS : 0;
                    // fewer new entries than one page means the last page has been loaded
                    if (currNOfTravels + extraTravels - oldNOfTravels < LIMIT_TRAVELS)
                        oauthData.setAllTravelsLoaded(true);
                    // The card came from the same staged map, so this puts the same object back
                    // under cnumber.
                    storeDataIntoTempStorage(context, uuid, cnumber, oauthData);
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean parseAndStoreTrips(Context context, UUID uuid, String response, String cnumber) {
        boolean result = false;
        if (OAuthData.hasTempData(context, uuid, cnumber)) {
            if (response != null && !response.equals("")) {
                SuedtirolPassOAuth oauthData = OAuthData.getTempData(context, uuid, cnumber);
                assert oauthData != null;
                int oldNOfTrips = oauthData.getNTrips();
                if (Parsing.parseTrips(response, oauthData)) {
                    int currNOfTrips = oauthData.getNTrips();
                    // Trips use the travel page size. For example, going from 100 to 123 trips
                    // adds 23, which is below 50, so all trips are marked loaded.
                    if (currNOfTrips - oldNOfTrips < LIMIT_TRAVELS)
                        oauthData.setAllTripsLoaded(true);
                    storeDataIntoTempStorage(context, uuid, cnumber, oauthData);
                    result = true;
                }
            }
        }
        return result;
    }

    public static SuedtirolPassOAuth getTempData(Context context, UUID uuid, String cnumber) {
        Map<String,SuedtirolPassOAuth> tempOAuthData = loadDataFromTempStorage(context, uuid);
        if (tempOAuthData != null && tempOAuthData.get(cnumber) != null) {
            return tempOAuthData.get(cnumber);
        } else {
            return null;
        }
    }

    public static Map<String, SuedtirolPassOAuth> getTempData(Context context, UUID uuid) {
        return loadDataFromTempStorage(context, uuid);
    }

    public static boolean hasTempData(Context context, UUID uuid) {
        return (loadDataFromTempStorage(context, uuid) != null);
    }

    public static boolean hasTempData(Context context, UUID uuid, String cnumber) {
        Map<String,SuedtirolPassOAuth> tempOAuthData = loadDataFromTempStorage(context, uuid);
        return (tempOAuthData != null && tempOAuthData.get(cnumber) != null);
    }

    /**
     * Merges into any map already staged under uuid. Staged cards whose keys are not in
     * allOAuthData are kept.
     */
    public static void storeAllCards(Context context, UUID uuid, Map<String, SuedtirolPassOAuth> allOAuthData) {
        storeDataIntoTempStorage(context, uuid, allOAuthData);
    }

    private static void storeDataIntoTempStorage(Context context, UUID uuid, String cnumber, SuedtirolPassOAuth oauthData) {
        Map<String, SuedtirolPassOAuth> tempOAuthData = loadDataFromTempStorage(context, uuid);
        if (tempOAuthData == null) {
            tempOAuthData = new HashMap<>();
        }
        tempOAuthData.put(cnumber, oauthData);
        tempStorage.put(uuid, tempOAuthData);
    }

    private static void storeDataIntoTempStorage(Context context, UUID uuid, Map<String, SuedtirolPassOAuth> allOAuthData) {
        Map<String, SuedtirolPassOAuth> tempOAuthData = loadDataFromTempStorage(context, uuid);
        if (tempOAuthData == null) {
            tempOAuthData = new HashMap<>();
        }
        tempOAuthData.putAll(allOAuthData);
        tempStorage.put(uuid, tempOAuthData);
    }

    /**
     * The order matters: validations leave the old live cards first, the staged map replaces the
     * live map, and then validations are attached to matching travels and trips in the new cards.
     */
    public static void commit(Context context, UUID uuid) {
        for (String ckey :OAuthData.getData(context).keySet()) {
            Matching.moveValidationBack(context, ckey);
        }
        // The staged map itself becomes the live map, and the uuid entry leaves tempStorage. If
        // nothing is staged under uuid, getData below reloads the data from file.
        oauthData = loadDataFromTempStorage(context, uuid);
        removeDataFromTempStorage(context, uuid);
        for (String ckey :OAuthData.getData(context).keySet()) {
            Matching.moveValidationToMatchingTravel(context, ckey);
            Matching.moveValidationToMatchingTrip(context, ckey);
        }
        // Entries are removed through the entry-set iterator so that the NFC map can change while
        // it is being walked. After this loop, NFC keeps only cards that also have OAuth data.
        for (Iterator<Map.Entry<String,SuedtirolPass>> iter = NfcData.getData(context).entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String,SuedtirolPass> entry = iter.next();
            // Reading the field is fine here because the getData call above has made it non-null.
            if (!oauthData.containsKey(entry.getKey())) {
                iter.remove();
            }
        }
        FileAccess.getInstance(context).writeDataFromOAuth();
        FileAccess.getInstance(context).writeDataFromNfc();
        // Database rows for card numbers outside the new set are deleted, and every remaining card
        // gets the same sync time.
        DBAccess.getInstance(context).deleteCnumbersExceptGiven(oauthData.keySet());
        DateTime now = DateTime.now();
        for (Map.Entry<String, SuedtirolPassOAuth> entry : oauthData.entrySet()) {
            DBAccess.getInstance(context).updateLastSyncServer(entry.getKey(), now);
        }
    }

    /**
     * Only the staged map is discarded. The live map and the files stay unchanged.
     */
    public static void rollback(Context context, UUID uuid) {
        removeDataFromTempStorage(context, uuid);
    }

}
