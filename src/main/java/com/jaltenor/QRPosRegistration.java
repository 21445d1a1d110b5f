/*
 * Registers the device as a point-of-sale terminal from a session id and a token, off the UI
 * thread. doInBackground reads the SIM identifiers and a PDA number through ConnConstants, keeps
 * either the SIM fields or the PDA number, probes the site and calls calculate. calculate sends
 * these with the device name in a SOAP request and fills seven answer fields. It resets the shared
 * ConnConstants.sso_id to "0" when the reply status is "302" or the body is null. The list follows
 * the field order from status to merchant_name, or is "404" and six "0" entries when the probe
 * fails.
 */
package com.jaltenor;

import android.content.Context;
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

public class QRPosRegistration  extends AsyncTask<Object, Void, List<String>> {
    String status,user_token,mobile_token,mobile_id,merchant_id,user_id,merchant_name,time;
    String TAG = "POS_reg";
    String TAG1 = "POS_reg_1";
    /**
     * Static and shared by every instance; this constructor stores the context exactly as passed.
     */
    public static Context mCtx;
  
    
    List<String> list = new ArrayList<String>();
    
    
    public QRPosRegistration(Context context) {
        mCtx = context;
    }

    /**
     * Expects two String params, sso_id then token, both sent without encoding.
     */
    protected List<String> doInBackground(Object... params) {
        Log.i(TAG, "doInBackground");

    	String sso_id = (String) params[0];
    	String token = (String) params[1];
        String msisdn,imsi,imei;
        imsi = ConnConstants.imsi(mCtx);
    	imei = ConnConstants.imei(mCtx);
    	msisdn = ConnConstants.msisdn(mCtx);
        String pda_number = ConnConstants.PdaNumber(mCtx);
    	
    	// Without SIM data the PDA number identifies the device
    	if (imsi == null || imei == null) {
    		// When either IMSI or IMEI is null, the three SIM fields go out empty and pda_number
    		// is kept; otherwise pda_number is blanked.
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
		calculate(sso_id, token, imsi, imei, msisdn, pda_number);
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
	 * Converts the "0" session id, then posts a SOAP 1.1 request to HTTPS_URL with the token,
	 * device identifiers and the device name.
	 */
	public void calculate(String sso_id, String token, String imsi, String imei, String msisdn, String pda_number) {
		String phonename = ConnConstants.getDeviceName();
		try {
			// "0" means no session, sent as null
			if("0".equals(sso_id)){
				// Any other sso_id value is added to the request unchanged.
				sso_id = null;
			} 
        SoapObject request = new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_QR_POS_REGISTRATION);
        request.addProperty("sso_id", sso_id);
        request.addProperty("token", token);
        request.addProperty("mobile_imsi", imsi);
        request.addProperty("mobile_imei", imei);
        request.addProperty("mobile_name", phonename);
        request.addProperty("phone_number", msisdn);
        request.addProperty("pda_number", pda_number);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Makes ksoap2 serialize the envelope in its .NET-compatible form.
        envelope.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTPS_URL);
	    androidHttpTransport.call(ConnConstants.SOAP_QR_POS_REGISTRATION, envelope);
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
			// Status "302" clears the shared session id, so RegisterReward and any other reader of
			// ConnConstants.sso_id see "0" afterwards, while this reply's fields are still
			// returned.
			if(status.equals("302")){
				ConnConstants.sso_id = "0";
			}
        } else {
        	// A null body also clears the shared session id; an exception, handled below, leaves
        	// it as it was.
        	ConnConstants.sso_id = "0";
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
