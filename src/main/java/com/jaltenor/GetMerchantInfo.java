/*
 * Requests merchant information for a POS from a background task. doInBackground reads the session
 * id from ConnConstants, probes a site URL and, if that succeeds, calls calculate. calculate sends
 * the SOAP request and stores the reply in four fields, which are copied into the result list as
 * status, rezult, id, time. Nothing is encrypted and no context is needed. A first entry of "404"
 * means the probe threw, "0" means the body was empty or the call threw, and status "302" or an
 * empty body sets the shared session id to "0".
 */
package com.jaltenor;

import android.os.AsyncTask;
import android.util.Log;

import com.jaltenor.functions.ConnConstants;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetMerchantInfo extends AsyncTask<Object, Void, List<String>>{
	String TAG = "GetMerchantInfo";
	String TAG1 = "SW_answer";

	/**
	 * Filled once per run, since an AsyncTask executes only once; every return path adds four
	 * entries.
	 */
	List<String> list = new ArrayList<String>();
	
	String status;
	String rezult;
	String id;
	String time;
	
    @Override
    protected void onPreExecute() {
      Log.i(TAG, "onPreExecute");
    }

    @Override
    protected List<String> doInBackground(Object... params) {
      Log.i(TAG, "doInBackground");
      
      String inside_sso_id = ConnConstants.sso_id;
      // params must hold two Strings, the POS id and then the method name; both are sent in clear.
      String inside_pos_id = (String)params[0];
      String inside_method = (String)params[1];
      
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
		  calculate(inside_sso_id, inside_pos_id, inside_method);
      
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
  
  
  public void calculate(String sso_id, String pos_id, String method_name) {
	  ConnConstants.getDeviceName();
	  try {
		  SoapObject request =  new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_GET_MERCHANT_INFO);
		  request.addProperty("sso_id", sso_id );
		  request.addProperty("pos_id", pos_id );
		  request.addProperty("method_name", method_name );
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.setOutputSoapObject(request);
		  envelope.dotNet = true;
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTP_URL);
		  androidHttpTransport.call(ConnConstants.SOAP_GET_MERCHANT_INFO, envelope);
		  
		  SoapObject result = (SoapObject) envelope.bodyIn;
		  
		  if (result != null)
			  {
			  	// Values are read by position from the body's first child, so the server's element
			  	// order decides the mapping.
			  	status = ((SoapObject) result.getProperty(0)).getPropertyAsString(0);
			  	rezult = ((SoapObject) result.getProperty(0)).getPropertyAsString(1);
			  	id = ((SoapObject) result.getProperty(0)).getPropertyAsString(2);
			  	time = ((SoapObject) result.getProperty(0)).getPropertyAsString(3);
			  	
			  	// Status "302" clears the shared session id; the fields are still returned.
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
		  // An exception leaves the shared session id unchanged, unlike the empty-body branch.
		  status = "0";
		  rezult = "0";
		  id = "0";
		  time = "0";
		  Log.e(TAG, "Error: " + ex.getMessage());
	  }
  }
}
