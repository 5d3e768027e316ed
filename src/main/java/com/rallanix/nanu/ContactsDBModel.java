package com.rallanix.nanu;

/**
 * One cached device contact, a row of ContactsSQLiteHelper's contacts table. contactNumber may
 * hold several numbers joined by commas; the flags are the strings "true" or "false".
 */
public class ContactsDBModel {
	private int id;
	private String contactNumber;
	private String contactName;
	private String photoURI;
	private String isNanu;
	private String nanuLogo;
	private String isFavorite;
	private String isDeleted;

	public void setId(int id) { this.id = id; }
	public String getContactNumber() { return contactNumber; }
	public void setContactNumber(String contactNumber) { this.contactNumber = contactNumber; }
	public String getContactName() { return contactName; }
	public void setContactName(String contactName) { this.contactName = contactName; }
	public String getPhotoURI() { return photoURI; }
	public void setPhotoURI(String photoURI) { this.photoURI = photoURI; }
	public String getIsNanu() { return isNanu; }
	public void setIsNanu(String isNanu) { this.isNanu = isNanu; }
	public String getNanuLogo() { return nanuLogo; }
	public void setNanuLogo(String nanuLogo) { this.nanuLogo = nanuLogo; }
	public String getIsFavorite() { return isFavorite; }
	public void setIsFavorite(String isFavorite) { this.isFavorite = isFavorite; }
	public String getIsDeleted() { return isDeleted; }
	public void setIsDeleted(String isDeleted) { this.isDeleted = isDeleted; }
}
