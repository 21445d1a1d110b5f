/*
 * Checks a card number with the server from a background task and returns six strings: status,
 * card number, card id, merchant id, id and time. doInBackground first compares the number with
 * the last one recorded in ConnConstants. It answers "310" locally when that number already came
 * back with status "200"; otherwise it records the number, encrypts it, probes a site URL and
 * calls calculate. calculate sends the SOAP request, stores the reply status back in
 * ConnConstants, decrypts the returned card number and fills the fields that doInBackground then
 * copies. A first entry of "0" means an encryption failure, an empty body or an exception, and
 * "404" means the probe threw.
 */
package com.jaltenor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Crypto;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CheckCard extends AsyncTask<Object, Void, List<String>>{

	String TAG = "CheckCard";
	String TAG1 = "SW_answer";
	
	/**
	 * Static, so each new CheckCard replaces the context that Crypto gets in every instance.
	 */
	public static Context mCtx;
	
	/**
	 * An AsyncTask runs once, so this list is filled by one doInBackground call; every return path
	 * adds exactly six entries.
	 */
	List<String> list = new ArrayList<String>();
	
	String status;
	/**
	 * Holds the card number from the reply, in decrypted form when decoding succeeds and as
	 * received when it fails.
	 */
	String card_number;
	String card_id;
	String merchant_id;
	String id;
	String time;
	
	String temp_key_1;
	String temp_key_2;
	
	String old_card_number;
	
    public CheckCard(Context appContext){
		mCtx = appContext;
    } 

    @Override
    protected void onPreExecute() {
      Log.i(TAG, "onPreExecute");
    }

    @Override
    protected List<String> doInBackground(Object... params) {
      Log.i(TAG, "doInBackground");
      
      
      String inside_sso_id = ConnConstants.sso_id;
      // params must hold three Strings: card number, source, card type.
      String inside_card_number = (String)params[0];
      String inside_card_source = (String)params[1];
      String card_type = (String)params[2];

      String new_first_key 	= ConnConstants.key_1;
      String new_second_key = ConnConstants.key_2;
      
      // the same card was already checked successfully
      if(inside_card_number.equals(ConnConstants.checked_card_number) 
    		  && (!inside_card_number.equals(ConnConstants.checked_card_number) 
    				  || ConnConstants.checked_card_status.equals("200")))
      {
    	  // The condition above reduces to "same number as the stored one and its stored status is
    	  // "200""; the same number stored with status "" or "500" skips this branch and is sent
    	  // again. The "310" answer comes with five "0" entries and makes no network call.
    	  list.add("310");
    	  list.add("0");
    	  list.add("0");
    	  list.add("0");
    	  list.add("0");
    	  list.add("0");
    	  
    	  return list;
      } else {
    	  
    	  // The number is stored before encryption and the network call, with its status cleared,
    	  // so a number whose check fails is asked again. The status is set only when a body arrives.
    	  ConnConstants.checked_card_number = inside_card_number;
    	  ConnConstants.checked_card_status = "";
      
	      
	      Crypto aesCrypt = new Crypto(mCtx);
	      String encrypted = "";
	      boolean encode_success = false;
	      try {
	    	  // Only the card number is encrypted; source and card type are sent in clear.
	    	  encrypted = aesCrypt.AES_Encode(inside_card_number, "" + new_first_key + "" + new_second_key +"");
	    	  inside_card_number = encrypted;
	    	  encode_success = true;
	      }  catch(Exception e) {
	    	  e.printStackTrace();
	      }
	      if (!encode_success) {
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  
	    	  return list;
	      }
	      
	      // the server counts as reachable when the request throws nothing
	      boolean network_success = false;
	      try {
				URL url = new URL(ConnConstants.HTTP_SITE_URL);
				ConnConstants.executeReq(url);
				network_success = true;
	      }catch(Exception e){
	    	  network_success = false;
	      }	
	      
	      if (network_success == true) {
	      
	    	  // When a body arrives, calculate also writes checked_card_status, completing the
	    	  // pair stored above.
	    	  calculate(inside_sso_id, inside_card_number, inside_card_source, card_type);
	      
	    	  list.add(status);
	    	  list.add(card_number);
	    	  list.add(card_id);
	    	  list.add(merchant_id);
	    	  list.add(id);
	    	  list.add(time);
	    
	    	  return list;
	      } else {
	    	  // A failed probe leaves checked_card_status empty, so the same number is tried again
	    	  // next time.
	    	  list.add("404");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    
	  	      return list;
	      }
      }
    }

    protected void onPostExecute(Object... result) {
      Log.i(TAG, "onPostExecute");
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      Log.i(TAG, "onProgressUpdate");
    }
  
  
  public void calculate(String sso_id, String cardnum, String source, String card_type) {
	  ConnConstants.getDeviceName();
	  try {
		  SoapObject request =  new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_CHECK);
		  request.addProperty("sso_id", sso_id );
		  request.addProperty("cardnum", cardnum );
		  request.addProperty("source", source);
		  request.addProperty("card_type", card_type );
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.setOutputSoapObject(request);
		  envelope.dotNet = true;
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTP_URL);
		  androidHttpTransport.call(ConnConstants.SOAP_CHECK_CARD, envelope);
		  
		  // A body of another type makes this cast throw and ends in the catch below.
		  SoapObject result = (SoapObject) envelope.bodyIn;
		  
		  if (result != null)
			  {
			  	// Six values are read by position from the body's first child; the card number
			  	// arrives encrypted and is decoded below.
			  	status = ((SoapObject) result.getProperty(0)).getPropertyAsString(0);
			  	card_number = ((SoapObject) result.getProperty(0)).getPropertyAsString(1);
			  	card_id = ((SoapObject) result.getProperty(0)).getPropertyAsString(2);
			  	merchant_id = ((SoapObject) result.getProperty(0)).getPropertyAsString(3);
			  	id = ((SoapObject) result.getProperty(0)).getPropertyAsString(4);
			  	time = ((SoapObject) result.getProperty(0)).getPropertyAsString(5);
			  	
			  	// Kept with the number stored in doInBackground for its repeat check. It is stored
			  	// before decoding, so it is set even if decoding fails.
			  	ConnConstants.checked_card_status = status;
			  	
			  	Crypto aesCrypt = new Crypto(mCtx);
			      String decrypted = "";
			      try {
			    	  // Decoding reads the keys from ConnConstants as they are now, not the copies
			    	  // taken in doInBackground; if it throws, card_number keeps the encrypted
			    	  // text and is returned that way.
			    	  decrypted = aesCrypt.AES_Decode(card_number, "" + ConnConstants.key_1 + "" + ConnConstants.key_2 +"");
			    	  card_number = decrypted;
			    	  
			      }  catch(Exception e) {
			    	  e.printStackTrace();
			      }
			  	
			  	// Status "302" clears the shared session id, but "302" is still stored as the
			  	// checked status.
			  	if(status.equals("302"))
			  	{
			  		ConnConstants.sso_id = "0";
			  	}
		  		} else {
		  			// An empty body drops the session id and resets all six fields to "0". It
		  			// leaves checked_card_status cleared.
		  			ConnConstants.sso_id = "0";
		  				status = "0";
		  				card_number = "0";
		  				card_id = "0";
		  				merchant_id = "0";
		  				id = "0";
		  				time = "0";
		  		}
	  } catch (Exception ex) {
		  // An exception before the status is stored leaves checked_card_status empty, so the
		  // number will be checked again; the session id is not touched.
		  status = "0";
		  card_number = "0";
		  card_id = "0";
		  merchant_id = "0";
		  id = "0";
		  time = "0";
		  Log.e(TAG, "Error: " + ex.getMessage());
	  }
  }
}
