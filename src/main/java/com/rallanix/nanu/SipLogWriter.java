/*
 * Receives pjsua2 log entries and prints each non-null entry's message to standard output,
 * printing any exception that occurs.
 */
package com.rallanix.nanu;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class SipLogWriter extends LogWriter {

  @Override
  public void write(LogEntry entry)
  {
    
	  if(entry!=null)
		try {
			System.out.println(entry.getMsg());
		} catch (Exception err) {
			
			err.printStackTrace();
		}
  }
}
