/*
 * Holds two string values, codFisc and name, set through the two-argument constructor or the
 * setters; the no-argument constructor leaves both null.
 */
package it.sad.sii.mypass.model;

public class AccountInfo {

	private String codFisc;
	private String name;
	
	public AccountInfo() {
		
	}
	public AccountInfo(String codFisc, String name) {
		this.codFisc = codFisc;
		this.name = name;
	}
	public String getCodFisc() {
		return codFisc;
	}
	public String getName() {
		return name;
	}
	public void setCodFisc(String codFisc) {
		this.codFisc = codFisc;
	}
	public void setName(String name) {
		this.name = name;
	}
}
