/*
 * Starts MPService when a broadcast arrives, but only if the "DATA" preferences hold "1" under
 * NotificationStartValue. A missing value reads as "", and then the service is not started.
 */
package com.pelvorio.functions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MyBroadReceiv extends BroadcastReceiver{

	 final String LOG_TAG = "myLogs";
	 
	 SharedPreferences sPref;
	 
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    
	    sPref = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
	    
		  	if(sPref.getString("NotificationStartValue", "").equals("1"))
		  	{
		  		Log.d(LOG_TAG, "onReceive " + intent.getAction());
		        	         
				Intent i = new Intent(context, MPService.class);
		      	context.startService(i);
		      	
		  	}else
		  	{
		  		Log.d(LOG_TAG, "Notification don't start");
		  	}
	  }
	
	
	
}
