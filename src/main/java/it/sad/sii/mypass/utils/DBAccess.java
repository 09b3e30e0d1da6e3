package it.sad.sii.mypass.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import it.sad.sii.mypass.model.User;

import java.util.ArrayList;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Opens the app's SQLite file and holds both tables; every public method opens the database, runs
 * one statement, then closes both the database and this helper, so the next call reopens it.
 */
public class DBAccess extends SQLiteOpenHelper {

	private static final String TAG = DBAccess.class.getSimpleName();

	private static final String DB_NAME = "ticketdroid.db";
	/**
	 * Any change of this number runs onUpgrade, which drops both tables, so all stored users and
	 * cards are lost.
	 */
	private static final int DB_VERSION = 2;
	
	private static DBAccess instance = null;
	
	private static final String TABLE_USERS = "users";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_DISPLAY_NAME = "displayName";
	private static final String COLUMN_TOKEN = "token";
	private static final String COLUMN_SECRET = "secret";
	private static final String COLUMN_EXPIRE = "expire";
	private static final String TABLE_CARDS = "cards";
	private static final String COLUMN_CNUMBER = "cnumber";
	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_LAST_RECHARGE = "last_recharge";
	private static final String COLUMN_LAST_IS_UP_TO_DATE = "last_is_up_to_date";
	private static final String COLUMN_LAST_SYNC_SERVER = "last_sync_server";
	private static final String COLUMN_LAST_SYNC_NFC = "last_sync_nfc";
	
	private static final String CREATE_USERS = 
            "CREATE TABLE " + TABLE_USERS + " (" + 
            		COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					COLUMN_DISPLAY_NAME + " TEXT, " +
					COLUMN_TOKEN + " TEXT NOT NULL, " +
					COLUMN_SECRET + " TEXT NOT NULL, " +
					COLUMN_EXPIRE + " INTEGER NOT NULL);";

	private static final String DROP_USERS = 
        "DROP TABLE IF EXISTS " + TABLE_USERS;

	private static final String CREATE_CARDS = 
            "CREATE TABLE " + TABLE_CARDS + " (" + 
            		COLUMN_CNUMBER + " TEXT NOT NULL PRIMARY KEY, " +
            		COLUMN_USER_ID + " INTEGER NOT NULL, " +
            		COLUMN_KEY + " TEXT, " +
            		COLUMN_LAST_RECHARGE + " INTEGER, " +
            		COLUMN_LAST_IS_UP_TO_DATE + " INTEGER, " +
            		COLUMN_LAST_SYNC_SERVER + " INTEGER, " +
            		COLUMN_LAST_SYNC_NFC + " INTEGER);";
	
	private static final String DROP_CARDS = 
        "DROP TABLE IF EXISTS " + TABLE_CARDS;
	
	private DBAccess(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * The first Context passed is kept for the life of the process; later calls ignore their
	 * argument.
	 */
	public static DBAccess getInstance(Context context) {
		if(instance == null) {
			instance = new DBAccess(context);
		}
		return instance;
	}
	
	/*
	 *
	 * USERS
	 * 
	 */
	
	/**
	 * Inserisce un nuovo utente
	 * @param user l'oggetto utente da salvare su db
	 * @return l'id dell'utente memorizzato
	 */
	public int insertUser(User user) {
		SQLiteDatabase db = null;
		int id = -1;
		try {
			db = this.getWritableDatabase();
		
			// preparo il valore da inserire
			ContentValues values = new ContentValues(4);
			values.put(COLUMN_DISPLAY_NAME, user.getDisplayName());
			values.put(COLUMN_TOKEN, user.getToken());
			values.put(COLUMN_SECRET, user.getSecret());
			// Times are stored as whole seconds, not milliseconds: 1,500,000,000,123 ms is stored
			// as 1,500,000,000, and reads multiply back to 1,500,000,000,000 ms, so the sub-second
			// part is lost. A null expire throws here, is caught below, and the method returns -1.
			values.put(COLUMN_EXPIRE, user.getExpire().getMillis() / 1000L);
			// insert returns the new row id, or -1 when it fails, for instance on a null token or
			// secret, which the schema declares NOT NULL.
			id = (int) db.insert(TABLE_USERS, null, values);
		} catch(Exception e) {
			Log.e(TAG, "Error insertUser(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return id;
	}
	
	/**
	 * Cancella dal db tutti gli utenti
	 * @return il numero di utenti cancellati
	 */
	public int deleteUsers() {
		SQLiteDatabase db = null;
		int count = 0;
		try {
			db = this.getWritableDatabase();
			count = db.delete(TABLE_USERS, null, null);
			// Users are deleted first and cards second, with no shared transaction. A failure in
			// the card delete is logged inside that call and does not change the count returned
			// here.
			deleteCnumbersForAllUsers();
		} catch(SQLiteException e) {
			Log.e(TAG, "Error deleteUsers(): " + e.getMessage());
			return -1;
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		return count;
	}
	
	/**
	 * Cancella un utente dal db che abbia quell'id
	 * @param id l'id dell'utente da cancellare
	 * @return il numero di utenti cancellati
	 */
	public int deleteUser(int id) {
		SQLiteDatabase db = null;
		int count = 0;
		try {
			db = this.getWritableDatabase();
			
			// cancello l'utente
			String where = COLUMN_ID + " = ?";
			String[] whereArgs = new String[] {String.valueOf(id)};
			count = db.delete(TABLE_USERS, where, whereArgs);
        
			// Removes the cards whose user_id matches. The returned count covers only the users
			// table, so it is 0 or 1 because id is the primary key.
			deleteCnumbersForUser(id);
            
		} catch(SQLiteException e) {
			Log.e(TAG, "Error deleteUser(): " + e.getMessage());
			return -1;
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Recupera dal db tutti gli utenti
	 * @return l'array degli utenti trovati nel db
	 */
	public ArrayList<User> getUsers() {
		
		SQLiteDatabase db = null;
		ArrayList<User> users = new ArrayList<User>();
		
		Cursor cursor = null;
		
		try {
		
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_ID,
					COLUMN_DISPLAY_NAME,
					COLUMN_TOKEN,
					COLUMN_SECRET,
					COLUMN_EXPIRE
			};
			
			// No selection and no order: every user is returned in the order SQLite yields the
			// rows.
			cursor = db.query(TABLE_USERS, 
					projection,
					null, null, null, null, null);
			
			
			// The getters below read by position, so indexes 0 to 4 must keep the order of the
			// projection above. If the column count is not 5, the loop reads nothing.
			while(cursor.moveToNext() && cursor.getColumnCount() == 5) {
				User u = new User();
				u.setId(cursor.getInt(0));
				u.setDisplayName(cursor.getString(1));
				u.setToken(cursor.getString(2));
				u.setSecret(cursor.getString(3));
				u.setExpire(new DateTime(cursor.getLong(4) * 1000));
				users.add(u);
			}
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getUsers(): " + e.getMessage());
			// null means the query failed; an empty list means there are no users.
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		return users;
	}
	
	/**
	 * Recupera dal db un utente in base all'id che ha nel db
	 * @param id l'id dell'utente da cercare
	 * @return l'oggetto utente se esiste, altrimenti null
	 */
	public User getUser(int id) {
		SQLiteDatabase db = null;
		User u = null;
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_ID,
					COLUMN_DISPLAY_NAME,
					COLUMN_TOKEN,
					COLUMN_SECRET,
					COLUMN_EXPIRE
			};
			
			String where = COLUMN_ID + " = ?";
			String[] args = {String.valueOf(id)};
			cursor = db.query(TABLE_USERS, 
					projection,
					where, args, null, null, null);
			
			// id is the primary key, so at most one row can match.
			if(cursor.moveToNext() && cursor.getColumnCount() == 5) {
				// l'utente esiste
				u = new User();
				u.setId(cursor.getInt(0));
				u.setDisplayName(cursor.getString(1));
				u.setToken(cursor.getString(2));
				u.setSecret(cursor.getString(3));
				u.setExpire(new DateTime(cursor.getLong(4) * 1000));
			}
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getUser(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		// null both when no row matches and, as above, when the query fails.
		return u;
	}
	
	/**
	 * Recupera dal db l'utente che è associato al token specificato
	 * @param token il token associato all'utente da cercare
	 * @return l'oggetto utente se esiste, altrimenti null
	 */
	public User getUserForToken(String token) {
		
		SQLiteDatabase db = null;
		User u = null;
		
		Cursor cursor = null;
		
		try {
		
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_ID,
					COLUMN_DISPLAY_NAME,
					COLUMN_TOKEN,
					COLUMN_SECRET,
					COLUMN_EXPIRE
			};
			
			String where = COLUMN_TOKEN + " = ?";
			String[] args = {token};
			cursor = db.query(TABLE_USERS, 
					projection,
					where, args, null, null, null);
			
			// token is not unique in the schema; if several rows share it, the first row the
			// cursor yields is returned.
			if(cursor.moveToNext() && cursor.getColumnCount() == 5) {
				// l'utente esiste
				u = new User();
				u.setId(cursor.getInt(0));
				u.setDisplayName(cursor.getString(1));
				u.setToken(cursor.getString(2));
				u.setSecret(cursor.getString(3));
				u.setExpire(new DateTime(cursor.getLong(4) * 1000));
			}
		
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getUserForToken(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return u;
	}
	
	/**
	 * Recupera in tabella users solo quegli utenti che hanno il token ancora valido
	 * @return l'array degli utenti che hanno il token ancora valido
	 */
	public ArrayList<User> getUsersWithValidToken() {
		
		SQLiteDatabase db = null;
		ArrayList<User> users = new ArrayList<User>();
		
		Cursor cursor = null;
		
		try {
		
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_ID,
					COLUMN_DISPLAY_NAME,
					COLUMN_TOKEN,
					COLUMN_SECRET,
					COLUMN_EXPIRE
			};

			
			// Compared in seconds to match how expire is stored. The test is strictly greater, so
			// a token whose expire equals the current second is already left out.
			long now = DateTime.now().getMillis() / 1000;
			String where = COLUMN_EXPIRE + " > ?";
			
			String[] whereArgs = {String.valueOf(now)};
			
			cursor = db.query(TABLE_USERS, 
					projection,
					where, whereArgs, null, null, null);
			
			
			while(cursor.moveToNext() && cursor.getColumnCount() == 5) {
				User u = new User();
				u.setId(cursor.getInt(0));
				u.setDisplayName(cursor.getString(1));
				u.setToken(cursor.getString(2));
				u.setSecret(cursor.getString(3));
				u.setExpire(new DateTime(cursor.getLong(4) * 1000));
				users.add(u);
			}
		
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getUsersWithValidToken(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		return users;
	}
	
	/**
	 * Sets the display name of the user with this id and returns the number of rows changed: 0 if
	 * the id is unknown, -1 if an exception was thrown. A null name is accepted because the column
	 * allows NULL.
	 */
	public int updateUserDisplayName(int id, String new_name) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_ID + " = ?";
			String[] whereArgs = {String.valueOf(id)};
			cv.put(COLUMN_DISPLAY_NAME, new_name);
			
			count = db.update(TABLE_USERS, cv, where, whereArgs);
			
		} catch(Exception e) {
			Log.e(TAG, "Error updateUserDisplayName(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/*
	 *
	 * CARDS
	 * 
	 */
	
	/**
	 * Inserisce un nuovo cnumber associato all'utente specificato
	 * @param cnumber il cnumber da memorizzare su db
	 * @param id_user l'id dell'utente al quale si vuole associare il cnumber
	 * @return l'id della riga inserita, -1 in caso di errore
	 */
	public int insertCnumberForUser(String cnumber, int id_user) {
		SQLiteDatabase db = null;
		
		int id = -1;
		try {
			db = this.getWritableDatabase();
		
			// preparo il valore da inserire
			ContentValues values = new ContentValues(2);
			// cnumber is the primary key, so inserting one that already exists fails and the
			// method returns -1.
			values.put(COLUMN_CNUMBER, cnumber);
			values.put(COLUMN_USER_ID, id_user);
			// An empty key and zero timestamps mark the values as not set yet: the date getters
			// return null for 0, and getCardKeys skips empty keys.
			values.put(COLUMN_KEY, "");
			values.put(COLUMN_LAST_RECHARGE, 0);
			values.put(COLUMN_LAST_IS_UP_TO_DATE, 0);
			values.put(COLUMN_LAST_SYNC_SERVER, 0);
			values.put(COLUMN_LAST_SYNC_NFC, 0);
			// This is the SQLite row id of the new row, not the cnumber.
			id = (int) db.insert(TABLE_CARDS, null, values);
		} catch(Exception e) {
			Log.e(TAG, "Error insertCnumberForUser(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return id;
	}
	
	/**
	 * Cancella dal db tutti i cnumber associati a tutti gli utenti
	 * @return il numero di righe cancellate
	 */
	public int deleteCnumbersForAllUsers() {
		SQLiteDatabase db = null;
		int count = 0;
		try {
			db = this.getWritableDatabase();
			count = db.delete(TABLE_CARDS, null, null);
		} catch(SQLiteException e) {
			Log.e(TAG, "Error deleteCnumbersForAllUsers(): " + e.getMessage());
			return -1;
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		return count;
	}
	
	/**
	 * Cancella dal db tutti i cnumber associati all'utente specificato
	 * @param id_user l'id dell'utente di cui si vogliono rimuovere i cnumber
	 * @return il numero di righe cancellate
	 */
	public int deleteCnumbersForUser(int id_user) {
		SQLiteDatabase db = null;
		int count = 0;
		
		try {
			db = this.getWritableDatabase();
			
			String where = COLUMN_USER_ID + " = ?";
			String[] whereArgs = new String[] {String.valueOf(id_user)};
			count = db.delete(TABLE_CARDS, where, whereArgs);
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error deleteCnumbersForUser(): " + e.getMessage());
			return -1;
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Cancella dal db tutti i cnumber che non sono nella lista di quelli passati
	 * @param cnumbers la lista dei cnumber da non cancellare
	 * @return il numero di cnumber cancellati
	 */
	public int deleteCnumbersExceptGiven(Set<String> cnumbers) {
		SQLiteDatabase db = null;
		int count = 0;
		
		// An empty set returns 0 and deletes nothing, rather than deleting every card. It also
		// avoids building "NOT IN ()" and calling substring with an end index of -1 on the empty
		// string.
		if(cnumbers.size() == 0) {
			return 0;
		}
		
		try {
			db = this.getWritableDatabase();
			
			// un segnaposto per ogni cnumber da mantenere
			String placeholders = "";
			
			for(String cnumber : cnumbers) {
				// Example: three cnumbers build "?,?,?," and the trailing comma is cut to "?,?,?".
				// The values go in as bound arguments, one per placeholder; order does not matter
				// for NOT IN.
				placeholders = placeholders + "?,";
			}
			
			placeholders = placeholders.substring(0, placeholders.length() - 1);
			
			String where = COLUMN_CNUMBER + " NOT IN (" + placeholders + ")";
			// The set must hold no null element, since every value is bound as a String argument.
			count = db.delete(TABLE_CARDS, where, cnumbers.toArray(new String[0]));
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error deleteCnumbersForAllUsers(): " + e.getMessage());
			return -1;
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Invalida il last_recharge associato al cnumber specificato, portandolo appunto a 0 secondi
	 * (in questo modo non sarà piu reso valido dal metodo getLastRecharge())
	 * @param cnumber il cnumber di cui si vuole invalidare il last_recharge
	 * @return il numero di righe aggiornate
	 */
	public int deleteLastRecharge(String cnumber) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_CNUMBER + " = ?";
			String[] whereArgs = {cnumber};
			// Writing 0 makes getLastRecharge return null for this card, because it accepts only
			// values above 0.
			cv.put(COLUMN_LAST_RECHARGE, 0);
			
			count = db.update(TABLE_CARDS, cv, where, whereArgs);
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error deleteLastRecharge(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Recupera dal db tutti i cnumber che hanno una chiave associata
	 * @return l'array di cnumber trovati su db
	 */
	public ArrayList<String> getCnumbersWithKeys() {
		SQLiteDatabase db = null;
		ArrayList<String> cnumbers = new ArrayList<String>();
		
		Cursor cursor = null;
		
		try {
		
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_CNUMBER
			};
			
			// Skips the empty key that insertCnumberForUser writes, as getCardKeys does.
			String where = COLUMN_KEY + " != ?";
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, new String[] {""}, null, null, null);
			
			
			while(cursor.moveToNext() && cursor.getColumnCount() == 1) {
				cnumbers.add(cursor.getString(0));
			}
			
		
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getCardKeys(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		return cnumbers;
	}
	
	/**
	 * Recupera dal db tutti gli id_user e relative chiavi
	 * @return l'array di <id_user,chiave> associate a ciascun cnumber
	 */
	public ArrayList<Pair<Integer,String>> getCardKeys() {
		SQLiteDatabase db = null;
		ArrayList<Pair<Integer,String>> keys = new ArrayList<Pair<Integer,String>>();
		
		Cursor cursor = null;
		
		try {
		
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_USER_ID,
					COLUMN_KEY
			};
			
			// Skips the empty key that insertCnumberForUser writes, so only cards with a key set
			// afterwards are returned.
			String where = COLUMN_KEY + " != \"\"";
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, null, null, null, null);
			
			
			while(cursor.moveToNext() && cursor.getColumnCount() == 2) {
				// Pairs are (user_id, key) and carry no cnumber, so a user with several keyed
				// cards appears more than once.
				keys.add(new Pair<Integer, String>(cursor.getInt(0), cursor.getString(1)));
			}
		
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getCardKeys(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		return keys;
	}
	
	/**
	 * Recupera dal db l'utente a cui è associato il cnumber specificato
	 * @param cnumber il cnumber di cui si vuole l'utente
	 * @return l'oggetto utente se il cnumber esiste, altrimenti null
	 */
	public User getUserForCnumber(String cnumber) {
		SQLiteDatabase db = null;
		Integer id_user = null;
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_USER_ID
			};
			
			String where = COLUMN_CNUMBER + " = ?";
			String[] args = {cnumber};
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, args, null, null, null);
			
			if(cursor.moveToNext()) {
				id_user = cursor.getInt(0);
			}
		
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getUserForCnumber(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return id_user == null ? null : getUser(id_user);
	}
	
	/**
	 * Recupera dal db tutti i cnumber associati all'id_user specificato
	 * @param id_user l'id dell'utente di cui si vuole la lista di cnumber associati
	 * @return l'array di cnumber associati all'utente specificato
	 */
	public ArrayList<String> getCnumbersForUser(int id_user) {
		SQLiteDatabase db = null;
		ArrayList<String> cnumbers = new ArrayList<String>();
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_CNUMBER
			};
			
			String where = COLUMN_USER_ID + " = ?";
			String[] args = new String[] {
					String.valueOf(id_user)
			};
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, args, null, null, null);
			
			
			while(cursor.moveToNext() && cursor.getColumnCount() == 1) {
				cnumbers.add(cursor.getString(0));
			}
		
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getCnumbersForUser(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return cnumbers;
	}
	
	/**
	 * Recupera dal db la data di ultima ricarica associata al cnumber specificato
	 * @param cnumber il cnumber di cui si vuole la data di ultima ricarica
	 * @return la data in formato DateTime se il cnumber esiste, altrimenti null
	 */
	public DateTime getLastRecharge(String cnumber) {
		SQLiteDatabase db = null;
		DateTime last_recharge = null;
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_LAST_RECHARGE
			};
			
			String where = COLUMN_CNUMBER + " = ?";
			String[] args = new String[] {
					cnumber
			};
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, args, null, null, null);
			
			
			// cnumber is the primary key, so at most one row is read. With no row, or a stored
			// value of 0 or less, the result stays null, so callers cannot tell an unknown card
			// from an unset date.
			if(cursor.moveToNext()) {
				long seconds = cursor.getInt(0);
				if(seconds > 0) {
					// Stored seconds become milliseconds: 1,500,000,000 gives 1,500,000,000,000
					// ms.
					last_recharge = new DateTime(seconds * 1000);
				}
			}
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getLastRecharge(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return last_recharge;
	}
	
	/**
	 * Aggiorna la chiave associata al cnumber specificato
	 * @param cnumber il cnumber di cui si vuole aggiornare la chiave associata
	 * @param key la nuova chiave da associare al cnumber specificato
	 * @return il numero di righe aggiornate
	 */
	public int updateKeyForCnumber(String cnumber, String key) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_CNUMBER + " = ?";
			String[] whereArgs = {cnumber};
			cv.put(COLUMN_KEY, key);
			
			// Returns 0 when no card has this cnumber and -1 when an exception was thrown.
			count = db.update(TABLE_CARDS, cv, where, whereArgs);
			
		} catch(Exception e) {
			Log.e(TAG, "Error updateKeyForCnumber(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Aggiorna il last_recharge del cnumber specificato
	 * @param cnumber il cnumber di cui si vuole aggiornare il last_recharge
	 * @param recharge il nuovo last_recharge da associare al cnumber
	 * @return il numero di righe aggiornate
	 */
	public int updateLastRecharge(String cnumber, DateTime recharge) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_CNUMBER + " = ?";
			String[] whereArgs = {cnumber};
			// Stored in seconds like every other timestamp; a null recharge throws, is caught
			// below, and gives -1.
			cv.put(COLUMN_LAST_RECHARGE, recharge.getMillis() / 1000);
			
			count = db.update(TABLE_CARDS, cv, where, whereArgs);
			
		} catch(Exception e) {
			Log.e(TAG, "Error updateLastRecharge(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Recupera dal db la data di ultima sincronizzazione tramite nfc associata al cnumber specificato
	 * @param cnumber il cnumber di cui si vuole la data di ultima sincronizzazione
	 * @return la data in formato DateTime se il cnumber esiste, altrimenti null
	 */
	public DateTime getLastSyncNfc(String cnumber) {
		SQLiteDatabase db = null;
		DateTime last_sync = null;
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_LAST_SYNC_NFC
			};
			
			String where = COLUMN_CNUMBER + " = ?";
			String[] args = new String[] {
					cnumber
			};
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, args, null, null, null);
			
			
			if(cursor.moveToNext()) {
				// Same rule as getLastRecharge: 0 means never synchronized and yields null.
				long seconds = cursor.getInt(0);
				if(seconds > 0) {
					last_sync = new DateTime(seconds * 1000);
				}
			}
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getLastSyncNfc(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return last_sync;
	}
	
	/**
	 * Aggiorna il last_sync_nfc del cnumber specificato
	 * @param cnumber il cnumber di cui si vuole aggiornare il last_sync_nfc
	 * @param sync il nuovo last_sync_nfc da associare al cnumber
	 * @return il numero di righe aggiornate
	 */
	public int updateLastSyncNfc(String cnumber, DateTime sync) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_CNUMBER + " = ?";
			String[] whereArgs = {cnumber};
			// Stored in seconds; a null sync is caught below and gives -1.
			cv.put(COLUMN_LAST_SYNC_NFC, sync.getMillis() / 1000);
			
			count = db.update(TABLE_CARDS, cv, where, whereArgs);
			
		} catch(Exception e) {
			Log.e(TAG, "Error updateLastSyncNfc(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Recupera dal db la data di ultima sincronizzazione tramite internet al server associata al cnumber specificato
	 * @param cnumber il cnumber di cui si vuole la data di ultima sincronizzazione con il server
	 * @return la data in formato DateTime se il cnumber esiste, altrimenti null
	 */
	public DateTime getLastSyncServer(String cnumber) {
		SQLiteDatabase db = null;
		DateTime last_sync = null;
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_LAST_SYNC_SERVER
			};
			
			String where = COLUMN_CNUMBER + " = ?";
			String[] args = new String[] {
					cnumber
			};
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, args, null, null, null);
			
			
			if(cursor.moveToNext()) {
				// Same rule as getLastRecharge: 0 means never synchronized with the server and
				// yields null.
				long seconds = cursor.getInt(0);
				if(seconds > 0) {
					last_sync = new DateTime(seconds * 1000);
				}
			}
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getLastSyncServer(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return last_sync;
	}
	
	/**
	 * Aggiorna il last_sync_server del cnumber specificato
	 * @param cnumber il cnumber di cui si vuole aggiornare il last_sync_server
	 * @param sync il nuovo last_sync_server da associare al cnumber
	 * @return il numero di righe aggiornate
	 */
	public int updateLastSyncServer(String cnumber, DateTime sync) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_CNUMBER + " = ?";
			String[] whereArgs = {cnumber};
			// Stored in seconds; a null sync is caught below and gives -1.
			cv.put(COLUMN_LAST_SYNC_SERVER, sync.getMillis() / 1000);
			
			count = db.update(TABLE_CARDS, cv, where, whereArgs);
			
		} catch(Exception e) {
			Log.e(TAG, "Error updateLastSyncServer(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}
	
	/**
	 * Recupera dal db la data di ultima volta che i dati erano aggiornati
	 * @param cnumber il cnumber associato alla card di cui si vuole la data
	 * @return la data in formato DateTime se il cnumber esiste, altrimenti null
	 */
	public DateTime getLastIsUpToDate(String cnumber) {
		SQLiteDatabase db = null;
		DateTime last_update = null;
		
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
		
			String[] projection = {
					COLUMN_LAST_IS_UP_TO_DATE
			};
			
			String where = COLUMN_CNUMBER + " = ?";
			String[] args = new String[] {
					cnumber
			};
			
			cursor = db.query(TABLE_CARDS, 
					projection,
					where, args, null, null, null);
			
			
			if(cursor.moveToNext()) {
				// A value of 0, written at insert, means no up-to-date time was ever recorded and
				// yields null.
				long seconds = cursor.getInt(0);
				if(seconds > 0) {
					last_update = new DateTime(seconds * 1000);
				}
			}
			
		} catch(SQLiteException e) {
			Log.e(TAG, "Error getLastIsUpToDate(): " + e.getMessage());
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return last_update;
	}
	
	/**
	 * Aggiorna il last_is_up_to_date del cnumber specificato
	 * @param cnumber il cnumber di cui si vuole aggiornare il last_is_up_to_date
	 * @param time la nuova data del last_is_up_to_date da associare al cnumber
	 * @return il numero di righe aggiornate
	 */
	public int updateLastIsUpToDate(String cnumber, DateTime time) {
		SQLiteDatabase db = null;
		int count = -1;
		
		try {
			db = this.getWritableDatabase();
			
			ContentValues cv = new ContentValues(1);
			String where = COLUMN_CNUMBER + " = ?";
			String[] whereArgs = {cnumber};
			// Stored in seconds; a null time is caught below and gives -1.
			cv.put(COLUMN_LAST_IS_UP_TO_DATE, time.getMillis() / 1000);
			
			count = db.update(TABLE_CARDS, cv, where, whereArgs);
			
		} catch(Exception e) {
			Log.e(TAG, "Error updateLastIsUpToDate(): " + e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
			this.close();
		}
		
		return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no database yet, and again after onUpgrade drops both
		// tables.
		db.execSQL(CREATE_USERS);
		db.execSQL(CREATE_CARDS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading keeps no data: both tables are dropped and rebuilt empty, whatever oldVersion
		// and newVersion are.
		db.execSQL(DROP_USERS);
		db.execSQL(DROP_CARDS);
		onCreate(db);	
	}

}
