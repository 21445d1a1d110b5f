/*
 * Runs the account screen, choosing what it shows from the registration flags in the "REG_STATUS"
 * preferences and showing the stored username from "DATA". onCreate and onResume both call
 * show_messages, which switches the login, registration and change-password buttons and a message
 * block on or off for the current flags. The login and change-password buttons start their own
 * activities, and registration first opens a choice dialog. Each onResume also shows the system
 * errors held in the shared GlobalVariables application object and then clears them, so errors
 * queued while another screen was in front appear on return.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;

import java.util.ArrayList;
import java.util.List;

public class Settings_auth extends Activity implements View.OnClickListener{
			
	/**
	 * Application context cast to GlobalVariables, holding the system-error text that onResume
	 * shows and clears.
	 */
	GlobalVariables appVariables;
	   	    
	Button btnLogin;
	Button btnRegistration;
	Button btnChangePass;
	SharedPreferences sReg;
	SharedPreferences sPref;
	String pda_number;
	TextView auth_reg;
	List<String> list = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Must be called before setContentView, because Android rejects window features requested
    	// after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.settings_auth);
    
    	appVariables = (GlobalVariables) getApplicationContext();
			
		btnLogin = (Button) findViewById(R.id.login);
		btnRegistration = (Button) findViewById(R.id.registration);
		btnChangePass = (Button) findViewById(R.id.change_pass0);
		auth_reg = (TextView) findViewById(R.id.auth_registered);
		
        // Kept as a field because onResume reads the username from it again and relies on onCreate
        // having assigned it.
        sPref = getSharedPreferences("DATA", MODE_PRIVATE);        
        auth_reg.setText(getString(R.string.auth_user)+" "+sPref.getString("username", ""));
    	     
		btnLogin.setOnClickListener(this);
		btnRegistration.setOnClickListener(this);
		btnChangePass.setOnClickListener(this);

	    show_messages();

	}

	/**
	 * Flags are the strings "0" or "1", defaulting to "0" when missing. Both "0" shows login and
	 * registration. UserRegister "1" with DeviceRegister "0" shows login only. Every other
	 * combination ends in the final else and shows the message block and change-password only. For
	 * example, UserRegister "0" with DeviceRegister "1", or any unexpected value, lands there.
	 */
	protected void show_messages() {
		
        sReg = getSharedPreferences("REG_STATUS", MODE_PRIVATE);
        String dev_reg = sReg.getString("DeviceRegister", "0");
        String user_reg = sReg.getString("UserRegister", "0");
	    
	    View mess = findViewById(R.id.linearLayout1);
        
	    if (user_reg.equals("0") && dev_reg.equals("0")){
	    	
	    	mess.setVisibility(View.GONE);
	        btnLogin.setVisibility(View.VISIBLE);
			btnRegistration.setVisibility(View.VISIBLE);
	        btnChangePass.setVisibility(View.GONE);
	        
	    }else if (user_reg.equals("1") && dev_reg.equals("0")){
	    	
	    	mess.setVisibility(View.GONE);
	        btnLogin.setVisibility(View.VISIBLE);
			btnRegistration.setVisibility(View.GONE);
	        btnChangePass.setVisibility(View.GONE);
	        
	    }else if (user_reg.equals("1") && dev_reg.equals("1")){
	    	
        	mess.setVisibility(View.VISIBLE);
	        btnLogin.setVisibility(View.GONE);
			btnRegistration.setVisibility(View.GONE);
	        btnChangePass.setVisibility(View.VISIBLE);
	        
	    }else{
	    	
        	mess.setVisibility(View.VISIBLE);
	        btnLogin.setVisibility(View.GONE);
			btnRegistration.setVisibility(View.GONE);
	        btnChangePass.setVisibility(View.VISIBLE);	        
	    }
	}

	/**
	 * Dispatches on the clicked view id, and ids other than the three buttons are ignored.
	 */
	public void onClick (View v){
				
		switch(v.getId()){
						
			case R.id.login:
		    	
	            Intent loginIntent = new Intent(this, Settings_auth_login.class);
	            startActivity(loginIntent);	    	
				break;
			case R.id.registration:
			
				chooseDialog();	
			
				break;	
			case R.id.change_pass0:
			
				Intent changePassIntent = new Intent(this, Settings_auth_change_pass.class);
				startActivity(changePassIntent);	    	
				
				break;
			default:
			
				break;

		}
	}		
	

	 @Override
	    public void onResume(){
	        super.onResume();
		    // Visibility is recomputed because screens opened from here, such as login, rewrite
		    // the REG_STATUS flags while this one is paused.
		    show_messages();
	       
	        Functions msg = new Functions(this);
			msg.errorsDialogShow(appVariables.getSystemErrors() );
			// Clearing right after showing keeps the same errors from appearing again on the next
			// resume.
			appVariables.clearSystemErrors();  
	        
	        // The username is re-read because the login screen may have replaced or emptied it.
	        auth_reg.setText(getString(R.string.auth_user)+" "+sPref.getString("username", ""));
	    }
	        
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    
	  }
	  

		/**
		 * The button labels are swapped against their roles. The positive button carries the "no"
		 * text and opens the new-user form, while the negative button carries "yes" and starts
		 * SplashActivity. Changing the labels without the listeners would reverse the outcomes.
		 */
		private void chooseDialog(){
					
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Settings_auth.this);
		
	    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.register_dialog,(ViewGroup) findViewById(R.id.layout_root));

	    dialogBuilder.setView(layout);
	    
	    dialogBuilder.setTitle(R.string.gmail_data_use_confirm);
	    
		dialogBuilder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {

	    		public void onClick(DialogInterface dialog, int id) {
	    			
		            Intent newUserIntent = new Intent(Settings_auth.this, Settings_auth_new_user.class);
		            startActivity(newUserIntent);
		            dialog.dismiss();
	    		}
	    	});
		
		dialogBuilder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

	    		public void onClick(DialogInterface dialog, int id) {	    		    			
		            Intent googleDataIntent = new Intent(Settings_auth.this, SplashActivity.class);
		            startActivity(googleDataIntent);
		            dialog.dismiss();
	    		}
	    	});			
					
		dialogBuilder.create();
		dialogBuilder.show();
			
		}

}
