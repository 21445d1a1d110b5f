/*
 * Looks up POS data by location in a background task. Latitude, longitude and radius strings are
 * sent over SOAP after a reachability probe, and the reply comes back as status, rezult, id, time.
 * Unlike the session-based requests, no sso_id is sent and the shared session id is never changed,
 * not even on an empty body. A first entry of "404" means the probe threw, and "0" means an empty
 * body or an exception.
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

public class GetPosInfo extends AsyncTask<Object, Void, List<String>>{
	String TAG = "GetPosInfo";
	String TAG1 = "GetPosInfo_Input";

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
      
      // params must hold three Strings: latitude, longitude, radius. They are passed through as
      // text, with no parsing or range check.
      String latitude 		= (String)params[0];
      String longtitude 	= (String)params[1];
      String radius 		= (String)params[2];
      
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
    	  calculate(latitude, longtitude, radius);
      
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
  
  
  public void calculate(String latitude, String longitude, String radius) {
	  ConnConstants.getDeviceName();
	  try {
		  SoapObject request =  new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_POS_INFO);
		  request.addProperty("latitude", latitude );
		  request.addProperty("longitude", longitude );
		  request.addProperty("radius", radius);
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.setOutputSoapObject(request);
		  envelope.dotNet = true;
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTP_URL);
		  androidHttpTransport.call(ConnConstants.SOAP_GET_INFO, envelope);
		  
		  SoapObject result = (SoapObject) envelope.bodyIn;
		  
		  if (result != null)
		  {
			  // Values are read by position from the body's first child, so the server's element
			  // order decides the mapping.
			  status = ((SoapObject) result.getProperty(0)).getPropertyAsString(0);
			  rezult = ((SoapObject) result.getProperty(0)).getPropertyAsString(1);
			  id = ((SoapObject) result.getProperty(0)).getPropertyAsString(2);
			  time = ((SoapObject) result.getProperty(0)).getPropertyAsString(3);
		  } else {
			  // An empty body only zeroes the fields here; no shared state is touched.
			  status = "0";
			  rezult = "0";
			  id = "0";
			  time = "0";
	  	  }
	  } catch (Exception ex) {
		  // An exception from building, sending or reading the call gives four "0" fields, logged
		  // with its message.
		  status = "0";
		  rezult = "0";
		  id = "0";
		  time = "0";
		  Log.e(TAG, "Error: " + ex.getMessage());
	  }
  }
  
}
