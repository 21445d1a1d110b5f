/*
 * Registers the device with credentials kept in the DATA preferences and stores the server's
 * reply. Registration reads pda_number, username and password, sets REG_STATUS DeviceRegister to
 * "0" and runs UserRegistration. It reads the result list by position: item 0 is a status code,
 * and items 1 to 4 go to UserToken, MobToken, Mobile_id and User_id. On "200" it saves them, runs
 * GetCards.Synchronize and then sets DeviceRegister to "1". Any other status, or an exception from
 * get(), leaves the flag at "0".
 */
package com.pelvorio.functions;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltenor.UserRegistration;
import com.jaltenor.functions.Function;

import java.util.concurrent.ExecutionException;

public class DeviceRegistration {
	

	public static Context mCtx;
    GlobalVariables appVariables;
	
	
    private String TAG = "Device_registration";
    SharedPreferences sPref;
	
	
	
	
	public DeviceRegistration(Context ctx){
		mCtx = ctx;
		
	}
	
	
	public void Registration(){
		// Throws ClassCastException unless the application object is a GlobalVariables.
		appVariables = (GlobalVariables)mCtx.getApplicationContext();
		
	   	UserRegistration registrationTask = new UserRegistration(mCtx);
    	
		sPref = mCtx.getSharedPreferences("DATA", Context.MODE_PRIVATE);
		String pda_number = sPref.getString("pda_number", "");
		String username = sPref.getString("username", "");
		String password = sPref.getString("password", "");
	
		
		// Cleared before the request so that a failed or interrupted run never keeps an earlier
		// "1".
		Functions.saveData(mCtx, "REG_STATUS", "DeviceRegister", "0");
    	
		// Missing preferences default to "", so empty strings are sent rather than null.
		registrationTask.execute(username,password,pda_number);
		
		try {
			if(registrationTask.get().get(0).equals("200")){
				
				String UserToken = sPref.getString("UserToken", "");
				String MobToken = sPref.getString("MobToken", "");

				// With no token stored yet, the reply is saved as it comes, "0" included;
				// otherwise a reply of "0" never replaces the stored value.
				if (UserToken.length() == 0){
					Functions.saveData(mCtx, "DATA", "UserToken", registrationTask.get().get(1));
					
				} else {
					if(UserToken != registrationTask.get().get(1) && !registrationTask.get().get(1).equals("0")){
						
						Functions.saveData(mCtx, "DATA", "UserToken", registrationTask.get().get(1));
					} 
				}
				
				// All three branches set the text for code "1000" as the system error.
				if (MobToken.length() == 0){
					Functions.saveData(mCtx, "DATA", "MobToken", registrationTask.get().get(2));
					appVariables.setSystemErrors(new Function(mCtx).getErrorText("1000"));
					} 
				else{
					if(MobToken != registrationTask.get().get(2) && !registrationTask.get().get(2).equals("0")){
						Functions.saveData(mCtx, "DATA", "MobToken", registrationTask.get().get(2));
						appVariables.setSystemErrors(new Function(mCtx).getErrorText("1000"));
					} else {
						appVariables.setSystemErrors(new Function(mCtx).getErrorText("1000"));
					}
				}
				
				// Mobile_id and User_id are keyed on UserToken as it was read before the updates
				// above, so a first registration stores items 3 and 4 unconditionally.
				if (UserToken.length() == 0){
					Functions.saveData(mCtx, "DATA", "Mobile_id", registrationTask.get().get(3));
				} else {
				   if(UserToken != registrationTask.get().get(3) && !registrationTask.get().get(3).equals("0")){
							Functions.saveData(mCtx, "DATA", "Mobile_id", registrationTask.get().get(3));
						} 
					}
				if (UserToken.length() == 0){
					Functions.saveData(mCtx, "DATA", "User_id", registrationTask.get().get(4));

					} 
				 else {
					   if(UserToken != registrationTask.get().get(3) && !registrationTask.get().get(4).equals("0")){
								Functions.saveData(mCtx, "DATA", "User_id", registrationTask.get().get(4));

							} 
				 }
				// DeviceRegister turns "1" only after Synchronize returns.
				new GetCards(mCtx).Synchronize();
				 Functions.saveData(mCtx, "REG_STATUS", "DeviceRegister", "1");
			} else {
				Functions.saveData(mCtx, "REG_STATUS", "DeviceRegister", "0");
				appVariables.setSystemErrors(new Function(mCtx).getErrorText(registrationTask.get().get(0))+"");
					}
				
		} catch (InterruptedException e) {
			Functions.saveData(mCtx, "REG_STATUS", "DeviceRegister", "0");
			e.printStackTrace();
		} catch (ExecutionException e) {
			Functions.saveData(mCtx, "REG_STATUS", "DeviceRegister", "0");
			e.printStackTrace();
		}
	
	}
	
	
	
}
