/*
 * Shows the details of one card, picked by a card number taken from the fragment arguments or from
 * saved state. refreshView first builds every display string from card data read over NFC, then
 * overwrites most of them with account data from OAuthData when that exists, and finally binds the
 * strings to the layout, switching rows' visibility, styles, colours and click handlers. Fields
 * that only the server can supply start as a "no data from server" placeholder, and those
 * placeholders become grey, tappable retry links. CardClickListener handles those taps and the
 * info icons by calling back into the host activity, which it casts to CardInfoActivity.
 * refreshView runs on every onResume and returns early until the view exists.
 */
package it.sad.sii.mypass.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.spasscards.SuedtirolPass;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class CardFragment extends RefreshableFragment {

    private static final String LOG_TAG = CardFragment.class.getName();

    /**
     * Key under which the card number is read from the fragment arguments and written to and read
     * from the saved-instance bundle.
     */
    public static final String TAG_CNUMBER = "CNUMBER";
    /**
     * Key for dialogOpen in the saved-instance bundle.
     */
    private static final String TAG_DIALOG_OPEN = "DIALOG_OPEN";
    /**
     * Card number used as the lookup key for NfcData, OAuthData and DBAccess. It is the empty
     * string when the arguments carry no number.
     */
    private String currentCnumber;
    /**
     * Written to and restored from saved state together with currentCnumber.
     */
    private int dialogOpen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        // An argument bundle without TAG_CNUMBER leaves the number as "" rather than null, so
        // later lookups still get a non-null key.
        if ((args != null) && args.containsKey(TAG_CNUMBER)) {
            currentCnumber = args.getString(TAG_CNUMBER);

        } else {
            currentCnumber = "";
        }

        // Restored state wins over the arguments. onSaveInstanceState always writes both keys, so
        // after recreation the card number is whatever was shown before.
        if (savedInstanceState != null) {
            currentCnumber = savedInstanceState.getString(TAG_CNUMBER);
            dialogOpen = savedInstanceState.getInt(TAG_DIALOG_OPEN);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.card, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole screen from the stored data each time the fragment comes back to the
        // foreground.
        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persisted so a recreated fragment reopens the same card even when its arguments differ.
        outState.putString(TAG_CNUMBER, currentCnumber);
        outState.putInt(TAG_DIALOG_OPEN, dialogOpen);
    }

    @Override
    public void refreshView() {
        // refreshView may be called while there is no view to bind to, and every findViewById
        // below would then fail.
        if (isDetached() || getView() == null) { // fragment not loaded
            return;
        }

        // Every field starts empty. For the ÖBB and extra-service rows an empty string later means
        // "hide the row", so leaving them unset is how those rows are suppressed.
        String cnumberText = "";
        String contractText = "";
        String oebbEnabledText = "";
        String extraServiceText = "";
        String usedKmText = "";
        String feeText = "";
        String balanceText = "";
        DateTime cardExpirationDate = null;
        String validityText = "";

        String contractTypeText = "";
        String fareTypeText = "";
        String balanceStatus = "";
        String cardStatusMessage = "";
        // Zero means the server reported no card status error. Any other value makes the validity
        // line show cardStatusMessage in red instead of validityText.
        int errorCode = 0;

        // The language resource picks the wording. "de" and "it" choose one language, and any
        // other value makes the code join the Italian and German texts as "IT/DE".
        String locale = getResources().getString(R.string.language);

        // NFC data is applied first, so the OAuth block below can overwrite it field by field.
        if (NfcData.hasData(getActivity(), currentCnumber)) {
            SuedtirolPass card = NfcData.getData(getActivity(), currentCnumber);
            // Nothing from the card is used unless its contract was read. In that case every field
            // stays empty.
            if (card.contractRead()) {
                // Spaces are removed so the number can be shown compactly and checked for the "80"
                // prefix. For example "80 12 34" becomes "801234".
                cnumberText = card.getCnumber().replace(" ", "");
                contractTypeText = card.getCardDescription().replace("\n", " ");
                // The ÖBB row is filled only when the contract description contains "postpaid" or
                // "prepaid", ignoring case.
                if (contractTypeText.toLowerCase().contains("postpaid")
                        || contractTypeText.toLowerCase().contains("prepaid")) {
                    if (card.isOebbCardEnabled()) {
                        oebbEnabledText = getResources().getString(R.string.registered);
                    } else {
                        oebbEnabledText = getResources().getString(R.string.not_registered);
                    }
                }

                // Card numbers starting with "80" get no extra-service text, so that row stays
                // hidden for them.
                if (!cnumberText.startsWith("80")) {
                    if (card.isExtraServiceEnabled()) {
                        extraServiceText = getResources().getString(R.string.active);
                    } else {
                        extraServiceText = getResources().getString(R.string.inactive);
                    }
                }

                if (card.getExpirationDate() != null) {
                    // Wraps the card's expiration value in a Joda DateTime, so the NFC and OAuth
                    // paths both feed the same formatting below.
                    cardExpirationDate = new DateTime(card.getExpirationDate());
                }

                // The NFC path has no km, balance, fee or fare type. These placeholders make those
                // fields render as grey retry links unless OAuth data replaces them.
                usedKmText = getResources().getString(R.string.no_data_from_server);
                balanceText = getResources().getString(R.string.no_data_from_server);
                feeText = getResources().getString(R.string.no_data_from_server);
                fareTypeText = getResources().getString(R.string.no_data_from_server);
                if (card.isValid()) {
                    validityText = getResources().getString(R.string.valid);
                } else {
                    validityText = getResources().getString(R.string.invalid);
                }
            }
        }

        // Server data takes precedence. Each field it sets replaces the NFC value, while fields it
        // leaves untouched keep what the card supplied.
        if (OAuthData.hasData(getActivity(), currentCnumber)) {  // priorize OAuth data
            SuedtirolPassOAuth card = OAuthData.getData(getActivity(), currentCnumber);
            if (card != null) {
                // Replaces the space-stripped NFC number with the server's number in string form.
                cnumberText = String.valueOf(card.getCnumber());
                contractText = card.getContractNumber();
                if (locale.equals("de")) {
                    contractTypeText = card.getContractTypeDE();
                } else {
                    if (locale.equals("it")) {
                        contractTypeText = card.getContractTypeIT();
                    } else {
                        contractTypeText = card.getContractTypeIT() + "/" + card.getContractTypeDE();
                    }
                }

                // The ÖBB flag can only come from the card. If NFC left it empty for a prepaid or
                // postpaid contract, a grey hint is shown instead, and the hint also depends on
                // whether the device has NFC at all.
                if (oebbEnabledText.equals("") && (contractTypeText.toLowerCase().contains("postpaid")
                        || contractTypeText.toLowerCase().contains("prepaid"))) {
                    if (Connectivity.checkNFC(getActivity()).equals(Connectivity.State.UNAVAILABLE)) {
                        oebbEnabledText = getResources().getString(R.string.no_data_from_card_no_nfc);
                    } else {
                        oebbEnabledText = getResources().getString(R.string.no_data_from_card);
                    }
                }

                // Same "80" prefix rule as the NFC path, but here the active/inactive state comes
                // from the server's payments flag.
                if (!cnumberText.startsWith("80")) {
                    if (card.isPaymentsActive()) {
                        extraServiceText = getResources().getString(R.string.active);
                    } else {
                        extraServiceText = getResources().getString(R.string.inactive);
                    }
                }

                // A null expiry from the server keeps the date read from the card, if there was
                // one.
                if (card.getCardExpire() != null) {
                    cardExpirationDate = card.getCardExpire();
                }

                // Formatted to two decimals with the default locale, so a value of 12.5 shows as
                // "12.50 km", or "12,50 km" under a comma-decimal locale.
                usedKmText = String.format("%.2f", card.getBonusKm()) + " km";
                balanceText = String.format("%.2f", card.getBalance()) + " \u20ac";

                if (card.isPaymentsActive()) {
                    card.getPaymentMethodType();
                }
                // Replaces the placeholder with the server's fare type, which later selects which
                // of the three fare-type options is ticked.
                fareTypeText = card.getFareType();
                if (card.getFare() != null) {

                    // Builds "<fare> €/km (<name>)". For example a fare of 0.06 with German locale
                    // gives "0.06 €/km (" followed by the German fare name and ")".
                    feeText = String.format("%.2f", card.getFare().getFare()) + " \u20ac/km (";
                    if (locale.equals("de")) {
                        feeText = feeText + card.getFare().getFareNameDE();
                    } else {
                        if (locale.equals("it")) {
                            feeText = feeText + card.getFare().getFareNameIT();
                        } else {
                            // For other locales an identical Italian and German name is shown
                            // once, and differing names are shown as "IT/DE".
                            if (card.getFare().getFareNameIT().equals(card.getFare().getFareNameDE())) {
                                feeText = feeText + card.getFare().getFareNameIT();
                            } else {
                                feeText = feeText + card.getFare().getFareNameIT() + "/" + card.getFare().getFareNameDE();
                            }
                        }
                    }
                    feeText = feeText + ")";
                }

                // Later matched against "yellow" and "red" to colour the balance.
                balanceStatus = card.getCardBalanceStatus();
                errorCode = card.getCardStatusCode();
                cardStatusMessage = "";
                if (locale.equals("de")) {
                    cardStatusMessage = card.getCardStatusMessageDE();
                } else {
                    if (locale.equals("it")) {
                        cardStatusMessage = card.getCardStatusMessageIT();
                    } else {
                        cardStatusMessage = card.getCardStatusMessageIT() + "/" + card.getCardStatusMessageDE();
                    }
                }

                // Server validity overrides the card's, but the error-code check further down can
                // still replace this text.
                if (card.isValid()) {
                    validityText = getResources().getString(R.string.valid);
                } else {
                    validityText = getResources().getString(R.string.invalid);
                }
            }
        }

        // A recorded last recharge that is not from today is deleted. The timestamp itself is not
        // shown anywhere in this method.
        DateTime lastRechargeTime = DBAccess.getInstance(getActivity()).getLastRecharge(currentCnumber);

        if (lastRechargeTime != null && !lastRechargeTime.toLocalDate().isEqual(LocalDate.now())) {
            DBAccess.getInstance(getActivity()).deleteLastRecharge(currentCnumber);
        }

        // Views are looked up again on every refresh instead of being cached, so the current view
        // hierarchy is always used.
        TextView cnumberView = (TextView) getView().findViewById(R.id.cardnumber);
        TextView contractView = (TextView) getView().findViewById(R.id.contractnumber);
        TextView contractTypeView = (TextView) getView().findViewById(R.id.contracttype);
        TextView oebbenabledView = (TextView) getView().findViewById(R.id.oebbenabled);
        TextView oebbenabledInfoView = (TextView) getView().findViewById(R.id.oebbenabled_info);
        TextView extraServiceView = (TextView) getView().findViewById(R.id.extraservice);
        TextView extraServiceInfoView = (TextView) getView().findViewById(R.id.extraservice_info);
        TextView expirationView = (TextView) getView().findViewById(R.id.expiration);
        TextView validityView = (TextView) getView().findViewById(R.id.validity);
        TextView usedkmView = (TextView) getView().findViewById(R.id.distance);
        TextView balanceView = (TextView) getView().findViewById(R.id.balance);
        TextView rechargeView = (TextView) getView().findViewById(R.id.recharge);
        TextView writeLastRechargeView = (TextView) getView().findViewById(R.id.write_last_recharge);

        TextView fareTypeView = (TextView) getView().findViewById(R.id.fare_type);
        ImageView fareTypeFamilyView = (ImageView) getView().findViewById(R.id.fare_type_family);
        TextView fareTypeFamilyTextView = (TextView) getView().findViewById(R.id.fare_type_family_text);
        ImageView fareTypeNormalView = (ImageView) getView().findViewById(R.id.fare_type_normal);
        TextView fareTypeNormalTextView = (TextView) getView().findViewById(R.id.fare_type_normal_text);
        ImageView fareTypeNewView = (ImageView) getView().findViewById(R.id.fare_type_new);
        TextView fareTypeNewTextView = (TextView) getView().findViewById(R.id.fare_type_new_text);

        TextView feeView = (TextView) getView().findViewById(R.id.fare);

        contractView.setText(contractText);
        cnumberView.setText(cnumberText);

        contractTypeView.setText(contractTypeText);

        // An empty value hides the title, the value and the info icon together, so no half-filled
        // row appears.
        if (oebbEnabledText.equals("")) {
            getView().findViewById(R.id.oebbenabled_title).setVisibility(View.GONE);
            oebbenabledView.setVisibility(View.GONE);
            oebbenabledInfoView.setVisibility(View.GONE);
        } else {

            getView().findViewById(R.id.oebbenabled_title).setVisibility(View.VISIBLE);
            oebbenabledView.setVisibility(View.VISIBLE);
            oebbenabledInfoView.setVisibility(View.VISIBLE);
            oebbenabledView.setText(oebbEnabledText);
            // The info icon opens a help dialog through CardClickListener, dispatched by the view
            // id oebbenabled_info.
            oebbenabledInfoView.setOnClickListener(new CardClickListener());

            // Both "no data from card" hints are styled grey to set them apart from real
            // registration values.
            if (oebbEnabledText.equals(getResources().getString(R.string.no_data_from_card))
                    || oebbEnabledText.equals(getResources().getString(R.string.no_data_from_card_no_nfc))) {
                oebbenabledView.setTextAppearance(getView().getContext(), R.style.text_grey);
            } else {
                oebbenabledView.setTextAppearance(getView().getContext(), R.style.text);
            }
        }

        // Same hide-or-show rule as the ÖBB row, but for the extra-service row.
        if (extraServiceText.equals("")) {
            getView().findViewById(R.id.extraservice_title).setVisibility(View.GONE);
            extraServiceInfoView.setVisibility(View.GONE);
            extraServiceView.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.extraservice_title).setVisibility(View.VISIBLE);
            extraServiceInfoView.setVisibility(View.VISIBLE);
            extraServiceView.setVisibility(View.VISIBLE);
            extraServiceView.setText(extraServiceText);
            extraServiceInfoView.setOnClickListener(new CardClickListener());

            if (extraServiceText.equals(getResources().getString(R.string.no_data_from_card))
                    || extraServiceText.equals(getResources().getString(R.string.no_data_from_card_no_nfc))) {
                extraServiceView.setTextAppearance(getView().getContext(), R.style.text_grey);
            } else {
                extraServiceView.setTextAppearance(getView().getContext(), R.style.text);
            }
        }

        // With no expiry from either source the view keeps its previous text. The displayed date
        // is one day before the stored one, so an expiry stored as the first of a month shows as
        // the last day of the previous month.
        if (cardExpirationDate != null) {
            expirationView.setText(DateTimeFormat.forPattern("dd/MM/YYYY").print(cardExpirationDate.minusDays(1)));
        }
        usedkmView.setText(usedKmText);

        // The placeholder turns the km value into a grey link whose tap triggers a refresh. Real
        // values are made non-clickable again because a previous refresh may have enabled
        // clicking.
        if (usedKmText.equals(getResources().getString(R.string.no_data_from_server))) {
            usedkmView.setTextAppearance(getView().getContext(), R.style.text_grey);
            usedkmView.setClickable(true);
            usedkmView.setOnClickListener(new CardClickListener());
        } else {
            usedkmView.setTextAppearance(getView().getContext(), R.style.text);
            usedkmView.setClickable(false);
        }

        balanceView.setText(balanceText);

        // Only a real balance gets a status colour. Orange for "yellow", red for "red", and black
        // for anything else including null.
        if (getResources().getString(R.string.no_data_from_server).equals(balanceText)) {
            balanceView.setTextAppearance(getView().getContext(), R.style.text_grey);
            balanceView.setClickable(true);
            balanceView.setOnClickListener(new CardClickListener());
        } else {
            balanceView.setTextAppearance(getView().getContext(), R.style.text);
            balanceView.setClickable(false);

            if ("yellow".equals(balanceStatus)) {
                balanceView.setTextColor(getResources().getColor(R.color.orange));
            } else if ("red".equals(balanceStatus)) {
                balanceView.setTextColor(getResources().getColor(R.color.red));
            } else {
                balanceView.setTextColor(getResources().getColor(R.color.black));
            }
        }
        // Both recharge views are always hidden by this method.
        rechargeView.setVisibility(View.GONE);
        writeLastRechargeView.setVisibility(View.GONE);
        // With no server data the plain fare-type text is shown as a retry link and the three
        // option rows are hidden. Otherwise the text is hidden and exactly one option is ticked.
        if (getResources().getString(R.string.no_data_from_server).equals(fareTypeText)) {
            fareTypeView.setVisibility(View.VISIBLE);
            fareTypeFamilyTextView.setVisibility(View.GONE);
            fareTypeFamilyView.setVisibility(View.GONE);
            fareTypeNormalTextView.setVisibility(View.GONE);
            fareTypeNormalView.setVisibility(View.GONE);
            fareTypeNewView.setVisibility(View.GONE);
            fareTypeNewTextView.setVisibility(View.GONE);
            fareTypeView.setClickable(true);
            fareTypeView.setOnClickListener(new CardClickListener());
        } else {
            fareTypeView.setVisibility(View.GONE);
            fareTypeFamilyTextView.setVisibility(View.VISIBLE);
            fareTypeFamilyView.setVisibility(View.VISIBLE);
            fareTypeNormalTextView.setVisibility(View.VISIBLE);
            fareTypeNormalView.setVisibility(View.VISIBLE);
            fareTypeNewView.setVisibility(View.VISIBLE);
            fareTypeNewTextView.setVisibility(View.VISIBLE);
            // The comparison is case-insensitive against the localized resource text. A family
            // match ticks family, crosses normal and hides the third option.
            if (getResources().getString(R.string.fare_type_family).equalsIgnoreCase(fareTypeText)) {
                fareTypeFamilyView.setBackgroundResource(R.drawable.ic_action_accept);
                fareTypeNormalView.setBackgroundResource(R.drawable.ic_action_not_accept);
                fareTypeNewView.setVisibility(View.GONE);
                fareTypeFamilyTextView.setTextColor(getResources().getColor(R.color.black));
                fareTypeNormalTextView.setTextColor(getResources().getColor(R.color.lightgrey));
                fareTypeNewTextView.setVisibility(View.GONE);
            } else {
                // A normal match mirrors the family case, with normal ticked and family crossed.
                if (getResources().getString(R.string.fare_type_normal).equalsIgnoreCase(fareTypeText)) {
                    fareTypeFamilyView.setBackgroundResource(R.drawable.ic_action_not_accept);
                    fareTypeNormalView.setBackgroundResource(R.drawable.ic_action_accept);
                    fareTypeNewView.setVisibility(View.GONE);
                    fareTypeFamilyTextView.setTextColor(getResources().getColor(R.color.lightgrey));
                    fareTypeNormalTextView.setTextColor(getResources().getColor(R.color.black));
                    fareTypeNewTextView.setVisibility(View.GONE);
                } else {
                    // Any other fare type, including null, is treated as the third option, whose
                    // label becomes the fare type text itself.
                    fareTypeFamilyView.setBackgroundResource(R.drawable.ic_action_not_accept);
                    fareTypeNormalView.setBackgroundResource(R.drawable.ic_action_not_accept);
                    fareTypeNewView.setBackgroundResource(R.drawable.ic_action_accept);
                    fareTypeFamilyTextView.setTextColor(getResources().getColor(R.color.lightgrey));
                    fareTypeNormalTextView.setTextColor(getResources().getColor(R.color.lightgrey));
                    fareTypeNewTextView.setTextColor(getResources().getColor(R.color.black));
                    fareTypeNewTextView.setText(fareTypeText);
                }
            }
        }

        feeView.setText(feeText);
        // Same placeholder rule as km and balance: grey and clickable for retry, otherwise plain
        // and not clickable.
        if (getResources().getString(R.string.no_data_from_server).equals(feeText)) {
            feeView.setTextAppearance(getView().getContext(), R.style.text_grey);
            feeView.setClickable(true);
            feeView.setOnClickListener(new CardClickListener());
        } else {
            feeView.setTextAppearance(getView().getContext(), R.style.text);
            feeView.setClickable(false);
        }

        // A non-zero status code takes precedence over validity and is always shown in red.
        if (errorCode != 0) {
            validityView.setText(cardStatusMessage);
            validityView.setTextColor(Color.RED);
        } else {
            validityView.setText(validityText);
            // Only the exact "invalid" resource string is red. The "valid" string and an empty
            // text are black.
            if (getResources().getString(R.string.invalid).equals(validityText)) {
                validityView.setTextColor(Color.RED);
            } else {
                validityView.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * One listener class serves every clickable view and branches on the view id. It casts the
     * host activity to CardInfoActivity, so the fragment must be hosted by one.
     */
    public final class CardClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            if (view.getId() == R.id.distance
                    || view.getId() == R.id.balance
                    || view.getId() == R.id.fare
                    || view.getId() == R.id.fare_type) {
                // Retry taps refresh only when internet is ON. Otherwise a dialog is shown that
                // offers to open the settings.
                if (Connectivity.checkInternet(getActivity()) == Connectivity.State.ON) {
                    ((CardInfoActivity) getActivity()).refresh();
                } else {
                    ((CardInfoActivity) getActivity()).showDialogWithGoToSettings(getResources().getString(R.string.no_internet));
                }
            } else {
                // Info icons open a static help dialog with a title and a text. The false flag is
                // passed straight to showDialog.
                if (view.getId() == R.id.oebbenabled_info) {
                    ((CardInfoActivity) getActivity()).showDialog(getResources().getString(R.string.oebbenabled), getResources().getString(R.string.help_oebbenabled), false);
                } else {
                    if (view.getId() == R.id.extraservice_info) {
                        ((CardInfoActivity) getActivity()).showDialog(getResources().getString(R.string.extraservice), getResources().getString(R.string.help_extraservice), false);
                    } else {
                        // Recharging needs both a connection and OAuth data, because the contract
                        // number comes from that data. Without OAuth data the tap does nothing.
                        if (view.getId() == R.id.recharge) {
                            if (Connectivity.checkInternet(getActivity()) == Connectivity.State.ON) {
                                if (OAuthData.hasData(getActivity(), currentCnumber)) {
                                    String contractNumber = OAuthData.getData(getActivity(), currentCnumber).getContractNumber();
                                    ((CardInfoActivity) getActivity()).recharge(currentCnumber, contractNumber);
                                }
                            } else {
                                ((CardInfoActivity) getActivity()).showDialogWithGoToSettings(getResources().getString(R.string.no_internet));
                            }
                        } else {
                            if (view.getId() == R.id.write_last_recharge) {
                                // Opens a confirmation dialog with only a positive button. Title,
                                // message and button are passed as string resource ids under the
                                // keys the dialog reads.
                                YesNoMaybeDialogFragment dialogFragment = new YesNoMaybeDialogFragment();
                                Bundle args = new Bundle();
                                args.putInt("TITLE", R.string.update_card_title);
                                args.putInt("MESSAGE", R.string.update_card);
                                args.putInt("POSITIVE_BUTTON", R.string.ok);
                                dialogFragment.setArguments(args);
                                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                            }
                        }
                    }
                }
            }
        }
    }
}
