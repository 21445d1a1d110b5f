/*
 * Lists stored messages, newest first, capped at 50 rows. Intent extras supply a Base64 merchant
 * logo and a merchant id m_id, and m_id decides which messages the query selects. getMessages
 * reads the "messages" table into a list of maps and binds it to the list view through a
 * SimpleAdapter. MyViewBinder then decodes the text, picks icons and sets colours for each row. A
 * context menu deletes either one message, after which the list is reloaded, or every message for
 * m_id, after which the screen closes. getMessages must run before the context menu is registered,
 * because it is what assigns lvSimple.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Messages extends Activity implements View.OnClickListener {
	
    ProgressDialog dialog = null;
    Button btnSave;
    String method_name, last_record, date_map;
    String pos_map;
    byte[] img = null;
    TextView txtView, imsi, cnt;
    String imsi_number, pda_number;
    String card_name;
    String latitude = null;
    String longitude = null;
    String value;
    SharedPreferences sPref;
    String value1;
    String m_id;
    private String TAG = "GetCard_main";

    /**
     * These are the keys of each row map; the from array in getMessages pairs them by position
     * with view ids.
     */
    final String MESSAGE = "text";
    final String DATE = "value";
    final String STATUS = "value";
    final String ATTRIBUTE_NAME_IMAGE = "image";
    final String NOTIF_TYPE = "type";
    final String NOTIF_ID = "notif_id";
    final String NOTIF_STATUS = "status";
    final String PARITY = "parity";

    final String ATTRIBUTE_NAME = "text";
    final String ATTRIBUTE_NUMBER = "value";
    final String ATTRIBUTE_CARD_PIC = "0";
    final int positive = android.R.drawable.arrow_up_float;
    final int negative = android.R.drawable.arrow_down_float;

    ListView lvSimple;
    SimpleAdapter sAdapter;
    ArrayList<Map<String, Object>> data;

    public static DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);

        // With no extras, m_id stays null and the unfiltered message list is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

        	// An empty logo string keeps the default drawable; any other string is decoded here
        	// and turned into a bitmap below.
        	if(!extras.getString("logo").equals(""))
        	{
        		this.img = Base64.decode(extras.getString("logo"), Base64.NO_PADDING);
			}
			else logoView.setImageResource(R.drawable.logo);
        	this.m_id = extras.getString("m_id");

		}
		else logoView.setImageResource(R.drawable.logo);


        // img stays null when no logo bytes were decoded, and then the default image was already
        // set above. A zero-length decode result also falls back to the default.
        if (img != null) {
            if (img.length != 0) {
                logoView.setImageBitmap(BitmapFactory.decodeByteArray(this.img, 0, this.img.length));
            } else {
                logoView.setImageResource(R.drawable.logo);
            }
        }

        btnSave = (Button) findViewById(R.id.refresh);
        // Runs before registerForContextMenu because lvSimple is assigned inside getMessages;
        // updateMsg then receives the same m_id.
        getMessages();
        new DB_functions(this).updateMsg(m_id);
        btnSave.setOnClickListener(this);
        registerForContextMenu (lvSimple);
    }
    
    

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.refresh:
                getMessages();
                break;
            default:
                break;
        }

    }
    /**
     * Each call opens the database, queries, rebuilds data and a new adapter, then closes the
     * database. Both the refresh button and single-message delete rely on this to redraw the list.
     */
    private void getMessages() {

        db = new DB(this);
        db.open();
        Cursor c1 = null;
        
        // A null m_id lists every row that has text and a notification id, "0" narrows that to
        // MSG_TYPE 3, and any other value filters by MERCHANT_ID through a bound argument. All
        // three sort by TIME descending, and "limit 50" rides in the orderBy string.
        if(m_id == null){
        	c1 = db.getAllData("messages", null, "MESSAGE != '' and NOTIF_ID is not null", null, null, null, "TIME desc limit 50");
        }
        
        else{
        	
        	if(m_id.equals("0"))
        	  c1 = db.getAllData("messages", null, "MESSAGE != '' and NOTIF_ID is not null and MSG_TYPE = 3", null, null, null, "TIME desc limit 50");
        	else
        		
        c1 = db.getAllData("messages", null, "MESSAGE != '' and NOTIF_ID is not null and MERCHANT_ID = ?", new String[]{m_id}, null, null, "TIME desc limit 50");
        	
        }

          if(c1 != null){
        	  // rowIndex counts rows from 0 and is stored as PARITY, which the binder uses to
        	  // alternate row colours.
        	  data = new ArrayList<Map<String, Object>>(c1.getCount());
        	  int rowIndex = 0;
        	            if (c1.moveToFirst()) {
        	                     do {
        	                            Map<String, Object> m = new HashMap<String, Object>();
        	                            // Columns are read by position: 0 is the id, 1 the type, 7
        	                            // the time, 8 the message and 10 the status. Reordering
        	                            // the table's columns would shift all of these.
        	                            m.put(NOTIF_STATUS, String.valueOf(c1.getInt(10)));
        	                            
        	                            m.put(MESSAGE , new String(c1.getString(8).toString()));
        	                            m.put(NOTIF_TYPE, c1.getString(1).toString());
        	                            // TIME holds seconds, and Date wants milliseconds, so
        	                            // 1700000000 becomes 1700000000000.
        	                            long millis = Long.valueOf(c1.getString(7).toString())*1000;// its need to be in milisecond
        	                            Date date = new java.util.Date(millis);
        	                            // Formatted using the device's default locale and time
        	                            // zone.
        	                            String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        	                            m.put(DATE, dateText);
        	                            m.put(PARITY, rowIndex);
        	                            m.put(NOTIF_ID, String.valueOf(c1.getInt(0)));
        	                            data.add(m);
        	                            rowIndex++;
        	                    } while (c1.moveToNext());
        	            }
        	            c1.close();

        	            // from and to pair up by position: status, type, message, date, parity and
        	            // id go to the status strip, the type icon, the message text, the date
        	            // text, the row layout and view id 1.
        	            String[] from = { NOTIF_STATUS, NOTIF_TYPE, MESSAGE, DATE, PARITY, NOTIF_ID };

        	               // массив ID View-компонентов, в которые будут вставлять данные
        	            int[] to = { R.id.msStatus1, R.id.msView1, R.id.msValue2, R.id.msText2, R.id.msLayoutBgr, 1};

        	               // создаем адаптер
        	            sAdapter = new SimpleAdapter(this, data, R.layout.messages_item, from, to);
        	            // The binder handles each view id it recognises and returns false for the
        	            // rest.
        	            sAdapter.setViewBinder(new MyViewBinder() );

        	            // определяем список и присваиваем ему адаптер
        	            lvSimple = (ListView) findViewById(R.id.messReports);
        	            lvSimple.setAdapter(sAdapter);
          }
          // Closed only after the cursor has been copied into data and closed, so the adapter
          // keeps no cursor.
          db.close();
  }
    
    
    /**
     * These ids are added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private final static int CM_DELETE_ID = 1;
    private final static int CM_DELETE_ALL = 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.add(0, CM_DELETE_ID, 0, R.string.delete);
    menu.add(0, CM_DELETE_ALL, 0, R.string.delete_all);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      
      if (item.getItemId() == CM_DELETE_ID) {
        // acmi.position indexes data directly, because the adapter was built from that same list.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        // Passes the row's notification id as a string, then requeries so the deleted row
        // disappears.
        new DB_functions(this).deleteMsg(data.get(acmi.position).get(NOTIF_ID) + "");
        getMessages();
        return true;
      }
      
      if (item.getItemId() == CM_DELETE_ALL) {
          // Deletes by the current m_id, which may be null, and then finishes the activity rather
          // than reloading the list.
          new DB_functions(this).deleteAllMsg(m_id);
          finish();
          return true;
        }
  
      return super.onContextItemSelected(item);
    }

    class MyViewBinder implements SimpleAdapter.ViewBinder
    {
                 @Override
                 public boolean setViewValue(View view, Object data, String textRepresentation)
                    {

                        TextView textView;
                        ImageView typeIcon;
                        LinearLayout statusLayout, rowLayout;

                        // Concatenation turns any value, including the Integer parity or a null,
                        // into a string.
                        String valueText = "" + data ;

                        switch(view.getId())
                        {
                            case R.id.msText2: // date
                                     textView = (TextView) view;
                                     textView.setText(valueText);
                            return true;

                            case R.id.msView1: // image
                                     typeIcon = (ImageView) view;
                                    // A type other than "1", "2" or "3" leaves whatever icon the
                                    // layout supplies.
                                    if (valueText.equals("1")) typeIcon.setImageResource(R.drawable.alert2);
                                    if (valueText.equals("2")) typeIcon.setImageResource(R.drawable.email);
                                    if (valueText.equals("3")) typeIcon.setImageResource(R.drawable.ic_launcher);
                            return true;

                            case R.id.msStatus1: // status
                                statusLayout = (LinearLayout) view;

                                // A status other than "1" or "0" leaves the strip's background
                                // unchanged.
                                if ( valueText.equals("1") ) {
                                    statusLayout.setBackgroundColor(Color.parseColor("#379b2a") );

                                } else if ( valueText.equals("0") ) {
                                    statusLayout.setBackgroundColor(Color.parseColor("#ef3434") );
                                }
                            return true;


                            case R.id.msLayoutBgr: // back gr
                                rowLayout = (LinearLayout) view;
                                // Row 0 is even and gets #f4ecbd, and row 1 is odd and gets
                                // #bdf3f4, so neighbouring rows alternate.
                                int rowIndex = Integer.parseInt(valueText);

                                if (rowIndex % 2 != 0){
                                    rowLayout.setBackgroundColor(Color.parseColor("#bdf3f4") );
                                }
                                else {rowLayout.setBackgroundColor(Color.parseColor("#f4ecbd") );
                                }

                                return true;
                            
                            case R.id.msValue2: // message text
                                textView = (TextView) view;
                                // Message text is stored Base64-encoded; the decoded bytes become
                                // a String using the platform default charset.
                                textView.setText(new String(Base64.decode(data.toString(), Base64.NO_PADDING)));
                               
                                return true;

                            default:
                                // Returning false lets SimpleAdapter apply its own binding to any
                                // other view id.
                                return false;
                        }
                    }

    }

}
