/*
 * Builds a two-group expandable list for one card. Group 0 lists the last validations from the
 * card's NFC data, and group 1 lists trips and then travels from the card's OAuth data, with hint
 * strings in place of missing or empty data. refreshView rebuilds both groups and a fresh adapter
 * on each call, then reapplies the remembered expanded groups and selected child. That state is
 * kept in fields, handed by reference to the collapse, expand and child-click listeners, and saved
 * in the instance bundle. The adapter draws String children as plain hint rows and Validation,
 * Trip and Travel children as colored multi-line rows, with station names picked by the language
 * resource.
 */
package it.sad.sii.mypass.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.spasscards.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that displays all the travellist of a card ({@link CardInfoActivity})
 *
 */
public class CardTravellistFragment extends RefreshableFragment
{
    private static final String LOG_TAG = CardTravellistFragment.class.getName();

    public static final String TAG_CNUMBER = "CNUMBER";
    private static final String TAG_GROUP_EXPAND = "GROUP_EXPAND";
    private static final String TAG_CURRENT_GROUP = "CURRENT_GROUP";
    private static final String TAG_CURRENT_CHILD = "CURRENT_CHILD";


    /** card number on SPASS card */
    String currentCnumber;

    /**
     * There is one flag per group, indexed by group position, so the array length must match the
     * two groups built in refreshView. A value of -1 in currentGroup or currentChild means no
     * child is selected.
     */
    boolean [] groupExpand = { false, false}; // expanded state of each group
    int currentGroup = -1;
    int currentChild = -1;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // compute and set argument of this fragment
        Bundle args = getArguments();
        // Without the argument the card number is the empty string.
        if (args != null && args.containsKey(TAG_CNUMBER))
            currentCnumber = args.getString(TAG_CNUMBER);
        else currentCnumber = "";

        // Saved state overrides the arguments, so expanded groups and the selection survive
        // recreation.
        if (savedInstanceState != null) {
            // restore from bundle
            currentCnumber = savedInstanceState.getString(TAG_CNUMBER);
            groupExpand = savedInstanceState.getBooleanArray(TAG_GROUP_EXPAND);
            currentGroup = savedInstanceState.getInt(TAG_CURRENT_GROUP);
            currentChild = savedInstanceState.getInt(TAG_CURRENT_CHILD);
        }

        return inflater.inflate(R.layout.cardtravellist, container, false);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding on each resume makes the list show the current NFC and OAuth data.
        refreshView();  // only this fragment
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putString(TAG_CNUMBER, currentCnumber);
        bundle.putBooleanArray(TAG_GROUP_EXPAND, groupExpand);
        bundle.putInt(TAG_CURRENT_CHILD, currentChild);
        bundle.putInt(TAG_CURRENT_GROUP, currentGroup);
    }



    /**
     * refresh only informations for this fragment
     */
    @Override
    public void refreshView()
    {
        // Without a view there is nothing to fill, for example when the activity refreshes
        // fragments before onCreateView has run.
        if (isDetached())  return;
        if (getView() == null) return;

        /** all data to expandableListView -> HashMap<String group title, List<child items> */
        final Map<String, List<Object> > hashMap  = new HashMap<String, List<Object> >();
        final List<String> groupItems = new ArrayList<String>();

        List<Object> validationItems = new ArrayList<Object>();

        /*****************************************************************************
         ** GROUP 0 -> VALIDATIONS *
         ******************************/
        int nLastValidations = 0;
        int nValidationsInTravels = 0;

        // Without NFC data for the card there is one hint row, whose text tells apart a device
        // without NFC from a card not yet read.
        if (! NfcData.hasData(getActivity(), currentCnumber)) {
            if (Connectivity.checkNFC(getActivity()) == Connectivity.State.UNAVAILABLE) {
                validationItems.add(getResources().getString(R.string.no_data_from_card_no_nfc));
            } else {
                validationItems.add(getResources().getString(R.string.no_data_from_card));
            }
        }
        else {
            // set all last validations
            nLastValidations = NfcData.getData(getActivity(),currentCnumber).getLastValidations() != null ?
                    NfcData.getData(getActivity(),currentCnumber).getLastValidations().size() : 0;

            // set n validations in travels
            if (OAuthData.hasData(getActivity(), currentCnumber)) {
                // Validations recorded in the server's trips and travels are counted separately
                // from the ones read from the card.
                nValidationsInTravels =  OAuthData.getData(getActivity(), currentCnumber).validationsInTrips() +
                                         OAuthData.getData(getActivity(), currentCnumber).validationsInTravels();
            }
            else
                nValidationsInTravels = 0;


            // Case trace: with 3 card validations, 3 Validation rows follow, plus a summary row if
            // the server counts are above 0. With 0 card validations and 2 server validations,
            // only the summary row appears. With both at 0, only the no_validation row appears.
            if (nLastValidations > 0) {
                for (Validation validation : NfcData.getData(getActivity(), currentCnumber).getLastValidations())
                    validationItems.add(validation);
            }
            else if (nValidationsInTravels == 0)
                validationItems.add(getResources().getString(R.string.no_validation));

            if (nValidationsInTravels > 0) {
                validationItems.add(String.format(getResources().getString(R.string.validations_in_travels), nValidationsInTravels));
            }
        }

        // The count in the title is the card validations only, and stays 0 without NFC data.
        String group0Str = getResources().getString(R.string.last_validations) + " (" + nLastValidations + ")";

        groupItems.add(group0Str);
        hashMap.put(group0Str, validationItems);





        /*****************************************************************************
         ** GROUP 1 -> ALL TRIPS AND TRAVELS OVERVIEW *
         **************************/

        List<Object> travelItems = new ArrayList<Object>();

        int nTrips = 0;
        int nTravels = 0;

        if (! OAuthData.hasData(getActivity(), currentCnumber)) {
            travelItems.add(getResources().getString(R.string.no_data_from_server));
        }
        else {
            nTrips = OAuthData.getData(getActivity(), currentCnumber).getNTrips();
            nTravels = OAuthData.getData(getActivity(), currentCnumber).getNTravels();

            if (nTrips == 0 && nTravels == 0) {
                travelItems.add(getResources().getString(R.string.no_travels));
            } else {

                // Trips come before travels in one list, so child positions run on across both.
                // With 2 trips and 3 travels, the travels get index labels 3 to 5.
                if (nTrips > 0)
                    for (Trip trip : OAuthData.getData(getActivity(), currentCnumber).getTrips())
                        travelItems.add(trip);

                if (nTravels > 0)
                    for (Travel travel : OAuthData.getData(getActivity(), currentCnumber).getTravels())
                        travelItems.add(travel);

                // The "more travels" row is appended last when either list is not fully loaded.
                // isChildSelectable keeps it selectable.
                if (! OAuthData.getData(getActivity(), currentCnumber).allTripsLoaded() ||
                    ! OAuthData.getData(getActivity(), currentCnumber).allTravelsLoaded()) {
                    travelItems.add(getResources().getString(R.string.more_travels));
                }
            }
        }

        // The title counts trips and travels, never hint rows.
        String group1Str = getResources().getString(R.string.travels) + " (" + (nTrips+nTravels) + ")";
        groupItems.add(group1Str);
        hashMap.put(group1Str, travelItems);




        /*****************************************************************************
         ** REFRESH VIEW *
         *********************/
        if (getView() != null) {
            ExpandableListView expandableListView = (ExpandableListView) getView().findViewById(R.id.travellist);

            // A new adapter is set on each refresh, which resets expansion, so the saved expanded
            // groups and selection are reapplied below.
            final MyExpandableListAdapter expListAdapter = new MyExpandableListAdapter( getActivity(), groupItems, hashMap);

            expandableListView.setAdapter(expListAdapter);
            expandableListView.setOnGroupCollapseListener(new CardTravellistCollapseListener(this));
            expandableListView.setOnGroupExpandListener(new CardTravellistExpandListener(this));
            // The click listener gets the adapter so it can look up the clicked child.
            expandableListView.setOnChildClickListener(new CardTravellistChildClickListener(this, expListAdapter));

            for (int i = 0; i < groupExpand.length; i++) {
                if (groupExpand[i])
                    expandableListView.expandGroup(i);
            }

            // The selection is restored only when both group and child are set.
            if (currentGroup != -1 && currentChild != -1)
                expandableListView.setSelectedChild(currentGroup, currentChild, true);
        }
    }


/*****************************************************************************
 ** ADAPTER / BUTTON LISTENER / EXPANDABLE LIST LISTENER
 ***********************/


    /**
     * Adapter for the expandableListView
     */
    class MyExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * The order of groups sets group positions, and items maps each group title to its
         * children.
         */
        private List<String> groups;
        private Map<String, List<Object> > items;
        private Activity context;
        final CardTravellistFragment fragment = CardTravellistFragment.this;

        public MyExpandableListAdapter(Activity context,
                                       List<String> groups,
                                       Map<String, List<Object> > items) {
            this.context = context;
            this.groups = groups;
            this.items = items;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child is found through the group's title in the items map.
            return items.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return items.get(groups.get(groupPosition)).size();
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,  boolean isLastChild, View convertView, ViewGroup parent) {
            // convertView is ignored, and a new row view is inflated on every call.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Object obj = getChild(groupPosition, childPosition);
            View view;

            // The language resource string decides how station names are shown for every row type.
            String language = getResources().getString(R.string.language);

            // format station names given the language:
            // "de" and "it" show the name in that language,
            // other languages show both names as it/de
            if (obj instanceof String) {
                String text = (String) obj;
                view = inflater.inflate(R.layout.listitem_empty, null);

                TextView txView = (TextView) view.findViewById(R.id.listitem_header);
                txView.setText(text);

                view.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            } else {
                view = inflater.inflate(R.layout.listitem, null);

                TextView txLine1 = (TextView) view.findViewById(R.id.listitem_header1);
                TextView txLine2 = (TextView) view.findViewById(R.id.listitem_header2);
                TextView txLine3 = (TextView) view.findViewById(R.id.listitem_line1);
                TextView txLine4 = (TextView) view.findViewById(R.id.listitem_line2);
                TextView txLine0 = (TextView) view.findViewById(R.id.listitem_index);

                if (obj instanceof Validation) {
                    Validation validation = (Validation)obj;

                    txLine1.setText(validation.getTimestampAsString());

                    String startNode = validation.getStartNode();
                    // Only names with a slash that is not the last character are split. For
                    // example, "A/B" becomes "B" for de and "A" for it, and stays "A/B" otherwise.
                    // A name without a slash is shown as is.
                    if (startNode != null && startNode.contains("/") && ! startNode.endsWith("/")) {
                        if (language.equals("de"))
                            startNode = startNode.substring(startNode.indexOf('/')+1);
                        else if (language.equals("it"))
                            startNode = startNode.substring(0, startNode.indexOf('/'));
                    }
                    txLine3.setText(startNode);

                    // Validation rows show only the time and the station.
                    txLine2.setVisibility(View.GONE);
                    txLine4.setVisibility(View.GONE);
                    txLine0.setVisibility(View.GONE);

                    view.setBackgroundColor(getResources().getColor(R.color.transparentred));

                } else if (obj instanceof Trip) {
                    Trip trip = (Trip)obj;
                    txLine1.setText(trip.getFromTimeAsString());

                    String fromText;
                    if (language.equals("de"))      fromText = trip.getFromDE();
                    else if (language.equals("it")) fromText = trip.getFromIT();
                    else                            fromText = trip.getFromIT() + "/" + trip.getFromDE();

                    txLine3.setText(fromText);

                    // Without an arrival time the second header line is hidden rather than left
                    // blank.
                    if (trip.hasToTime())
                        txLine2.setText(trip.getToTimeAsString());
                    else
                        txLine2.setVisibility(View.GONE);

                    // A trip without a destination hides the destination line.
                    if (trip.hasTo()) {
                        String toText;
                        if (language.equals("de")) toText = trip.getToDE();
                        else if (language.equals("it")) toText = trip.getToIT();
                        else                            toText = trip.getToIT() + "/" + trip.getToDE();
                        txLine4.setText(toText);
                    }
                    else
                        txLine4.setVisibility(View.GONE);

                    // The index label is one-based within the group, counting trips and travels
                    // together.
                    txLine0.setText(String.format(getResources().getString(R.string.index), childPosition + 1));

                    // The background color marks the row type: red for validations, orange for
                    // trips, green for travels.
                    view.setBackgroundColor(getResources().getColor(R.color.transparentorange));

                } else if (obj instanceof Travel) {
                    Travel travel = (Travel)obj;
                    txLine1.setText(travel.getFromTimeAsString());

                    String fromText;
                    if (language.equals("de"))      fromText = travel.getFromDE();
                    else if (language.equals("it")) fromText = travel.getFromIT();
                    else                            fromText = travel.getFromIT() + "/" + travel.getFromDE();

                    txLine3.setText(fromText);

                    if (travel.hasToTime())
                        txLine2.setText(travel.getToTimeAsString());
                    else
                        txLine2.setVisibility(View.GONE);

                    // Same hiding rules as for trips, applied to travels.
                    if (travel.hasTo()) {

                        String toText;
                        if (language.equals("de")) toText = travel.getToDE();
                        else if (language.equals("it")) toText = travel.getToIT();
                        else                            toText = travel.getToIT() + "/" + travel.getToDE();
                        txLine4.setText(toText);
                    }
                    else
                        txLine4.setVisibility(View.GONE);

                    txLine0.setText(String.format(getResources().getString(R.string.index), childPosition + 1));

                    view.setBackgroundColor(getResources().getColor(R.color.transparentgreen));

                }
            }

            return view;
        }

        @Override
        public String getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each group row is inflated fresh, and its help button gets a listener bound to the
            // adapter and this group position.
            convertView = inflater.inflate(R.layout.groupitem, null);

            String groupTitle  = getGroup(groupPosition);

            TextView title = (TextView) convertView.findViewById(R.id.group_title);
            title.setText(groupTitle);

            HelpButtonClickListener listener = new HelpButtonClickListener(this, groupPosition);
            convertView.findViewById(R.id.group_button).setOnClickListener(listener);

            // The arrow icon follows the expanded state passed in by the list.
            if (isExpanded)
                ((ImageView) convertView.findViewById(R.id.group_image)).setImageResource(R.drawable.ic_action_expand);
            else
                ((ImageView) convertView.findViewById(R.id.group_image)).setImageResource(R.drawable.ic_action_collapse);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions themselves, which stay stable only because each refresh
            // replaces the whole adapter.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // non-text items and the "no data from server" / "more travels" hints are selectable
            Object obj = items.get(groups.get(groupPosition)).get(childPosition);
            // Matching is done by text against the current string resources, so other hints, such
            // as no_travels, cannot be selected.
            return (!(obj instanceof String) || obj.equals(getResources().getString(R.string.no_data_from_server)) ||
                                                obj.equals(getResources().getString(R.string.more_travels)));
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports every item as enabled; per-child selectability is decided in
            // isChildSelectable.
            return true;
        }
    }
}
