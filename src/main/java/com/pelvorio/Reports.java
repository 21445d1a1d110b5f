/*
 * Shows the locally stored log entries as a list and pulls more entries from the server when
 * Refresh is tapped. On start the table mylogs is read into a list of up to 300 rows plus a total
 * count. On Refresh, FindLastLog wraps the newest stored DATE in a small XML request body. A
 * worker thread then downloads entries with getLogs and inserts them in one transaction, and
 * finally hands back to the UI thread to redraw the list. The static db is opened and closed
 * around each pass; on the download path it stays open until that UI-side redraw finishes.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.GetInfo;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Reports extends Activity implements View.OnClickListener {


	GlobalVariables appVariables;
	/**
	 * Shared by every instance and by the worker thread started in onClick; each pass replaces it
	 * with a new DB and opens it again.
	 */
	public static DB db;
	ListView lvSimple;
	Button btnSave;
	byte[] img;
	TextView imsi;
	TextView cnt;
	TextView txtView;
	SharedPreferences sPref;
	String latitude;  
	String longitude;
	String pos_map;
	String card_name;
	String date_map;
	ProgressDialog dialog = null;
	String method_name;
	String last_record;
	String value;
	String value1;
	private String TAG = "GetCard_main";
	ArrayList<Map<String, Object>> data;
	/**
	 * The map keys "text" and "value" must match the from array in synchroniseLogs, or rows render
	 * blank.
	 */
	final String POS_NAME = "text";
	final String DATE = "value";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final int positive = android.R.drawable.arrow_up_float;
	final int negative = android.R.drawable.arrow_down_float;	
	String imsi_number;
	String pda_number;
	static final String KEY_ITEM = "ITEM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
	   // Must run before setContentView, otherwise the platform rejects the window feature
	   // request.
	   requestWindowFeature(Window.FEATURE_NO_TITLE);
	   super.onCreate(savedInstanceState);
	   // The cast only succeeds when the manifest's application class is GlobalVariables.
	   appVariables = ((GlobalVariables)getApplicationContext());
	   setContentView(R.layout.reports);
        
	   ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);

	   img = appVariables.getMerchantImage();
        
	   // Without stored merchant image bytes, the bundled logo is shown instead.
	   if (img!=null){
		   logoView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
	   }
	   else{
		   logoView.setImageResource(R.drawable.logo);
	   }
	   
	   btnSave = (Button) findViewById(R.id.refresh);
	   
	   // The database is open only while the list is first filled.
	   db = new DB(this);
       db.open();
       synchroniseLogs();
       db.close();

	   btnSave.setOnClickListener(this);
	   
	}
	
	@Override
	public void onClick(View v) {
	    
		// open or create DB
		db = new DB(this);
        // Opened here because both FindLastLog and the background download read or write through
        // it.
        db.open();
		
	    switch (v.getId()) {
	      case R.id.refresh: 
	    	  FindLastLog();
	    	  // the download waits off the UI thread; the list is redrawn on it afterwards,
	    	  // and Refresh takes no tap until then
	    	  btnSave.setEnabled(false);
	    	  new Thread(new Runnable() { public void run() {
	    	  getLogs();
	    	  runOnUiThread(new Runnable() { public void run() {
	    	  
	    	  Cursor bCursor = db.getAllData("mylogs",null); 
	    	  cnt.setText(" " + bCursor.getCount() + ".");
	    	  bCursor.close();
	    	  
	    	  // The list is rebuilt from the table, so rows inserted by getLogs appear; db is
	    	  // closed only after this runs.
	    	  synchroniseLogs();
	    	  db.close();
	    	  btnSave.setEnabled(true);
	    	  }});
	    	  }}).start();
	    	  // the database stays open for the download and is closed above
	    	  return; 
	    	  
	    default:
	    break;
	    }
		// Reached only for views other than Refresh; the Refresh branch returns early and closes
		// the database on the UI thread instead.
		db.close();

	}

	/**
	 * Builds last_record from the newest row's column 6. For example, one matching row gives
	 * "<xml><ITEM><DATE_FROM>value</DATE_FROM></ITEM></xml>".
	 */
	private void FindLastLog() { 

		last_record = null;
		
		String LIMIT = "DATE desc limit 1" ;
  	  	Cursor cursor = db.getAllData("mylogs", LIMIT);

	  	int i = 0;
  	  	// Gets count of record in DB
    	if(cursor.getCount()!=0){ 
    		// With an empty table last_record stays null, and getLogs sends null as the request
    		// body.
    		last_record = "<xml>";
    		
    		// move through records
	  		if (cursor.moveToFirst()) {
  	      	  do { 
  	      		last_record += "<"+ KEY_ITEM +">";  		
	  	      	    last_record += "<DATE_FROM>"+ cursor.getString(6)+"</DATE_FROM>";
	  		 	    i++; 
	  	      	
  	      		last_record += "</"+ KEY_ITEM +">";
  	      		
  	          } while (cursor.moveToNext());
  	        }

	  		last_record += "</xml>"; 
     	}
    	cursor.close();
	}
	
	private void synchroniseLogs() {
		// Two cursors: the unlimited one only supplies the total count, the 300-row one fills the
		// list. With 450 rows the label shows 450 and the list the 300 rows first in
		// DATE-descending order.
		String LIMIT1 = "DATE desc";
  	  	Cursor bCursor = db.getAllData("mylogs",LIMIT1); 		
  	  	
  	  	String LIMIT = "DATE desc limit 300";
  	  	
  	  	Cursor cursor = db.getAllData("mylogs", LIMIT);

  	  	if (cursor != null){
  	  	
  	  		txtView = (TextView)findViewById(R.id.textView1);
  	  		
  	  		cnt = (TextView)findViewById(R.id.ReportsCount);
  	  		cnt.setText(" " + bCursor.getCount() + ".");
	  	    
	  	   data = new ArrayList<Map<String,Object>>(
	  	                  cursor.getCount());
	  	    	
	  	    if (cursor.moveToFirst()) {
	  	              do {
	  	                 Map<String, Object> m = new HashMap<String, Object>();
	  	                 
	  	                 // Columns 1 and 5 are stored Base64-encoded and are decoded with the
	  	                 // platform default charset; an undecodable value throws and stops the
	  	                 // whole list.
	  	                 String tmpPOS_NAME = new String(Base64.decode(cursor
	  	                         .getString(1).toString(), Base64.NO_PADDING));
	  	                String tmpCARD_NAME = new String(Base64.decode(cursor
	  	                        .getString(5).toString(), Base64.NO_PADDING));
	  	                 
	  	                // Column 6 holds seconds, so it is scaled to milliseconds for Date; for
	  	                // example 90 becomes 90000. A non-numeric value throws
	  	                // NumberFormatException.
	  	                long timestamp_ms = Long.valueOf(cursor
	  	                          .getString(6).toString()) * 1000;
	  	                 
		  	             Date date = new Date(timestamp_ms);
		  	                 
		  	             DateFormat formatter = new SimpleDateFormat(
	                            "yyyy-MM-dd, HH:mm:ss");
		  	             String answer = formatter.format(date);
	  	                 // заполняем Map
	  	                 m.put(POS_NAME, tmpCARD_NAME + " / " + tmpPOS_NAME);
	  	                
	  	                m.put(DATE, answer);
	  	                 // добавляем в коллекцию
	  	                 data.add(m);
	  	                      } while (cursor.moveToNext());
	  	             }
	  	    bCursor.close();
	  	    cursor.close();
	  	 // массив имен атрибутов, из которых читаются данные
	  	    String[] from = { "text", "value" };
	  	    
	  	    // массив ID View-компонентов, в которые надо вставлять данные
	  	    int[] to = { R.id.tvValue2, R.id.tvText2 };
	  	    // создаем адаптер
                MySimpleAdapter sAdapter = new MySimpleAdapter(this, data,
  	    			R.layout.reports_item,
  	    			from, to);
  	    
  	    // определяем список и присваиваем ему адаптер
	  	    lvSimple = (ListView) findViewById(R.id.lvReports);
	  	    
	  	    // Setting a new adapter replaces the previous list contents on each refresh.
	  	    lvSimple.setAdapter(sAdapter);
	  	    
	  	// обработчик выбора в списке
	  	    lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  	        @Override
	  	        public void onItemClick(AdapterView<?> parent, View view,
	  	        			int position, long id) {

	  	        		Log.d("LOG_TAG1", "itemClick: position = " + position + ", id = " + id);
		      	    	       	 
		      	    	// The extras are fixed values; position and id reach only the log line.
		      	    	// The array is 3 by 30 with every element null.
		      	    	final Intent intent = new Intent(getBaseContext(), ShowLog.class);
		      	    	intent.putExtra("m_id", "3");

		      	    	String str = "Hello";
		      	    	
		      	    	int[] dimensions = { 3, 30 }; // array dimensions
				      	String[][] array = (String[][]) Array.newInstance(String.class, dimensions);
		      	    	intent.putExtra("key_string", str);
		      	    	Bundle myBundle = new Bundle();
		      	    	myBundle.putSerializable("key_array_array", array);
		      	    	intent.putExtras(myBundle);
		      	    	 	
		  	        	startActivity(intent);
		          
	  	        }
	  	      });

  	  	}
	}
	
	/**
	 * Binds each map to reports_item and recolours every bound text.
	 */
	class MySimpleAdapter extends SimpleAdapter {
		
        public MySimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        // динамическое изменение
        @Override
        public void setViewText(TextView v, String text) {
            super.setViewText(v, text);
            // Applied after the base binding so each refreshed row keeps the dark grey colour.
            v.setTextColor(Color.DKGRAY);
        }
    }
	
	/**
	 * Runs on the worker thread from onClick, so every Toast is posted through runOnUiThread.
	 */
	public void getLogs() { 
		
		if (ConnConstants.isOnline(this)){
			
			Function func = new Function(this);
			
			// The request goes ahead only when ConnConstants.sso_id is set to something other than
			// "0" after this call.
			func.SSO_ID("2", 1);
			
			if (ConnConstants.sso_id!=null && !ConnConstants.sso_id.equals("0")){
				
				try {
				    GetInfo logsTask = new GetInfo(this);
		
					logsTask.execute("UserLogs", last_record);
					
					// get() waits on this thread for the task's result. Element 0 is the status
					// code and element 1 the Base64 payload.
					String response_TASK = logsTask.get().get(0);
		
					if (response_TASK.equals("200") ){
					
						// Opened again on the shared db that onClick already opened.
						db.open();
						
						// If UTF-8 decoding fails, text stays null and is passed to the parser as
						// is.
						byte[] payload = Base64.decode(logsTask.get().get(1), Base64.NO_PADDING);
						String text = null;
						try {
							text = new String(payload, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						XMLParser parser = new XMLParser();
			    		NodeList nl = parser.getDomElement(text).getElementsByTagName(KEY_ITEM);
			    		
			    		// Batches every insert into one transaction, so the rows are committed
			    		// together when it ends.
			    		db.beginTransaction();
				    		for (int i = 0; i < nl.getLength(); i++) {
				    			 Element e = (Element) nl.item(i);
				    			  
				    			String posName = parser.getValue(e, "POS_NAME");
				    			String actionId = parser.getValue(e, "ACTION_ID"); 
				    			String lat = parser.getValue(e, "LATITUDE");
				    			String lon = parser.getValue(e, "LONGITUDE");
				    			String cardName = parser.getValue(e, "CARD_NAME");
				    			String date = parser.getValue(e, "DATE"); 

		  			    		// insert to table LOGS
				    			try {
		  			    			// Each row's failure is logged and skipped, so one bad ITEM
		  			    			// does not abort the remaining inserts.
		  			    			db.insert_table_2(posName, actionId, lat, lon, cardName, date);
			    				} catch (Exception ex) {
			    					Log.d("LOG_TAG", ex.getClass()+ " error: "+ ex.getMessage()); 
			    				}
				    		}

				    	// Marking success before endTransaction commits the batch; without it
				    	// endTransaction rolls every insert back.
				    	this.db.setTransactionSuccessful();
				    	this.db.endTransaction();
			    	    // Records in the DATA preferences that logs have been downloaded at least
			    	    // once.
			    	    SharedPreferences.Editor ed = getSharedPreferences("DATA", MODE_PRIVATE).edit();
			    	    ed.putBoolean(Constants.KEY_RECORDS, true).commit();
			    	    runOnUiThread(new Runnable() { public void run() {
			    	    Toast.makeText(Reports.this, getString(R.string.msg_synchroniose), Toast.LENGTH_SHORT).show();
			    	    }});
					}else {
						Function func1 = new Function(this);
						// The status code is mapped to a message text on this thread; only the
						// Toast runs on the UI thread.
						final String text = func1.getErrorText(logsTask.get().get(0));
						runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(Reports.this, text,
								Toast.LENGTH_SHORT).show();
						}});
					}
		
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}    
			
		}else { 
			// Offline: the message for code "500" is shown and nothing is requested.
			final Function func0 = new Function(this);
			runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(Reports.this, func0.getErrorText("500"),
					Toast.LENGTH_SHORT).show();
			}});
		} 
	}
	
	/**
	 * Maps the arguments onto the POS_NAME, action_id, latitude, longitude, CARD_NAME and DATE
	 * columns. SQLiteDatabase.insert reports a failed insert by returning -1, and that result is
	 * ignored here.
	 */
	void insert(SQLiteDatabase db,String table,String POS_NAME,String action_id,String latitude,String longitude,String CARD_NAME,String DATE_REPORT) {
	    ContentValues cv = new ContentValues();
	    cv.put("POS_NAME", POS_NAME);
	    cv.put("action_id", action_id);
	    cv.put("latitude", latitude);
	    cv.put("longitude", longitude);
	    cv.put("CARD_NAME", CARD_NAME);
	    
	    cv.put("DATE", DATE_REPORT);

	    db.insert(table, null, cv);
}
}
