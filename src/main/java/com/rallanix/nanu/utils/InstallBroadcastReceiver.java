/*
 * Handles the install-referrer broadcast: it URL-decodes the referrer string, splits it into
 * key/value pairs and saves the utm_source and clickid values to settings. Pairs are separated by
 * '&' and split on '#' when any '#' appears in the string, otherwise on '='. Nothing is saved when
 * the extras cannot be read, the action differs, the referrer is missing or empty, or no
 * utm_source key is present.
 */
package com.rallanix.nanu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallanix.nanu.preferences.SettingsManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallBroadcastReceiver extends BroadcastReceiver
{
	private static final String REFERRER_KEY = "referrer";
	private Context mContext;
	private String source;
	private String clickId;
	
	public InstallBroadcastReceiver()
	{
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.mContext=context;
		this.source = "";
		this.clickId = "";
		
		// touching the extras unparcels them, so a malformed bundle is rejected here
		try {
		      final Bundle extras = intent.getExtras();
		      if(extras != null) {
		        extras.containsKey(REFERRER_KEY);
		      }
		    } catch(Exception e) {
		    return;
		  }
		

  Map<String, String> referrerParams=new HashMap<String,String>();
  if (intent.getAction().equals(	"com.android.vending.INSTALL_REFERRER"))
  {
      String referrer = intent.getStringExtra("referrer");
      if (referrer==null || referrer.length()==0)
      {
  //not referred or bad referred
      }
      else
      {
    	  try
  		{
    		  // A decoding failure keeps the raw string and parsing goes on with it.
    		  referrer=URLDecoder.decode(referrer, "UTF-8");
  		}
  		catch (Exception err)
  		{
  			
  		}
		
		// the referrer may encode '&' and '=' as "___" and "__"
		referrer=referrer.replace("___", "&");
		// This must follow the triple-underscore replacement; in the other order "a___b" would
		// become "a=_b" instead of "a&b".
		referrer=referrer.replace("__", "=");
		
		// A single '#' anywhere switches every pair to '#' as separator, e.g.
		// "utm_source#x&clickid#7" yields utm_source=x and clickid=7.
		if (referrer.contains("#"))
		{
			String temp [] = referrer.split("&");
			for (String str : temp)
			{
				String [] kvPair = str.split("#");
				// Pairs with more than one separator are dropped; a bare key, or "k=" whose
				// trailing empty part split discards, is stored with an empty value.
				if (kvPair.length==2)
					referrerParams.put(kvPair[0], kvPair[1]);
				else if (kvPair.length==1)
					referrerParams.put(kvPair[0],"");
			}
		}
		else
		{
		String temp[] = referrer.split("&");
		for (String str:temp)
		{
			String kvPair[] = str.split("=");
			if (kvPair.length==2)
				referrerParams.put(kvPair[0], kvPair[1]);
			else if (kvPair.length==1)
				referrerParams.put(kvPair[0],"");
		}
		}
		
		try
		{
			this.source = referrerParams.get("utm_source");
			
			// When clickid is absent, clickId becomes null and is passed on as null below.
			this.clickId = referrerParams.get("clickid");
		}
		catch (Exception err)
		{
			
		}
		if (this.source != null)
		{
			// One specific source name is saved as the code 95 instead of its text.
			if (this.source.equals("Minimob"))
				this.source = "95";
			
			SettingsManager mgr = null;
			
			if (context!=null)
			try
			{
				mgr=new SettingsManager(context);
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			
			if (mgr != null)
				try
				{
					mgr.putString("installSource", this.source);
					mgr.putString("clickId", this.clickId);
					mgr.commit();
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
		}

      }
  }
		}
}
