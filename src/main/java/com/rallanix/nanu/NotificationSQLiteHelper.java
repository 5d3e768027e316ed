package com.rallanix.nanu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class NotificationSQLiteHelper extends SQLiteOpenHelper { 	// Data Base Version
private static final int DATABASE_VERSION = 1;
	
	// Data Base Name
	private static final String DATABASE_NAME = "MessageDB";
	
	//Column Table Name
	private static final String TABLE_MESSAGES = "messages";
	
	//Column Table Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_CONTACT = "contact";
	private static final String KEY_CONTACTNAME = "contactName";
	private static final String KEY_MESSAGETITLE = "messageTitle";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_TYPE = "mType";
	private static final String KEY_DATE = "mDate";
	private static final String KEY_ISREAD = "isRead";
	private static final String[] COLUMNS = {KEY_ID,KEY_CONTACT,KEY_CONTACTNAME,KEY_MESSAGETITLE,KEY_MESSAGE,KEY_TYPE,KEY_DATE,KEY_ISREAD};
	
	// Constructor - create DB and Table 
	public NotificationSQLiteHelper(Context context) { 
		super(context, DATABASE_NAME,null, DATABASE_VERSION); 
	} 
	  
	// Create DB
	@Override 
	public void onCreate(SQLiteDatabase db) { 
		//SQL statement to create messages Table 
		String CREATE_MESSAGE_TABLE = "CREATE TABLE " + 			// Creates string to execute "create new table" SQL command: messages with column titles 
				TABLE_MESSAGES + " ( " + 
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				KEY_CONTACT + " TEXT, " + 
				KEY_CONTACTNAME + " TEXT, " +
				KEY_MESSAGETITLE + " TEXT, " +
				KEY_MESSAGE + " TEXT, " +
				KEY_TYPE + " TEXT, " +
				KEY_DATE + " TEXT, " +
				KEY_ISREAD + " TEXT " + ")"; 
		  
		//Create messages Table 
		db.execSQL(CREATE_MESSAGE_TABLE); 
	} 
	 
	 
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		// Drop older table if exist
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES); 
	  
		// create fresh table 
		this.onCreate(db); 
	} 
		 
	
	// -----------------------Add Message in DB--------------------------- 
	
	public void addMessage(NotificationDBModel messageObj) { 
		// Get reference to writable DB 
		SQLiteDatabase db = this.getWritableDatabase(); 
		  
		ContentValues values = new ContentValues();
		values.put(KEY_CONTACT, messageObj.getContact());
		values.put(KEY_CONTACTNAME, messageObj.getContactName());
		values.put(KEY_MESSAGETITLE, messageObj.getMessageTitle());
		values.put(KEY_MESSAGE, messageObj.getMessage());
		values.put(KEY_TYPE, messageObj.getType());
		values.put(KEY_DATE, messageObj.getDate());
		values.put(KEY_ISREAD, messageObj.getIsRead());
		db.insert(TABLE_MESSAGES, // table 
			    null, //nullColumnHack 
			    values); // key/value -> keys = column names/ values = column values
		// Close database 
		db.close(); 
	}
	
	// -----------------------Get Message Model from DB--------------------------- 
	
	public NotificationDBModel getMessageModel(int id) 
	{ 
		// Get reference to readable DB 
		SQLiteDatabase db = this.getReadableDatabase(); 
		 
		// Build query 
		//Cursor: points to a result set of queries
		Cursor cursor = db.query(TABLE_MESSAGES, // a. table 
			        COLUMNS, // b. column names 
			        " id = ?", // c. selections  -  SQL syntax here
			        new String[] { String.valueOf(id)}, // d. selections args 
			        null, // e. group by 
			        null, // f. having 
			        null, // g. order by 
			        null); // h. limit 
		  
		NotificationDBModel messageObj = new NotificationDBModel();
		try 
		{
			// if we got results get the first one 
			if (cursor == null || !cursor.moveToFirst()) { 
				return messageObj; 
			}
			
			// Build message object 
			messageObj.setId(Integer.parseInt(cursor.getString(0))); 
			messageObj.setContact(cursor.getString(1));
			messageObj.setContactName(cursor.getString(2));
			messageObj.setMessageTitle(cursor.getString(3));
			messageObj.setMessage(cursor.getString(4));
			messageObj.setType(cursor.getString(5));
			messageObj.setDate(cursor.getString(6));
			messageObj.setIsRead(cursor.getString(7));
		}
		finally 
		{
			// close the cursor
			cursor.close();
		} 
		  
		return messageObj; 
	}
		 
	// -----------------------Get All Messages--------------------------- 
	
	public List<NotificationDBModel> getAllMessages() {
		
		// Create container list object
		List<NotificationDBModel> messagesList = new LinkedList<NotificationDBModel>(); 
		  
		// Build query - Select all query string 
		String query = "SELECT  * FROM " + TABLE_MESSAGES; 
		
		// Get reference to writable DB 
		SQLiteDatabase db = this.getWritableDatabase(); 
		Cursor cursor = db.rawQuery(query, null); 
		
		try
		{
			// go over each row, build message object and add it to the container list
			if (cursor.moveToFirst()) { 
				do { 
					NotificationDBModel messageObj = new NotificationDBModel(); 
				 
					// Build message object 
					messageObj.setId(Integer.parseInt(cursor.getString(0))); 
					messageObj.setContact(cursor.getString(1));
					messageObj.setContactName(cursor.getString(2));
					messageObj.setMessageTitle(cursor.getString(3));
					messageObj.setMessage(cursor.getString(4));
					messageObj.setType(cursor.getString(5));
					messageObj.setDate(cursor.getString(6));
					messageObj.setIsRead(cursor.getString(7));
					// Add message object to container list 
					messagesList.add(messageObj); 
				} while (cursor.moveToNext()); 
			} 
		}
		finally
		{
			// close cursor result set
			cursor.close();
		} 
		 
		return messagesList; 
	} 
	
	// -----------------------Get Current User Messages Grouped by Contact--------------------------- 
	
		public List<NotificationDBModel> getCurrentUserMessages() { 
			 
			  // Create container list object to store all messages in it
			List<NotificationDBModel> messagesList = new LinkedList<NotificationDBModel>(); 
			  
			// Build the SQL query - group query by contact
			String query = "SELECT  *, MAX(id) FROM " + TABLE_MESSAGES + " GROUP BY contact" + " ORDER BY id DESC "; 
			
			// Get reference to writable DB 
			SQLiteDatabase db = this.getWritableDatabase(); 
			Cursor cursor = db.rawQuery(query, null); 
		  
			//Run query and store results in **cursor resultSet
			// go over each row, build message object and add it to the list 
			try
			{
				if (cursor.moveToFirst()) 
				{ 
					do { 
						NotificationDBModel messageObj = new NotificationDBModel(); 
						messageObj.setId(Integer.parseInt(cursor.getString(0))); 
						messageObj.setContact(cursor.getString(1));
						messageObj.setContactName(cursor.getString(2));
						messageObj.setMessageTitle(cursor.getString(3));
						messageObj.setMessage(cursor.getString(4));
						messageObj.setType(cursor.getString(5));
						messageObj.setDate(cursor.getString(6));
						messageObj.setIsRead(cursor.getString(7));
						// Add message object to container list 
						messagesList.add(messageObj); 
					} while (cursor.moveToNext()); 
				} 
			}
			finally
			{
				// close cursor result set
				cursor.close();
			}
			 
			return messagesList; 
		}

		// -----------------------Get All Messages for Selected Contact--------------------------- 
			
			//need to get all messages for a specific contact
			public List<NotificationDBModel> getAllMessagesFromContact(String contact) { 
				
				// Create container list object to store all messages into
				List<NotificationDBModel> messagesList = new LinkedList<NotificationDBModel>(); 
				  
				// Build the SQL query - select all query string 
				String query = "SELECT  * FROM " + TABLE_MESSAGES + " ORDER BY mDate DESC"; 
				
				// Get reference to writable DB 
				SQLiteDatabase db = this.getWritableDatabase(); 
				Cursor cursor = db.rawQuery(query, null); 
			  
				//Run query and store results in **cursor resultSet
				// go over each row, build message object and add it to the list of messages
				try
				{
					if (cursor.moveToFirst())
					{ 
						do {  
							NotificationDBModel messageObj = new NotificationDBModel(); 
						 
							// Build message object 
							messageObj.setId(Integer.parseInt(cursor.getString(0))); 
							messageObj.setContact(cursor.getString(1));
							messageObj.setContactName(cursor.getString(2));
							messageObj.setMessageTitle(cursor.getString(3));
							messageObj.setMessage(cursor.getString(4));
							messageObj.setType(cursor.getString(5));
							messageObj.setDate(cursor.getString(6));
							messageObj.setIsRead(cursor.getString(7));
							
							// Add message object to container list
							if (cursor.getString(1).equals(contact)) // check if value in contact column matches "contact" value inserted into function
							{
							messagesList.add(messageObj); // add message to list (only if it comes from the selected contact)
							}
						} while (cursor.moveToNext()); 
					} 
				}
				finally
				{
					// close cursor resultSet
					cursor.close();
				}
				 
				return messagesList; 
			}
			
			// -----------------------Delete all current contact messages from DB --------------------------- 

			public void deleteCurrentUserAllMessages(String contact) { 
				// Get reference to writable DB 
				SQLiteDatabase db = this.getWritableDatabase(); 
				db.delete(TABLE_MESSAGES, // table
					   " contact = ?", // condition
					   new String[] { String.valueOf(contact)}); // method / array ---> Delete all messages with current contact value
				// Close database 
				db.close(); 
			} 

			// -----------------------Delete selected contact messages from DB --------------------------- 

			public void deleteCurrentUserSelectedMessage(String contact, String msgTitle, String mDate ) {
				
			// Delete single message matching contact, message title and time exactly
				
				// Get reference to writable DB 
				SQLiteDatabase db = this.getWritableDatabase();
				
				db.delete(TABLE_MESSAGES, 
						   "contact = ? AND messageTitle = ? AND mDate = ?",
						   new String[] { String.valueOf(contact), String.valueOf(msgTitle), String.valueOf(mDate)}); 
					
				db.close();// Close database 
				}
}
