/*
 * Registers the device as a point-of-sale terminal off the UI thread. doInBackground gathers the
 * IMSI, IMEI, phone number and a PDA number through ConnConstants, AES-encodes the username and
 * password with FIXED_KEY, chooses which identifiers to send, probes the site and calls calculate.
 * calculate posts a SOAP request with those values and the device name and stores seven answer
 * values in fields. doInBackground returns them in the order status, user_token, mobile_token,
 * mobile_id, merchant_id, user_id, merchant_name, or "404" and six "0" entries when the probe
 * fails.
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

public class PosRegistration extends AsyncTask<Object, Void, List<String>> {
	
    /**
     * Set only by calculate, each to a server value or to "0" after a null reply body or any
     * exception.
     */
    String status,user_token,mobile_token,mobile_id,merchant_id,user_id,merchant_name;
    String TAG = "POS_reg";
    String TAG1 = "POS_reg_1";
    /**
     * Static and shared by every instance; this constructor stores the context exactly as passed,
     * not its application context.
     */
    public static Context mCtx;
    
    List<String> list = new ArrayList<String>();
    public PosRegistration(Context context) {
        mCtx = context;
    }
    /**
     * Expects three String params in the order username, password, pos_id; pos_id is sent without
     * encoding.
     */
    protected List<String> doInBackground(Object... params) {
        Log.i(TAG, "doInBackground");
        String username = (String) params[0];
    	String password = (String) params[1];
        String msisdn,imsi,imei;
        imsi = ConnConstants.imsi(mCtx);
    	imei = ConnConstants.imei(mCtx);
    	msisdn = ConnConstants.msisdn(mCtx);
        String pda_number = ConnConstants.PdaNumber(mCtx);
    	String pos_id = (String) params[2];
    	Crypto crypto = new Crypto(mCtx);	
    	try {
    		// If an encode throws, the error is only printed and the values not yet encoded are
    		// sent as passed.
    		username = crypto.AES_Encode(username, ConnConstants.FIXED_KEY);
    		password = crypto.AES_Encode(password, ConnConstants.FIXED_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// Without SIM data the PDA number identifies the device
    	if (imsi == null || imei == null) {
    		// When either IMSI or IMEI is null, all three SIM fields become empty strings and
    		// pda_number is kept; otherwise msisdn is read again and pda_number is blanked, so one
    		// of the two identity sets is always sent empty.
    		imsi = "";
        	imei = "";
        	msisdn = "";
        } else {
        	msisdn = ConnConstants.msisdn(mCtx);
        	pda_number = "";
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
				calculate(username,password,imsi,imei,msisdn,pda_number,pos_id);
				list.add(status);
		        list.add(user_token);
		        list.add(mobile_token);
		        list.add(mobile_id);
		        list.add(merchant_id);
		        list.add(user_id);
		        list.add(merchant_name);
			} else {
				list.add("404");
				list.add("0");
				list.add("0");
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
	 * Takes the values as doInBackground prepared them, adds the device name from
	 * ConnConstants.getDeviceName, and posts a SOAP 1.1 request to HTTPS_URL.
	 */
	public void calculate(String username,String password,String imsi,String imei,String msisdn,String pda_number,String pos_id) {
		String phonename = ConnConstants.getDeviceName();
		SoapObject request = null;
		try {
        request = new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_POS_REGISTRATION);
        request.addProperty("mobile_username", username);
        request.addProperty("mobile_password", password);
        request.addProperty("mobile_imsi", imsi);
        request.addProperty("mobile_imei", imei);
        request.addProperty("mobile_name", phonename);
        request.addProperty("phone_number", msisdn);
        request.addProperty("pda_number", pda_number);
        request.addProperty("pos_id", pos_id);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Makes ksoap2 serialize the envelope in its .NET-compatible form.
        envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTPS_URL);
	    androidHttpTransport.call(ConnConstants.SOAP_POS_REGISTRATION, envelope);
        SoapObject response = (SoapObject) envelope.bodyIn;
        if (response!=null){
			// Positions 0 to 6 of the reply's first child map in order onto the seven fields; if
			// any read throws, the catch sets all seven to "0".
			status = ((SoapObject) response.getProperty(0)).getPropertyAsString(0);
			user_token = ((SoapObject) response.getProperty(0)).getPropertyAsString(1);
			mobile_token =  ((SoapObject) response.getProperty(0)).getPropertyAsString(2);
			mobile_id = ((SoapObject) response.getProperty(0)).getPropertyAsString(3);
			merchant_id = ((SoapObject) response.getProperty(0)).getPropertyAsString(4);
			user_id = ((SoapObject) response.getProperty(0)).getPropertyAsString(5);
			merchant_name = ((SoapObject) response.getProperty(0)).getPropertyAsString(6);
			// Logs status, mobile_id, merchant_id and merchant_name joined without separators, at
			// error level.
			Log.e(TAG, "Error: " + status+mobile_id+merchant_id+merchant_name);
        } else {
        	// A null body gives status "0", unlike the "404" that doInBackground uses when the
        	// probe fails.
        	status = "0";
        	user_token = "0";
	        mobile_token = "0";
	        mobile_id = "0";
	        merchant_id = "0";
        	user_id = "0";
	        merchant_name = "0";
        }
		} catch (Exception ex) {
			status = "0";
			user_token = "0";
			mobile_token = "0";
			mobile_id = "0";
			merchant_id = "0";
			user_id = "0";
			merchant_name = "0";
			Log.e(TAG, "Error: " + ex.getMessage());
		}
	}
}
