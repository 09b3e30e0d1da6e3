/*
 * Turns JSON response strings into the app's model objects. Each parser either returns a new
 * object or fills a SuedtirolPassOAuth or map that the caller passes in. Every public parser
 * builds a JSONObject, checks the top-level status string and only then reads the nested values
 * object; parse errors are caught and reported as null, false or -1 instead of being thrown. Most
 * field reads go through the private helpers, which turn missing, JSON-null or malformed values
 * into 0, false, an empty string or a null DateTime, so mainly the structural reads
 * (getJSONObject, getJSONArray) can abort a parse. Travel and trip arrays are parsed one element
 * at a time through parseTravel and parseTrip, and the results are appended to the card only after
 * the whole array was read.
 */
package it.sad.sii.mypass.utils;

import it.sad.sii.mypass.model.AccountInfo;
import it.sad.sii.mypass.model.CanRecharge;
import it.sad.sii.mypass.model.Fare;
import it.sad.sii.mypass.model.RechargeResult;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.model.UpdateInfo;
import it.sad.sii.mypass.model.Via;

import java.util.ArrayList;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class Parsing {

    private final static String LOG_TAG = Parsing.class.getName();

    /**
     * Returns the boolean at identifier, or false when the key is absent, JSON null or not
     * convertible to a boolean.
     */
    private static boolean getBoolean(JSONObject jsonObject, String identifier) {
        try {
            if (jsonObject.has(identifier) && !jsonObject.isNull(identifier)) {
                return jsonObject.getBoolean(identifier);
            }
        } catch (Exception e) {
            // malformed value: fall back to the default
        }
        return false;
    }

    /**
     * Any non-zero integer is true; a missing, null or malformed value reads as 0 through getInt
     * and therefore as false.
     */
    private static boolean getBooleanFromInt(JSONObject jsonObject, String identifier) {
        return getInt(jsonObject, identifier) != 0;
    }
    
    /**
     * Returns the first character of the string value, so "xyz" gives 'x'; an absent or empty
     * value gives the NUL character '\0'.
     */
    private static char getChar(JSONObject jsonObject, String identifier) {
        String string = getString(jsonObject, identifier);
        if (string.length() > 0) {
            return string.charAt(0);
        }
        return '\0';
    }

    /**
     * Returns null when the value is missing, empty or rejected by the formatter, so callers must
     * accept a null DateTime; formatter exceptions are swallowed here.
     */
    private static DateTime getDateFromString(JSONObject jsonObject, String identifier) {
        DateTime dateTime = null;
        String date = getString(jsonObject, identifier);
        if (date != null && !date.isEmpty()) {
            try {
                dateTime = DateTimeFormat.forPattern("").parseDateTime(date);
            } catch (Exception e) {
                // unparsable date: leave it null
            }
        }
        return dateTime;
    }

    /**
     * Same contract as getDateFromString, used for date-time fields: null on missing, empty or
     * unparsable input, with a new formatter built on each call.
     */
    private static DateTime getDateTimeFromString(JSONObject jsonObject, String identifier) {
        DateTime dateTime = null;
        String dateTimeString = getString(jsonObject, identifier);
        if (dateTimeString != null && !dateTimeString.isEmpty()) {
            try {
                dateTime = DateTimeFormat.forPattern("").parseDateTime(dateTimeString);
            } catch (Exception e) {
                // unparsable date: leave it null
            }
        }
        return dateTime;
    }

    /**
     * Returns 0 when the key is absent, JSON null or not numeric, so a zero balance and a missing
     * balance look the same to callers.
     */
    private static double getDouble(JSONObject jsonObject, String identifier) {
        try {
            if (jsonObject.has(identifier) && !jsonObject.isNull(identifier)) {
                return jsonObject.getDouble(identifier);
            }
        } catch (Exception e) {
            // malformed value: fall back to the default
        }
        return 0;
    }

    /**
     * Same default-to-0 rule as getDouble; getBooleanFromInt builds on this result.
     */
    private static int getInt(JSONObject jsonObject, String identifier) {
        try {
            if (jsonObject.has(identifier) && !jsonObject.isNull(identifier)) {
                return jsonObject.getInt(identifier);
            }
        } catch (Exception e) {
            // malformed value: fall back to the default
        }
        return 0;
    }

    /**
     * Same default-to-0 rule, applied to long values.
     */
    private static long getLong(JSONObject jsonObject, String identifier) {
        try {
            if (jsonObject.has(identifier) && !jsonObject.isNull(identifier)) {
                return jsonObject.getLong(identifier);
            }
        } catch (Exception e) {
            // malformed value: fall back to the default
        }
        return 0;
    }

    /**
     * Never returns null: absent keys, JSON null, read errors and the literal text null all come
     * back as an empty string. Callers therefore call contains, replace or isEmpty on the result
     * without null checks.
     */
    private static String getString(JSONObject jsonObject, String identifier) {
        String string = "";
        try {
            if (jsonObject.has(identifier) && !jsonObject.isNull(identifier)) {
                string = jsonObject.getString(identifier);
                // A string value spelled null is treated the same as a JSON null.
                if (string.equals("null")) {
                    string = "";
                }
            }
        } catch (Exception e) {
            // malformed value: fall back to the default
        }
        return string;
    }

    /**
     * Builds an AccountInfo from codfisc and name under values. Returns null when the status check
     * fails, the input is not JSON or values is missing; the two fields themselves default to
     * empty strings.
     */
    public static AccountInfo parseAccountInfo(String jsonDataString) {
        AccountInfo accountInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            // getString never returns null, so only the status comparison decides this branch;
            // every other parser here is guarded the same way.
            if ((status != null) && (status.equals(""))) {
                JSONObject values = jsonObject.getJSONObject("values");
                String codFisc = getString(values, "codfisc");
                String name = getString(values, "name");
                accountInfo = new AccountInfo(codFisc, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountInfo;
    }

    /**
     * Merges each ticket into cards, keyed by its cnumber. An existing entry is reused, so fields
     * not set here keep their values; otherwise a new entry is created. Returns the number of
     * tickets processed, or -1 when the status check fails or any exception occurs. Entries merged
     * before an exception stay in the map, and two tickets with the same cnumber update one entry
     * but are counted twice.
     */
    public static int parseAllCards(String jsonDataString, Map<String, SuedtirolPassOAuth> cards) {
        int cardsLength = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject getTicketsResponse = jsonObject.getJSONObject("values");
                JSONArray tickets = getTicketsResponse.getJSONArray("tickets");
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.getJSONObject(i);

                    String contractTypeIT = getString(ticket, "contract-type-it");
                    String contractTypeDE = getString(ticket, "contract-type-de");
                    String cardid = getString(ticket, "cardid");
                    String cNumber = getString(ticket, "cnumber");
                    String cardBalanceStatus = getString(ticket, "card-balance-status");
                    double balance = getDouble(ticket, "balance");
                    String contractHolder = getString(ticket, "contract-holder");
                    SuedtirolPassOAuth suedtirolPassOAuth = cards.get(cNumber);
                    if (suedtirolPassOAuth == null) {
                        suedtirolPassOAuth = new SuedtirolPassOAuth();
                        cards.put(cNumber, suedtirolPassOAuth);
                    }
                    suedtirolPassOAuth.setContractTypeIT(contractTypeIT);
                    suedtirolPassOAuth.setContractTypeDE(contractTypeDE);
                    suedtirolPassOAuth.setCardid(cardid);
                    suedtirolPassOAuth.setCnumber(cNumber);
                    suedtirolPassOAuth.setCardBalanceStatus(cardBalanceStatus);
                    suedtirolPassOAuth.setBalance(balance);
                    suedtirolPassOAuth.setContractHolderName(contractHolder);
                    cardsLength++;
                }
            } else {
                cardsLength = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardsLength = -1;
        }

        return cardsLength;
    }

    /**
     * Returns the token under values, or null on a status mismatch or parse failure; a values
     * object without token yields an empty string rather than null.
     */
    public static String parseBraintreeToken(String jsonDataString) {
        String token = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject values = jsonObject.getJSONObject("values");
                token = getString(values, "token");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Absent fields become false and 0, so a values object without them reads as not allowed, with
     * a 0 to 0 range. Returns null on a status mismatch or unparsable input.
     */
    public static CanRecharge parseCanRecharge(String jsonDataString) {
        CanRecharge canRecharge = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject values = jsonObject.getJSONObject("values");
                boolean allowed = getBoolean(values, "allowed");
                double minAmount = getDouble(values, "min-amount");
                double maxAmount = getDouble(values, "max-amount");
                canRecharge = new CanRecharge(allowed, minAmount, maxAmount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canRecharge;
    }

    /**
     * Every field is read into locals before the first setter runs. A missing values,
     * contract-card-info or fare-level object therefore makes the method return false without
     * changing the card.
     */
    public static boolean parseCardData(String jsonDataString, SuedtirolPassOAuth suedtirolPassOAuth) {
        boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject values = jsonObject.getJSONObject("values");
                JSONObject cardData = values.getJSONObject("contract-card-info");

                String contractNumber = getString(cardData, "contract-number");
                int paymentMethodType = getInt(cardData, "payment-method-type");
                boolean paymentsActive = getBoolean(cardData, "payments-active");
                String contractTypeIT = getString(cardData, "contract-type-it");
                String contractTypeDE = getString(cardData, "contract-type-de");
                String surname = getString(cardData, "surname");
                String name = getString(cardData, "name");
                char sex = getChar(cardData, "");
                DateTime birthdate = getDateFromString(cardData, "birthdate");
                String language = getString(cardData, "language");
                String codFisc = getString(cardData, "codfisc");
                String cnumber = getString(cardData, "cnumber");
                DateTime cardExpire = getDateFromString(cardData, "card-expire");
                boolean valid = getBoolean(cardData, "valid");
                String cardBalanceStatus = getString(cardData, "card-balance-status");
                int cardStatusCode = getInt(cardData, "card-status-code");
                String cardStatusMessageIT = getString(cardData, "card-status-message-it");
                String cardStatusMessageDE = getString(cardData, "card-status-message-de");
                boolean cardStatusInvalidated = getBoolean(cardData, "card-status-invalidated");
                double bonusKm = getDouble(cardData, "bonus-km");
                double balance = getDouble(cardData, "balance");
                String fareType = getString(cardData, "fare-type");

                // fare-level is read with getJSONObject, so unlike the scalar fields its absence
                // aborts the whole parse.
                JSONObject jsonFare = cardData.getJSONObject("fare-level");
                double fare = getDouble(jsonFare, "fare");
                int fareID = getInt(jsonFare, "fare-level-id");
                String fareNameIT = getString(jsonFare, "fare-level-name-it");
                String fareNameDE = getString(jsonFare, "fare-level-name-de");

                Fare fareLevel = new Fare();
                fareLevel.setFareId(fareID);
                fareLevel.setFare(fare);
                fareLevel.setFareNameIT(fareNameIT);
                fareLevel.setFareNameDE(fareNameDE);

                // Rewrites the word basic according to the payment method: with paymentMethodType
                // 1, "basic xyz" becomes "prepaid xyz", and with 2 it becomes "postpaid xyz". Any
                // other type, or a name without basic, is kept as it is. The match is
                // case-sensitive, and replace substitutes every occurrence.
                if (contractTypeDE.contains("basic")) {
                    if (paymentMethodType == 1) {
                        contractTypeDE = contractTypeDE.replace("basic", "prepaid");
                    } else if (paymentMethodType == 2) {
                        contractTypeDE = contractTypeDE.replace("basic", "postpaid");
                    }
                }
                // The Italian name gets the same rewrite independently, so the two languages can
                // differ if only one of them contains basic.
                if (contractTypeIT.contains("basic")) {
                    if (paymentMethodType == 1) {
                        contractTypeIT = contractTypeIT.replace("basic", "prepaid");
                    } else if (paymentMethodType == 2) {
                        contractTypeIT = contractTypeIT.replace("basic", "postpaid");
                    }
                }

                suedtirolPassOAuth.setContractNumber(contractNumber);
                suedtirolPassOAuth.setPaymentMethodType(paymentMethodType);
                suedtirolPassOAuth.setPaymentsActive(paymentsActive);
                suedtirolPassOAuth.setContractTypeIT(contractTypeIT);
                suedtirolPassOAuth.setContractTypeDE(contractTypeDE);
                suedtirolPassOAuth.setSurname(surname);
                suedtirolPassOAuth.setName(name);
                suedtirolPassOAuth.setSex(sex);
                suedtirolPassOAuth.setBirthdate(birthdate);
                suedtirolPassOAuth.setLanguage(language);
                suedtirolPassOAuth.setCodFisc(codFisc);
                suedtirolPassOAuth.setCnumber(cnumber);
                suedtirolPassOAuth.setCardExpire(cardExpire);
                suedtirolPassOAuth.setValid(valid);
                suedtirolPassOAuth.setFare(fareLevel);
                suedtirolPassOAuth.setFareType(fareType);
                suedtirolPassOAuth.setCardBalanceStatus(cardBalanceStatus);
                suedtirolPassOAuth.setCardStatusCode(cardStatusCode);
                suedtirolPassOAuth.setCardStatusMessageIT(cardStatusMessageIT);
                suedtirolPassOAuth.setCardStatusMessageDE(cardStatusMessageDE);
                suedtirolPassOAuth.setCardStatusInvalidated(cardStatusInvalidated);
                suedtirolPassOAuth.setBonusKm(bonusKm);
                suedtirolPassOAuth.setBalance(balance);

                // Reached only after every setter has run, so true means the card was fully
                // updated.
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns checkkey under values, with the same null-versus-empty rules as parseBraintreeToken.
     */
    public static String parseKey(String jsonDataString) {
        String key = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject values = jsonObject.getJSONObject("values");
                key = getString(values, "checkkey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Returns a success RechargeResult built from the payment fields, or an error RechargeResult
     * with Italian and German messages when status is error. Any other status, or unparsable
     * input, gives null.
     */
    public static RechargeResult parseRechargeResult(String rechargeJsonString) {
        RechargeResult rechargeResult = null;
        try {
            JSONObject jsonObject = new JSONObject(rechargeJsonString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject values = jsonObject.getJSONObject("values");
                String payType = getString(values, "bt-payment-instrument-type");
                double amount = getDouble(values, "transaction-amount");
                String contractNumber = getString(values, "contract");
                String cnumber = getString(values, "ticket-number");

                // The constructor takes its arguments in a different order than they are read:
                // amount, ticket number, contract, payment type.
                rechargeResult = new RechargeResult(amount, cnumber, contractNumber, payType);
            } else if ((status != null) && (status.equals("error"))) {
                // The error fields are read from the top level of the response, not from values; a
                // missing error-code reads as 0 and takes the bilingual branch.
                int errorCode = getInt(jsonObject, "error-code");
                String errorMsgDe;
                String errorMsgIt;
                // For error code 873 only bt-error-message is read, and the same text is used for
                // both languages.
                if (errorCode == 873) {
                    errorMsgDe = getString(jsonObject, "bt-error-message");
                    errorMsgIt = errorMsgDe;
                } else {
                    errorMsgDe = getString(jsonObject, "error-message-de");
                    errorMsgIt = getString(jsonObject, "error-message-it");
                }

                rechargeResult = new RechargeResult(errorMsgIt, errorMsgDe);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rechargeResult;
    }

    /**
     * Builds one Travel from an element of the travels array. Returns null when anything throws,
     * for example a missing fare_levels or trips array, and parseTravels skips such elements.
     */
    private static Travel parseTravel(JSONObject jsonTravel) {
        Travel travel = null;
        try {
            travel = new Travel();

            ArrayList<Via> viaNodes = new ArrayList<>();
            // optJSONArray gives null when via is missing or not an array, so stops are optional
            // while fare_levels and trips are required.
            JSONArray viaList = jsonTravel.optJSONArray("via");
            if (viaList != null) {
                for (int j = 0; j < viaList.length(); j++) {
                    String name = viaList.getString(j);
                    // Each stop joins an Italian and a German name with " ## ". "Piazza ## Platz"
                    // gives it "Piazza" and de "Platz", because the +4 skips the separator. With
                    // several separators, everything after the first goes to de; entries without a
                    // separator are dropped.
                    if (name.contains(" ## ")) {
                        String nameIT = name.substring(0, name.indexOf(" ## "));
                        String nameDE = name.substring(name.indexOf(" ## ") + 4);

                        Via via = new Via();
                        via.setIt(nameIT);
                        via.setDe(nameDE);
                        viaNodes.add(via);
                    }
                }
            }
            // bonus_km ends up as the travel's distance through setDistance below.
            double bonusKm = getDouble(jsonTravel, "bonus_km");
            boolean nightliner = getBooleanFromInt(jsonTravel, "night");
            boolean nightliner24 = getBooleanFromInt(jsonTravel, "night24");
            boolean obbFare = getBooleanFromInt(jsonTravel, "oebb_vorteilscard");
            double cost = getDouble(jsonTravel, "cost");
            String levels = getString(jsonTravel, "levels");
            JSONArray jsonFareArray = jsonTravel.getJSONArray("fare_levels");
            ArrayList<Fare> farelist = new ArrayList<>();
            // These Fare entries get only an id and names; setFare is not called for them, unlike
            // the fare-level read in parseCardData.
            for (int j = 0; j < jsonFareArray.length(); j++) {
                JSONObject jsonFare = jsonFareArray.getJSONObject(j);
                int fareId = getInt(jsonFare, "fare_level_id");
                String fareNameIT = getString(jsonFare, "fare_level_name_it");
                String fareNameDE = getString(jsonFare, "fare_level_name_de");

                Fare fareLevel = new Fare();
                fareLevel.setFareId(fareId);
                fareLevel.setFareNameIT(fareNameIT);
                fareLevel.setFareNameDE(fareNameDE);
                farelist.add(fareLevel);
            }
            int invalidTrip = getInt(jsonTravel, "");
            String fromNodeNameIT = getString(jsonTravel, "from_node_name_it");
            String fromNodeNameDE = getString(jsonTravel, "from_node_name_de");
            int fromNodeId = getInt(jsonTravel, "from_node_id");
            String toNodeNameIT = getString(jsonTravel, "to_node_name_it");
            String toNodeNameDE = getString(jsonTravel, "to_node_name_de");
            int toNodeId = getInt(jsonTravel, "to_node_id");
            int checkoutMissing = getInt(jsonTravel, "checkout_missing");
            boolean bikes = getBooleanFromInt(jsonTravel, "bikes");
            boolean bikes24 = getBooleanFromInt(jsonTravel, "bike24");
            boolean animals = getBooleanFromInt(jsonTravel, "animals");
            boolean fixedFare = getBooleanFromInt(jsonTravel, "fixed_fare");
            int tripCostModifier = getInt(jsonTravel, "trip_cost_modifier");
            DateTime fromTime = getDateTimeFromString(jsonTravel, "from_time");
            DateTime toTime = getDateTimeFromString(jsonTravel, "to_time");
            DateTime createTime = getDateTimeFromString(jsonTravel, "create_time");

            // Each trip goes through the same parseTrip that parseTrips uses and is passed to
            // addTrip in array order.
            JSONArray jsonTrips = jsonTravel.getJSONArray("trips");
            for (int j = 0; j < jsonTrips.length(); j++) {
                JSONObject jsonTrip = jsonTrips.getJSONObject(j);
                Trip trip = parseTrip(jsonTrip);
                travel.addTrip(trip);
            }

            travel.setObbFare(obbFare);
            travel.setNightliner(nightliner);
            travel.setNightliner24(nightliner24);
            travel.setDog(animals);
            travel.setBike(bikes);
            travel.setBike24(bikes24);
            travel.setFixedFare(fixedFare);
            travel.setCheckoutMissing(checkoutMissing);
            travel.setFares(farelist);
            travel.setDistance(bonusKm);
            travel.setCosts(cost);
            travel.setTripCostModifier(tripCostModifier);
            travel.setFromId(fromNodeId);
            travel.setFromTime(fromTime);
            travel.setFromIT(fromNodeNameIT);
            travel.setFromDE(fromNodeNameDE);
            travel.setToId(toNodeId);
            travel.setToTime(toTime);
            travel.setToIT(toNodeNameIT);
            travel.setToDE(toNodeNameDE);
            travel.setVia(viaNodes);
            travel.setCreateTime(createTime);
        } catch (Exception e) {
            e.printStackTrace();
            travel = null;
        }
        return travel;
    }

    /**
     * Appends the parsed travels to the card's existing list and never replaces it; elements that
     * parseTravel rejects are skipped without failing. The list is touched only if the status
     * check passes and no exception escapes, so a failure partway leaves the card unchanged, while
     * an empty array still returns true.
     */
    public static boolean parseTravels(String jsonDataString, SuedtirolPassOAuth suedtirolPassOAuth) {
        boolean success = false;
        int travelsLength = 0;
        ArrayList<Travel> newTravels = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject getTravelsResponse = jsonObject.getJSONObject("values");
                JSONArray travels = getTravelsResponse.getJSONArray("travels");
                for (int i = 0; i < travels.length(); i++) {
                    JSONObject jsonTravel = travels.getJSONObject(i);

                    Travel travel = parseTravel(jsonTravel);

                    if (travel != null) {
                        newTravels.add(travel);
                        travelsLength++;
                    }
                }
            } else {
                travelsLength = -1;
            }
        } catch (Exception e) {
            travelsLength = -1;
        }
        // travelsLength is negative only when a failure was recorded, so this test is the
        // all-or-nothing gate for the append.
        if (travelsLength >= 0) {
            suedtirolPassOAuth.getTravels().addAll(newTravels);
            success = true;
        }
        return success;
    }

    /**
     * Every field goes through the defaulting helpers, so a sparse or malformed trip object mostly
     * yields a Trip with zero, false, empty or null fields rather than null.
     */
    private static Trip parseTrip(JSONObject jsonTrip) {
        Trip trip = null;
        try {
            trip = new Trip();
            long id = getLong(jsonTrip, "");
            int fromNodeId = getInt(jsonTrip, "from_node_id");
            int toNodeId = getInt(jsonTrip, "to_node_id");
            DateTime fromTime = getDateTimeFromString(jsonTrip, "from_time");
            DateTime toTime = getDateTimeFromString(jsonTrip, "to_time");
            int transportType = getInt(jsonTrip, "transport_type");
            String carrierId = getString(jsonTrip, "transport_id");
            // remove the dashes from the transport id
            carrierId = carrierId.replace("-", "");
            String direction = "";
            if (jsonTrip.has("direction")) {
                direction = getString(jsonTrip, "direction");
            }
            boolean cancelled = getBooleanFromInt(jsonTrip, "cancelled");
            boolean checkoutMissing = getBooleanFromInt(jsonTrip, "checkout_missing");
            boolean nightline = getBooleanFromInt(jsonTrip, "nightliner");
            boolean abroad = getBooleanFromInt(jsonTrip, "abroad");
            // reduced_fare is stored through setObbFare.
            boolean obbFare = getBooleanFromInt(jsonTrip, "reduced_fare");
            boolean fixedFare = getBooleanFromInt(jsonTrip, "fixed_fare");
            double distance = getDouble(jsonTrip, "distance");
            int line = getInt(jsonTrip, "line_id");
            boolean animals = getBooleanFromInt(jsonTrip, "animals");
            boolean bikes = getBooleanFromInt(jsonTrip, "bikes");
            String fromNodeNameDE = getString(jsonTrip, "from_node_name_de");
            String fromNodeNameIT = getString(jsonTrip, "from_node_name_it");
            String toNodeNameDE = getString(jsonTrip, "to_node_name_de");
            String toNodeNameIT = getString(jsonTrip, "to_node_name_it");
            DateTime createTime = getDateTimeFromString(jsonTrip, "create_time");

            trip.setAbroad(abroad);
            trip.setNightliner(nightline);
            trip.setObbFare(obbFare);
            trip.setDog(animals);
            trip.setBike(bikes);
            trip.setFixedFare(fixedFare);
            trip.setCancelled(cancelled);
            trip.setCheckoutMissing(checkoutMissing);
            trip.setDistance(distance);
            trip.setFromId(fromNodeId);
            trip.setFromTime(fromTime);
            trip.setFromIT(fromNodeNameIT);
            trip.setFromDE(fromNodeNameDE);
            trip.setToId(toNodeId);
            trip.setToTime(toTime);
            trip.setToIT(toNodeNameIT);
            trip.setToDE(toNodeNameDE);
            trip.setTransportType(transportType);
            trip.setCarrier(carrierId);
            trip.setLine(line);
            trip.setCreateTime(createTime);
        } catch (Exception e) {
            e.printStackTrace();
            trip = null;
        }
        return trip;
    }

    /**
     * Follows the same append-only, all-or-nothing rule as parseTravels, applied to the card's
     * trip list; rejected trips are skipped and an empty array still returns true.
     */
    public static boolean parseTrips(String jsonDataString, SuedtirolPassOAuth suedtirolPassOAuth) {
        boolean success = false;
        int tripsLength = 0;
        ArrayList<Trip> newTrips = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            String status = getString(jsonObject, "status");
            if ((status != null) && (status.equals(""))) {
                JSONObject getTripsResponse = jsonObject.getJSONObject("values");
                JSONArray trips = getTripsResponse.getJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject jsonTrip = trips.getJSONObject(i);

                    Trip trip = parseTrip(jsonTrip);

                    if (trip != null) {
                        newTrips.add(trip);
                        tripsLength++;
                    }
                }
            } else {
                tripsLength = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tripsLength = -1;
        }
        if (tripsLength >= 0) {
            suedtirolPassOAuth.getTrips().addAll(newTrips);
            success = true;
        }
        return success;
    }

    /**
     * Unlike the other parsers, this one reads new_trips and new_travels with the strict
     * JSONObject getters. A missing or non-numeric field therefore throws, and the method returns
     * null instead of defaulting to 0.
     */
    public static UpdateInfo parseUpdateInfo(String jsonDataString) {
        UpdateInfo updateInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonDataString);
            // A missing status throws here rather than becoming an empty string.
            String status = jsonObject.getString("status");
            if ((status != null) && (status.equals(""))) {
                JSONObject updateInfoResponse = jsonObject.getJSONObject("values");
                int newTrips = updateInfoResponse.getInt("new_trips");
                int newTravels = updateInfoResponse.getInt("new_travels");
                updateInfo = new UpdateInfo(newTrips, newTravels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateInfo;
    }
}
