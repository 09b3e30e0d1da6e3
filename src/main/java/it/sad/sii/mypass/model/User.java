package it.sad.sii.mypass.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class modeling a MyPass user.
 */
public class User {

	/**
	 * Shared by all instances; Joda formatters are immutable, so one static copy serves every
	 * call.
	 */
	private static DateTimeFormatter dateTimeFormat = DateTimeFormat
			.forPattern("dd/MM/yyyy HH:mm:ss");
	/**
	 * Stays 0, and the other fields null, when built with the empty constructor.
	 */
	private int id;
	private String displayName;
	private String token;
	private String secret;
	/**
	 * Null means no expire time is set; getExpireAsString then returns null.
	 */
	private DateTime expire;

	/**
	 * Creates an empty user.
	 */
	public User() {

	}

	/**
	 * Creates object to model a user information.
	 * 
	 * @param id
	 *            the user id
	 * @param displayName
	 *            the user name
	 * @param token
	 *            the user token
	 * @param secret
	 *            the user secret
	 * @param expire
	 *            the expiring time of the token.
	 */
	public User(int id, String displayName, String token, String secret,
			DateTime expire) {
		super();
		// No checks here: any string or the expire time may be null.
		this.id = id;
		this.displayName = displayName;
		this.token = token;
		this.secret = secret;
		this.expire = expire;
	}

	/**
	 * Get the user name.
	 * 
	 * @return displayName the string containing user name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Get the expire time of the user tokens
	 * 
	 * @return expire the DateTime containing the expire time
	 */
	public DateTime getExpire() {
		return expire;
	}

	/**
	 * Get the expire time as a string with format <code>dd/MM/yyyy HH:mm:ss</code>.
	 * @return the formatted expire time, or null if no expire time is set
	 */
	public String getExpireAsString() {
		// Day before month, 24-hour clock, printed in the stored DateTime's own zone.
		return expire != null ? dateTimeFormat.print(expire) : null;
	}
	
	/**
	 * Get the user unique identification number
	 * 
	 * @return id the user id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Get the user secret
	 * 
	 * @return secret the user secret
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * Get the user token
	 * 
	 * @return token the user token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Set the user name
	 * 
	 * @param displayName
	 *            the user name of the user
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Set the expire time of the user tokens
	 * 
	 * @param expire
	 *            the DateTime containing the expire time
	 */
	public void setExpire(DateTime expire) {
		this.expire = expire;
	}

	/**
	 * Set the user unique identification number
	 * 
	 * @param id
	 *            the user id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Set the user secret
	 * 
	 * @param secret
	 *            the user secret
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * Set the user token
	 * 
	 * @param token
	 *            the user token
	 */
	public void setToken(String token) {
		this.token = token;
	}

}
