/*
 * Runs the login form. Opening it sets UserRegister in "REG_STATUS" to "0" and fills in the stored
 * username. On submit, clearAuth erases the stored credentials, tokens and the local card and log
 * tables. Then the PDA number and any typed username and password are saved to "DATA", and
 * UserRegistration runs device registration and card synchronisation, sets UserRegister to "1" and
 * closes. Settings_auth reads that flag on resume to decide which buttons to show.
 */
package com.pelvorio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvorio.functions.DeviceRegistration;
import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GetCards;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;

public class Settings_auth_login extends Activity implements View.OnClickListener{
	
	GlobalVariables appVariables;
	SharedPreferences sPref;
	/**
	 * Static and replaced with a new DB on each clearAuth call.
	 */
	public static DB db;
        
	EditText username;
	EditText password1;
	Button btnLogin;
		 		
	String pda_number;

    private String TAG = "Settings_auth";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	    requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings_login);
            
            appVariables = (GlobalVariables) getApplicationContext();
 
            // The button with id registration acts as the login button here, and onClick matches
            // that same id.
            btnLogin = (Button) findViewById(R.id.registration);
            username = (EditText) findViewById(R.id.username);
            password1 = (EditText) findViewById(R.id.password1);
            
            // Resetting the flag on open means that leaving without a successful login shows the
            // account screen's unregistered layout.
            Functions.saveData(this, "REG_STATUS", "UserRegister", "0");

            btnLogin.setOnClickListener(this);
            
            loadData();

    }
 			
	public void onClick (View v){
		
				switch(v.getId()){
							
			    case R.id.registration: 
			    					    	
			    	// Runs first so data belonging to a previous account is erased before the new
			    	// values are stored.
			    	clearAuth();

			    	sPref = getSharedPreferences("DATA", MODE_PRIVATE);
			    	String savedUsername = sPref.getString("username", "");
			    	
		        	// The PDA number is stored again because clearAuth has just emptied it.
		        	Functions.saveData(this, "DATA", "pda_number", ConnConstants.PdaNumber(this));
			    	// An empty username field writes nothing, leaving the value clearAuth emptied,
			    	// so UserRegistration then does nothing.
			    	if (username.getText().toString().length() != 0 && (!username.getText().toString().equals(savedUsername))){

			    		Functions.saveData(this, "DATA", "username", username.getText().toString());
			    	}
			    	
			    	if (password1.getText().toString().length() != 0){
			    		
			    		Functions.saveData(this, "DATA", "password", password1.getText().toString());
			    	}
			    				    			    
			    	UserRegistration();
			    		
			        break;
			        					
				  }
	} 

	void loadData() {
		
		sPref = getSharedPreferences("DATA", MODE_PRIVATE);
		
        String savedText1 = sPref.getString("username", "");
               
        username.setText(savedText1);
               
	  }

//=================================================destroy=============================
	@Override
   protected void onDestroy(){
	  super.onDestroy();
	  }
	  
//=======================================UserRegistration===================================================
	private void UserRegistration (){
		
	      if (ConnConstants.isOnline(this)){ 
		
	    	  sPref = getSharedPreferences("DATA", MODE_PRIVATE);
	          String username = sPref.getString("username", "");
	          String password = sPref.getString("password", "");
	                 
	          // If either stored value is empty, nothing happens: no message is shown, the screen
	          // stays open and UserRegister stays "0".
	          if (username.length() != 0 && password.length() != 0){
							                                   	
	        	  DeviceRegistration register = new DeviceRegistration(this);	
				  register.Registration();			
					
				  GetCards registr_token = new GetCards(this);
				  registr_token.Synchronize();

				  // Set once Registration and Synchronize have returned; their outcome is not
				  // checked here.
				  Functions.saveData(this, "REG_STATUS", "UserRegister", "1");
					
				  finish();
					
				  }
	    }else{
	    	    Function Error = new Function(this);
				Toast.makeText(this, Error.getErrorText("500"), Toast.LENGTH_SHORT).show();
	    }
	}

	public void clearAuth(){
	
       		Functions.saveData(this, "DATA", "username", "");
       		Functions.saveData(this, "DATA", "password", "");     		
       		Functions.saveData(this, "DATA", "UserToken", "");
       		Functions.saveData(this, "DATA", "MobToken", "");
       		Functions.saveData(this, "DATA", "pda_number", "");
       		Functions.saveData(this, "DATA", "get_card", "");
				
		// Clear cards and logs information
		db = new DB(this);
		// The database is opened before the two tables are deleted and closed afterwards.
		db.open();
		db.delete("mycards");
		db.delete("mylogs");
		db.close();
		
	}
}
