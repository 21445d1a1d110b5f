/*
 * Runs one card-activation request off the main thread. doInBackground encrypts both inputs with
 * Crypto, using the two shared keys joined together, then probes a site URL and calls calculate.
 * calculate sends the SOAP request and stores the reply in four fields, which doInBackground
 * copies into the returned list. Shared state lives in ConnConstants: the session id is read at
 * the start, and calculate sets it to "0" when the reply status is "302" or the body is empty.
 * calculate must finish before the list is filled, because only calculate writes the fields.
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
 * Activates a card on the server. It takes a POS id and a card number as Strings, encrypts both,
 * and yields four strings: status, type, id, time. A first value of "0" means encryption failed,
 * the body was empty or the call threw, and "404" means the reachability request threw.
 */
public class CardActivate extends AsyncTask<Object, Void, List<String>>{
	String TAG = "CardActivate";
	String TAG1 = "SW_CA_answer";
	/**
	 * Static, so each new CardActivate replaces the context seen by every instance; doInBackground
	 * hands it to Crypto.
	 */
	public static Context mCtx;

	/**
	 * An AsyncTask instance runs only once, so this list is filled by a single doInBackground call
	 * and holds exactly four entries on every return path.
	 */
	List<String> list = new ArrayList<String>();
	
	/**
	 * These four fields are written only by calculate and are read by doInBackground right after
	 * it returns.
	 */
	String status;
	String type;
	String id;
	String time;
	
    public CardActivate(Context appContext){
		mCtx = appContext;
    } 

    @Override
    protected void onPreExecute() {
      Log.i(TAG, "onPreExecute");
    }

    @Override
    protected List<String> doInBackground(Object... params) {
      Log.i(TAG, "doInBackground");
      
      
      // Read before any network work; if calculate later sets the shared id to "0", that affects
      // the next task, not this one.
      String inside_sso_id = ConnConstants.sso_id;
      String inside_pos_id = (String)params[0];
      String inside_card_number = (String)params[1];
      
      String new_first_key 	= ConnConstants.key_1;
      String new_second_key = ConnConstants.key_2;
      
      
      Crypto aesCrypt = new Crypto(mCtx);
      
      String encrypted = "";
      boolean encode_success = false;
      try {
    	  // The key is the two shared keys joined end to end; a failure on either value leaves
    	  // encode_success false, so no request goes out with only one value encrypted.
    	  encrypted = aesCrypt.AES_Encode(inside_pos_id, "" + new_first_key + "" + new_second_key +"");
    	  inside_pos_id = encrypted;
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
      
    	// If the SOAP call throws, the four fields are "0".
    	calculate(inside_sso_id, inside_pos_id, inside_card_number);
      
    	list.add(status);
    	list.add(type);
    	list.add(id);
    	list.add(time);
    	
    	return list;
		}else {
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
  
  
  public void calculate(String sso_id, String pos_id, String card_number) {
	  ConnConstants.getDeviceName();
	  try {
		  SoapObject request =  new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_ACTIVATE_CARD);
		  request.addProperty("sso_id", sso_id );
		  request.addProperty("pos_id", pos_id );
		  request.addProperty("card_number", card_number );
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.setOutputSoapObject(request);
		  // Switches ksoap2 to its .NET serialization mode for this VER11 envelope.
		  envelope.dotNet = true;
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTP_URL);
		  androidHttpTransport.call(ConnConstants.SOAP_ACTIVATE_CARD, envelope);
		  
		  // A body of any other type makes this cast throw, and the catch below turns that into
		  // four "0" fields.
		  SoapObject result = (SoapObject) envelope.bodyIn;
		  
		  if (result != null)
			  {
			  	// The answer is the body's first property; its children are read by position 0 to
			  	// 3, so the server's element order decides which value lands in which field.
			  	status = ((SoapObject) result.getProperty(0)).getPropertyAsString(0);
			  	type = ((SoapObject) result.getProperty(0)).getPropertyAsString(1);
			  	id = ((SoapObject) result.getProperty(0)).getPropertyAsString(2);
			  	time = ((SoapObject) result.getProperty(0)).getPropertyAsString(3);
			  	
			  	
			  	// Status "302" clears the shared session id, so later tasks send "0" as sso_id;
			  	// the four fields are still returned.
			  	if(status.equals("302"))
			  	{
			  		ConnConstants.sso_id = "0";
			  	}
		  		} else {
		  			// An empty body also clears the session id, as well as zeroing the fields.
		  			ConnConstants.sso_id = "0";
		  				status = "0";
		  				type = "0";
		  				id = "0";
		  				time = "0";
		  		}
	  } catch (Exception ex) {
		  // An exception from building, sending or reading the call lands here, and the shared
		  // session id is left as it was.
		  status = "0";
		  type = "0";
		  id = "0";
		  time = "0";
		  Log.e(TAG, "Error: " + ex.getMessage());
	  }
  }
}
