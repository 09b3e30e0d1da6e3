package it.sad.sii.oauth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Pair;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implementare un'istanza di questa classe per ottenere accesso all'apiCall dei servizi
 * La serie di operazioni da seguire per l'autenticazione è:
 * authenticate() -> onAuthenticateSuccess() -> effettura apicall -> onRequestFinished() ->onRequestSuccess()
 * authenticate() -> onAuthenticateError() -> onRequestFinished()
 * <p/>
 * ATTENZIONE: al termine di ogni request ricevuta in onRequestSuccess() o onRequestError() deve essere invocata onRequestFinished()
 * in qualunque path di esecuzione
 */
public abstract class SiiOAuthActivity extends ActionBarActivity implements GetAccessTokenAsyncTask.AccessTokenCallback, GetRequestTokenAsyncTask.RequestTokenCallback, SendRequestFragment.SendRequestCallback {

    public enum Request {
        AUTHENTICATE,
        GET_KEYS,
        GET_ALL_CARDS_OVERVIEW,
        GET_SINGLE_CARD_DETAILS,
        GET_TRIPS,
        GET_TRAVELS,
        GET_UPDATE_INFO,
        GET_CAN_RECHARGE,
        GET_BRAINTREE_TOKEN,
        GET_RECHARGE_RESULT
    }

    public static final class RequestNotFoundException extends Exception {

        public RequestNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    // Internal bundle field name
    private static final String VALID_START = "VALID_START";
    private static final String VALID_END = "VALID_END";
    private static final String CURRENT_TIMEOUT = "CURRENT_TIMEOUT";
    private static final String PENDING_REQUEST = "PENDING_REQUEST";
    private static final String LOG_TAG = SiiOAuthActivity.class.toString();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG";

    protected static final int TIMEOUT = 5000;

    protected static DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

    public static final int PICK_WEBVIEW = 1;

    /**
     * gestisce i timeout asyncronici recuperando il riferimento all'activity
     */
    private static class TimeoutHandler extends Handler {
        private final WeakReference<SiiOAuthActivity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            UUID id = (UUID) msg.getData().getSerializable("requestId");
            SiiOAuthActivity activity = activityRef.get();
            if (activity != null) {
                activity.authenticationTimeout(id, msg.what);
            }
        }

        private TimeoutHandler(SiiOAuthActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Classe per la memorizzazione delle richieste pendenti o in errore
     */
    public static class PendingRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Request request;

        public PendingRequest(Request request) {
            this.request = request;
        }

        public int counter = 0;
        public ArrayList<String> errors = new ArrayList<>();

        public boolean hasErrors(){
            return errors.size()>0;
        }
    }

    // Task asincroni
    private GetAccessTokenAsyncTask getAccessTokenAsyncTask;
    private GetRequestTokenAsyncTask getRequestTokenAsyncTask;

    // Intervallo di validità delle chiavi di accesso
    private DateTime validStart;
    private DateTime validEnd;
    boolean authenticationAborted;
    // Timeout in ms per le operazioni di autenticazione
    private int timeout;

    // Handler per i timeout delle operazioni di autenticazione
    private Handler getAccessTimeoutHandler;

    // Utilizzata per verificare l'esecuzione di one saveInstanceState
    private boolean onSaveInstance = false;

    /**
     * Richieste pendenti, indicizzate per id
     */
    private final HashMap<UUID, PendingRequest> pendingRequests = new HashMap<>();

    /**
     * Gestione del timeout per le attività di autenticazione
     *
     * @param what Codice intero che indica per quale richiesta è stato attivato il timeout
     */
    private void authenticationTimeout(UUID requestId, int what) {
        if (what == 0) {
            if (getRequestTokenAsyncTask != null) {
                getRequestTokenAsyncTask.cancel(true);
            }
        } else if (what == 1) {
            if (getAccessTokenAsyncTask != null) {
                getAccessTokenAsyncTask.cancel(true);
            }
        }

        onRequestError(requestId, "", getResources().getString(R.string.timeout), Request.AUTHENTICATE);
    }

    /**
     * Inizializza timeout globale, applicando un timeout di default se parametro = 0
     *
     * @param timeout Timeout in ms. Se = 0 si utilizza TIMEOUT
     * @return true se consumerKey e privateKey sono validi
     */
    private boolean setParameters(UUID requestId, String consumerKey, String privateKey, int timeout) {
        if (consumerKey == null || consumerKey.equals("") || privateKey == null || privateKey.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.key_missing_error), Request.AUTHENTICATE);
            return false;
        }

        if (timeout == 0) {
            this.timeout = TIMEOUT;
        } else {
            this.timeout = timeout;
        }

        SiiOAuthInfo.setConsumerKey(consumerKey);
        SiiOAuthInfo.setPrivateKey(privateKey);

        return true;
    }

    /**
     * Gestisce il timeout di un'attività asyncrona
     */
    private static void startTimeout(UUID requestId, Handler handler, int what, int time) {
        Message msg = new Message();
        msg.what = what;
        Bundle msgBundle = new Bundle();
        msgBundle.putSerializable("requestId", requestId);
        msg.setData(msgBundle);
        handler.sendMessageDelayed(msg, time);
    }

    private static void stopTimeout(Handler handler, int what) {
        handler.removeMessages(what);
    }

    /**
     * Incrementa il contatore della request pendente con l'id indicato
     */
    protected synchronized void addRequest(UUID requestId) throws RequestNotFoundException {
        if (pendingRequests.containsKey(requestId)) {
            PendingRequest request = pendingRequests.get(requestId);
            request.counter++;
        } else {
            throw new RequestNotFoundException("Request id not found: " + requestId.toString());
        }
    }

    /**
     * Esegue l'autenticazione con i servizi oauth
     * I risultati vengono ritornati negli rispettivi callbacks
     * onAuthenticateSuccess() o onAuthenticateError()
     *
     * @param timeout      timeout in ms
     * @param consumerKey  consumer key
     * @param keyValidTime intervallo temporale di validità delle chiavi
     * @param privateKey   private key
     */
    protected void authenticate(UUID requestId, String consumerKey, String privateKey, int timeout, Period keyValidTime) {
        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        // Attiva il task asincrono per l'autenticazione
        getRequestTokenAsyncTask = new GetRequestTokenAsyncTask(this, requestId);
        getRequestTokenAsyncTask.execute();

        // Settaggio della validità delle chiavi di accesso
        validStart = DateTime.now();
        validEnd = validStart.plus(keyValidTime);

        // Attiva il timeout per la request dei token
        startTimeout(requestId, getAccessTimeoutHandler, 0, this.timeout);
    }

    public void getAllCardsOverview(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret) {
        try {
            addRequest(requestId);
        } catch (RequestNotFoundException ex) {
            pendingRequests.put(requestId, new PendingRequest(Request.GET_ALL_CARDS_OVERVIEW));
        }

        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_ALL_CARDS_OVERVIEW);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_ALL_CARDS_OVERVIEW);
        bundle.putSerializable("URL", "https://www.api-host.example/api/altoadigepass/person/00");
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Attiva il task asincrono per la request di tessere
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getBraintreeToken(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, String contractNumber) {
        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_BRAINTREE_TOKEN);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_BRAINTREE_TOKEN);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("CONTRACT_NUMBER", contractNumber);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/contract/%s/BT.token", contractNumber));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getCanRecharge(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, String contractNumber) {
        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_CAN_RECHARGE);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_CAN_RECHARGE);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("CONTRACT_NUMBER", contractNumber);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/contract/%s/recharge",contractNumber));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getKeys(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, String cardId) {
        try {
            addRequest(requestId);
        } catch (RequestNotFoundException ex) {
            pendingRequests.put(requestId, new PendingRequest(Request.GET_KEYS));
        }

        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_KEYS);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_KEYS);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("CARDID", cardId);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/cards/%s/checkkey", cardId));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getRechargeResult(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, String contractNumber, String nonce, double amount) {
        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_RECHARGE_RESULT);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_RECHARGE_RESULT);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("CONTRACT_NUMBER", contractNumber);
        bundle.putSerializable("URL", String.format(Locale.ENGLISH, "https://www.api-host.example/api/altoadigepass/contract/%s/BT.recharge_result?nonce=%s&amount=%.2f",contractNumber,nonce,amount));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getSingleCardDetails(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber) {
        try {
            addRequest(requestId);
        } catch (RequestNotFoundException ex) {
            pendingRequests.put(requestId, new PendingRequest(Request.GET_SINGLE_CARD_DETAILS));
        }

        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_SINGLE_CARD_DETAILS);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_SINGLE_CARD_DETAILS);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/tickets/%s", cardNumber));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getTrips(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, int limit, int startIndex) {
        try {
            addRequest(requestId);
        } catch (RequestNotFoundException ex) {
            pendingRequests.put(requestId, new PendingRequest(Request.GET_TRIPS));
        }

        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_TRIPS);
            return;
        }

        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_TRIPS);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/tickets/%s/trips?limit=%d&start_index=%d", cardNumber, limit, startIndex));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getTravels(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, int limit, int startIndex) {
        try {
            addRequest(requestId);
        } catch (RequestNotFoundException ex) {
            pendingRequests.put(requestId, new PendingRequest(Request.GET_TRAVELS));
        }

        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_TRAVELS);
            return;
        }

        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_TRAVELS);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/tickets/%s/travels?limit=%d&start_index=%d", cardNumber, limit, startIndex));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    protected void getUpdateInfo(UUID requestId, String consumerKey, String privateKey, int timeout, int keyValidHours, String token, String secret, String cardNumber, DateTime since) {
        try {
            addRequest(requestId);
        } catch (RequestNotFoundException ex) {
            pendingRequests.put(requestId, new PendingRequest(Request.GET_UPDATE_INFO));
        }

        if (!setParameters(requestId, consumerKey, privateKey, timeout)) { return; }

        if (token == null || token.equals("") || secret == null || secret.equals("")) {
            onRequestError(requestId, "", getResources().getString(R.string.token_secret_missing_error), Request.GET_UPDATE_INFO);
            return;
        }
        // Associa il fragment
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Costruisce i parametri aggiuntivi da passare al fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_ID", requestId);
        bundle.putInt("", keyValidHours);
        bundle.putString("TOKEN", token);
        bundle.putString("SECRET", secret);
        bundle.putSerializable("REQUEST", Request.GET_UPDATE_INFO);
        bundle.putSerializable("CNUMBER", cardNumber);
        bundle.putSerializable("URL", String.format("https://www.api-host.example/api/altoadigepass/tickets/%s/updates?since=%s", cardNumber, dateTimeFormatter.print(since)));
        bundle.putSerializable("TIMEOUT", timeout);

        if (null == sendRequestFragment) {
            sendRequestFragment = new SendRequestFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(sendRequestFragment, FRAGMENT_TAG)
                    .addToBackStack(FRAGMENT_TAG)
                    .commit();
        }

        // Attiva il task asincrono per la request
        sendRequestFragment.startAsyncTask(bundle);
    }

    /**
     * Chiamato al termine di una request. Chiude il fragment che lavora in background.
     */
    protected void onRequestFinished() {
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (sendRequestFragment != null) {
            sendRequestFragment.dismiss();
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(sendRequestFragment)
                    .commit();
        }
    }


    /**
     * @return true se ci sono richieste pendenti
     */
    protected synchronized Boolean hasPendingRequests() {
        return !pendingRequests.isEmpty();
    }

    /**
     * @return true tra onSaveInstanceState() e il successivo onResume()
     */
    @Override
    public boolean isDestroyed() {
        return onSaveInstance;
    }

    /**
     * Crea una nuova richiesta pendente e ne restituisce l'id
     */
    public synchronized UUID newRequest(Request request) {
        UUID requestId = UUID.randomUUID();
        pendingRequests.put(requestId, new PendingRequest(request));
        return requestId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccessTokenError(UUID requestId, String message) {
        getAccessTimeoutHandler.removeMessages(1);
        try {
            removeRequest(requestId);
        } catch (RequestNotFoundException ex) {
            // La richiesta non era pendente
        }
        onAuthenticateError(message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccessTokenSuccess(UUID requestId, String token, String secret) {
        // Blocca il timeout
        getAccessTimeoutHandler.removeMessages(1);

        try {
            // La request viene marcata come processata
            removeRequest(requestId);

            onAuthenticateSuccess(token, secret, validEnd);
        } catch (RequestNotFoundException ex) {
            onAuthenticateError(ex.getMessage());
        }

    }

    /**
     * Gestisce il ritorno della webview con i token per l'accesso ai servizi
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_WEBVIEW:
                if (resultCode == RESULT_OK) {
                    UUID requestId = newRequest(Request.AUTHENTICATE);
                    Uri uri = data.getData();
                    getAccessTokenAsyncTask = new GetAccessTokenAsyncTask(this, this, validStart, validEnd, requestId);
                    // Attiva il task asincrono per ottenere le chiavi di accesso
                    getAccessTokenAsyncTask.execute(uri);
                    // Attiva il timeout
                    startTimeout(requestId, getAccessTimeoutHandler, 1, timeout);
                } else {
                    authenticationAborted = true;
                }
        }
    }

    /**
     * Callback per indicare che l'authenticazione utente è stata avvenuta con successo.
     */
    protected abstract void onAuthenticateSuccess(String token, String secret, DateTime validEnd);

    /**
     * Callback per indicare che c'è stato un errore nell'authenticazione
     */
    protected abstract void onAuthenticateError(String message);

    protected abstract void onAuthenticateAborted();

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        if (instanceState != null) {
            pendingRequests.putAll((HashMap<UUID, PendingRequest>) instanceState.getSerializable(PENDING_REQUEST));
            timeout = instanceState.getInt(CURRENT_TIMEOUT);
            validStart = (DateTime) instanceState.getSerializable(VALID_START);
            validEnd = (DateTime) instanceState.getSerializable(VALID_END);
        }

        getAccessTimeoutHandler = new TimeoutHandler(this);

    }

    /**
     * Gestisce il ritorno della Oauth Authentication quando la WebView utilizata è un browser
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ottiene token e secret dall'intent se la scheme è corretta (oauth-app://)
        if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("oauth-app")) {
            UUID requestId = newRequest(Request.AUTHENTICATE);
            getAccessTokenAsyncTask = new GetAccessTokenAsyncTask(this, this, validStart, validEnd, requestId);
            // Attiva il task asincrono per ottenere le chiavi di accesso
            getAccessTokenAsyncTask.execute(intent.getData());
            // Attiva il timeout
            startTimeout(requestId, getAccessTimeoutHandler, 1, timeout);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (authenticationAborted) {
            onAuthenticateAborted();
        }

        // Every each time is required to reset the flag since it is used only on callback in onActivityResult
        authenticationAborted = false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestTokenError(UUID requestId, String message) {
        getAccessTimeoutHandler.removeMessages(0);

        try {
            removeRequest(requestId);
        } catch (RequestNotFoundException ex) {
            // La richiesta non era pendente
        }

        onAuthenticateError(message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestTokenSuccess(UUID requestId, String url) {
        // Blocca il timeout
        getAccessTimeoutHandler.removeMessages(0);
        try {
            removeRequest(requestId);
            Intent browserIntent = new Intent(this, SiiOAuthWebViewActivity.class);
            browserIntent.setData(Uri.parse(url));
            startActivityForResult(browserIntent, PICK_WEBVIEW);
        } catch (RequestNotFoundException ex) {
            onAuthenticateError(ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onSaveInstance = false;
        SendRequestFragment sendRequestFragment = (SendRequestFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (sendRequestFragment != null && sendRequestFragment.toDestroy()) {
            sendRequestFragment.dismiss();
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(sendRequestFragment)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        onSaveInstance = true;
        instanceState.putSerializable(PENDING_REQUEST, pendingRequests);
        instanceState.putInt(CURRENT_TIMEOUT, timeout);
        instanceState.putSerializable(VALID_START, validStart);
        instanceState.putSerializable(VALID_END, validEnd);
    }

    /**
     * Remove a request from the pending list if its counter is at most one, otherwise decrements
     * the counter. This mechanism allows to execute batch request.
     *
     * @return true if the request was removed, and the PendingRequest object
     * @throws RequestNotFoundException if the request id is not pending
     */
    protected synchronized Pair<Boolean, PendingRequest> removeRequest(UUID requestId) throws RequestNotFoundException {
        if (pendingRequests.containsKey(requestId)) {
            PendingRequest request = pendingRequests.get(requestId);
            if (request.counter <= 1) {
                // Removes the request from the pending list
                pendingRequests.remove(requestId);
                // Return true and PendingRequest object
                return Pair.create(true, request);
            } else {
                request.counter--;
                return Pair.create(false, request);
            }
        } else {
            throw new RequestNotFoundException("Request id not found: " + requestId.toString());
        }
    }
}
