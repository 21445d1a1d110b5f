/*
 * Sends a card-registration request from a background task. doInBackground encrypts the two card
 * numbers with the joined shared keys, probes a site URL, and only then calls calculate. calculate
 * posts six properties over SOAP and keeps the reply in four fields, which are copied into the
 * result list after it returns, so the two must run in that order. The session id in ConnConstants
 * is read at the start and set to "0" by calculate on status "302" or an empty body; an exception
 * inside the call leaves it unchanged.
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

/**
 * Registers a card on the server. It takes five Strings: card type, card id, date, registered card
 * number and new card number. Only the two card numbers are encrypted. It yields status, rezult,
 * id, time. A first value of "0" means encryption failed, the body was empty or the call threw,
 * and "404" means the reachability request threw.
 */
public class CardAdd extends AsyncTask<Object, Void, List<String>>{

	String TAG = "CardAdd";
	String TAG1 = "SW_CA_answer";
	
	/**
	 * Static, so the most recently constructed CardAdd decides the context that Crypto gets in
	 * every instance.
	 */
	public static Context mCtx;
	
	/**
	 * Filled once per run, since an AsyncTask executes only once; every return path adds exactly
	 * four entries.
	 */
	List<String> list = new ArrayList<String>();
	
	/**
	 * Set only by calculate and read back by doInBackground.
	 */
	String status;
	String rezult;
	String id;
	String time;
	
    public CardAdd(Context appContext){
		mCtx = appContext;
    } 

    @Override
    protected void onPreExecute() {
      Log.i(TAG, "onPreExecute");
    }

    @Override
    protected List<String> doInBackground(Object... params) {
      Log.i(TAG, "doInBackground");
      
      
      String inside_sso_id 		= ConnConstants.sso_id;
      // params must hold five Strings in this order; a shorter array throws
      // ArrayIndexOutOfBoundsException and a non-String throws ClassCastException, both before any
      // network work.
      String inside_card_type 	= (String)params[0];
      String inside_card_id 	= (String)params[1];
      // Card type, card id and date are sent in clear; inside_date becomes the card_till property.
      String inside_date 		= (String)params[2];
      String inside_card_number = (String)params[3];
      String inside_new_number 	= (String)params[4];
      
      String new_first_key 	= ConnConstants.key_1;
      String new_second_key = ConnConstants.key_2;
      
      
      Crypto aesCrypt = new Crypto(mCtx);
      String encrypted = "";
      boolean encode_success = false;
      try {
    	  // Both numbers must encrypt before anything is sent; if the second fails, the first has
    	  // already been replaced, but the early return below discards both.
    	  encrypted = aesCrypt.AES_Encode(inside_card_number, "" + new_first_key + "" + new_second_key +"");
    	  inside_card_number = encrypted;
    	  encrypted = aesCrypt.AES_Encode(inside_new_number, "" + new_first_key + "" + new_second_key +"");
    	  inside_new_number = encrypted;
    	  encode_success = true;
      }  catch(Exception e) {
    	  e.printStackTrace();
      }
      if (!encode_success) {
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
      
      // If the probe failed, nothing is sent and the first entry is "404".
      if (network_success == true) {
      
    	  // Argument order follows calculate's parameters: the date goes to card_till, and the
    	  // registered number comes before the new one.
    	  calculate(inside_sso_id, inside_card_type, inside_card_id, inside_date, inside_card_number, inside_new_number);
      
    	  list.add(status);
    	  list.add(rezult);
    	  list.add(id);
    	  list.add(time);
    
    	  return list;
      } else {
    	  list.add("404");
    	  list.add("0");
    	  list.add("0");
    	  list.add("0");
    
  	      return list;
      }
    }

    protected void onPostExecute(Object... result) {
      Log.i(TAG, "onPostExecute");
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      Log.i(TAG, "onProgressUpdate");
    }
  
  
  public void calculate(String sso_id, String card_type, String card_id, String card_till, String registered_card_number, String new_card_number) {
	  ConnConstants.getDeviceName();
	  try {
		  SoapObject request =  new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_ADD_CARD);
		  request.addProperty("sso_id", sso_id );
		  request.addProperty("card_type", card_type );
		  request.addProperty("card_id", card_id );
		  request.addProperty("card_till", card_till );
		  request.addProperty("registered_card_number", registered_card_number );
		  request.addProperty("new_card_number", new_card_number );
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.setOutputSoapObject(request);
		  // Switches ksoap2 to its .NET serialization mode for this VER11 envelope.
		  envelope.dotNet = true;
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTP_URL);
		  androidHttpTransport.call(ConnConstants.SOAP_ADD_CARD, envelope);
		  
		  // If the call throws, the four fields are "0".
		  SoapObject result = (SoapObject) envelope.bodyIn;
		  
		  // A missing body is treated as a lost session: the shared id goes to "0" along with all
		  // four fields.
		  if (result != null)
			  {
			  	// Values are taken by position from the body's first child, so the server's
			  	// element order decides the mapping to status, rezult, id and time.
			  	status = ((SoapObject) result.getProperty(0)).getPropertyAsString(0);
			  	rezult = ((SoapObject) result.getProperty(0)).getPropertyAsString(1);
			  	id = ((SoapObject) result.getProperty(0)).getPropertyAsString(2);
			  	time = ((SoapObject) result.getProperty(0)).getPropertyAsString(3);
			  	
			  	
			  	// Status "302" clears the shared session id for later tasks, but the four fields
			  	// are still returned as received.
			  	if(status.equals("302"))
			  	{
			  		ConnConstants.sso_id = "0";
			  	}
		  		} else {
		  			ConnConstants.sso_id = "0";
		  				status = "0";
		  				rezult = "0";
		  				id = "0";
		  				time = "0";
		  		}
	  } catch (Exception ex) {
		  // An exception keeps the shared session id unchanged, unlike the empty-body branch.
		  status = "0";
		  rezult = "0";
		  id = "0";
		  time = "0";
		  Log.e(TAG, "Error: " + ex.getMessage());
	  }
  }
}
