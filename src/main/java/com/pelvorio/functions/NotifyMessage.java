/*
 * Shows a notification's title and message in one TextView as "title: msg"; for example, title
 * "Sale" and msg "Today" give "Sale: Today". An empty title leaves only the message.
 */
package com.pelvorio.functions;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvorio.R;

public class NotifyMessage extends Activity {
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.notification);
	        
	        String dataToView = "";
	        
	        TextView notificationText = (TextView)findViewById(R.id.notification_text);
	        
	        // Both extras are read without null checks, so the starting intent must carry "title"
	        // and "msg".
	        Bundle extras = getIntent().getExtras();
	        
	        if(extras.getString("title").length()!=0)
	        {
	        	dataToView =dataToView+extras.getString("title")+": ";
	        }
	        
	        if(extras.getString("msg").length()!=0)
	        {
	        	dataToView =dataToView+extras.getString("msg");
	        }
	        
	        notificationText.setText(dataToView);
	
	    }
}
