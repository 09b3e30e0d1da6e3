/*
 * Saves and loads the NFC card map and the OAuth card map as JSON in two private app files,
 * through one lazily built Gson. Gson stores dates as millisecond numbers and SerializableData
 * objects as Base64 Java serialization. Each write also records a code-version tag through
 * SPAccess, and each read first asks SPAccess to check that tag, returning an empty map when the
 * check fails. An empty file stands for "no data", so delete methods and writes with nothing to
 * store produce the same state.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.spasscards.SerializableData;
import it.sad.sii.spasscards.SuedtirolPass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;

import android.util.Base64;

public class FileAccess {
	private static final String LOG_TAG = FileAccess.class.getName();
	
	/**
	 * Created on the first getInstance call with that caller's context, and later contexts are
	 * ignored.
	 */
	private static FileAccess instance = null;
	
	private Context context;
	
	private com.google.gson.Gson gson;
	
	private static final String FILE_NFC = "nfc";
	private static final String FILE_OAUTH = "card";
	private static final String TAG_CODEVERSION_NFC = "codeversion_nfc";
	private static final String TAG_CODEVERSION_OAUTH = "codeversion_oauth";
	
	
	private FileAccess (Context context) {
		this.context = context;
	}
	
	
	
	/**
	 * Built once on first use. The two registrations per date type combine, so one supplies
	 * writing and the other reading. The factory applies to every SerializableData subtype ahead
	 * of Gson's reflective handling.
	 */
	private com.google.gson.Gson getGson() {
		if (gson == null) {
			GsonBuilder gsonBuilder = new GsonBuilder();

			gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer(this));
			gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer(this));

			gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer(this));
			gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer(this));

			gsonBuilder.registerTypeAdapterFactory(new SerializableDataAdapterFactory(this));
			
			gson = gsonBuilder.create();
		}
		return gson;
	}
	
	public static FileAccess getInstance(Context context) {
		if (instance == null) {
			instance = new FileAccess(context);
		}
		
		return instance;
	}
	
	
	/**
	 * Returns an empty string when the file is missing or cannot be read, so callers cannot tell a
	 * failure from an empty file.
	 */
	private String readFile(Context context, String filename) {
		StringBuffer fileContent= new StringBuffer("");
		
			try (FileInputStream fis = context.openFileInput (filename)) {
				
				// The bytes are decoded once they are all read, so a character split between two
				// reads stays whole.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead; 
				
				while ((bytesRead = fis.read(buffer)) != - 1) {
					bytes.write(buffer, 0, bytesRead);
				}
				// Uses the platform default charset, the same one writeFile uses through getBytes,
				// so text round-trips.
				fileContent.append(new String (bytes.toByteArray()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		return fileContent.toString();
	}
	

	/**
	 * Replaces the whole file, because MODE_PRIVATE without the append flag truncates it. The
	 * result is true only when both the write and the close succeed.
	 */
	private boolean writeFile(Context context, String filename, String data) {
		boolean success = false;
		
		try {
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.close();
                
            success= true;      
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();   
        }
        
        return success;
	}
	
	/**
	 * An empty file makes readDataFromNfc return an empty map.
	 */
	public boolean deleteDataFromNfc() {
		return writeFile(context, FILE_NFC, "");
	}
	
	public boolean deleteDataFromOAuth(){
		return writeFile(context, FILE_OAUTH, "");
	}
	
	
	/**
	 * Returns a fresh empty map when the version check fails, the file is missing, or the file is
	 * empty, never null from those paths.
	 */
	public HashMap<String, SuedtirolPass> readDataFromNfc() {
		
		// stored data is only read if it was written by the same code version
		if (SPAccess.getInstance(context).checkCodeVersion(TAG_CODEVERSION_NFC)) {
			String nfcJsonString = readFile (context, FILE_NFC);
			
			TypeToken <HashMap<String, SuedtirolPass>> token = new TypeToken<HashMap<String, SuedtirolPass>>() {};
			if ((nfcJsonString != null) && (!nfcJsonString.equals(""))) {
				return getGson().fromJson(nfcJsonString, token.getType());
			}
		}
		
		return new HashMap<String, SuedtirolPass> ();
	}
	
	
	/**
	 * Works like readDataFromNfc, with the OAuth file and its own version tag.
	 */
	public HashMap<String, SuedtirolPassOAuth> readDataFromOAuth() {
		
		if (SPAccess.getInstance(context).checkCodeVersion(TAG_CODEVERSION_OAUTH)) {
			String oauthJsonString = readFile (context, FILE_OAUTH); 
	
			TypeToken <HashMap<String, SuedtirolPassOAuth>> token = new TypeToken<HashMap<String, SuedtirolPassOAuth>>() {};
			if ((oauthJsonString != null) && (!oauthJsonString.equals(""))) {
				return getGson().fromJson(oauthJsonString, token.getType());
			}
		}
		
		return new HashMap<String, SuedtirolPassOAuth> ();
	}
	
	/**
	 * A copy of the live OAuth cards, made through the same JSON as the file, that shares no object
	 * with them.
	 */
	public HashMap<String, SuedtirolPassOAuth> copyDataFromOAuth() {
		return getGson().fromJson(getGson().toJson(OAuthData.getData(context)), new SuedtirolPassOAuthMapToken(this).getType());
	}
	
	/**
	 * With no NFC data the file is emptied and the version tag is left as it was. The tag is
	 * written before the file, so a failed file write still leaves the new tag recorded.
	 */
	public boolean writeDataFromNfc() {
		String nfcJsonString = "";
		if (NfcData.hasData(context)) {
			nfcJsonString = getGson().toJson(NfcData.getData(context));
			SPAccess.getInstance(context).writeCodeVersion(TAG_CODEVERSION_NFC);
		} 
			
		return writeFile (context, FILE_NFC, nfcJsonString);
	}
	

	/**
	 * Same scheme as writeDataFromNfc for the OAuth cards, with its own file and tag.
	 */
	public boolean writeDataFromOAuth() {
		String oauthJsonString = "";
		if (OAuthData.hasData(context)) {
			oauthJsonString = getGson().toJson(OAuthData.getData(context));
			SPAccess.getInstance(context).writeCodeVersion(TAG_CODEVERSION_OAUTH);
		}
		
		return writeFile (context, FILE_OAUTH, oauthJsonString);
	}

	/**
	 * Dates are stored as milliseconds since the epoch, read back in the default time zone.
	 */
	static class DateTimeSerializer implements JsonSerializer<DateTime> {
		final FileAccess fileAccess;
		DateTimeSerializer(FileAccess fileAccess) { this.fileAccess = fileAccess; }
		public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(src.getMillis());
		}
	}

	static class DateTimeDeserializer implements JsonDeserializer<DateTime> {
		final FileAccess fileAccess;
		DateTimeDeserializer(FileAccess fileAccess) { this.fileAccess = fileAccess; }
		public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return new DateTime(json.getAsLong());
		}
	}

	static class DateSerializer implements JsonSerializer<Date> {
		final FileAccess fileAccess;
		DateSerializer(FileAccess fileAccess) { this.fileAccess = fileAccess; }
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// Date uses the same millisecond number as DateTime, so both types share one JSON
			// form, for example 1000 for one second after the epoch.
			return new JsonPrimitive(src.getTime());
		}
	}

	static class DateDeserializer implements JsonDeserializer<Date> {
		final FileAccess fileAccess;
		DateDeserializer(FileAccess fileAccess) { this.fileAccess = fileAccess; }
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return new Date(json.getAsLong());
		}
	}

	/**
	 * SerializableData objects (the card's pass with its contract and validations, which may link
	 * to each other) are stored by Java serialization, as a Base64 string.
	 */
	static class SerializableDataAdapterFactory implements TypeAdapterFactory {
		final FileAccess fileAccess;
		SerializableDataAdapterFactory(FileAccess fileAccess) { this.fileAccess = fileAccess; }

		public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> type) {
			// Returning null tells Gson this factory does not handle the type, so other adapters
			// are used.
			if (!SerializableData.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			return new TypeAdapter<T>() {
				// The whole object graph reachable from value goes into one stream, so references
				// between its objects come back intact. NO_WRAP keeps the Base64 text on a single
				// line inside one JSON string.
				public void write(JsonWriter out, T value) throws IOException {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ObjectOutputStream objects = new ObjectOutputStream(bytes);
					objects.writeObject(value);
					objects.close();
					out.value(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
				}

				@SuppressWarnings("unchecked")
				public T read(JsonReader in) throws IOException {
					// Expects a JSON string token. ClassNotFoundException is wrapped because
					// TypeAdapter.read may only throw IOException. The cast is unchecked, so the
					// stored object's class is trusted to fit T.
					ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(in.nextString(), Base64.NO_WRAP)));
					try {
						return (T) objects.readObject();
					} catch (ClassNotFoundException e) {
						throw new IOException(e);
					}
				}
			};
		}
	}
}
