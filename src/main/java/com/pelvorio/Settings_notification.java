/*
 * Shows up to 50 stored notification messages, newest first, in a list, and lets the user delete
 * one or all of them from a long-press context menu. getMessages() reads the rows into the shared
 * data list and rebuilds the adapter. Both delete actions call it again, so the list and data
 * always match what the database returned last. MyViewBinder turns each row map into visuals: it
 * Base64-decodes the message text, colours the status strip and stripes alternate rows.
 */
package com.pelvorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Settings_notification extends Activity {

      TextView txtView;
      TextView imsi;
      TextView cnt;
      Button btnSave;
      
      ListView lvSimple;            
      SimpleAdapter sAdapter;
      public static DB db;
          
      String latitude;
      String longitude;
      String last_record;
      String m_id;
      ArrayList<Map<String, Object>> data;

      static final String KEY_ITEM = "ITEM";
      
      String pda_number;
      String date_map;
      String pos_map;
      String method_name;
      String card_name;
      String imsi_number;
      
      ProgressDialog dialog = null;
      
      SharedPreferences sPref;
    
      byte[] img = null;
      private String TAG = "GetCard_main";
      
      final String MESSAGE = "text";
      final String DATE = "value";
      final String STATUS = "status";
      final String ATTRIBUTE_NAME_IMAGE = "image";
      final String NOTIF_ID = "notif_id";
      final String NOTIF_STATUS = "status";
      final String PARITY = "parity";
     
      final String ATTRIBUTE_NAME = "text";
      final String ATTRIBUTE_NUMBER = "value";
      final String ATTRIBUTE_CARD_PIC = "0";
        
      final int positive = android.R.drawable.arrow_up_float;
      final int negative = android.R.drawable.arrow_down_float;
      
      private static final int CM_DELETE_ID = 1;
      private static final int CM_DELETE_ALL = 2;
      /**
       * getMessages() must run before registerForContextMenu, because lvSimple is only assigned
       * inside getMessages(), and only when the cursor is non-null.
       */
      protected void onCreate(Bundle savedInstanceState) {
           requestWindowFeature(Window.FEATURE_NO_TITLE);
           super.onCreate(savedInstanceState);

            setContentView(R.layout.messages_setting);
            getMessages();
            
            DB_functions dbF = new DB_functions(Settings_notification.this);                    //DB functions
            // Called after the list is loaded, so the rows shown reflect their state from before
            // this call.
            dbF.updateMsg("0");
            
         registerForContextMenu(lvSimple); //listView click
         
      }
      
      
      //Get all message from database and save in the "data" to show in the list
      private void getMessages() {
    	  // Opens a fresh DB each time and closes it at the end, so repeated reloads after deletes
    	  // do not leave connections open.
    	  db = new DB(this);
          db.open();
          
           // Only type-3 rows with a non-empty message and a notification id are shown; the limit
           // clause inside the order string caps the list at 50 rows.
           String selection = "MESSAGE != '' and NOTIF_ID is not null and MSG_TYPE = 3";
           String order = "TIME desc limit 50";
           Cursor c1 = db.getAllData("messages", null, selection, null, null, null, order);
           int k =0;
           if(c1 != null){
                    // data is replaced on every reload; the context menu handlers index into this
                    // list, so it must stay in the same order as the adapter.
                    data = new ArrayList<Map<String, Object>>(c1.getCount());
                         if (c1.moveToFirst()) {
                              do {
                                   Map<String, Object> m;
                                   m = new HashMap<String, Object>();
                                   // Columns are read by position (0 id, 7 time, 8 message, 10
                                   // status), so these indexes depend on the messages table's
                                   // column order.
                                   m.put(STATUS, c1.getInt(10)+"");
                                   m.put(MESSAGE, new String(c1.getString(8).toString())+"");
                                   
                                   // TIME is stored in seconds; Date needs milliseconds, so a
                                   // stored value of 60 becomes 60000 ms. A non-numeric value
                                   // throws NumberFormatException here.
                                   long timeMillis = Long.valueOf(c1.getString(7).toString())*1000;            // its need to be in milisecond
                                   
                                   Date date = new Date(timeMillis);
                                   String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                                   
                                   m.put(DATE, dateText);
                                   // PARITY is the row's position in the list (0, 1, 2...). The
                                   // binder uses it to stripe rows: k = 3 is odd and gets the
                                   // first colour, k = 4 the second.
                                   m.put(PARITY, k);
                                   // The notification id is kept in the map so the delete handler
                                   // can look it up by list position.
                                   m.put(NOTIF_ID, c1.getInt(0)+"");
                                   data.add(m);
                                   k++;
                              } while (c1.moveToNext());
                         }
                         c1.close();
                    
                    String[] from = {STATUS, MESSAGE, DATE, PARITY, NOTIF_ID};

                    // Each key in from is bound to the view id at the same index in to; the binder
                    // decides how each value is shown.
                    int[] to = {R.id.msStatus11, R.id.msValue12, R.id.msText12, R.id.msLayoutBgr1, 1};
                    sAdapter = new SimpleAdapter(this, data, R.layout.messages_setting_item, from, to);
                    sAdapter.setViewBinder(new MyViewBinder());
                    lvSimple = (ListView) findViewById(R.id.messReports1); 
                    lvSimple.setAdapter(sAdapter);
           }
           db.close();   
      }
      
      
      //Delete item on Long Click on the list item
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          // Both items are added every time the menu opens; their ids drive the branches in
          // onContextItemSelected.
          super.onCreateContextMenu(menu, v, menuInfo);
          menu.add(0, CM_DELETE_ID, 0, R.string.delete);
          menu.add(0, CM_DELETE_ALL, 0, R.string.delete_all);
     }

      @SuppressLint("NewApi")
      public boolean onContextItemSelected(MenuItem item) {
           boolean flag = false;

          
          if(item.getItemId() == CM_DELETE_ID) {
               // The menu info gives the long-pressed row's position, which matches its index in
               // data because the adapter was built from that list in order.
               AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
               
               DB_functions dbF = new DB_functions(Settings_notification.this);
               dbF.deleteMsg((data.get(acmi.position).get(NOTIF_ID))+"");
               
               // Reloading rebuilds data and the adapter, so positions used by the next delete
               // refer to the refreshed list.
               getMessages();
               flag = true;
          }
          else if(item.getItemId() == CM_DELETE_ALL) {
               DB_functions dbF = new DB_functions(Settings_notification.this);
               dbF.deleteAllMsg("0");
               
               getMessages();
               flag = true;
          }
          
          else flag = super.onContextItemSelected(item);
          return flag;
     }

      
      class MyViewBinder implements SimpleAdapter.ViewBinder {
           @Override
           public boolean setViewValue(View view, Object data, String textRepresentation) {
                
                {
                   
                     // Every value arrives as an Object; status and parity are compared and parsed
                     // as strings.
                     String value = data+"";
                     switch (view.getId()) {
                     case R.id.msValue12:                        
                         TextView messageView = (TextView)view;
                         // The message column holds Base64 text, decoded without padding and
                         // turned into a String with the platform default charset; malformed input
                         // makes decode throw IllegalArgumentException.
                         messageView.setText(new String(Base64.decode(data.toString(), Base64.NO_PADDING)));
                         return true;                                               
                         
                     case R.id.msText12:                    
                        TextView dateView = (TextView)view;
                        dateView.setText(value);
                        return true;
                         
                     case R.id.msStatus11:                        
                       LinearLayout statusLayout = (LinearLayout)view;
                       // Status "1" paints the strip green and "0" paints it red; any other value
                       // leaves the background as it was.
                       if(value.equals("1")){
                       statusLayout.setBackgroundColor(Color.parseColor("#379b2a"));
                       }
                       else if(value.equals("0")){
                            statusLayout.setBackgroundColor(Color.parseColor("#ef3434"));
                       }
                     return true;
                     
                     case R.id.msLayoutBgr1:
                          
                          LinearLayout rowLayout = (LinearLayout)view;
                          // The parity value is the integer k stored by getMessages(), so parseInt
                          // always receives digits.
                          int rowIndex = Integer.parseInt(value);
                          if(rowIndex%2 != 0){
                                rowLayout.setBackgroundColor(Color.parseColor("#bdf3f4"));
                          }
                          else{
                                rowLayout.setBackgroundColor(Color.parseColor("#f4ecbd"));
                          }                          
                          
                
                         return true;                                               
                     }
                }
                // Returning false leaves binding of any other view id to SimpleAdapter's default
                // behaviour.
                return false;
           }
      }
      
      
  }
