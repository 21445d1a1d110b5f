/*
 * Sends a sign-in request off the UI thread and returns the server's answer as four strings.
 * doInBackground reads seven string parameters, AES-encodes the username and password with the two
 * key parts joined, and probes the site. It then calls calculate, which posts a SOAP request and
 * stores the answer in fields. doInBackground copies those fields into a list in the order status,
 * sso_id, key_1, key_2, or returns "404" and three "0" entries when the probe fails.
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

public class GetSsoId extends AsyncTask<Object, Void, List<String>> {
	
	
    /**
     * Set only by calculate, each to a server value or to "0" after a null reply body or any
     * exception.
     */
    String sso_id,status,key_1,key_2;
    String TAG = "GetSSOID";
    String TAG1 = "SW_answer";
    /**
     * Static, so every new instance overwrites the context seen by all instances; the application
     * context is stored rather than the one passed in.
     */
    public static Context mCtx;
  
    List<String> list = new ArrayList<String>();
    
    public GetSsoId(Context context) {
        mCtx = context.getApplicationContext();
    }

    /**
     * Expects params in the order username, password, user_id, id, type, key1, key2, all Strings;
     * fewer than seven throws ArrayIndexOutOfBoundsException and a non-String throws
     * ClassCastException.
     */
    protected List<String> doInBackground(Object... params) {
        Log.i(TAG, "doInBackground");

        String username = (String) params[0];
        String password = (String) params[1];
        String user_id = (String) params[2];
        String id = (String) params[3];
        String type = (String) params[4];
        String key1 = (String) params[5];
        String key2 = (String) params[6];
        
    	Crypto crypto = new Crypto(mCtx);	
    	
    	try {
    		// The key is the two parts joined, so key1 "ab" and key2 "cd" give "abcd"; if an
    		// encode throws, the error is only printed and the values not yet encoded go out as
    		// passed.
    		username = crypto.AES_Encode(username, key1+key2);
    		password = crypto.AES_Encode(password, key1+key2);
		} catch (Exception e) {
			e.printStackTrace();
		}  

            // Probe the site before sending the request
            int reachable=0;        
			// Any exception, from building the URL or from executeReq, leaves reachable at 0 and
			// skips calculate.
			try {
				URL url = new URL(ConnConstants.HTTPS_SITE_URL);
				ConnConstants.executeReq(url);
				reachable=1;
			} catch (Exception e) {
			}
		if (reachable==1) {	
			calculate(username,password,user_id,id,type);
			list.add(status);
			list.add(sso_id);
			list.add(key_1);
			list.add(key_2);
		} else {
			list.add("404");
			list.add("0");
			list.add("0");
			list.add("0");
		}
		return list;
    }

 
    protected void onPostExecute(Object... result) {
        Log.i(TAG, "onPostExecute");
    }

 
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute");
    }

 
    protected void onProgressUpdate(Void... values) {
        Log.i(TAG, "onProgressUpdate");
    }
	/**
	 * Builds one SOAP 1.1 request from the five values, posts it to HTTPS_URL and reads the
	 * reply's first child, whose properties are taken by position.
	 */
	public void calculate(String username,String password,String user_id,String id,String type) {
		ConnConstants.getDeviceName();
		SoapObject request = null ;
		try {
        request = new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_GET_SSOID);
        request.addProperty("username", username);
        request.addProperty("password", password);
        request.addProperty("user_id", user_id);
        request.addProperty("id", id);
        request.addProperty("type", type);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Makes ksoap2 serialize the envelope in its .NET-compatible form.
        envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTPS_URL);
	    androidHttpTransport.call(ConnConstants.SOAP_GET_SSOID, envelope);
        SoapObject response = (SoapObject) envelope.bodyIn;
        if (response!=null){
			// If reading any of positions 0 to 3 throws, the catch below overwrites all four
			// fields with "0", so a partly read answer never reaches the list.
			status = ((SoapObject) response.getProperty(0)).getPropertyAsString(0);
			sso_id = ((SoapObject) response.getProperty(0)).getPropertyAsString(1);
			key_1 =  ((SoapObject) response.getProperty(0)).getPropertyAsString(2);
			key_2 = ((SoapObject) response.getProperty(0)).getPropertyAsString(3);
        } else {
        	// A null body gives status "0", unlike the "404" that doInBackground uses when the
        	// probe fails.
        	status = "0";
        	sso_id = "0";
        	key_1 =  "0";
        	key_2 = "0";
        }
		} catch (Exception ex) {
			status = "0";
			sso_id = "0";
			key_1 = "0";
			key_2 = "0";
			Log.e(TAG, "Error: " + ex.getMessage());
		}
	}
}
