package com.rallanix.nanu;

/**
 * One stored push notification, a row of NotificationSQLiteHelper's messages table. All values
 * are kept as strings, as the table stores them.
 */
public class NotificationDBModel {
	private int id;
	private String contact;
	private String contactName;
	private String messageTitle;
	private String message;
	private String type;
	private String date;
	private String isRead;

	public NotificationDBModel() {
	}

	public NotificationDBModel(String contact, String contactName, String messageTitle, String message,
			String type, String date, String isRead) {
		this.contact = contact;
		this.contactName = contactName;
		this.messageTitle = messageTitle;
		this.message = message;
		this.type = type;
		this.date = date;
		this.isRead = isRead;
	}

	public void setId(int id) { this.id = id; }
	public String getContact() { return contact; }
	public void setContact(String contact) { this.contact = contact; }
	public String getContactName() { return contactName; }
	public void setContactName(String contactName) { this.contactName = contactName; }
	public String getMessageTitle() { return messageTitle; }
	public void setMessageTitle(String messageTitle) { this.messageTitle = messageTitle; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getIsRead() { return isRead; }
	public void setIsRead(String isRead) { this.isRead = isRead; }
}
