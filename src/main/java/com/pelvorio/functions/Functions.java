/*
 * Static helpers shared by the app's screens: locale-independent parsing of GPS text, one-value
 * preference writes, a gift-token lookup, message dialogs, status-bar notifications, cell lookups
 * in lists of Object[] rows, and Java serialization to byte arrays. The constructor only stores
 * its context in the static mCtx. The dialog methods, displayNotification2 and cancelNotification
 * read that field, so a Functions must be constructed before they are called, and they use
 * whichever context was stored last. The static methods that take a Context use that argument and
 * not mCtx.
 */
package com.pelvorio.functions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.pelvorio.DB;
import com.pelvorio.Info;
import com.pelvorio.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Functions extends Activity{
	
    static SharedPreferences sPref;
    /**
     * Shared by all instances; each constructor call overwrites it.
     */
    public static Context mCtx;
    GlobalVariables appVariables;
	List<String> list = new ArrayList<String>();
	public static DB db;
	
	static List<Object[]> extras = new ArrayList<Object[]>();
	 
	public Functions(Context ctx){
		mCtx = ctx;
	}
	  
	/**
	 * The decimal separator is forced to '.', whatever the device locale. For example, "56.9496"
	 * gives 56.9496. Text that cannot be parsed from its start gives 0.0 and a printed stack
	 * trace.
	 */
	public static double gps_coordinates(String gps){
		double gps_result = 0;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat format = new DecimalFormat("#.#############");
		format.setDecimalFormatSymbols(otherSymbols);
			try {
				gps_result = format.parse(gps).doubleValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		return gps_result;
	}
	
	
	/**
	 * commit() writes synchronously, so a caller that reads the key straight afterwards sees the
	 * new value. The file name is the preferences name, for example "DATA" or "REG_STATUS".
	 */
	public static void saveData(Context contx, String file, String name, String source){
		 sPref = contx.getSharedPreferences(file, MODE_PRIVATE);
		    SharedPreferences.Editor ed = sPref.edit();
		    ed.putString(name, source);
		    ed.commit();
	}
	
	
	/**
	 * True when at least one mygifts row matches the card, merchant and token. A new DB is opened
	 * and closed on every call.
	 */
	public static boolean checkMerchantToken(Context contx, String card_id, String m_id, String token){

		db = new DB(contx);
		db.open();
		String selection = "CARD_ID = ? and MERCHANT_ID = ? and token = ?";
		String[] selectionArgs = new String[] { card_id, m_id, token };
		
		Cursor dbCursor = db.getAllData("mygifts", null, selection, selectionArgs, null, null, null);
		int count = dbCursor.getCount();
		dbCursor.close();
		db.close();

		if (count>0){		
			return true;
		} else {
		return false;
		}
		}
	
	
    
	/**
	 * Numbers the messages from 1 and separates them with a blank line, so ["a","b"] shows "1.
	 * a\n\n2. b". An empty list shows no dialog but is still logged.
	 */
	public void errorsDialogShow(List<String> msg) {
		list = msg;
    	String err_list = "";
    	if(list.size()!=0){
			for (int i = 0; i < list.size(); i++) {
				if (i!=0){
					err_list = err_list + "\n\n";
					}
				err_list = err_list+ (i+1) + ". " + new String(list.get(i)); 
				}
		
	    // The dialog is built on the static mCtx, which must be a context that can host a dialog.
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
	    
	    alertDialogBuilder.setTitle(R.string.messages);
	    alertDialogBuilder
		  .setMessage(err_list+"")  
	      .setCancelable(true);
	 
	    AlertDialog alertDialog = alertDialogBuilder.create();
 
	    // show it
	    alertDialog.show();
	    }
    	Log.d("UPDATE2", "Show_errors" + msg);
    }  
	
    
	
	/**
	 * Same as errorsDialogShow without numbering, so ["a","b"] shows "a\n\nb".
	 */
	public void errorsDialogShowNoNum(List<String> msg) {
		list = msg;
    	String err_list = "";
    	if(list.size()!=0){
			for (int i = 0; i < list.size(); i++) {
				if (i!=0){
					err_list = err_list + "\n\n";
					}
				err_list = err_list + new String(list.get(i)); 
				}
		
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
	    
	    alertDialogBuilder.setTitle(R.string.messages);
	    alertDialogBuilder
		  .setMessage(err_list+"")  
	      .setCancelable(true);
	 
	    AlertDialog alertDialog = alertDialogBuilder.create();
 
	    // show it
	    alertDialog.show();
	    }
    	Log.d("UPDATE2", "Show_errors" + msg);
    } 
	
	
	/**
	 * The dialog is built on mCtx, but the button finishes ctx1, which must be an Activity or the
	 * cast throws ClassCastException on click. Because the dialog is not cancelable, that button
	 * is the only way to dismiss it.
	 */
	public void errorsDialogShowNoNumAndClose(final Context ctx1,List<String> msg) {
		list = msg;
    	String err_list = "";
    	if(list.size()!=0){
			for (int i = 0; i < list.size(); i++) {
				if (i!=0){
					err_list = err_list + "\n\n";
					}
				err_list = err_list + new String(list.get(i)); 
				}
		
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
	    
	    alertDialogBuilder.setTitle(R.string.messages);
	    alertDialogBuilder
		  .setMessage(err_list+"")  
	      .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {	    	
					((Activity) ctx1).finish();
				}
			})
	      .setCancelable(false);
	 
	    AlertDialog alertDialog = alertDialogBuilder.create();
 
	    // show it
	    alertDialog.show();
	    }
    	Log.d("UPDATE2", "Show_errors" + msg);
    } 
	
	
	
	
	/**
	 * Tapping opens NotifyMessage with status, title and msg extras. CLEAR_TOP with SINGLE_TOP
	 * reuses an instance already on top instead of stacking a new one.
	 */
	public static void displayNotification(Context contx, int notificationId, String status, String title, String message) {
	    
		NotificationManager mgr = (NotificationManager) contx.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification note=new Notification(R.drawable.ic_launcher,status,System.currentTimeMillis());

	    Intent i=new Intent(contx, NotifyMessage.class);

	    i.putExtra("status", status);
	    i.putExtra("title", title);
	    i.putExtra("msg", message);
	    
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
	               Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this method share
	    // one PendingIntent, whose extras are replaced by the latest call.
	    PendingIntent pi=PendingIntent.getActivity(contx, 0,
	                                               i, PendingIntent.FLAG_UPDATE_CURRENT);
    
	    note.setLatestEventInfo(contx, title,
	        message,
	                            pi);
	    // AUTO_CANCEL removes the notification when it is tapped; posting again with the same
	    // notificationId replaces it.
	    note.flags|=Notification.FLAG_AUTO_CANCEL;

	    mgr.notify(notificationId, note);  
	}
	
	/**
	 * Same as displayNotification but uses the static mCtx.
	 */
	public static void displayNotification2(int notificationId, String status, String title, String message) {
	    
		NotificationManager mgr = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification note=new Notification(R.drawable.ic_launcher,status,System.currentTimeMillis());

	    Intent i=new Intent(mCtx, NotifyMessage.class);

	    i.putExtra("status", status);
	    i.putExtra("title", title);
	    i.putExtra("msg", message);
	    
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
	               Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    PendingIntent pi=PendingIntent.getActivity(mCtx, 0,i, PendingIntent.FLAG_UPDATE_CURRENT);
    
	    note.setLatestEventInfo(mCtx, title,
	        message,
	                            pi);
	    note.flags|=Notification.FLAG_AUTO_CANCEL;

	    mgr.notify(notificationId, note);  
	}
	
	
	
	
	static String merchant_id;
	
	/**
	 * Tapping opens Info with merchant extras. NEW_TASK lets the activity start from a
	 * non-Activity context. Without AUTO_CANCEL, the notification stays after it is tapped.
	 */
	public static void displayAdsNotification(Context contx, int notificationId, String status, String title, String message) {
	    
		NotificationManager mgr = (NotificationManager) contx.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification note=new Notification(R.drawable.ic_launcher,status,System.currentTimeMillis());

	    Intent i=new Intent(contx, Info.class);
    	// Concatenation with "" turns a null merchant_id into the text "null".
    	i.putExtra("m_id", merchant_id+"");
    	i.putExtra("m_logo","");
    	i.putExtra("m_token","sdgfdshgdfhg");
 	    
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent pi= PendingIntent.getActivity(contx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    		
	    note.setLatestEventInfo(contx, title,
	        message,
	                            pi);

	    mgr.notify(notificationId, note);  
	}

	
	/**
	 * Uses the static mCtx, so a Functions must have been constructed first.
	 */
	public static void cancelNotification(int notificationId) {
	    if (Context.NOTIFICATION_SERVICE!=null) {
	        String ns=Context.NOTIFICATION_SERVICE;
	        NotificationManager nMgr=(NotificationManager)mCtx.getSystemService(ns);
	        nMgr.cancel(notificationId);
	    }
	}
	
	
	/**
	 * Returns column position of row row_index, parsed as an int. For example, row 1 [7,"12"] with
	 * position 1 gives 12. An index out of range gives 0. A non-numeric cell throws
	 * NumberFormatException.
	 */
	public static Integer getIntegerFromArray(List<Object[]> return_array, int position, int row_index){
		
		int counter = 0;
		Integer return_id = 0;

		for (Object[] d: return_array) {
			if(counter == row_index){
				return_id = Integer.parseInt(""+d[position]);
			
		}	
			counter++;
		}
		return return_id;
	}
	
	
    /**
     * Returns the cell as text, or "" when row_index is outside the list; a null cell gives
     * "null". For example, rows [[7,"x"],[8,"y"]] with position 1 and row 1 give "y".
     */
    public static String getStringFromArray(List<Object[]> return_array, int position, int row_index){

        String return_name = "";
        int counter = 0;

        for (Object[] d: return_array) {
            if(counter == row_index){
                return_name = "" + d[position];
            }
            counter++;
        }
        return return_name;
    }
    
    
    /**
     * Compares the text of each row's search cell with value_2_search. The loop never breaks, so
     * the last matching row wins: rows [[1,"a"],[1,"b"]], searching position 0 for "1" and
     * returning position 1, gives "b". No match gives "".
     */
    public static String getSearchStringFromArray(List<Object[]> return_array, int search_position, int return_position, String value_2_search){

        String return_name = "";

        for (Object[] d: return_array) {
            Log.d("CARD_ID77", "CARD_ID77:"+d[search_position]+"=="+value_2_search);
                if(value_2_search.equals(""+d[search_position])){
            		return_name = ""+d[return_position];
                }
    		}
        return return_name;
    }
    
	
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }
    
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

}
