/*
 * A settings screen with two checkboxes, both saved as "1"/"0" strings in the "DATA" preferences:
 * one for the system start setting and one that also starts or stops MPService. After each
 * notification toggle, a status text is placed in the application-wide GlobalVariables, shown in a
 * dialog and then cleared. The screen also shows the installed app version.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.pelvorio.functions.MPService;

public class Settings_service  extends Activity implements android.view.View.OnClickListener{


	CheckBox check;
	CheckBox notif;
	SharedPreferences sPref;
	GlobalVariables appVariables;
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_settings);
           
        // The application context is cast to GlobalVariables, so the app must declare that class
        // as its Application.
        appVariables = (GlobalVariables) getApplicationContext();
        sPref = this.getSharedPreferences("DATA", MODE_PRIVATE);
        // With no saved value the system start box stays unchecked, while the notification box
        // below defaults to "1" and shows as checked.
        String systemStartValue = sPref.getString("SystemStartValue", "");        
        String notificationStartValue = sPref.getString("NotificationStartValue", "1");
        
        check = (CheckBox) findViewById(R.id.CheckBox0);
        notif = (CheckBox) findViewById(R.id.CheckBox01);
        
        if(systemStartValue.equals("1")){
        	check.setChecked(true);
        }
        if(notificationStartValue.equals("1")){
        	notif.setChecked(true);
        }
        
        check.setOnClickListener(this);
        notif.setOnClickListener(this);
        
        TextView vn = (TextView)findViewById(R.id.version_nr);
        TextView version = (TextView)findViewById(R.id.textView2);
        
        String name = getString(R.string.app_name);
        
        // The version lookup is for this app's own package, so the catch only logs.
        try{
        	 String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        	
             version.setText(name + " version:");
             vn.setText(versionName);
        	
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
    }
       
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CheckBox0:
			// The click has already toggled the box, so isChecked() gives the new state that is
			// saved.
			if(check.isChecked()){
				check.setChecked(true);
				Functions.saveData(this, "DATA", "SystemStartValue", "1"); 	
			}
			else{
				check.setChecked(false);
				Functions.saveData(this, "DATA", "SystemStartValue", "0");
			}
				break;
		case R.id.CheckBox01:
			if(notif.isChecked()){
				notif.setChecked(true);
				Functions.saveData(this, "DATA", "NotificationStartValue", "1");
				// Starts the service and sets the start message only when it is not already
				// running, so turning the box on while the service runs shows the dialog with
				// whatever status text is already stored.
				if (!isMyServiceRunning(MPService.class)) {
				startService(new Intent(Settings_service.this, MPService.class));	
				appVariables.setSystemErrors(getString(R.string.tab_3_Notif_status_start));
				}
			}
			else{
				notif.setChecked(false);
				Functions.saveData(this, "DATA", "NotificationStartValue", "0");
				// Stop is sent without checking, which also covers a service that is not running.
				stopService(new Intent(Settings_service.this, MPService.class));
				appVariables.setSystemErrors(getString(R.string.tab_3_Notif_status_stop));
			}
			// The shared status text is shown and then cleared, so each toggle shows only the
			// message set for it.
			new Functions(Settings_service.this).errorsDialogShowNoNum(appVariables.getSystemErrors());
			appVariables.clearSystemErrors(); 
			break;

		default:
			break;
		}
	}
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches by fully qualified class name against every running service the system reports;
	    // on newer Android versions this call returns only the calling app's own services, which
	    // is enough to find MPService.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	
}
