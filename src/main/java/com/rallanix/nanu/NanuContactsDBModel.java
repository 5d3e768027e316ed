package com.rallanix.nanu;

/**
 * One known nanu-user number, a row of NanuContactSQLiteHelper's table.
 */
public class NanuContactsDBModel {
	private int id;
	private String contactNumber;

	public void setId(int id) { this.id = id; }
	public void setContactNumber(String contactNumber) { this.contactNumber = contactNumber; }
}
