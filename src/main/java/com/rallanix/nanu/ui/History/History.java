package com.rallanix.nanu.ui.History;

/**
 * One device call-log entry for the history list. callType is one of "app_incoming",
 * "app_outgoing", "app_missed", "regular_incoming", "regular_outgoing", "regular_missed".
 */
public class History {
   private String id;
   private String phoneNumber;
   private String name;
   private String dateTime;
   private String callType;

   public void setID(String id) { this.id = id; }
   public String getPhoneNumber() { return phoneNumber; }
   public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getDateTime() { return dateTime; }
   public void setDateTime(String dateTime) { this.dateTime = dateTime; }
   public String getCallType() { return callType; }
   public void setCallType(String callType) { this.callType = callType; }
}
