package com.rallanix.nanu;

/**
 * One known nanu-user number, a row of NanuContactSQLiteHelper's table.
 */
public class NanuContactsDBModel {
	private int id;
	private String contactNumber;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getContactNumber() { return contactNumber; }
	public void setContactNumber(String contactNumber) { this.contactNumber = contactNumber; }
}
