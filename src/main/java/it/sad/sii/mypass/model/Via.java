package it.sad.sii.mypass.model;

/**
 * Class modeling a MyPass via.
 * 
 *
 */
public class Via {
	/**
	 * Holds the same via in German and Italian; each is null until set, and the two are set
	 * independently.
	 */
	private String de;
	private String it;

	/**
	 * Get the via in german language
	 * 
	 * @return de the via in german language
	 */
	public String getDe() {
		return de;
	}

	/**
	 * Get the via in italian language
	 * 
	 * @return it the via in italian language
	 */
	public String getIt() {
		return it;
	}

	/**
	 * Set the via in german language
	 * 
	 * @param de
	 *            the via as a string
	 */
	public void setDe(String de) {
		this.de = de;
	}

	/**
	 * Set the via in italian language
	 * 
	 * @param it
	 *            the via as a string
	 */
	public void setIt(String it) {
		this.it = it;
	}

}
