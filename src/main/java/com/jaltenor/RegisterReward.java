/*
 * Registers a reward against a card for the current session, off the UI thread. doInBackground
 * reads the session id and both key parts from static ConnConstants fields as they stand when it
 * runs. It AES-encodes the card and reward ids with the joined key, probes the site and calls
 * calculate. calculate posts a SOAP request, fills five answer fields and resets
 * ConnConstants.sso_id to "0" when the status is "302" or the body is null. The list is status,
 * offer_id, get_value, rw_status, time, or "404" and four "0" entries when the probe fails.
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

public class RegisterReward extends AsyncTask<Object, Void, List<String>> {
    String status,offer_id,get_value, rw_status,time;
    String TAG = "RegisterReward";
    String TAG1 = "SW_RR_answer";
    /**
     * Static and shared by every instance; each constructor replaces it with the application
     * context.
     */
    public static Context mCtx;
    
    List<String> list = new ArrayList<String>();
    
    public RegisterReward(Context context) {
        mCtx = context.getApplicationContext();
    }

    /**
     * Expects three String params in the order card_id, reward_id, value; value is sent without
     * encoding.
     */
    protected List<String> doInBackground(Object... params) {
        Log.i(TAG, "doInBackground");

        String sso_id = ConnConstants.sso_id;
        String card_id = (String) params[0];
        String reward_id = (String) params[1];
        String value = (String) params[2];
        String key1 = ConnConstants.key_1;
        String key2 = ConnConstants.key_2;
        
    	Crypto crypto = new Crypto(mCtx);	
    	
    	try {
    		// The key is key_1 followed by key_2, so "ab" and "cd" give "abcd"; if an encode
    		// throws, the error is only printed and the ids not yet encoded are sent as passed.
    		card_id = crypto.AES_Encode(card_id, key1+key2);
    		reward_id = crypto.AES_Encode(reward_id, key1+key2);
		} catch (Exception e) {
			e.printStackTrace();
		}  

            // Any exception, from building the URL or from executeReq, leaves reachable at 0 and
            // skips calculate.
            int reachable=0;        
			try {
				URL url = new URL(ConnConstants.HTTPS_SITE_URL);
				ConnConstants.executeReq(url);
				reachable=1;
			} catch (Exception e) {
			}
		if (reachable==1) {	
			calculate(sso_id,card_id,reward_id,value);
			list.add(status);
			list.add(offer_id);
			list.add(get_value);
			list.add(rw_status);
			list.add(time);
		} else {
			list.add("404");
			list.add("0");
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
	 * Posts a SOAP 1.1 request with the session id, encoded ids and plain value to HTTPS_URL and
	 * reads the reply's first child by position.
	 */
	public void calculate(String sso_id, String card_id, String reward_id, String value) {
		ConnConstants.getDeviceName();
		try {
        SoapObject request = new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_REGISTER_REWARD);
        request.addProperty("sso_id", sso_id);
        request.addProperty("card_id", card_id);
        request.addProperty("reward_id", reward_id);
        request.addProperty("value", value);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Makes ksoap2 serialize the envelope in its .NET-compatible form.
        envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTPS_URL);
	    androidHttpTransport.call(ConnConstants.SOAP_REGISTER_REWARD, envelope);
        SoapObject response = (SoapObject) envelope.bodyIn;
        if (response!=null){
			// Positions 0 to 4 map in order onto status, offer_id, get_value, rw_status and time;
			// if any read throws, the catch sets all five to "0".
			status = ((SoapObject) response.getProperty(0)).getPropertyAsString(0);
			offer_id = ((SoapObject) response.getProperty(0)).getPropertyAsString(1);
			get_value =  ((SoapObject) response.getProperty(0)).getPropertyAsString(2);
			rw_status = ((SoapObject) response.getProperty(0)).getPropertyAsString(3);
			time = ((SoapObject) response.getProperty(0)).getPropertyAsString(4);
			// Status "302" clears the shared session id, so any later task reading
			// ConnConstants.sso_id sends "0".
			if(status.equals("302")){
				ConnConstants.sso_id = "0";
			}
        } else {
        	// A null body clears the session id too and gives status "0", unlike the "404" used
        	// when the probe fails.
        	ConnConstants.sso_id = "0";
        	status = "0";
        	offer_id = "0";
	        get_value = "0";
	        rw_status = "0";
        	time = "0";
        }
		} catch (Exception ex) {
			// An exception sets every field to "0" but leaves ConnConstants.sso_id unchanged.
			status = "0";
			offer_id = "0";
			get_value = "0";
			rw_status = "0";
			time = "0";
			Log.e(TAG, "Error: " + ex.getMessage());
		}
	}
}
