/*
 * Wraps the data read from a card: its id, an authentication flag, the last validations and the
 * parsed contract. Most getters return an empty string, null or false while no contract is loaded.
 * getFixedContractData, getVariableContractData and isOebbCardEnabled use the contract directly,
 * so contractRead should be checked before calling them. Card descriptions are built from the
 * shared static tables cardTypeTable and cardFamilyTable, which are keyed by code strings.
 */
package it.sad.sii.spasscards;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class SuedtirolPass implements SerializableData {

    private static final String TAG = SuedtirolPass.class.getName();

    /**
     * Code-to-text tables read by getCardDescription; Hashtable.get returns null for any key that
     * is absent.
     */
    public static Hashtable<String, String> cardTypeTable = new Hashtable<String, String>();
    public static Hashtable<String, String> cardFamilyTable = new Hashtable<String, String>();

	String cardId;             // identificativo della carta

    boolean authenticated = false;
    /**
     * Null means the data has not been read yet; validationsRead and contractRead test these
     * fields.
     */
    ArrayList<Validation> lastValidations = null;
    ContractData contractData = null;

    /**
     * Day/month/year pattern used by getBirthday and getValidityInfo.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public boolean contractRead() {
        return contractData != null;
    }

    public String getBirthday() {
        return contractData == null ? "" : dateFormat.format(contractData.getFixedContractData().birthDate);
    }

    public String getCardDescription() {
        if (contractData == null) {
            // Without a contract, the description is the family entry stored under "42".
            return cardFamilyTable.get("42");
        }

        String typeDesc = contractData.getFixedContractData().ctype;
        if (cardTypeTable.containsKey(contractData.getFixedContractData().ctype)) {
            typeDesc = cardTypeTable.get(contractData.getFixedContractData().ctype);
        }
        String cFamilyDesc = contractData.getVariableContractData().cfamily;
        try {
            int cFamilySubtypeCode = Integer.parseInt(cFamilyDesc);
            // Codes below 10 are treated as bit sets of CardSubType values. When the Free bit is
            // set, the text is just entry "08". Otherwise DisableCharge picks "01", or "00" when
            // that bit is clear. The extra-services and ÖBB bits each then append their entry on a
            // new line.
            if (cFamilySubtypeCode < 10) {
                // i codici sotto 10 sono combinazioni di bit dei sottotipi
                if (    (cFamilySubtypeCode & CardSubType.Free.getValue()) != 0) {
                    cFamilyDesc = cardFamilyTable.get("08");
                } else {
                    if ( (cFamilySubtypeCode & CardSubType.DisableCharge.getValue()) != 0) {
                        cFamilyDesc = cardFamilyTable.get("01");
                    } else {
                        cFamilyDesc = cardFamilyTable.get("00");
                    }
                    if ( (cFamilySubtypeCode & CardSubType.ForceEnableExtraServices.getValue()) != 0) {
                        cFamilyDesc += "\n" + cardFamilyTable.get("02");
                    }
                    if ( (cFamilySubtypeCode & CardSubType.EnableOBBCards.getValue()) != 0) {
                        cFamilyDesc += "\n" + cardFamilyTable.get("04");
                    }
                }
            }
        } catch (NumberFormatException e) {
            // codice non numerico: si mantiene la stringa originale
        }

        // If the built text is itself a key of cardFamilyTable, the entry for the raw cfamily code
        // is returned; otherwise the text is used as it is. A code such as "12" stays untouched
        // above, so this returns the table entry for "12" when one exists, or "12" itself.
        return typeDesc + "\n" + (cardFamilyTable.containsKey(cFamilyDesc) ?
                                  cardFamilyTable.get(contractData.getVariableContractData().cfamily) : cFamilyDesc);
    }

    public String getCardType() {
        return contractData == null ? "" : contractData.getFixedContractData().ctype;
    }

    public String getCardid() {
        return cardId;
    }

    public String getCnumber() {
        return contractData == null ? "" : contractData.getCnumber();
    }

    public Date getExpirationDate() {
        return contractData == null ? null : contractData.getVariableContractData().cexpire;
    }

    public String getFirstName() {
        return contractData == null ? "" : contractData.getFixedContractData().name;
    }

    /**
     * Throws NullPointerException when no contract has been read; check contractRead first.
     */
    public FixedContractData getFixedContractData() {
        return contractData.getFixedContractData();
    }

    public ArrayList<Validation> getLastValidations() {
        return lastValidations;
    }

    public String getSex() {
        return contractData == null ? "" : contractData.getFixedContractData().sex;
    }

    public String getSurname() {
        return contractData == null ? "" : contractData.getFixedContractData().surname;
    }

    /** Restituisce una stringa tipo "dato_valido_da -> dato_valido_sino" qualora il valid_from fosse disponibile,
     *  "dato_valido_sino" altrimenti.
     */
    public String getValidityInfo() {
        // Produces "dd/MM/yyyy -> dd/MM/yyyy" when valid_from is set, and only the expiry date
        // otherwise.
        return contractData == null ? "" :
                ((contractData.getVariableContractData().valid_from != null ?
                        dateFormat.format(contractData.getVariableContractData().valid_from)+" -> "
                        : "")
                +dateFormat.format(contractData.getVariableContractData().cexpire));
    }

    public VariableContractData getVariableContractData() {
        return contractData.getVariableContractData();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isExpired() {
        // True only when a contract is loaded and its expiry instant lies before the current time.
        return contractData != null && contractData.getVariableContractData().cexpire.before(new Date());
    }

    public boolean isExtraServiceEnabled() {
        // cfamily must parse as an integer, otherwise NumberFormatException is thrown.
        return contractData != null &&
                (Integer.parseInt(contractData.getVariableContractData().cfamily) &
                CardSubType.ForceEnableExtraServices.getValue())
                != 0;
    }

    public boolean isOebbCardEnabled() {
        // Requires a loaded contract and a numeric cfamily; a non-numeric code raises
        // NumberFormatException.
        return (Integer.parseInt(contractData.getVariableContractData().cfamily) &
                CardSubType.EnableOBBCards.getValue())
                != 0;
    }

    public boolean isValid() {
        return contractData != null && contractData.getVariableContractData().valid;
    }

    public boolean validationsRead() {
        return lastValidations != null;
    }
}
