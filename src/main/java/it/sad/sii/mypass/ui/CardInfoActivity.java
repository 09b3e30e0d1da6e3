/*
 * Shows one card, chosen by the card number in the launch intent, as three swipeable pages (card,
 * travels, person) that stay in step with three action-bar tabs. onCreate builds the pager and
 * tabs and then calls init. init closes the activity when neither OAuth nor NFC data exists for
 * the card; otherwise it sets the title, a scrolling subtitle with the last sync times, and
 * whether the Up button shows. The swipe-to-refresh gesture is handed to CardInfoRefreshListener,
 * and when the base class reports a finished request, the spinner stops, menu buttons are
 * re-enabled and init runs again. The selected tab index lives in tabPosition and survives
 * recreation through the saved-instance bundle.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.oauth.SiiOAuthActivity;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Activity that display cards details
 * (for each card: validations, travellings )
 *
 */
public class CardInfoActivity extends BaseActivity
{
    final static String LOG_TAG = CardInfoActivity.class.getName();

    public static final String EXTRA_CNUMBER = "EXTRA_CNUMBER";
    public static final String EXTRA_TAB_POSITION = "EXTRA_TAB_POSITION";

    /**
     * These indexes are used as tab positions, as pager page positions and as slots in the tabs
     * array, so they must stay 0, 1 and 2 and match the adapter's PAGE_COUNT.
     */
    private static int CARD_TAB_INDEX = 0;
    private static int TRAVELS_TAB_INDEX = 1;
    private static int PERSON_TAB_INDEX = 2;


    /** The id of the card */
    private String currentCnumber;
    /** tab position on action bar  */
    private int tabPosition = 0;

    /** Pager adapter */
    private MyFragmentPagerAdapter fragmentPageAdapter;

    /** Layout to refresh this view */
    SwipeRefreshLayout swipeRefreshLayout;
    /** Viewpager for the fragments (of the card tabs )*/
    private ViewPager viewPager;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On a first start there is no saved bundle, so tabPosition stays 0 and the card tab
        // opens.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TAB_POSITION)) {
            tabPosition = savedInstanceState.getInt(EXTRA_TAB_POSITION);
        }

        setContentView(R.layout.cardinfo);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. The card number read here is the key for every
        // data lookup and is passed to each fragment.
        currentCnumber = extras.getString(CardInfoActivity.EXTRA_CNUMBER);


        // prepare Layout to refresh the view
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(new CardInfoRefreshListener(this));


        // prepare viewpager (to show card and travel data)
        viewPager = (ViewPager) findViewById(R.id.pager);
        fragmentPageAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        viewPager.addOnPageChangeListener(new TabPageChangeListener());
        viewPager.setAdapter(fragmentPageAdapter);


        TabSelectedListener tabListener = new TabSelectedListener();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.removeAllTabs();

        // Tabs are added in index order, so each tab's position equals its page index, which
        // TabSelectedListener relies on.
        ActionBar.Tab[] tabs = new ActionBar.Tab[3];
        tabs[CARD_TAB_INDEX] = actionBar.newTab();
        tabs[CARD_TAB_INDEX].setText(R.string.card_tab);
        tabs[CARD_TAB_INDEX].setTag(R.string.card_tab);
        tabs[CARD_TAB_INDEX].setTabListener(tabListener);
        actionBar.addTab(tabs[CARD_TAB_INDEX]);

        tabs[TRAVELS_TAB_INDEX] = actionBar.newTab();
        tabs[TRAVELS_TAB_INDEX].setText(R.string.travels);
        tabs[TRAVELS_TAB_INDEX].setTag(R.string.travels);
        tabs[TRAVELS_TAB_INDEX].setTabListener(tabListener);
        actionBar.addTab(tabs[TRAVELS_TAB_INDEX]);

        tabs[PERSON_TAB_INDEX] = actionBar.newTab();
        tabs[PERSON_TAB_INDEX].setText(R.string.person_tab);
        tabs[PERSON_TAB_INDEX].setTag(R.string.person_tab);
        tabs[PERSON_TAB_INDEX].setTabListener(tabListener);
        actionBar.addTab(tabs[PERSON_TAB_INDEX]);

        // The tab listener is already attached at this point, so selecting the saved tab moves the
        // pager to it. If that tab is already selected, onTabReselected does the same move.
        actionBar.selectTab(tabs[tabPosition]);

        // init comes last because it needs currentCnumber and the action bar set up above.
        init();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // if intent is a NFC tag don't handle it here
        String action;
        // NFC tag intents are left to other handling. Any other intent only re-runs init, and
        // currentCnumber is not reread from the new intent, so the same card is refreshed.
        if ((action = intent.getAction()) != null) {
            if (NfcData.isNfcTag(action)) {
                return;
            }
        }

        init();
    }


    private void init() {
        // The return keeps the action-bar updates below from running on an activity that is
        // finishing.
        if (! (OAuthData.hasData(this, currentCnumber) || NfcData.hasData(this, currentCnumber)) ) {
            // important: no card to display
            finish();
            return;
        }

        getSupportActionBar().setTitle(currentCnumber);

        /* setup marquee subtitle in action bar */
        // HACK: to show full content
        int textviewId = Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android");
        TextView subtitleView = (TextView)findViewById(textviewId);
        if (subtitleView != null) {
            subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 scrolls the marquee forever; it needs focus to scroll, hence
            // the focus calls that follow.
            subtitleView.setMarqueeRepeatLimit(-1);
            subtitleView.setFocusable(true);
            subtitleView.setFocusableInTouchMode(true);
            subtitleView.requestFocus();
        }

        /* update subtitle of action bar */
        String subtitle = "";

        /** set text of last synchronization OAuth */
        DateTime lastSyncServer = DBAccess.getInstance(this).getLastSyncServer(currentCnumber);
        // The server sync time is shown with day, month, year, hour and minute; the NFC time below
        // is shown with the date only.
        if (lastSyncServer != null)
            subtitle = String.format(getResources().getString(R.string.last_synch_oauth), DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").print(lastSyncServer));

        /** set text of last synchronization NFC */
        if (Connectivity.checkNFC(this) != Connectivity.State.UNAVAILABLE) {
            DateTime lastSyncNfc = DBAccess.getInstance(this).getLastSyncNfc(currentCnumber);
            if (lastSyncNfc != null) {
                if (! subtitle.equals("")) subtitle = subtitle + " - ";
                subtitle = subtitle + String.format(getResources().getString(R.string.last_synch_nfc), DateTimeFormat.forPattern("dd/MM/yyyy").print(lastSyncNfc));
            }
        }
        getSupportActionBar().setSubtitle(subtitle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /** only one card available */
        if (!(NfcData.hasData(this) && NfcData.getData(this).size() != 1 ||
              OAuthData.hasData(this) && OAuthData.getData(this).size() != 1)) {

            String oauth_cnumber = null;
            if (OAuthData.hasData(this))
                oauth_cnumber =  OAuthData.getData(this).keySet().iterator().next();

            String nfc_cnumber = null;
            if (NfcData.hasData(this))
                nfc_cnumber =  NfcData.getData(this).keySet().iterator().next();

            if (oauth_cnumber == null || nfc_cnumber == null || nfc_cnumber.equals(oauth_cnumber)) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    }



    @Override
    public void onResume()
    {
        super.onResume();

        // The same check as in init runs on every resume, so returning to the activity after the
        // card's data is gone closes it.
        if ( ! (OAuthData.hasData(this, currentCnumber) || NfcData.hasData(this, currentCnumber)) )
            // important: no card to display
            finish();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This is read back in onCreate to reopen the same tab.
        bundle.putInt(EXTRA_TAB_POSITION, tabPosition);
    }


    /**
     * called from super when a request has finished
     */
    @Override
    protected void onRequestFinished(UUID requestId, SiiOAuthActivity.Request req, boolean error, String finishMessage) {
        super.onRequestFinished(requestId, req, error, finishMessage);
        // Stopping the spinner and re-running init shows the new sync times in the subtitle.
        swipeRefreshLayout.setRefreshing(false);

        menuButtonsEnabled = true;
        supportInvalidateOptionsMenu();

        init();
    }



    /**
     * refresh view of the fragments
     */
    @Override
    public void refreshView()
    {
        // The adapter is null only before onCreate has created it.
        if (fragmentPageAdapter != null)
            fragmentPageAdapter.refreshView();
    }


    /**
     * display message to user
     */
    @Override
    protected void showMessageToUser(SiiOAuthActivity.Request req, String title, String message, boolean isError, boolean redirect) {
        // Only the all-cards overview request is answered with a short toast: the server message
        // if it is non-empty, otherwise the refresh_done text. Every other request goes to the
        // base class.
        if (req == SiiOAuthActivity.Request.GET_ALL_CARDS_OVERVIEW) {
           if (message != null && message.length() > 0)
               Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            else
               Toast.makeText(this, R.string.refresh_done, Toast.LENGTH_SHORT).show();
        }
        else
            super.showMessageToUser(req, title, message, isError, redirect);
    }


    /**
     * Pager adapter that displays the card, travels and person fragments
     *
     */
    private class MyFragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
    {
        /**
         * Must equal the number of tabs created in onCreate.
         */
        private final int PAGE_COUNT = 3;

        private CardFragment card;
        private CardTravellistFragment travels;
        private PersonFragment person;


        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to 2 yields null.
            Fragment fragment = null;

            if (position == CARD_TAB_INDEX) {
                // Each fragment is created once and cached in a field. It gets the card number
                // under "CNUMBER", the key that CardTravellistFragment reads as TAG_CNUMBER.
                if (card == null) {
                    Bundle arguments = new Bundle();
                    arguments.putString("CNUMBER", currentCnumber);
                    card = new CardFragment();
                    card.setArguments(arguments);
                }
                fragment = card;

            } else if (position == TRAVELS_TAB_INDEX) {
                if (travels == null) {
                    Bundle arguments = new Bundle();
                    arguments.putString("CNUMBER", currentCnumber);
                    travels = new CardTravellistFragment();
                    travels.setArguments(arguments);
                }
                fragment = travels;

            } else if (position == PERSON_TAB_INDEX) {
                if (person == null) {
                    Bundle arguments = new Bundle();
                    arguments.putString("CNUMBER", currentCnumber);
                    person = new PersonFragment();
                    person.setArguments(arguments);
                }
                fragment = person;
            }

            return fragment;
        }

        /**
         * force refresh view of all fragments, instantiating the missing ones
         */
        public void refreshView() {

            // instantiateItem returns the fragment the FragmentManager already holds for this
            // page, or creates one through getItem. This fills the fields even after recreation,
            // when getItem was never called on this adapter.
            if (card == null) {
                // The casts assume each tab index yields its own fragment type.
                card = (CardFragment) this.instantiateItem(viewPager, CARD_TAB_INDEX);
             }
            if (card != null)
                card.refreshView();


            if (travels == null) {
                travels = (CardTravellistFragment) this.instantiateItem(viewPager, TRAVELS_TAB_INDEX);
            }
            if (travels != null) {
                travels.refreshView();
            }


            if (person == null) {
                person = (PersonFragment) this.instantiateItem(viewPager, PERSON_TAB_INDEX);
            }
            if (person != null) {
                person.refreshView();
            }
        }
    }


    /**
     * synchronize viewPager and tab selection
     */
    private final class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public final void onPageSelected(int position) {
            super.onPageSelected(position);
            // Tracking every page change lets onSaveInstanceState store the page the user is
            // actually on.
            tabPosition = position;
            // This calls back onTabSelected, which sets the pager to the page it already shows.
            getSupportActionBar().setSelectedNavigationItem(position);
        }

        @Override
        public final void onPageScrollStateChanged(int scrollstate) {
            super.onPageScrollStateChanged(scrollstate);
            // enable SwipeRefreshLayout only while the pager is idle
            if (scrollstate == ViewPager.SCROLL_STATE_IDLE)
                swipeRefreshLayout.setEnabled(true);
            else
                swipeRefreshLayout.setEnabled(false);
        };
    }


    /**
     * synchronize tab selection and viewPager
     */
    private final class TabSelectedListener implements ActionBar.TabListener {

        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Works because tab positions equal page indexes.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // the newly selected tab moves the pager
        }

        @Override
        public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Reselecting also moves the pager, which covers selecting an already-selected tab in
            // onCreate.
            viewPager.setCurrentItem(tab.getPosition());
        }
    }
}
