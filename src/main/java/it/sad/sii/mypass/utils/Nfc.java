/*
 * Handles NFC for the pass cards. It checks the adapter state and the intent, reads a
 * SuedtirolPass by trying a list of user keys through CardReader, and writes a recharge contract
 * to a DESFire card. Reading starts with the first key pair and schedules a DelayedCheck three
 * seconds later. Writing runs a reactive chain of authenticate, read, recharge, write and
 * read-back on an I/O thread. Meanwhile a watchdog thread keeps reconnecting the tag through
 * reflective calls to platform NFC internals.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.util.Pair;

import it.sad.sii.android.IsoDepTransport;
import it.sad.sii.android.KeyStoreLoader;
import it.sad.sii.android.contract.ContractOps;
import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.R;
import it.sad.sii.network.RestClient;
import it.sad.sii.spasscards.CardReader;
import it.sad.sii.spasscards.IdentityByteTransform;
import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.SuedtirolPass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Nfc {
	
	private static final String LOG_TAG = Nfc.class.getName();
	
	/**
	 * Falls back to handle 0 when the reflective call fails for any reason.
	 */
	public static int Tag_getServiceHandle(android.nfc.Tag tag) {
		int serviceHandle = 0;
		
		try {
			serviceHandle =  (Integer) Tag.class.getMethod("getServiceHandle").invoke(tag);
		} catch (Exception e) {
			// hidden API not reachable, keep the default handle
		}
		
		return serviceHandle;
	}
	
	
	/**
	 * Gives null when the reflective call fails, and callers pass that on unchecked.
	 */
	public static Object Tag_getTagService(android.nfc.Tag tag) {
		
		Object tagService = null;
		try {
			tagService =  Tag.class.getMethod("getTagService").invoke(tag);
			
		} catch (Exception e) {
			// hidden API not reachable, no tag service
		}
		
		return tagService;
	}
	
	/**
	 * Calls connect through the INfcTag proxy class on the service object. Any failure, including
	 * a null tagService, gives -1.
	 */
	public static int INfcTag_connect(Object tagService, int serviceHandle, int technology) {
		int result = -1;
		try {
			Class<?> proxyClass = Class.forName("android.nfc.INfcTag$Stub$Proxy");
			Method connectMethod = proxyClass.getMethod("connect", new Class[] {int.class, int.class});
			result = (Integer) connectMethod.invoke(tagService, new Object[] {serviceHandle, technology});
		} catch (Exception e) {
			// hidden API not reachable, report failure
		} 
		return result;
	}
	
	
	// reconnects the tag repeatedly while it stays present, at most 250 times
	static class CardWatchdogRearm extends Thread {
		private final Object nfcTag;
		private final int nativeHandle;
		
		CardWatchdogRearm (Object nfcTag, int nativeHandle) {
			this.nfcTag = nfcTag;
			this.nativeHandle = nativeHandle;
		}
		
		@Override
		public void run() {
			// At most 250 rounds with a 40 ms sleep each, so about ten seconds plus call time. The
			// connect result is ignored. The loop ends early once the tag is no longer present or
			// any exception occurs, interruption included.
			int maxRun = 250;
			int run = 0;
			
			while (run < maxRun) {
				try {
					INfcTag_connect(nfcTag, nativeHandle, 0);
					boolean present = INfcTag_isPresent(nfcTag, nativeHandle);
					if (!present) {
						break;
					}
					
					Thread.sleep(40);
					
					run++;
				} catch (Exception e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Unlike the other reflective helpers, this one passes its exceptions to the caller, and the
	 * watchdog stops on them.
	 */
	public static boolean INfcTag_isPresent (Object tagService, int serviceHandle) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<?> proxyClass = Class.forName("android.nfc.INfcTag$Stub$Proxy");
		Method isPresentMethod = proxyClass.getMethod("isPresent", new Class[] {int.class});	
		
		return (Boolean) isPresentMethod.invoke(tagService,  new Object[] {serviceHandle});
	}
	
	 public static Connectivity.State checkNFC(Context context) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		
		// No default adapter means the device has no NFC hardware, so the result is UNAVAILABLE
		// rather than OFF.
		if (nfcAdapter == null) {
			return Connectivity.State.UNAVAILABLE;
		} else if (nfcAdapter.isEnabled()) { 
			return Connectivity.State.ON;
		} else {
			return Connectivity.State.OFF;
		}
	}
	 
	 public static boolean isNfcTag(String action) {
		 return action.equals(android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED); 
	 }
	 
	 
	 public static boolean correctChipType(Intent intent) {
		 android.nfc.Tag tag = intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
		 // True only when the discovered tag supports the IsoDep technology that readCard and
		 // writeIsoDepCard use.
		 return (IsoDep.get(tag) != null); 
	 }
	 
	 public interface Callback {
		 void onSuccess();
		 void onFailure();
	 }
	 
	 public static void parseAndStoreIsoDepCard(Context context, Intent intent, ArrayList<Pair<Integer, String>> cardKeys, Map <String, SuedtirolPass> data, NfcData.NfcCallback callback) {
		 
		 android.nfc.Tag tag = intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
		 IsoDep tech = IsoDep.get(tag);
		 
		 // When cardKeys is null, no read starts and the callback is never invoked. Otherwise the
		 // list is copied, so the caller's list stays as it was.
		 if (cardKeys != null) {
			 readCard(context, new ArrayList<Pair<Integer,String>> (cardKeys), data, callback, tech, tag);
		 }
	 }
	 
	static void readCard(Context context, ArrayList<Pair<Integer, String>> cardKeys, Map<String, SuedtirolPass> data, NfcData.NfcCallback callback, IsoDep tech, android.nfc.Tag nfcTag) {
		// When no key is left to try, the callback receives null.
		if (cardKeys.isEmpty()) {
			if (callback != null) {
				callback.onNfcResult(null);
			}
		} else {
			Pair<Integer, String> pair = cardKeys.get(0);
			int userId = pair.first;
			String cardKey = pair.second;
			
			CardReadListener cardReadListener = new CardReadListener(context, userId, data, nfcTag, callback, cardKeys, tech);
			
			IdentityByteTransform byteTransform = new IdentityByteTransform();
			// The key string is decoded with Math.hexStringToByteArray, so it must be valid hex.
			CardReader cardReader = new CardReader(byteTransform, Math.hexStringToByteArray(cardKey), new IsoDepTransport(tech), nfcTag, false, cardReadListener, CardReader.ApplicationId.SUEDTIROLPASS);
			
			cardReader.execute();

			// gives up on the current application if the read has not finished after 3 seconds
			Handler handler = new Handler(); 
		    // new Handler() binds to the calling thread's Looper, so readCard must run on a thread
		    // that has one, such as the main thread.
		    handler.postDelayed(new DelayedCheck(cardReader, cardKeys, context, data, callback, tech, nfcTag), 3000);    
		}
	}
    
    public static void writeIsoDepCard(Context context, android.nfc.Tag tag, String aid, String cnumber, Callback callback) {
    	IsoDep isodep = IsoDep.get(tag);
    	IsoDepTransport transport = new IsoDepTransport(isodep);
    	MifareDesfire mifareDesfire = transport.openDesfire(tag);
    	
    	// A recharge is only attempted when the database holds a last successful recharge for this
    	// card number. Otherwise the callback gets onFailure.
    	DateTime lastSuccessfulRecharge = DBAccess.getInstance(context).getLastRecharge(cnumber);
    	
    	if (lastSuccessfulRecharge != null) {
        	try {
        		// Exceptions while setting up the client, keystore or watchdog reach the catch
        		// below. Errors inside the reactive chain go to failureHandler instead.
        		RestClient restClient = new RestClient(Connectivity.SERVER_ADDRESS, Connectivity.SERVER_USERNAME, Connectivity.SERVER_PASSWORD, KeyStoreLoader.loadKeyStore(context.getApplicationContext().getResources().openRawResource(R.raw.mykeystore)));
        			
    			Object tagService = Nfc.Tag_getTagService(tag);
    			int serviceHandle = Nfc.Tag_getServiceHandle(tag);
    				
    			// Started before the chain so it runs alongside the network round trips,
    			// reconnecting the tag every 40 ms while it stays present.
    			CardWatchdogRearm watchdog = new CardWatchdogRearm(tagService, serviceHandle);
    			watchdog.start();
    				
    			WriteFailureHandler failureHandler = new WriteFailureHandler(callback);
    			WriteSuccessHandler successHandler = new WriteSuccessHandler(context, cnumber, callback);
    				
    			// The final readContract reads the card back after writing. subscribeOn moves the
    			// whole chain to the I/O scheduler, and observeOn delivers the result to
    			// successHandler or failureHandler on the main thread.
    			ContractOps.authenticate(restClient, mifareDesfire)
    				.map(ContractOps.readContract())
    				.map(new RechargeAction(aid, lastSuccessfulRecharge))
    				.map(ContractOps.writeContract())
    				.map(ContractOps.readContract())
    				.observeOn(AndroidSchedulers.mainThread())
    				.subscribeOn(Schedulers.io())
    				.subscribe(successHandler, failureHandler);
        		} catch (Exception e) {
        			if (callback != null) {
        				callback.onFailure();
        			}
        		}
    		} else if (callback != null) {
    			// no recharge to write
    			callback.onFailure();
    		}
		} 
	
}
