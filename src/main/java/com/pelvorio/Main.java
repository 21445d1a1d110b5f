/*
 * Home screen with four buttons: cards, search, reports and settings. onCreate opens the "DATA"
 * and "referrer" preferences and runs a merchant-data lookup through DB_functions. It then checks
 * device registration and may open Cards straight away. Last, it starts MPService when that
 * service isn't already running. Clicks on the cards, search and reports buttons are gated on a
 * records-synced flag and a "get_card" flag, and fall back to Settings when the flags aren't set.
 * onResume repeats the same merchant lookup each time the screen returns.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelvorio.functions.MPService;

import java.util.List;

public class Main extends Activity implements View.OnClickListener{
	byte[] img;
    String LOG_TAG = "Main";
    List<Object[]> aa = null;
    public static DB db;
    Button cards,search,reports, settings;
    String refferer;
    String merchant_id;
	/**
	 * Static, so every Main instance shares the "DATA" preferences handle that onCreate opens and
	 * onClick reads.
	 */
	static SharedPreferences sPref;
	static SharedPreferences sReg;
    static SharedPreferences sReff;
	
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {


		 	
	        // Must run before setContentView, because Android rejects a window feature request
	        // once content has been set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        sPref = getSharedPreferences("DATA", MODE_PRIVATE);
            sReff = getSharedPreferences("referrer", MODE_PRIVATE);
	       
            cards = (Button)findViewById(R.id.button17);
	        search = (Button)findViewById(R.id.button2);
	        reports = (Button)findViewById(R.id.button3);
	        settings = (Button)findViewById(R.id.button4);
	          cards.setOnClickListener(this);
	          search.setOnClickListener(this);
	          reports.setOnClickListener(this);
	          settings.setOnClickListener(this);
	          
	           // A null referrer selects the plain merchant lookup; otherwise the stored referrer
	           // is passed along, the same choice onResume and the cards button make.
	           refferer = sReff.getString("referrer", null);
	            if(refferer == null){
		        	new DB_functions(this).getMerchantData(); 
		        }else{
		        	new DB_functions(this).getMerchantDataByRefferer(refferer);
		        	
		        }
	 
	    // May start Settings, but onCreate keeps going, so the cards screen and the service check
	    // below still run afterwards.
	    chechAuth();
	    // The empty-string defaults mean a missing key never equals "1", so opening Cards on start
	    // needs both flags stored. The notification flag defaults to "1", so the service starts
	    // unless that flag was set to something else.
	    String systemStartValue = sPref.getString("SystemStartValue", ""); 
	    String get_card = sPref.getString("get_card", "");
		String notificationStartValue = sPref.getString("NotificationStartValue", "1");
		
	    if(systemStartValue.equals("1") && get_card.equals("1"))
		{
			Intent cardsIntent = new Intent(this, Cards.class);
			startActivity(cardsIntent);

		}
	    	// Checking first avoids issuing startService while MPService already shows up as
	    	// running.
	    	if(!isMyServiceRunning(MPService.class))
	    	{
	    		if(notificationStartValue.equals("1"))
	    		{
	    			Log.d(LOG_TAG, "Notification start");
	    			startService(new Intent(Main.this, MPService.class));
	    		}
	    		else Log.d(LOG_TAG, "Notification don't start");
	    	}
	  
}
	 
	 @Override
	    public void onClick(View v) {

		 // The flag defaults to false, so until it is stored every gated button leads to Settings.
		 boolean recordsSynced = getSharedPreferences("DATA", MODE_PRIVATE).getBoolean(Constants.KEY_RECORDS, false);
		 String get_card = sPref.getString("get_card", "");
	    	sPref = getSharedPreferences("DATA", MODE_PRIVATE);
	    	
	        switch (v.getId()) {
	        // Cards needs both synced records and get_card "1". It refreshes merchant data with
	        // the onCreate referrer rule before opening Cards. It shows a toast when get_card
	        // isn't "1" and opens Settings when records aren't synced.
	        case R.id.button17:
	        	
	        	if(recordsSynced){
	        		if ( get_card.equals("1")){
	            		if(refferer == null){
	    		        	new DB_functions(this).getMerchantData(); 
	    		        }else{
	    		        	new DB_functions(this).getMerchantDataByRefferer(refferer);
	    		        }
	        			Intent listWallet = new Intent(this, Cards.class);
	        			startActivity(listWallet);
	        		}	
	        		else{
	        			Toast.makeText(this,getString(R.string.no_cards_found) , Toast.LENGTH_SHORT).show();
	        		}
	        	
	        	}
	        	else{    		
	    			Intent pushConf = new Intent(this, Settings.class);
	    			startActivity(pushConf);
	    		}
	        	
	            break;
	        // Search checks only the synced flag.
	        case R.id.button2:
	        	
	        	if(recordsSynced){
	        		Intent searchIntent = new Intent(this, Search.class);
	    			startActivity(searchIntent);
	        	}else{
	        		Intent pushConf = new Intent(this, Settings.class);
	    			startActivity(pushConf);
	        	}
		
	        	break;

	        // Reports follows the cards rule but skips the merchant-data refresh.
	        case R.id.button3:
	        	if(recordsSynced){
	        		if ( get_card.equals("1")){
	        			Intent reportsIntent = new Intent(this, Reports.class);
	        			startActivity(reportsIntent);
	        		}
	        		else{
	        			Toast.makeText(this,getString(R.string.no_cards_found) , Toast.LENGTH_SHORT).show();
	        		}
	        	}else{
	        		Intent pushConf = new Intent(this, Settings.class);
	    			startActivity(pushConf);
	        	}
	        	
	            break;
	            
	        case R.id.button4:
	        	Intent pushConf = new Intent(this, Settings.class);
    			startActivity(pushConf);
	        	
	            break;
	       
	        
	        default:
	            break;
	        }
	 }
	 
	 @Override
	    protected void onStart() {
	        super.onStart();
	    }
	 @Override
		protected void onResume() {
			super.onResume();
			
			 // Re-read on each resume, so a referrer stored while the screen was away is picked
			 // up.
			 refferer = sReff.getString("referrer", null);
 	        if(refferer == null){
	        	new DB_functions(this).getMerchantData(); 
	        }else{
	        	new DB_functions(this).getMerchantDataByRefferer(refferer);
	        }
		}

	/**
	 * A missing DeviceRegister key counts as "0", so an unregistered device is sent to Settings.
	 */
	public void chechAuth() {
		sReg = getSharedPreferences("REG_STATUS", MODE_PRIVATE);
    	String DeviceRegister = sReg.getString("DeviceRegister", "0");
		if (DeviceRegister.equals("0"))
		{
			Intent settingsIntent = new Intent(this, Settings.class);
			startActivity(settingsIntent);

		}		
		
	}	  
	
	/**
	 * Compares fully qualified class names against each running service the system reports;
	 * Integer.MAX_VALUE puts no cap on the list length.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
    	ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    		if (serviceClass.getName().equals(service.service.getClassName())) {
    			return true;
    		}
    	}
    	return false;
    }
}
