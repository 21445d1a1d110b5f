/*
 * Changes the user's password. The save handler accepts the input only when the old password
 * matches the one stored in "DATA" and both new entries are equal, then runs changePass on a
 * worker thread. changePass obtains an SSO id, builds a small XML request, sends it through
 * GetInfo and blocks on the result, then decodes the Base64 body and reads STATUS from each ITEM.
 * A STATUS of "200" sets status to 1 and queues a success message. Back on the UI thread the
 * stored password becomes the new or the old value depending on status, the activity finishes, and
 * queued errors are shown and cleared.
 */
package com.pelvorio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.GetInfo;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//===============================================Change password================================
public class Settings_auth_change_pass extends Activity implements View.OnClickListener{
			
	GlobalVariables appVariables;
	/**
	 * Tag name of the response elements whose STATUS is read.
	 */
	static final String KEY_ITEM = "ITEM";
	    
	Button btnSave;
	Button btnChangePass;
	
	EditText old_pass;
	EditText password1;
	EditText password2;
	String old_password;
	/**
	 * Filled by XMLbuilder and read by changePass, so it must be rebuilt before each request.
	 */
	String xml;
	SharedPreferences sPref;
	/**
	 * Written on the worker thread and read in the UI runnable; 0 means the change failed and 1
	 * means it succeeded.
	 */
	Integer status;
 	
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pass);
        
        btnSave= (Button) findViewById(R.id.save_pass);
        old_pass = (EditText) findViewById(R.id.old_pass);
        password1 = (EditText) findViewById(R.id.new_pass1);
        password2 = (EditText) findViewById(R.id.new_pass2);

        btnSave.setOnClickListener(this);
    }
    
    public void onClick (View v){
    	
    	switch(v.getId()){

    	case R.id.save_pass: 
    		
		    // Assigned only when save is clicked, and changePass and the UI runnable depend on it
		    // being set here first.
		    appVariables = (GlobalVariables) getApplicationContext();

	        sPref = getSharedPreferences("DATA", MODE_PRIVATE);
			old_password = sPref.getString("password", "");
			
		    // Plain string comparisons, so two empty new-password fields also pass. For example, a
		    // correct old password with new entries "a" and "b" takes the error branch.
		    if (old_password.equals(old_pass.getText().toString()) && (password1.getText().toString()).equals(password2.getText().toString())){		        	
					    // Reset before every attempt so a previous success cannot leak into this
					    // one.
					    status = 0;    	
					    // the change waits off the UI thread; its answer is saved and shown on it afterwards
					    new Thread(new Runnable() { public void run() {
						changePass();
						runOnUiThread(new Runnable() { public void run() {
						if (status == 1){
							saveData("password", password1.getText().toString());	
							
						}else{
							// The old password is restored because changePass may already have
							// stored the new one while retrying the SSO id.
							saveData("password", old_password);
							
						}
		    			finish();						
						new Functions(Settings_auth_change_pass.this).errorsDialogShow(appVariables.getSystemErrors());
						appVariables.clearSystemErrors();
						}});
						}}).start();
						// Leaves the switch so the error dialog below does not run while the
						// request is still pending; the UI runnable shows errors once it finishes.
						break;
							 									
			}else{
		        // Queues the settings error, which the lines below show and then clear.
		        appVariables.setSystemErrors(getString(R.string.setting_error)+"");
		        
		    }
			Functions msg = new Functions(this);
			msg.errorsDialogShow(appVariables.getSystemErrors() );
			appVariables.clearSystemErrors();  	   			

	    	break;
    		
    	    default:

    		break;
    	    }
	}
	
	/**
	 * commit writes synchronously, and the method is called from both the worker thread and the UI
	 * thread.
	 */
	void saveData(String key, String value){
			
			sPref = getSharedPreferences ("DATA", MODE_PRIVATE);
	        SharedPreferences.Editor ed = sPref.edit(); 
	        ed.putString (key, value); 
	        ed.commit();

		}
		
//=========================================ChangePass========================================================
	private void XMLbuilder(){
			
					
		// Builds <xml><ITEM><NEW_PASSWORD>…</NEW_PASSWORD></ITEM></xml>, with the password encoded
		// so that, for example, "a&b" is sent as "a&amp;b".
		xml = "<xml>"; 
			    xml = xml+"<ITEM>";  
		               xml = xml+"<NEW_PASSWORD>";  
		                  // escape the password so it cannot break the request XML
		                  xml = xml+TextUtils.htmlEncode(password1.getText().toString()); 
		               xml = xml+"</NEW_PASSWORD>";
			        xml = xml+"</ITEM>";  
			   xml = xml+"</xml>";
	}
	
	/**
	 * Runs on the worker thread, so each toast is posted through runOnUiThread.
	 */
	private void changePass(){
		
		if (ConnConstants.isOnline(this)){
			
			Function sso = new Function(this);
			sso.SSO_ID("2", 1);

			// When no usable id is present, the new password is stored first and SSO_ID is called
			// one more time.
			if ("0".equals(ConnConstants.sso_id) || ConnConstants.sso_id == null){
				
				saveData("password", password1.getText().toString());
				sso.SSO_ID("2", 1);
				
			}		
			
		    XMLbuilder();
		    
		    // With no id other than "0", nothing is sent, status stays 0, and the UI step puts the
		    // old password back.
		    if (ConnConstants.sso_id != null && !ConnConstants.sso_id.equals("0")){
      	
				GetInfo task = new GetInfo(this);
				task.execute("ChangePassword",xml);
									        		
				try {
					// get() blocks this worker thread until the task ends. Element 0 is a result
					// code and element 1 is the Base64 response body.
					if (task.get().get(0).equals("200")){
						
						byte[] decoded = Base64.decode(task.get().get(1), Base64.NO_PADDING);
						String resp_change_pass = null;
						try {
							resp_change_pass = new String(decoded, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}																						
																		
						XMLParser parser = new XMLParser();
											        							        
						NodeList nl = parser.getDomElement(resp_change_pass).getElementsByTagName(KEY_ITEM);
						
							// Any ITEM with STATUS "200" sets status to 1, even if other items
							// carry failures.
							for (int i = 0; i < nl.getLength(); i++) {
													     
							Element e = (Element) nl.item(i);         
													 
											    	String resp_status = parser.getValue(e,"STATUS");    									    	
													if (task.get().get(0).equals("200") && resp_status.equals("200")){
											    	
											        	appVariables.setSystemErrors(getString(R.string.setting_password_save)+"");
											        	status = 1;
											    	
											    	}else{
											    		
										    			final Function Error = new Function(this);
										    			runOnUiThread(new Runnable() { public void run() {
										    			Toast.makeText(Settings_auth_change_pass.this, Error.getErrorText("500"), Toast.LENGTH_SHORT).show();
										    			}});
											    	}										
												}
											}else{
											    // Codes other than "200" are turned into text with
											    // getErrorText and queued for the dialog shown on
											    // the UI thread.
											    Function Error = new Function(this);
											    appVariables.setSystemErrors(Error.getErrorText(task.get().get(0))+"");
											}
										} catch (InterruptedException e1) {
													e1.printStackTrace();

										} catch (ExecutionException e1) {
													e1.printStackTrace();
										}
					}
		}else{
			        // When offline, a toast shows the error text for "500" and status stays 0.
			        final Function Error = new Function(this);
					runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(Settings_auth_change_pass.this, Error.getErrorText("500"), Toast.LENGTH_SHORT).show();
					}});

		}
	}
}
