/*
 * Registers a new user off the UI thread with a generated password. onPreExecute, which AsyncTask
 * runs before doInBackground, puts a 12-character random string into the password field.
 * doInBackground keeps that plain value in password_out, AES-encodes the password and the five
 * personal values with FIXED_KEY, probes the site and calls calculate. calculate sends the encoded
 * values plus the locale's country and language and sets status, error, id and time from the
 * reply. The result list holds status, error, id, time and password_out, or "404" and four "0"
 * entries when the probe fails.
 */
package com.jaltenor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Crypto;
import com.jaltenor.functions.Function;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NewUserRegistration  extends AsyncTask<Object, Void, List<String>> {
	String TAG = "NewUser";
    String TAG1 = "NewUser_Input";
    /**
     * password is filled in onPreExecute and then replaced by its encoded form in doInBackground,
     * so calculate sends the encoded value while password_out keeps the plain one.
     */
    String status,error,id,time,password,password_out;
    /**
     * Static and shared by every instance; each constructor replaces it with the application
     * context.
     */
    public static Context mCtx;
    
    List<String> list = new ArrayList<String>();
    
    public NewUserRegistration(Context context) {
        mCtx = context.getApplicationContext();
    }
    /**
     * Expects five String params in the order username, name, lastname, birthday, email.
     */
    protected List<String> doInBackground(Object... params) {
        Log.i(TAG, "doInBackground");
        String username = (String) params[0];    
        String name = (String) params[1]; 
        String lastname = (String) params[2]; 
        String birthday = (String) params[3];
        String email = (String) params[4];
        // Keep the plain generated password for the caller
        password_out = password;
        Crypto crypto = new Crypto(mCtx);	
    	try {
    		// If any encode throws, the error is only printed and that value and every one after
    		// it stay as they were.
    		username = crypto.AES_Encode(username, ConnConstants.FIXED_KEY);
    		password = crypto.AES_Encode(password, ConnConstants.FIXED_KEY);
    		name = crypto.AES_Encode(name, ConnConstants.FIXED_KEY);
    		lastname = crypto.AES_Encode(lastname, ConnConstants.FIXED_KEY);
    		birthday = crypto.AES_Encode(birthday, ConnConstants.FIXED_KEY);
    		email = crypto.AES_Encode(email, ConnConstants.FIXED_KEY);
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
		calculate(username, name, lastname, birthday, email);
		list.add(status);
        list.add(error);
        list.add(id);
        list.add(time);
        // Returned plain so the caller learns the generated password; calculate sets it to "0"
        // when there is no reply body or an exception occurs.
        list.add(password_out);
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
    	// Runs on the UI thread before doInBackground; without it password would still be null
    	// when doInBackground copies and encodes it.
    	Function function = new Function(mCtx);
    	password = function.randomString(12);
        Log.i(TAG, "onPreExecute");
    }
    protected void onProgressUpdate(Void... values) {
        Log.i(TAG, "onProgressUpdate");
    }
	/**
	 * Sends the already encoded user fields and password, while country and language are plain
	 * locale codes, e.g. "US" and "en" for a device set to United States English.
	 */
	public void calculate(String username, String name, String lastname, String birthday, String email) {
		try {
        SoapObject request = new SoapObject(ConnConstants.NAMESPACE, ConnConstants.METHOD_NEW_USER_REGISTRATION);
        request.addProperty("username", username);
        request.addProperty("password", password);
        request.addProperty("name", name);
        request.addProperty("lastname", lastname);
        request.addProperty("birthday", birthday);
        request.addProperty("email", email);
        request.addProperty("country", Locale.getDefault().getCountry());
        request.addProperty("language", Locale.getDefault().getLanguage());
        Log.i(TAG1, Locale.getDefault().getCountry());
        Log.i(TAG1, Locale.getDefault().getLanguage());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Makes ksoap2 serialize the envelope in its .NET-compatible form.
        envelope.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(ConnConstants.HTTPS_URL);
        androidHttpTransport.call(ConnConstants.SOAP_NEW_USER_REGISTRATION, envelope);
        SoapObject response = (SoapObject) envelope.bodyIn;
        
        if (response!=null){
			// Positions 0 to 3 of the reply's first child map onto status, error, id and time; if
			// any read throws, the catch sets all of them and password_out to "0".
			status = ((SoapObject) response.getProperty(0)).getPropertyAsString(0);
			error = ((SoapObject) response.getProperty(0)).getPropertyAsString(1);
			id =  ((SoapObject) response.getProperty(0)).getPropertyAsString(2);
			time = ((SoapObject) response.getProperty(0)).getPropertyAsString(3);
        } else {
        	status = "0";
        	error = "0";
        	id =  "0";
        	time = "0";
        	password_out = "0";
        }
		} catch (Exception ex) {
			status = "0";
			error = "0";
			id =  "0";
			time = "0";
			password_out = "0";
			Log.e(TAG, "Error: " + ex.getMessage());
		}
	}
}
