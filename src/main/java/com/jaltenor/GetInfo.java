/*
 * Runs a named server method in the background. params carry a method name and a variables string,
 * which are sent with the session id through one SOAP operation, and the result is status, rezult,
 * id and time. Only "ChangePassword" has its variables encrypted, and for that method any reply
 * with a body clears the shared session id. The reachability probe uses check_url. calculate
 * decrypts rezult and fills the fields that doInBackground copies; a first entry of "0" means
 * encryption failed, the body was empty or the call threw, and "404" means the probe threw.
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

public class GetInfo extends AsyncTask<Object, Void, List<String>>{
	String TAG = "GetInfo";
	String TAG1 = "GetInfo_Input";
	/**
	 * Static and shared by every instance; the constructor stores the application context of
	 * whatever was passed in.
	 */
	public static Context mCtx;

	/**
	 * Set in doInBackground and read again in calculate to decide whether the session ends.
	 */
	String method_name;
	List<String> list = new ArrayList<String>();
	
	String status;
	String rezult;
	String id;
	String time;
	
    public GetInfo(Context appContext){
		mCtx = appContext.getApplicationContext();
    } 

    @Override
    protected void onPreExecute() {
      Log.i(TAG, "onPreExecute");
    }

    @Override
    protected List<String> doInBackground(Object... params) {
      Log.i(TAG, "doInBackground");
      
      method_name 			= (String)params[0];
      String variables 		= (String)params[1];
      String sso_id 		= ConnConstants.sso_id;
      
      // Case-sensitive match; for any other name, variables are sent unchanged.
      if(method_name.equals("ChangePassword"))
      {
	      String new_first_key 	= ConnConstants.key_1;
	      String new_second_key = ConnConstants.key_2;
	      
	      Crypto aesCrypt = new Crypto(mCtx);
	      String encrypted = "";
	      boolean encode_success = false;
	      try {
	    	  encrypted = aesCrypt.AES_Encode(variables, "" + new_first_key + "" + new_second_key +"");
	    	  variables = encrypted;
	    	  encode_success = true;
	      }  catch(Exception e) {
	    	  e.printStackTrace();
	      }
	      // An encryption failure returns four "0" entries before any network work.
	      if (!encode_success) {
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  list.add("0");
	    	  
	    	  return list;
	      }
      }
      // the server counts as reachable when the request throws nothing
      boolean network_success = false;
      try {
			URL url = new URL(ConnConstants.check_url);
			ConnConstants.executeReq(url);
			network_success = true;
      }catch(Exception e){
    	  network_success = false;
      }	
      
      if (network_success == true) {
      
    	  calculate(sso_id, method_name, variables);
      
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

    protected void onPostExecute(Object... result) 
    {
      Log.i(TAG, "onPostExecute");
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      Log.i(TAG, "onProgressUpdate");
    }
  
  
	public void calculate(String sso_id, String method, String variables) 
	{
	  ConnConstants.getDeviceName();
	  try {
		  SoapObject request =  new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_INFO);
		  request.addProperty("sso_id", sso_id );
		  request.addProperty("method_name", method );
		  request.addProperty("vars", variables);
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.setOutputSoapObject(request);
		  envelope.dotNet = true;
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTP_URL);
		  androidHttpTransport.call(ConnConstants.SOAP_GET_INFO, envelope);
		  
		  SoapObject result = (SoapObject) envelope.bodyIn;
		  
		  if (result != null)
		  {
			  status = ((SoapObject) result.getProperty(0)).getPropertyAsString(0);
			  rezult = ((SoapObject) result.getProperty(0)).getPropertyAsString(1);
			  id = ((SoapObject) result.getProperty(0)).getPropertyAsString(2);
			  time = ((SoapObject) result.getProperty(0)).getPropertyAsString(3);
			  
			  
			  	// Status "302" clears the session id, but rezult is still decoded and returned.
			  	if(status.equals("302"))
			  	{
			  		ConnConstants.sso_id = "0";
			  	}
			  
			  	Crypto aesCrypt = new Crypto(mCtx);
			      String decrypted = "";
			      try {
			    	  // rezult is decoded for every method, not only ChangePassword; if decoding
			    	  // throws, the text received is returned as is.
			    	  decrypted = aesCrypt.AES_Decode(rezult, "" + ConnConstants.key_1 + "" + ConnConstants.key_2 +"");
			    	  rezult = decrypted;
			    	  
			      }  catch(Exception e) {
			    	  e.printStackTrace();
			      }
			      
			  // For ChangePassword, any reply with a body ends the session, whatever its status.
			  if(method_name.equals( "ChangePassword"))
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
		  // An exception leaves the shared session id unchanged.
		  status = "0";
		  rezult = "0";
		  id = "0";
		  time = "0";
		  Log.e(TAG, "SW_error: " + ex.getMessage());
	  }
	  
  }
  
}
